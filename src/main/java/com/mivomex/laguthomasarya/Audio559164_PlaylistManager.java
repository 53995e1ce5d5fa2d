/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load or expand result becomes the shared
 * static currentPlaylist, which a later expand or save works on, so requests normally arrive in
 * the order load, expand, save. Progress is recorded with setStatus, both in the status field and
 * in private preferences, so the static status helpers can answer without a service instance. A
 * cancel intent is acted on in onStartCommand on the main thread, so it takes effect while the
 * worker is still busy.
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

public class Audio559164_PlaylistManager extends IntentService {

    /**
     * Static and shared by all callers: a load sets it, an expand replaces it with the expanded
     * playlist, and save and expand read it.
     */
    private static Playlist currentPlaylist;

    /**
     * These are volatile because onStartCommand and onDestroy cancel them from the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent on the main thread; load and expand check it to report a cancelled
     * result instead of their own.
     */
    private volatile boolean cancelled;

    /**
     * Builds a load request whose max age is 0, which turns off the staleness check in
     * loadPlaylist, so a saved file of any age is accepted.
     */
    static Intent createLoadIntent(Context ctxt, String filename) {
        Intent i = new Intent(LOCAL_ACTION_LOAD, null, ctxt, Audio559164_PlaylistManager.class);
        i.putExtra(LOCAL_EXTRA_FILENAME, filename);
        i.putExtra(LOCAL_EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return i;
    }

    private static final String LOCAL_ACTION_PREFIX =
            "com.mivomex.laguthomasarya.Audio559164.PlaylistManager.";

    public static String getActionPrefix() { return LOCAL_ACTION_PREFIX; }

    static void setCurrentPlaylist(final Playlist pl) {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status last written by setStatus, and returns UNKNOWN when no status has been
     * stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = cw.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read the stored status rather than the field, so other components can ask
     * about progress without holding this service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio559164_PlaylistManager() {
        super("Audio559164_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is under way the loader holds the playlist being saved, so it is not marked
        // cancelled; in any other state a pending or running load is stopped.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the loader and
        // expander at once instead of waiting behind the running request.
        if (intent != null && LOCAL_ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        // The cancel intent is still queued by IntentService, and onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOCAL_ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(LOCAL_EXTRA_FILENAME);
                // A missing max-age extra falls back to ONE_DAY_MILLISECS, which is 86,400,000 ms.
                long maxAgeMillis = intent.getLongExtra(
                        LOCAL_EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

                // Status is set before broadcastError because the error broadcast carries the
                // current status name.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist pl = loadPlaylist(filename, maxAgeMillis);
                // A cancel that arrived during the load takes priority over any result, even a
                // playlist that did load.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (pl != null) {
                    if (pl != null) {
                        Intent result = new Intent();
                        result.setAction(LOCAL_BROADCAST_PLAYLIST_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the shared current playlist that a later
                        // expand request works on.
                        currentPlaylist = pl;
                        result.putExtra(LOCAL_EXTRA_FILENAME, filename);
                        result.putExtra(LOCAL_EXTRA_PLAYLIST_ID, pl.id);
                        broadcastManager.sendBroadcast(result);
                    }
                } else {
                    Intent result = new Intent();
                    result.setAction(LOCAL_BROADCAST_PLAYLIST_NOT_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status that loadPlaylist left, such as STALE or NOT_FOUND, so
                    // receivers can tell why nothing loaded.
                    result.putExtra(LOCAL_EXTRA_STATUS, status.name());
                    result.putExtra(LOCAL_EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(result);
                }
            } else if (LOCAL_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist already loaded or set; with none, it fails at once
                // with ERROR_EXPANDING.
                Playlist unexpanded = currentPlaylist;
                if (unexpanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String plid = unexpanded.id;
                // Each extra is the id of a string-array resource, read with getStringArray below;
                // 0 is the value when the extra is absent.
                int trackFilesRes = intent.getIntExtra(LOCAL_EXTRA_FILES_RES_ID, 0);
                int trackTitlesRes = intent.getIntExtra(LOCAL_EXTRA_TITLES_RES_ID, 0);
                int trackDescriptionsRes = intent.getIntExtra(LOCAL_EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesRes = intent.getIntExtra(LOCAL_EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveToFileFilename = intent.getStringExtra(LOCAL_EXTRA_FILENAME);
                // Trace: filename "a.pls" with the flag true saves after expansion; filename ""
                // never does; a null filename passes this test, but savePlaylist then reports
                // ERROR_SAVING.
                boolean saveToFileAfterExpansion =
                        !"".equals(saveToFileFilename) &&
                                intent.getBooleanExtra(LOCAL_EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpanded.id);
                } else if (unexpanded != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
                        if (expander != null) {
                            String[] trackFiles = res.getStringArray(trackFilesRes);
                            String[] trackTitles = res.getStringArray(trackTitlesRes);
                            String[] trackDescriptions = res.getStringArray(trackDescriptionsRes);
                            String[] trackTypes = res.getStringArray(trackTypesRes);
                            // The expander starts from the unexpanded playlist's own track arrays,
                            // and the four resource arrays are passed to expand alongside them.
                            expander.trackFiles = unexpanded.trackFiles;
                            expander.trackDescriptions = unexpanded.trackDescriptions;
                            expander.trackTitles = unexpanded.trackTitles;
                            expander.trackTypes = unexpanded.trackTypes;
                            expander.ownerClassName = unexpanded.ownerClassName;
                            expanded = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // A cancel during expansion is reported with the playlist id and takes priority
                // over any playlist that was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plid);
                    return;
                }

                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before the expanded broadcast goes out and before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent result = new Intent();
                        result.setAction(LOCAL_BROADCAST_PLAYLIST_EXPANDED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        result.putExtra(LOCAL_EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(result);
                    }
                    // savePlaylist sends its own SAVED or error broadcast, after the expanded
                    // broadcast has already gone out.
                    if (saveToFileAfterExpansion) {
                        savePlaylist(expanded, saveToFileFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, plid);
                }
            } else if (Audio559164_PlaylistManager.LOCAL_ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(LOCAL_EXTRA_FILENAME);
                // Saves whichever playlist is current, loaded or expanded; with none, or with a
                // null or empty filename, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (LOCAL_ACTION_CANCEL.equals(action)) {
                // already handled in onStartCommand
            }
        }
    }

    /**
     * Returns null on cancel, failure, stale file, missing file or IO error. Status records which
     * of these happened, except that cancel leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading starts, so the file's age is measured against
                // the start of the load.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return pl;
                }
                // Trace with the one-day default: a file stamped two days ago gives 172,800,000 >
                // 86,400,000 and is STALE; a timestamp later than now gives a negative age and is
                // also STALE. A max age of 0 or less skips the check.
                long fileAgeMillis = now - loader.timestamp;
                if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                pl = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified here, before onHandleIntent sends the loaded broadcast.
                AudioService.onPlaylistLoaded(pl);
            } catch (FileNotFoundException e1) {
                // A missing file gets its own NOT_FOUND status; FileNotFoundException is caught
                // before the general IOException so it is not reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one holding this playlist; since the status is
            // already SAVING, onDestroy will not mark it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent result = new android.content.Intent();
                result.setAction(LOCAL_BROADCAST_PLAYLIST_SAVED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(LOCAL_EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(result);
                // Returning here keeps the success path from falling through to the error report
                // below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached on a null playlist, a null or empty filename, or a failed save; each ends in
        // ERROR_SAVING and an error broadcast with the filename when there is one.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes both the field and the preferences; commit writes synchronously, so the stored status
     * is in place when setStatus returns and the static readers see it.
     */
    private void setStatus(PlaylistStatus t) {
        status = t;
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor prefEditor = preferences.edit();
            if (prefEditor != null) {
                prefEditor.putString(PREF_KEY_STATUS, t.name());
                prefEditor.commit();
            }
        }
    }

    /**
     * Uses the status field at call time, so callers set the final status first; filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String plid) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(LOCAL_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(LOCAL_EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(LOCAL_EXTRA_FILENAME, filename);
        if (plid != null) broadcastIntent.putExtra(LOCAL_EXTRA_PLAYLIST_ID, plid);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Name of the private preferences file that keeps the persisted status under PREF_KEY_STATUS.
     */
    private static final String PLAYLIST_MANAGER_PREFS_NAME =
            "com.mivomex.laguthomasarya.Audio559164.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    private static final String LOCAL_BROADCAST_PLAYLIST_LOADED = LOCAL_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String LOCAL_BROADCAST_PLAYLIST_NOT_LOADED = LOCAL_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String LOCAL_BROADCAST_PLAYLIST_EXPANDED = LOCAL_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String LOCAL_BROADCAST_PLAYLIST_SAVED = LOCAL_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String LOCAL_BROADCAST_ERROR = LOCAL_ACTION_PREFIX + "broadcast.ERROR";

    private static final String LOCAL_ACTION_LOAD = LOCAL_ACTION_PREFIX + "action.LOAD";
    private static final String LOCAL_ACTION_EXPAND = LOCAL_ACTION_PREFIX + "action.EXPAND";
    private static final String LOCAL_ACTION_SAVE = LOCAL_ACTION_PREFIX + "action.SAVE";
    private static final String LOCAL_ACTION_CANCEL = LOCAL_ACTION_PREFIX + "action.CANCEL";

    // extras use a prefix without the "Audio559164." part
    private static final String LOCAL_EXTRA_PREFIX = "com.mivomex.laguthomasarya.PlaylistManager.";

    private static final String LOCAL_EXTRA_STATUS = LOCAL_EXTRA_PREFIX + "extra.STATUS";
    private static final String LOCAL_EXTRA_FILENAME = LOCAL_EXTRA_PREFIX + "extra.FILENAME";
    private static final String LOCAL_EXTRA_PLAYLIST_ID = LOCAL_EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String LOCAL_EXTRA_MAX_AGE_MILLISECS = LOCAL_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String LOCAL_EXTRA_FILES_RES_ID = LOCAL_EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String LOCAL_EXTRA_TITLES_RES_ID = LOCAL_EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String LOCAL_EXTRA_DESCRIPTIONS_RES_ID = LOCAL_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String LOCAL_EXTRA_TRACK_TYPES_RES_ID = LOCAL_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String LOCAL_EXTRA_SAVE_AFTER_EXPANDING = LOCAL_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * 86,400,000 ms, which fits in an int and widens to long where it serves as the max-age
     * default.
     */
    private static final int ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;
}
