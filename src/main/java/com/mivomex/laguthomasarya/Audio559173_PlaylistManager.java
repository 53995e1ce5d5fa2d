/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so the static query methods can read progress
 * from any ContextWrapper without a service instance. A loaded or expanded playlist becomes the
 * static currentPlaylist, and later EXPAND and SAVE requests work on it, so one must be loaded or
 * set first. Cancel requests are caught in onStartCommand on the main thread, which flags the
 * loader, the expander and the cancelled field that the worker checks.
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

public class Audio559173_PlaylistManager extends IntentService {

    /**
     * Private, so load intents are built only through createLoadIntent, which also sets the age
     * extra.
     */
    private final static String ACTION_LOAD = "com.mivomex.laguthomasarya.Audio559173.PlaylistManager.action.LOAD";
    public final static String ACTION_EXPAND = "com.mivomex.laguthomasarya.Audio559173.PlaylistManager.action.EXPAND";
    public final static String ACTION_SAVE = "com.mivomex.laguthomasarya.Audio559173.PlaylistManager.action.SAVE";
    public final static String ACTION_CANCEL = "com.mivomex.laguthomasarya.Audio559173.PlaylistManager.action.CANCEL";
    public final static String ACTION_PLAYLIST_LOADED = "com.mivomex.laguthomasarya.Audio559173.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String ACTION_PLAYLIST_NOT_LOADED = "com.mivomex.laguthomasarya.Audio559173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public final static String ACTION_PLAYLIST_EXPANDED = "com.mivomex.laguthomasarya.Audio559173.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public final static String ACTION_PLAYLIST_SAVED = "com.mivomex.laguthomasarya.Audio559173.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public final static String ACTION_ERROR = "com.mivomex.laguthomasarya.Audio559173.PlaylistManager.broadcast.ERROR";

    public final static String EXTRA_FILENAME = "com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivomex.laguthomasarya.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_PLAYLIST_ID = "com.mivomex.laguthomasarya.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_FILES_RES_ID = "com.mivomex.laguthomasarya.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.mivomex.laguthomasarya.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivomex.laguthomasarya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivomex.laguthomasarya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivomex.laguthomasarya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_STATUS = "com.mivomex.laguthomasarya.PlaylistManager.extra.STATUS";

    /**
     * Matches the prefix of every ACTION_ string but not of the EXTRA_ keys, which lack the
     * Audio559173 segment.
     */
    public static String getPrefix() { return "com.mivomex.laguthomasarya.Audio559173.PlaylistManager."; }
    private final static String PREFS_NAME = "com.mivomex.laguthomasarya.Audio559173.PlaylistManager";
    private final static String PREFS_KEY_STATUS = "STATUS";
    /**
     * Default age limit for ACTION_LOAD when the intent has no age extra: 24 * 60 * 60 * 1000 =
     * 86400000.
     */
    private final static long MILLISECONDS_PER_DAY = 86400000L;

    /**
     * Static so it outlives each short-lived service instance; LOAD and EXPAND replace it, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These volatile fields are written on the worker thread in onHandleIntent and read or changed
     * from onStartCommand and onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent; nothing in this class resets it, so later requests on the same
     * instance see it as well.
     */
    private volatile boolean cancelled;

    public Audio559173_PlaylistManager() {
        super("Audio559173_PlaylistManager");
    }

    /**
     * Builds the intent that starts a load; a maxAge of 0 turns off the staleness check in
     * loadPlaylist, so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context appContext, String playlistFileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, appContext,
                Audio559173_PlaylistManager.class);
        intent.putExtra(Audio559173_PlaylistManager.EXTRA_FILENAME, playlistFileName);
        intent.putExtra(Audio559173_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, failed, stale, not found or unreadable. For
     * cancelled loads the status stays as the caller set it (LOADING).
     */
    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        Playlist playlist = null;
        // Kept in a field so that onStartCommand and onDestroy can mark it CANCELLED while load
        // runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
            return null;
        try {
            // The time is read before loading, so age is measured against the moment the load
            // began.
            long ms1 = System.currentTimeMillis();
            playlistLoader.load(this, fileName);

            // A cancelled load leaves status at LOADING and returns null; onHandleIntent then sees
            // isCancelled and reports CANCELLED_LOADING.
            if (playlistLoader.isCancelled())
            {
            }
            else if (playlistLoader.hasFailed())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            else {
                // Example: with maxAge 86400000 and a file stamped two days earlier, delta is
                // 172800000, which exceeds maxAge, so the result is STALE; a stamp later than now
                // gives a negative delta and is STALE too. With maxAge 0 neither case applies.
                long delta = ms1 - playlistLoader.timestamp;
                if (maxAge > 0 && (delta < 0 || delta > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistLoader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService learns of the new playlist here, before onHandleIntent broadcasts
                // ACTION_PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException xUnused) {
            // A missing file gets its own status, apart from read errors, and receivers of the
            // NOT_LOADED broadcast can tell the two apart via EXTRA_STATUS.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it reflects the last step of any instance, even
     * one already destroyed; it returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            String statusName = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant.
            returnStatus = Enum.valueOf(PlaylistStatus.class, statusName);
        }

        return returnStatus;
    }

    /**
     * Lets callers set the playlist that EXPAND and SAVE work on without loading it first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * The persisted status stays as last written, so these helpers keep answering from it until a
     * later setStatus overwrites it.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, since every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is the one writing the file, so it is left to finish instead of
        // being marked cancelled; an expander is cancelled in any case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    private void savePlaylist(Playlist playlist, String playlistFileName) {

        // A null playlist and a null or empty name are rejected before anything is written, with
        // ERROR_SAVING and an error broadcast.
        if (playlist == null || playlistFileName == null
                || "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
            return;
        }

        // SAVING is set before the loader exists, so onDestroy will not cancel the save.
        setStatus(PlaylistStatus.SAVING);
        // The loader is built around the playlist and used as the writer; assigning the field
        // replaces any loader left from an earlier load.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, playlistFileName);
            // SAVED and the broadcast follow only when save returns without an IOException.
            setStatus(PlaylistStatus.SAVED);
            Intent msgIntent = new Intent();
            msgIntent.setAction(ACTION_PLAYLIST_SAVED);
            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
            msgIntent.putExtra(EXTRA_FILENAME, playlistFileName);
            broadcastManager.sendBroadcast(msgIntent);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The value is kept in memory and persisted; commit writes synchronously, so a readStatus
        // right after it sees the new value.
        status = newStatus;

        // Store the current playlist status in the app preferences:
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String playlistFileName, String playlistId) {
        Intent msgIntent = new Intent();
        msgIntent.setAction(ACTION_ERROR);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_STATUS comes from the status field, so callers set the failing status before
        // calling; null file name or id extras are left out.
        msgIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null)
            msgIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        if (playlistId != null)
            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(msgIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The intent may be null when the service is restarted.
        if (intent == null)
            return;

        // CANCEL intents also reach this method after onStartCommand handled them; they match no
        // branch and are dropped.
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            // Intents without the age extra get a one-day limit; createLoadIntent always supplies
            // 0.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    MILLISECONDS_PER_DAY);
            if (playlistFileName == null || "".equals(playlistFileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFileName, null);
                return;
            }

            // Runs synchronously on this worker thread; meanwhile a cancel can only arrive through
            // onStartCommand on the main thread.
            Playlist playlistResult = loadPlaylist(playlistFileName, maxAge);

            // Any recorded cancel wins over the load result, including a cancelled expander left
            // from an earlier EXPAND on this instance, so even a fully read playlist is then
            // reported as CANCELLED_LOADING.
            if (cancelled ||
                    (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFileName, null);
                return;
            }

            if (playlistResult != null) {
                if (playlistResult != null) {
                    Intent msgIntent = new Intent();
                    msgIntent.setAction(ACTION_PLAYLIST_LOADED);
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast, so receivers can read it
                    // through getCurrentPlaylist.
                    currentPlaylist = playlistResult;
                    msgIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                    msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistResult.id);
                    broadcastManager.sendBroadcast(msgIntent);
                }
                return;
            }

            // Reached when loadPlaylist returned null without a cancel; EXTRA_STATUS carries the
            // status it left, such as STALE, NOT_FOUND or ERROR_LOADING.
            Intent msgIntent = new Intent();
            msgIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
            msgIntent.putExtra(EXTRA_STATUS, status.name());
            msgIntent.putExtra(EXTRA_FILENAME, playlistFileName);
            broadcastManager.sendBroadcast(msgIntent);

        } else if (ACTION_EXPAND.equals(action)) {

            // EXPANDING is stored first, so isExpanding and isLoadingOrExpanding report it while
            // resources are read.
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion always starts from the static playlist, so a load or setCurrentPlaylist
            // must come first.
            final Playlist playlistToExpand = currentPlaylist;

            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlistToExpand.id;

            // Missing ids default to 0; all four are passed to getStringArray below, so each extra
            // must name a string-array resource.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
            final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);

            // An empty name turns saving off; a null name still passes here and is rejected in
            // savePlaylist with ERROR_SAVING.
            final boolean saveFlag = !("".equals(playlistFileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlistResult = null;
            // A cancel received earlier stops the work before any resources are read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
            }
            else if (playlistToExpand != null) {
                Resources appResources = getResources();
                if (appResources != null) {
                    playlistExpander = new Playlist.PlaylistExpander(playlistToExpand
                            .id, playlistToExpand.name);
                    if (playlistExpander != null) {
                        String[] mediaFiles = appResources
                                .getStringArray(filesResId);
                        String[] mediaTitles = appResources
                                .getStringArray(titlesResId);
                        String[] mediaDescriptions = appResources
                                .getStringArray(descriptionsResId);
                        String[] mediaTypes = appResources.getStringArray(trackTypesResId);

                        // The loaded playlist's track arrays are copied; the tracks to expand come
                        // from resources.
                        playlistExpander.trackFiles = playlistToExpand.trackFiles;
                        playlistExpander.trackDescriptions = playlistToExpand.trackDescriptions;
                        playlistExpander.trackTitles = playlistToExpand.trackTitles;
                        playlistExpander.trackTypes = playlistToExpand.trackTypes;
                        // expand receives the resource arrays, with the existing track arrays set
                        // just above, and build turns the expander's state into the new Playlist.
                        playlistResult = playlistExpander
                                .expand(mediaFiles, mediaTitles,
                                        mediaDescriptions, mediaTypes).build();
                    }
                }
            }

            // A cancel during expand is checked first, so a partly built result is discarded.
            if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlistResult != null) {
                // The order is: status EXPANDED, AudioService, currentPlaylist and the broadcast,
                // then the optional save, which moves status on to SAVING and then SAVED or
                // ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlistResult);
                if (playlistResult != null) {
                    Intent msgIntent = new Intent();
                    msgIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlistResult;
                    msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistResult.id);
                    broadcastManager.sendBroadcast(msgIntent);
                }
                if (saveFlag)
                    savePlaylist(playlistResult, playlistFileName);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Writes whatever currentPlaylist holds; when it is null, savePlaylist reports
            // ERROR_SAVING.
            final Playlist playlistToSave = currentPlaylist;

            String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlistToSave, playlistFileName);

        }
    }

    /**
     * CANCEL is handled here because onStartCommand runs on the main thread while the worker may
     * still be busy with the current intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // stopSelf leads to onDestroy, which repeats the cancel on any pending or running
                // loader or expander.
                stopSelf();
            }
        }
        // The CANCEL intent is still handed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
