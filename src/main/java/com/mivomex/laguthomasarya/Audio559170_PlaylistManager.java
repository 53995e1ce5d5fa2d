package com.mivomex.laguthomasarya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Audio559170_PlaylistManager is a concrete subclass of {@link IntentService} that loads, expands,
 * and saves playlists in the background. All playlist-related actions should generally be performed
 * by this class so that they will not block the user interface.
 */
public class Audio559170_PlaylistManager extends IntentService {

    /**
     * An intent action broadcast by a Audio559170_PlaylistManager when it finishes loading a
     * playlist.
     */
    public static final String ACTION_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * An intent action broadcast by a Audio559170_PlaylistManager when it finishes saving a
     * playlist.
     */
    public static final String ACTION_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * An intent action broadcast by a Audio559170_PlaylistManager when it finishes expanding a
     * playlist.
     */
    public static final String ACTION_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * An intent action broadcast by a Audio559170_PlaylistManager when it fails to load a playlist.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * An intent action broadcast by a Audio559170_PlaylistManager when an attempt to load,
     * expand, or save a playlist fails.
     */
    public static final String ACTION_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    /**
     * An intent action received by a Audio559170_PlaylistManager to load a playlist.
     */
    public static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";

    /**
     * An intent action received by a Audio559170_PlaylistManager to expand a playlist.
     */
    public static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";

    /**
     * An intent action received by a Audio559170_PlaylistManager to save a playlist.
     */
    public static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";

    /**
     * An intent action received by a Audio559170_PlaylistManager to cancel the playlist-related
     * action in progress.
     */
    public static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    /**
     * An extra attached to intents received or broadcast by Audio559170_PlaylistManager. The
     * value of this extra is the file name of the playlist.
     */
    public static final String EXTRA_FILENAME =
            "com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME";

    /**
     * An extra attached to intents broadcast by Audio559170_PlaylistManager. The value of
     * this extra is the ID of the playlist.
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivomex.laguthomasarya.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * An extra attached to intents received by Audio559170_PlaylistManager to load a playlist.
     * The value of this extra is the maximum age in milliseconds the saved playlist may have;
     * older playlists are rejected as stale. A value of zero or less accepts any age. The
     * default value is {@link #DEFAULT_PLAYLIST_MAX_AGE}.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivomex.laguthomasarya.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * An extra attached to intents received by Audio559170_PlaylistManager to expand a playlist.
     * The value of this extra is the string array resource ID that provides the file
     * for each playlist item.
     */
    public static final String EXTRA_AUDIO_RES_ID =
            "com.mivomex.laguthomasarya.PlaylistManager.extra.FILES_RES_ID";

    /**
     * An extra attached to intents received by Audio559170_PlaylistManager to expand a playlist.
     * The value of this extra is the string array resource ID that provides the titles
     * for each playlist item.
     */
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivomex.laguthomasarya.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * An extra attached to intents received by Audio559170_PlaylistManager to expand a playlist.
     * The value of this extra is the string array resource ID that provides the descriptions
     * for each playlist item.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivomex.laguthomasarya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * An extra attached to intents received by Audio559170_PlaylistManager to expand a playlist.
     * The value of this extra is the string array resource ID that provides the track types
     * for each playlist item.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivomex.laguthomasarya.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * An extra attached to intents received by Audio559170_PlaylistManager to expand a playlist.
     * The value of this extra is a boolean that indicates whether the expanded playlist should
     * be saved to storage immediately after it is expanded.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivomex.laguthomasarya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * An extra attached to intents broadcast by Audio559170_PlaylistManager.
     * The value of this extra is the name of the PlaylistStatus value current
     * when the intent is broadcast.
     */
    public static final String EXTRA_STATUS =
            "com.mivomex.laguthomasarya.PlaylistManager.extra.STATUS";

    /**
     * The default maximum playlist age (one day) used when no value for
     * {@link #EXTRA_MAX_AGE_MILLISECS} has been explicitly set.
     */
    public static final long DEFAULT_PLAYLIST_MAX_AGE = 86400000L;

    /** The shared preferences file for this class */
    private static final String PREFS_FILE_NAME =
            "com.mivomex.laguthomasarya.Audio559170.PlaylistManager";

    /** The last playlist loaded by Audio559170_PlaylistManager since the app was started */
    private static Playlist last;

    /** The Playlist.PlaylistLoader currently loading or saving a playlist */
    private volatile Playlist.PlaylistLoader loader;

    /** The Playlist.PlaylistExpander currently expanding a playlist */
    private volatile Playlist.PlaylistExpander builder;

    /** The current status for the playlist operation currently in progress or the most recently
     * completed playlist operation, whichever occurred most recently */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The LocalBroadcastManager used to broadcast playlist events to this app's components */
    private LocalBroadcastManager broadcaster;

    /** Indicates whether playlist manager operations have been cancelled */
    private volatile boolean cancelled;

    /**
     * Constructs a new PlaylistManager instance and names it Audio559170_PlaylistManager.
     */
    public Audio559170_PlaylistManager() {
        super("Audio559170_PlaylistManager");
    }

    /**
     * Returns the prefix of all actions handled and broadcast by this service.
     *
     * @return a prefix prepended to all action intents associated with this class
     */
    public static String getActionPrefix() {
        return "com.mivomex.laguthomasarya.Audio559170.PlaylistManager.";
    }

    /**
     * Creates an intent to load the playlist with the specified filename, accepting a playlist
     * of any age.
     *
     * @param context a context that can be used to package and send the intent
     * @param filename the name of the file to be loaded
     * @return an intent to load the playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Passing 0 for the maximum age makes loadPlaylist accept a saved playlist of any age.
        // Without this extra, onHandleIntent falls back to DEFAULT_PLAYLIST_MAX_AGE, which is one
        // day.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio559170_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Loads the playlist with the specified filename.
     *
     * @param filename the filename of the playlist to load
     * @param maxAge the maximum age for the playlist to be considered fresh; zero or less
     *        accepts any age
     * @return a Playlist instance loaded from the file or null if the playlist could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        //
        // Initialize the loader.
        //

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        //
        // Load the most recently saved playlist.
        //

        if (loader != null) {
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // load and not from when it finished.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);

                //
                // Only use the result if loading was neither cancelled nor failed.
                //

                if (!loader.isCancelled() && !loader.hasFailed()) {

                    //
                    // Reject the playlist if it is too old.
                    //

                    long playlistAge = currentTime - loader.timestamp;

                    // A maxAge of zero or less accepts any timestamp. Otherwise the age must lie
                    // in [0, maxAge]. With maxAge 86400000, a playlist saved 1000 ms earlier has
                    // age 1000 and is accepted. A timestamp ahead of the clock gives a negative
                    // age and is treated as STALE.
                    if ((maxAge <= 0) ||
                        ((playlistAge >= 0) && (playlistAge <= maxAge))) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Reached only for a fresh playlist, so AudioService is never told about
                        // stale, missing or failed loads.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                }
                else {
                    // A cancelled load leaves the status unchanged here, a failed one is
                    // ERROR_LOADING. onHandleIntent decides afterwards whether to report a
                    // cancellation or a not-loaded result.
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    playlist = null;
                }
            }
            catch (FileNotFoundException e) {
                // This catch must stay before the IOException catch. FileNotFoundException is a
                // subclass of IOException, so a missing file would otherwise be reported as
                // ERROR_LOADING.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        //
        // Return the playlist that was loaded or null if there was a problem.
        //

        return playlist;
    }

    /**
     * Reads the status from this class's shared preferences file.
     *
     * @param context the context wrapper to use for retrieving the preferences file
     * @return the stored status or {@link PlaylistStatus#UNKNOWN} if none is stored
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The status file is private to this app. Every reader and setStatus use the same
        // PREFS_FILE_NAME.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(KEY_STATUS)) {
            // The stored string must be the name of a PlaylistStatus constant, or valueOf throws
            // IllegalArgumentException. setStatus only ever writes status.name(), so values it
            // wrote always read back.
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                                                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * A static reference to the shared preferences property that identifies the current
     * operational status of the playlist.
     */
    public static final String KEY_STATUS = "STATUS";

    /**
     * Sets the last loaded or expanded playlist. The last playlist is the playlist that
     * was most recently loaded or expanded by Audio559170_PlaylistManager since the app
     * was started.
     *
     * @param playlist the new last playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // This is a static field, so the playlist outlives any one service instance and lasts as
        // long as the process.
        Audio559170_PlaylistManager.last = playlist;
    }

    /**
     * Indicates whether the playlist is currently being expanded.
     *
     * @param context a context wrapper that can be used to read from the shared preferences file
     * @return true if the playlist is being expanded or false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        // The status is read from preferences, not from a service instance, so any component can
        // ask without binding to the service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether the playlist is currently being loaded or expanded.
     *
     * @param context a context wrapper that can be used to read from the shared preferences file
     * @return true if the playlist is being expanded or loaded or false otherwise
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // The check covers both LOADING and EXPANDING because an expand replaces the current
        // playlist just as a load does.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates whether the playlist is currently being expanded or saved to storage.
     *
     * @param context a context wrapper that can be used to read from the shared preferences file
     * @return true if the playlist is being expanded or saved or false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through broadcaster, so it must be set here. The
        // framework calls onCreate before any intent reaches onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        //
        // Cancel playlist operations still in progress when the playlist manager is
        // destroyed, unless a playlist is being saved.
        //

        if ((status != PlaylistStatus.SAVING) &&
            (loader != null) &&
            (loader.isPending() || loader.isRunning())) {
            // Cancellation is signalled by setting the loader's state, the same way onStartCommand
            // does it. A save in progress is left to finish.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // The builder is cancelled regardless of status, even while a save is running.
        if ((builder != null) && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and no status is written.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so readers see a load as soon
                // as the intent starts. Every branch below then overwrites it.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                        DEFAULT_PLAYLIST_MAX_AGE);
                // A missing or empty filename ends the request with ERROR_LOADING and no load is
                // attempted.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    //
                    // Load the playlist and broadcast the result unless loading was cancelled.
                    //

                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load because onStartCommand sets these
                    // flags on another thread while this one runs. A cancel wins even if
                    // loadPlaylist already produced a playlist and marked it FRESH.
                    if (cancelled ||
                       ((loader != null) && loader.isCancelled()) ||
                       ((builder != null) && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the intent is passed on, so
                        // getCurrentPlaylist returns the new playlist to anyone reacting to it.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // Expanding works on the playlist most recently loaded or expanded, so a load must
                // have succeeded first in this process.
                Playlist compressed = getCurrentPlaylist();
                Playlist expanded = null;
                if (compressed == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = compressed.id;
                    // Each resource ID defaults to 0 when absent. All four must name string-array
                    // resources for the getStringArray calls below to succeed.
                    final int audioResIds =
                            intent.getIntExtra(EXTRA_AUDIO_RES_ID, 0);
                    final int titlesResIds =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResIds =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResIds =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off. A null filename with the flag set
                    // still calls savePlaylist, which then reports ERROR_SAVING.
                    final boolean saving =
                            !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point skips reading resources altogether.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, compressed.id);
                    } else if (compressed != null) {
                        Resources res = getResources();
                        if (res != null) {
                            builder = new Playlist.PlaylistExpander(compressed.id,
                                                                   compressed.name);
                            if (builder != null) {
                                String[] audioResources =
                                        res.getStringArray(audioResIds);
                                String[] titles =
                                        res.getStringArray(titlesResIds);
                                String[] descriptions =
                                        res.getStringArray(descriptionsResIds);
                                String[] trackTypes =
                                        res.getStringArray(trackTypesResIds);
                                // The track arrays are carried over from the compressed playlist
                                // before expanding.
                                builder.trackFiles = compressed.trackFiles;
                                builder.trackTitles = compressed.trackTitles;
                                builder.trackDescriptions = compressed.trackDescriptions;
                                builder.trackTypes = compressed.trackTypes;
                                builder.ownerClassName = compressed.ownerClassName;
                                expanded = builder
                                               .expand(audioResources,
                                                          titles,
                                                          descriptions,
                                                          trackTypes)
                                               .build();
                            }
                        }
                    }
                    // A builder cancelled during expand or build takes precedence over any
                    // result it produced.
                    if ((builder != null) && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current, so a later ACTION_SAVE stores
                            // the expanded form.
                            setCurrentPlaylist(expanded);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                            if (saving) {
                                // The save runs after the EXPANDED broadcast, so the status moves
                                // on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                                savePlaylist(expanded, filename);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist, savePlaylist does nothing but report ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //
        // Cancel any loading or expanding in progress and stop the service.
        //

        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // This method runs on the main thread while onHandleIntent runs on the worker thread,
            // so the volatile flags take effect during an operation. cancelled is never cleared,
            // so any later load or expand handled by this instance is treated as cancelled.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels whatever work is still
            // running.
            stopSelf();
        }
        // The cancel intent is still queued for onHandleIntent, where it has no effect.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the current, last loaded or expanded playlist. The last playlist is the playlist that
     * was most recently loaded or expanded by this Audio559170_PlaylistManager service since the
     * app was started.
     *
     * @return the last playlist loaded or expanded by this service or null if no playlist has
     *         been loaded or expanded since the app started
     */
    static Playlist getCurrentPlaylist() {
        return last;
    }

    /**
     * Saves the specified playlist to the specified file if both are non-null.
     *
     * @param playlist the playlist to save
     * @param filename the name of the file to save the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean resultOk = false;
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING with no
        // attempt to write.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {

            //
            // Notify listeners that the save is beginning.
            //

            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets onDestroy find this loader. onDestroy does not
            // cancel it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;

            //
            // Try to save the playlist.
            //

            try {
                loader.save(this, filename);
                resultOk = true;
                setStatus(PlaylistStatus.SAVED);
            } catch (IOException e) {
                // On failure resultOk stays false, and the error is reported below.
                e.printStackTrace();
            }
        }

        //
        // Broadcast the event.
        //

        if (resultOk) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets this app's operational status. The status value is saved in the shared preferences
     * file so that it can be queried by other components of the app while the status is changing.
     *
     * @param status the operational status to set
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcasts read status from memory, not from preferences.
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                // commit writes synchronously, so a readStatus in another component sees the new
                // value once this returns. This runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an ACTION_ERROR broadcast.
     *
     * @param filename the file name associated with the error
     * @param playlistId the last known playlist ID
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers can tell the kind of error from this status name.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }
}
