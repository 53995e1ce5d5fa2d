/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, and reports
 * each outcome as a local broadcast. onHandleIntent picks the work from the action string. A load
 * reads a file through a PlaylistLoader. An expand builds a new playlist from four string-array
 * resources through a PlaylistExpander. A save writes the current playlist through a loader. The
 * static currentPlaylist holds the last loaded or expanded playlist and is the input for expand
 * and save, so one of those must succeed first. A cancel intent is handled in onStartCommand on
 * the main thread, where it flags the running loader or expander.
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

public class Audio559171_PlaylistManager extends IntentService {

    public Audio559171_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audio559171_PlaylistManager");
    }

    private static final String ACTION_PREFIX = "com.mivomex.laguthomasarya.Audio559171.PlaylistManager.";

    /**
     * This is 86,400,000 ms. It applies only when a load intent carries no MAX_AGE_MILLISECS
     * extra.
     */
    private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;	// 24 hours in millisecs

    /**
     * Private preferences file where setStatus keeps the status name under the STATUS key, so
     * readStatus can see it from other components.
     */
    private static final String OPTIONS_FILE = "com.mivomex.laguthomasarya.Audio559171.PlaylistManager";
    private static final String OPTIONS_KEY_STATUS = "STATUS";

    private static final String EXTRA_PREFIX = "com.mivomex.laguthomasarya.PlaylistManager.extra.";

    /**
     * Static, so it outlives a single service instance while the process lives; expand and save
     * read their input playlist from here.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand; nothing here clears it, so it stays true for
     * the life of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Kept in fields so onStartCommand and onDestroy on the main thread can mark the running
     * loader or expander cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Assigned in onCreate; every broadcast goes through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Returns null when the loader ends cancelled or failed, the file is stale, missing or unreadable.
     * Every case except cancelled or failed also records a status.
     */
    private Playlist loadPlaylist(String playlistFile, long maxPlaylistAge) {

        Playlist playlist = null;
        // A local that shadows the status field; it is only assigned in the catch branches.
        PlaylistStatus status = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        try {
            // Taken before the load, so the age is measured from when loading started.
            long now = System.currentTimeMillis();
            this.loader.load(Audio559171_PlaylistManager.this, playlistFile);
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                // A cancelled load records no status here; onHandleIntent sets CANCELLED_LOADING
                // afterwards.
                if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            // Don't use the playlist if it's older than maxPlaylistAge unless maxPlaylistAge is zero.
            long age = now - this.loader.timestamp;
            // Example: with the default 86,400,000 ms, a file stamped 25 hours ago gives age
            // 90,000,000, which is STALE. A timestamp in the future gives a negative age and is
            // also STALE. A max age of 0 or less skips the check.
            if (maxPlaylistAge > 0) {
                if (age < 0 || age > maxPlaylistAge) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }

            playlist = this.loader.toPlaylist(Audio559171_PlaylistManager.this);
            // FRESH can still be replaced by CANCELLED_LOADING in onHandleIntent if a cancel
            // arrived during the load.
            setStatus(PlaylistStatus.FRESH);

            // AudioService hears of the playlist before onHandleIntent stores it in
            // currentPlaylist and broadcasts.
            AudioService.onPlaylistLoaded(playlist);

            return playlist;
        } catch (FileNotFoundException e) {
            status = PlaylistStatus.NOT_FOUND;
        } catch (IOException exception) {
            exception.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }
        // Only the catch branches reach this point, so the playlist returned here is null.
        setStatus(status);

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(OPTIONS_FILE, Context.MODE_PRIVATE);
        // With no stored key the result stays UNKNOWN.
        if (sharedPreferences != null && sharedPreferences.contains(OPTIONS_KEY_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(OPTIONS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Receivers build the action names they listen for from this prefix plus "broadcast." and an
     * event name.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {

        // A missing playlist, or a null or empty name, gives ERROR_SAVING and an error broadcast;
        // a null name is left out of that broadcast.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // While the status is SAVING, onDestroy leaves the loader running.
        setStatus(PlaylistStatus.SAVING);
        // This replaces any loader left in the field by an earlier load, so a later cancel reaches
        // this save's loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(Audio559171_PlaylistManager.this, fileName);
            // SAVED is stored before the broadcast, so a receiver that calls readStatus sees it.
            setStatus(PlaylistStatus.SAVED);

            Intent savedIntent = new Intent();
            savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);

            localBroadcastManager.sendBroadcast(savedIntent);
        } catch (IOException exception) {
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first for broadcastError and the not-loaded intent, which read it.
        // commit() writes synchronously, so readStatus sees the new value once this returns.
        this.status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(OPTIONS_FILE, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(OPTIONS_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String failedFile, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra carries the current status, so every caller sets the status before calling
        // this.
        errorIntent.putExtra(EXTRA_PREFIX + "STATUS", this.status.name());
        if (failedFile != null) {
            errorIntent.putExtra(EXTRA_PREFIX + "FILENAME", failedFile);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any intent reaches onHandleIntent, so the manager
        // exists before the first broadcast.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives. A cancel therefore
            // takes effect while the worker is still busy with an earlier intent, not after it.
            if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass queues every intent for the worker thread, including CANCEL, which
        // onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled during a save; the expander is cancelled whatever the
        // status.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    static Intent createLoadIntent(Context packageContext,
                                            String playlistFile) {
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, packageContext, Audio559171_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFile);
        // A max age of 0 turns the stale check off, so loads started by this intent accept a file
        // of any age.
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        // EXPANDING counts as both loading and saving.
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                // LOADING is stored first, so isLoading is true even while the file name is still
                // being checked.
                setStatus(PlaylistStatus.LOADING);
                String playlistFile = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                long maxPlaylistAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DEFAULT_MAX_AGE);
                if (playlistFile == null || "".equals(playlistFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                    return;
                }
                // loadPlaylist puts a new loader in the field, so the cancel check below looks at
                // this load's loader.
                Playlist playlist = loadPlaylist(playlistFile, maxPlaylistAge);
                // A cancelled loader, or a cancelled expander, counts as cancelled. This
                // overrides any FRESH status set during the load.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFile, null);
                    return;
                }
                // The STATUS extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                if (playlist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_PREFIX + "STATUS", this.status.name());
                    notLoadedIntent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFile);

                    localBroadcastManager.sendBroadcast(notLoadedIntent);

                    return;
                }

                Intent loadedIntent = new Intent();
                loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist changes only when a load succeeds and was not cancelled.
                Audio559171_PlaylistManager.currentPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFile);
                loadedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);

                localBroadcastManager.sendBroadcast(loadedIntent);

                return;
            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                // An expand needs a playlist from an earlier load or expand.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;

                // Absent resource ids default to 0, and all four are passed to getStringArray
                // below.
                int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                String saveFileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // An empty name turns saving off. A null name with the flag set still passes this
                // test, and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !("".equals(saveFileName)) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

                Playlist expandedPlaylist = null;
                // expandedPlaylist stays null on this path, so the checks below still run after
                // the error broadcast.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (playlist != null) {
                    // Expand the playlist.

                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander != null) {
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // These fields are copied from the current playlist so the expanded
                            // playlist keeps its folder, source, tracks and owner.
                            this.expander.folder = playlist.folder;
                            this.expander.source = playlist.source;
                            this.expander.trackFiles = playlist.trackFiles;
                            this.expander.trackDescriptions = playlist.trackDescriptions;
                            this.expander.ownerClassName = playlist.ownerClassName;
                            // Runs synchronously on the worker thread; a cancel from the main
                            // thread reaches it through expander.cancel().
                            expandedPlaylist = this.expander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after expanding, so a cancel during expand wins over a successful
                // result.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService hears of the expanded playlist before it replaces
                    // currentPlaylist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    Intent expandedIntent;

                    if (expandedPlaylist != null) {
                        expandedIntent = new Intent();
                        expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // A later SAVE intent will now write the expanded playlist.
                        Audio559171_PlaylistManager.currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", currentPlaylist.id);
                        localBroadcastManager.sendBroadcast(expandedIntent);
                    }

                    if (saveAfterExpanding) {
                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, saveFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // Writes whatever currentPlaylist holds; a null playlist gives ERROR_SAVING and an
                // error broadcast.
                savePlaylist(currentPlaylist, fileName);
                return;
            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // Do nothing here, but see onStartCommand().
                return;
            }
        }
    }
}
