/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, keeping the
 * result in a static field that outlives each request. ACTION_LOAD reads a file through
 * Playlist.PlaylistLoader, checks its age, stores the playlist and announces it by local
 * broadcast. ACTION_EXPAND merges string-array resources into the stored playlist through
 * Playlist.PlaylistExpander and may then save it, and ACTION_SAVE writes the stored playlist. Each
 * step writes its PlaylistStatus to private shared preferences, which readStatus and its helpers
 * poll. ACTION_CANCEL takes effect in onStartCommand, on the main thread, by flagging the running
 * loader or expander.
 */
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

public class Audio559176_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.mivomex.laguthomasarya.Audio559176.PlaylistManager.";

    /**
     * Extra keys use a prefix without the Audio559176 segment that action names carry, so senders
     * and receivers must use these constants rather than building keys by hand.
     */
    private static final String EXTRA_PREFIX = "com.mivomex.laguthomasarya.PlaylistManager.";

    /**
     * Preferences file used only to hold the STATUS key, shared between setStatus and readStatus.
     */
    private static final String PREFERENCES_NAME = "com.mivomex.laguthomasarya.Audio559176.PlaylistManager";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String STATUS = "STATUS";

    // intent actions used when starting this service
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // intent actions that may be broadcast by this service
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // extras with which this service may be called
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; an absent extra falls back
     * to DEFAULT_MAX_AGE_MILLISECS.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string; see the expand branch of
     * onHandleIntent.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // extras with which this service may broadcast itself
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Holds PlaylistStatus.name() of the status at the time of the broadcast.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    // uses EXTRA_FILENAME defined above

    // maximum playlist age used when a load intent carries no age extra
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1_000;  // 1 day

    // playlist kept between load, expand and save requests
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and reach these objects
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request in onStartCommand; checked after a load and before an expand.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status written by setStatus, used to fill EXTRA_STATUS and to
     * skip cancellation during a save in onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio559176_PlaylistManager() { super("Audio559176_PlaylistManager"); }

    /**
     * Returns UNKNOWN when nothing has been stored yet; stored values come from setStatus writing
     * name(), so valueOf maps them back to the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (preferences != null && preferences.contains(STATUS)) {

            status = PlaylistStatus.valueOf(preferences.getString(STATUS, status.name()));

        }

        return status;
    }

    /**
     * For example LOADING or EXPANDING give true, while FRESH or SAVED give false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets another component supply the playlist that ACTION_EXPAND and ACTION_SAVE work on
     * without a prior load.
     */
    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;

    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /*
        Builds an intent that asks this service to load the playlist stored in the given file,
        with no limit on the playlist's age.
     */

    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio559176_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        // An explicit 0 is needed because getLongExtra returns the one-day default only when the
        // extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /*
        Loads the playlist from the given file and records the resulting status.
        Returns null when the stored playlist is older than maxAgeMilliseconds (if > 0)
        or could not be loaded.
     */

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

        Playlist playlist = null;

        // A new loader per call, held in the field so onStartCommand and onDestroy can cancel it
        // from the main thread.
        storage = new Playlist.PlaylistLoader();

        if (storage != null) {

            try {

                // Taken before loading so the time spent reading the file does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();

                storage.load(this, filename);

                // If open was cancelled, the status is left unchanged and null is returned; a
                // failed open is ERROR_LOADING.
                if (!storage.isCancelled() && !storage.hasFailed()) {

                    if (maxAgeMilliseconds > 0) {
                        // For example a timestamp 90,000,000 ms before now with a one-day limit
                        // gives age 90,000,000 > 86,400,000, so the result is STALE and null; a
                        // timestamp in the future gives a negative age and is also STALE.
                        long age = (now - storage.timestamp);
                        boolean expired = (age < 0 || age > maxAgeMilliseconds);
                        if (expired) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }

                    playlist = storage.toPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService receives the playlist here, before the caller stores it and
                    // broadcasts ACTION_PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);


                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException, its superclass, and is
                // reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;

    }

    /**
     * A null playlist or a null or empty filename skips the write and ends as ERROR_SAVING with an
     * error broadcast, as does an IOException from save.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean saved = false;

        if (playlist != null && filename != null && ! "".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field so onDestroy sees this object; it skips cancelling while
            // status is SAVING.
            storage = new Playlist.PlaylistLoader(playlist);

            if (storage == null) {
                return;
            }

            try {

                storage.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                saved = true;

                // local broadcast, only seen inside this app
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        if (! saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    private void setStatus(PlaylistStatus status) {

        this.status = status;

        // use shared preferences to enable this service to "broadcast" its status to other
        // components via readStatus(...) defined above

        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {

                editor.putString(STATUS, status.name());
                // commit writes synchronously, so a later readStatus from another component sees
                // this value once setStatus returns.
                editor.commit();

            }

        }

    }

    /**
     * The status is read from the field, so callers set the failing status first and receivers
     * find it in EXTRA_STATUS.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }

        broadcastManager.sendBroadcast(intent);

    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Created here because onHandleIntent runs only after onCreate, so every broadcast has a
        // manager to use.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    // stop loading and expanding work that is still running
    @Override
    public void onDestroy() {

        // A save in progress is left to finish; only a loader that is still pending or running is
        // cancelled.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {

            storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;  // note direct access to other (non-UI) thread

        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {

            expander.cancel();

        }

        super.onDestroy();
    }

    // started as a result of startService() call
    @Override
    protected void onHandleIntent(Intent intent) {

        // Runs on the worker thread, one queued intent at a time in arrival order.
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing age extra means one day; createLoadIntent sends 0 for no limit.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A missing or empty filename fails at once with ERROR_LOADING and an error
                // broadcast.
                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;

                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                // check again after playlist loading and expanding operation (if needed)
                // to see if cancel operation was requested

                if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                } else if (playlist == null) {

                    // tell listeners that no playlist could be loaded from the file

                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(localIntent);

                } else {

                    // local broadcast, only seen inside this app
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so receivers calling getCurrentPlaylist see the
                    // new playlist.
                    currentPlaylist = playlist;
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(localIntent);


                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // the playlist comes from the static field, the string array resource ids
                // from the intent

                Playlist playlist = null;
                // A local snapshot shadows the static field, so the whole request works on one
                // playlist even if setCurrentPlaylist runs meanwhile.
                Playlist currentPlaylist = Audio559176_PlaylistManager.currentPlaylist;

                if (currentPlaylist == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;

                }

                String playlistId = currentPlaylist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the empty string is excluded here; a null filename with the flag set
                // reaches savePlaylist, which ends it as ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before this point skips building the expander entirely.
                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);

                } else if (currentPlaylist != null) {

                    Resources resources = getResources();

                    if (resources != null) {

                        expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                currentPlaylist.name);

                        if (expander != null) {

                            String[] files = resources.getStringArray(filesResId);

                            String[] titles =
                                    resources.getStringArray(titlesResId);

                            String[] descriptions =
                                    resources.getStringArray(descriptionsResId);

                            String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);

                            // The expander starts from the current playlist's track arrays before
                            // expand receives the arrays read from resources.
                            expander.trackFiles = currentPlaylist.trackFiles;
                            expander.trackDescriptions = currentPlaylist.trackDescriptions;
                            expander.trackTitles = currentPlaylist.trackTitles;
                            expander.trackTypes = currentPlaylist.trackTypes;

                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();

                        }
                    }

                }

                // check again after playlist loading and expanding operation (if needed)
                // to see if cancel operation was requested

                if (expander != null && expander.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;

                } else if (playlist != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);

                    return;

                }

                // The other branches return, so playlist is always non-null when execution reaches
                // this check.
                if (playlist != null) {

                    // local broadcast, only seen inside this app
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, replacing the loaded playlist with the expanded
                    // one.
                    Audio559176_PlaylistManager.currentPlaylist = playlist;
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(localIntent);
                }

                // Runs after the EXPANDED broadcast, so status then moves on to SAVING and finally
                // SAVED or ERROR_SAVING.
                if (saveAfterExpanding) this.savePlaylist(playlist, filename);

            } else if (ACTION_SAVE.equals(action)) {

                // Set before the filename is checked so pollers see SAVING at once; invalid input
                // then ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever the static field holds; a null playlist ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // cancellation is handled in onStartCommand

            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches running work at
     * once instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (storage != null) storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null) expander.cancel();
                // stopSelf leads to onDestroy, which again cancels any loader or expander still
                // pending or running.
                stopSelf();

            }

        }

        return super.onStartCommand(intent, flags, startId);
    }
}
