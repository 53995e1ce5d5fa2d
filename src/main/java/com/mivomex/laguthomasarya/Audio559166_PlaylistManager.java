/*
 * Runs playlist work on the IntentService's single worker thread, one queued intent at a time.
 * LOAD reads a playlist file through a PlaylistLoader and keeps it in the static loadedPlaylist.
 * EXPAND appends tracks from four string-array resources to that playlist, and SAVE writes it back
 * out. Each step records its phase with setStatus, which updates the volatile status field and
 * also persists the name to shared preferences, so readStatus and the is* helpers can query it
 * from other components. Outcomes are reported as local broadcasts whose action names all begin
 * with the getPackagePrefix string. A CANCEL intent is intercepted in onStartCommand on the main
 * thread, before queuing, so it can flag the loader and expander the worker is currently driving.
 */
package com.mivomex.laguthomasarya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio559166_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so that a playlist loaded while one service instance ran is still there for EXPAND
     * and SAVE intents handled by a later instance; other classes read or replace it through
     * getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so it stays set for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Shared prefix for every action and broadcast name built here; for example, the load action
     * is this prefix plus "action.LOAD".
     */
    public static String getPackagePrefix() {
        return "com.mivomex.laguthomasarya.Audio559166.PlaylistManager.";
    }

    /**
     * Builds a LOAD intent that targets this service explicitly. Its max age of 0 turns off the
     * staleness check in loadPlaylist, so any readable file is accepted; without the extra,
     * onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context callingContext, String fileName) {
        Intent intent =
                new Intent(getPackagePrefix() + "action.LOAD", null,
                        callingContext, Audio559166_PlaylistManager.class);

        intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME",
                fileName);

        intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }

    public Audio559166_PlaylistManager() {
        super("Audio559166_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an unfinished load as cancelled, but not while saving, because savePlaylist reuses
        // the loader field for the write.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Dispatches on the action string. Any other action, including the CANCEL intent that
     * onStartCommand passes on to the queue, matches no branch and is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;

        if (intent == null)
            return;

        String action = intent.getAction();

        if (("" + getPackagePrefix() + "action.LOAD").equals(action))
        {
            setStatus(PlaylistStatus.LOADING);

            String fileName =
                    intent.getStringExtra(
                            "com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME");

            // A missing extra defaults to one day, 86,400,000 milliseconds.
            long maxAge =
                    intent.getLongExtra(
                            "com.mivomex.laguthomasarya.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            DateUtils.DAY_IN_MILLIS);

            // An absent or empty name fails at once with ERROR_LOADING, and the ERROR broadcast
            // then carries no file name when it is null.
            if (fileName == null || "".equals(fileName))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            playlist = loadPlaylist(fileName, maxAge);

            // Cancellation can show up in the flag or in either worker object, since
            // onStartCommand marks all three; it wins over whatever loadPlaylist returned.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            if (playlist != null)
            {
                if (playlist != null) {
                    Intent playlistLoadedIntent = new Intent();

                    playlistLoadedIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_LOADED");

                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast is sent, so a receiver calling getLoadedPlaylist
                    // sees the new playlist.
                    loadedPlaylist = playlist;

                    playlistLoadedIntent.putExtra(
                            "com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME",
                            fileName);

                    playlistLoadedIntent.putExtra(
                            "com.mivomex.laguthomasarya.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);

                    broadcastManager.sendBroadcast(playlistLoadedIntent);
                }
            }
            else
            {
                // Reached when loadPlaylist returns null without a cancel: a stale file, a missing
                // file or a read error, told apart by the STATUS extra.
                Intent playlistNotLoadedIntent = new Intent();

                playlistNotLoadedIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED");

                playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Carries the reason for the failure, such as STALE or NOT_FOUND.
                playlistNotLoadedIntent.putExtra(
                        "com.mivomex.laguthomasarya.PlaylistManager.extra.STATUS", status.name());

                playlistNotLoadedIntent.putExtra(
                        "com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME",
                        fileName);
                broadcastManager.sendBroadcast(playlistNotLoadedIntent);
            }
        }

        else if (("" + getPackagePrefix() + "action.EXPAND").equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // EXPAND works only on a playlist left by an earlier LOAD or by setLoadedPlaylist;
            // with none, it reports ERROR_EXPANDING.
            playlist = loadedPlaylist;

            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Kept before expanding because playlist may become null below, and the error
            // broadcasts still need the id.
            String playlistId = playlist.id;

            // Each res-id extra must name a string-array resource; the default 0 names none, and
            // getStringArray in expand would throw Resources.NotFoundException.
            int filesResId =
                    intent.getIntExtra(
                            "com.mivomex.laguthomasarya.PlaylistManager.extra.FILES_RES_ID",
                            0);

            int titlesResId =
                    intent.getIntExtra(
                            "com.mivomex.laguthomasarya.PlaylistManager.extra.TITLES_RES_ID",
                            0);

            int descriptionsResId =
                    intent.getIntExtra(
                            "com.mivomex.laguthomasarya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);

            int typesResId =
                    intent.getIntExtra(
                            "com.mivomex.laguthomasarya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);

            String fileName =
                    intent.getStringExtra(
                            "com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME");

            // An empty file name turns saving off. A null name leaves it on when the flag is set,
            // and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(fileName) &&
                    intent.getBooleanExtra(
                            "com.mivomex.laguthomasarya.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);

            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                // No return: the null playlist falls through to the checks below.
                playlist = null;
            }
            else
                playlist = expand(playlist, filesResId, titlesResId,
                        descriptionsResId, typesResId);

            // Checked after expand returns, so a cancel that arrives during expansion discards the
            // result and skips saving.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is told before the broadcast, and loadedPlaylist is then replaced
                // by the expanded copy.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    Intent playlistExpandedIntent = new Intent();

                    playlistExpandedIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED");

                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    loadedPlaylist = playlist;

                    playlistExpandedIntent.putExtra(
                            "com.mivomex.laguthomasarya.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);

                    broadcastManager.sendBroadcast(playlistExpandedIntent);
                }

                if (saveAfterExpanding)
                    savePlaylist(playlist, fileName);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }

        else if (("" + getPackagePrefix() + "action.SAVE").equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // SAVE writes whatever loadedPlaylist holds; a null playlist or file name ends in
            // ERROR_SAVING inside savePlaylist.
            playlist = loadedPlaylist;

            String fileName =
                    intent.getStringExtra(
                            "com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME");

            savePlaylist(playlist, fileName);
        }
    }

    /**
     * Returns the playlist only when the load succeeds and the file is young enough; every other
     * outcome returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;

        // Assigned to the field before loading so that a CANCEL arriving on the main thread can
        // reach it while load runs.
        loader = new Playlist.PlaylistLoader();

        if (loader == null)
            return playlist;

        try
        {
            // Taken before load, so time spent reading the file is not counted in the age.
            long timeNow = System.currentTimeMillis();

            loader.load(this, fileName);

            // A cancel returns null with status still LOADING; a failure sets ERROR_LOADING.
            if (loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed())
                return playlist;

            long playlistAge = timeNow - loader.timestamp;

            // For example, maxAge 86,400,000 (one day) and a file last modified 2 hours ago gives
            // an age of 7,200,000, which is FRESH. A negative age, meaning timestamp is after
            // timeNow, counts as STALE unless maxAge <= 0.
            if (maxAge <= 0L || (playlistAge >= 0L && playlistAge <= maxAge))
            {
                playlist = loader.toPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // Only fresh loads reach AudioService; a stale file is reported through status
                // alone.
                AudioService.onPlaylistLoaded(playlist);
            }
            else
                setStatus(PlaylistStatus.STALE);
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is caught before its parent IOException, so a missing file
            // gets NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Builds a new playlist from the given one plus the four resource arrays, and returns null if
     * playlist is null or resources are unavailable. The expander is stored in the field first, so
     * onStartCommand can cancel it while expand runs.
     */
    private Playlist expand(Playlist playlist, int filesResId, int titlesResId,
                            int descriptionsResId, int typesResId) {
        Playlist expandedPlaylist = null;
        Resources r;

        if (playlist != null && (r = this.getResources()) != null)
        {
            expander =
                    new Playlist.PlaylistExpander(playlist.id, playlist.name);

            if (expander == null)
                return expandedPlaylist;

            String[] files = r.getStringArray(filesResId);
            String[] titles = r.getStringArray(titlesResId);
            String[] descriptions = r.getStringArray(descriptionsResId);
            String[] types = r.getStringArray(typesResId);

            // The builder starts from the playlist's current track arrays before the resource
            // arrays are passed to expand.
            Playlist.PlaylistExpander builder = expander;
            builder.trackFiles = playlist.trackFiles;
            builder.trackTitles = playlist.trackTitles;
            builder.trackDescriptions = playlist.trackDescriptions;
            builder.trackTypes = playlist.trackTypes;
            builder.ownerClassName = playlist.ownerClassName;

            expandedPlaylist =
                    builder.expand(files, titles, descriptions, types).build();
        }
        return expandedPlaylist;
    }

    /**
     * Writes the playlist to fileName through a new PlaylistLoader that wraps it, then broadcasts
     * PLAYLIST_SAVED. A null playlist, a null or empty name, or an IOException ends in
     * ERROR_SAVING plus an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing the loader field means a later CANCEL marks this save's loader; onDestroy
        // skips that mark while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null)
            return;

        try
        {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);

            Intent playlistSavedIntent = new Intent();
            playlistSavedIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
            playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            playlistSavedIntent.putExtra(
                    "com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", fileName);

            broadcastManager.sendBroadcast(playlistSavedIntent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Uses commit rather than apply, so the new status is written before the worker moves on and
     * readStatus in another component can see it. The preferences file name must match the one
     * used in readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        SharedPreferences.Editor editor;
        status = newStatus;
        SharedPreferences sharedPrefs =
                this.getSharedPreferences("com.mivomex.laguthomasarya.Audio559166.PlaylistManager",
                        MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Counts EXPANDING as loading as well as LOADING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored. A stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs =
                context.getSharedPreferences("com.mivomex.laguthomasarya.Audio559166.PlaylistManager",
                        MODE_PRIVATE);

        if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
            result =
                    PlaylistStatus.valueOf(
                            sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    /**
     * Runs on the main thread for each start request, before the intent is queued, so CANCEL takes
     * effect while onHandleIntent is still busy. The CANCEL intent is still passed to super and
     * queued, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
        {
            String action = intent.getAction();

            if (("" + getPackagePrefix() + "action.CANCEL").equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf with no start id stops the service regardless of other start requests;
                // IntentService then quits its worker looper in onDestroy.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each ERROR broadcast carries the current status name, so callers set the status first; the
     * file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getPackagePrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra(
                "com.mivomex.laguthomasarya.PlaylistManager.extra.STATUS", status.name());

        if (fileName != null)
            errorIntent.putExtra(
                    "com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", fileName);

        if (playlistId != null)
            errorIntent.putExtra(
                    "com.mivomex.laguthomasarya.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(errorIntent);
    }
}
