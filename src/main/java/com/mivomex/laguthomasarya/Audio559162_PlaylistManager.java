/*
 * An IntentService that loads, expands and saves one playlist at a time on its worker thread,
 * choosing the work from each intent's action in onHandleIntent. Each status change goes to a
 * volatile field and is also committed to private SharedPreferences, so the static readStatus,
 * isLoading, isExpanding and isSaving helpers can answer from other components without a service
 * instance. A successful load or expand stores its result in the static currentPlaylist, which
 * later expand and save intents read, so one of those or setCurrentPlaylist must come first.
 * Outcomes are sent as local broadcasts carrying the filename, the playlist id or the status name.
 * A cancel intent is caught in onStartCommand on the main thread, which marks any running loader
 * or expander as cancelled while the worker is still busy.
 */
package com.mivomex.laguthomasarya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio559162_PlaylistManager extends IntentService {

    /**
     * Extras use EXTRA_PREFIX and preferences use PREFERENCES_NAME, which differ from this prefix,
     * so senders and receivers must use these constants rather than rebuilding the strings.
     */
    private static final String ACTION_PREFIX = "com.mivomex.laguthomasarya.Audio559162.PlaylistManager.";
    /**
     * Handled in onStartCommand; the intent is still passed to super and queued, but
     * onHandleIntent has no branch for this action, so it does nothing there.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_PREFIX = "com.mivomex.laguthomasarya.PlaylistManager.extra.";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILE = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String PREFERENCES_NAME = "com.mivomex.laguthomasarya.Audio559162.PlaylistManager";
    private static final String PREFERENCES_KEY_STATUS = "STATUS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; used only when a load intent has no max-age
     * extra.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLIS = 24 * 60 * 60 * 1000L;
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile; the
     * persisted copy in preferences is what the static helpers see.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared by every instance of the service and outlives onDestroy for as long
     * as the process lives.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced by each load and each save; onStartCommand and onDestroy set its state to CANCELLED
     * from the main thread while the worker may be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager
        broadcastManager;
    /**
     * Set only by a cancel intent and never cleared in this class, so it stays true for the rest
     * of this service instance's life.
     */
    private volatile boolean cancelled;

    public Audio559162_PlaylistManager() {
        super("Audio559162_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a saved playlist of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio559162_PlaylistManager.class);
        intent.putExtra(EXTRA_FILE, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // Loads a playlist with given filename.  Returns null if it cannot be loaded, or if
        // maxAgeMilliseconds > 0 and it is older than maxAgeMilliseconds.
        Playlist result = null;
        PlaylistStatus newStatus = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so the age is measured from when loading began, not from when
                // it finished.
                long startLoading = System.currentTimeMillis();
                loader.load(this, filename);
                boolean interrupted = loader.isCancelled();
                if (!interrupted) {
                    interrupted = loader.hasFailed();
                    if (interrupted) {
                        newStatus = PlaylistStatus.ERROR_LOADING;
                    }
                }
                if (!interrupted) {
                    // Example with the default max age of 86,400,000: a file stamped 90,000,000 ms
                    // before startLoading gives STALE; a timestamp later than startLoading gives a
                    // negative age, which also fails whenever maxAgeMilliseconds is above 0.
                    long age = startLoading - loader.timestamp;
                    if (maxAgeMilliseconds <= 0L || (age >= 0L && age <= maxAgeMilliseconds)) {
                        // Not cancelled or failed and not too old. Consider the loading complete
                        result = loader.toPlaylist(this);
                        // FRESH is stored before AudioService is notified, so anything it triggers
                        // that reads the status sees the load as finished.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        // Too old
                        newStatus = PlaylistStatus.STALE;
                    }
                }
            } catch (FileNotFoundException e) {
                // Must stay before the IOException catch, since FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // A cancelled load leaves newStatus null, so the status stays at LOADING from
            // onHandleIntent.
            if (newStatus != null) {
                setStatus(newStatus);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Saves a playlist with given filename, sends broadcast indicating result.
        boolean saved = false;
        // A null or empty playlist or filename skips straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                saved = true;
                // SAVED is stored before the broadcast, so receivers that call readStatus see the
                // final state.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILE, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for rejected input and for an IOException from save, and the status is set first
        // because broadcastError copies it into the intent.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously on the calling thread, so by the time the worker moves on,
     * readStatus in another component returns the new value. The enum's name() is stored and
     * readStatus turns it back with valueOf.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so every caller sets the failure status
     * before calling this; filename and id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILE, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        /*
         * Reads the persisted status, so it may still report expanding if the process
         * was killed while in the middle of expanding
         */
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        /*
         * Reads the persisted status, so it may still report loading if the process
         * was killed while in the middle of loading
         */
        PlaylistStatus status = readStatus(contextWrapper);
        // An expand also counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // An expand also counts as saving here.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key was never written. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
            contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFERENCES_KEY_STATUS)) {
            String string = preferences.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(string);
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so nothing may be sent before onCreate has
        // run.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while saving so that a save is not interrupted by the service
        // stopping; only a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService runs this on one worker thread, one intent at a time in arrival order, so a
     * load, expand and save never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Loading or expanding - cancel if necessary
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILE);
                // Intents from createLoadIntent carry 0, meaning no age limit; without the extra
                // the one-day default applies.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DEFAULT_PLAYLIST_MAX_AGE_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Any of three cancellation sources counts: the flag from a cancel intent, the
                    // loader's state, or an expander kept from an earlier expand in this instance.
                    if (cancelled || ((loader != null && loader.isCancelled())) || (expander != null && expander.isCancelled())) {
                        // Cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Summarise load result.
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                // Remember the playlist and notify listeners.
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored statically so later EXPAND and SAVE intents, and
                                // getCurrentPlaylist callers, work on this playlist.
                                currentPlaylist = loadedPlaylist;
                                loadedIntent.putExtra(EXTRA_FILE, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(
                                    loadedIntent);
                            }
                        } else {
                            // Could not load playlist e.g. not found or too old
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is what loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILE, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                } else {
                    // Null or empty filename: no load is attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the rest of the expand works on one playlist even if
                // setCurrentPlaylist replaces the static field meanwhile.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Get expansion parameters
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpanding = false;
                    String filename = intent.getStringExtra(EXTRA_FILE);
                    // A null filename passes this test, so saving may be requested; savePlaylist
                    // then rejects it and reports ERROR_SAVING.
                    if (!("".equals(filename))) {
                        saveAfterExpanding =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Checked once before expansion starts; a cancel arriving during expansion is
                    // caught by the expander check below.
                    if (cancelled) {
                        // A cancel was requested
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander =
                                    new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {
                                    String[] fileNames = resources.getStringArray(filesResID);
                                    String[] trackTitles = resources.getStringArray(titlesResID);
                                    String[] trackDescriptions = resources.getStringArray(descriptionsResID);
                                    String[] trackTypes = resources.getStringArray(trackTypesResID);
                                    // The expander starts from the current playlist's tracks,
                                    // source and owner, and expand is then given the four resource
                                    // arrays.
                                    expander.trackFiles = playlist.trackFiles;
                                    expander.trackDescriptions = playlist.trackDescriptions;
                                    expander.trackTitles = playlist.trackTitles;
                                    expander.source = playlist.source;
                                    expander.ownerClassName = playlist.ownerClassName;
                                    Playlist.PlaylistExpander expansion = expander.expand(
                                        fileNames, trackTitles, trackDescriptions, trackTypes);
                                    expandedPlaylist = expansion.build();
                                }
                            }
                        }
                    }
                    // Catches a cancel from onStartCommand or onDestroy that arrived while expand
                    // or build was running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist; currentPlaylist
                            // switches to the same one below.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                // Send a message with playlist ID.
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // From here on, expand and save intents use the expanded playlist.
                                currentPlaylist = expandedPlaylist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(
                                    expandedIntent);
                            }
                            // Runs on the same worker after the expanded broadcast, so the status
                            // moves from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No playlist has been loaded or set, so there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILE);
                // With no current playlist this ends in ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service runs onDestroy, which checks the loader and expander once
                // more.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other components read the shared playlist without starting the service.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets a caller supply the playlist that later EXPAND and SAVE intents use, without loading it
     * first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

}
