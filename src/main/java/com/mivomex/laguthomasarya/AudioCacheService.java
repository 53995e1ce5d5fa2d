/*
 * Runs an Android service that keeps a map from audio source URIs to downloaded local files, and
 * coordinates separate worker services that download files and load, save or update cache files.
 * Requests arrive through onStartCommand actions or through the public methods. The service starts
 * the workers with intents, and its four inner receivers pick up their local broadcasts, update
 * the active cache and re-broadcast AudioCache events for the UI. The paths share currentFilename,
 * the loading and saving guards, the pending-download set with its counter, which keeps the
 * service in the foreground, and the change and save timestamps that decide whether a save is
 * needed. A static map passes cache instances between the service and the workers by filename.
 */
package com.mivomex.laguthomasarya;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onCreate registers the four receivers and attaches the status broadcaster to the cache;
 * onDestroy unregisters them, saves unsaved changes and detaches the cache. The public methods all
 * work on whichever map is active in the cache field, so switchTo and the loader's results change
 * what they see.
 */
public class AudioCacheService extends Service implements CacheBinding {
    /**
     * Name of the SharedPreferences file that holds the "notfound_<filename>" flags. markNotFound
     * writes them and mergeAndDelete reads them.
     */
    private static final String CACHE_PREF_NAME = "AudioCacheService";

    // filename of the active cache
    private String currentFilename = "";
    /**
     * Cache file the loader is working on, or empty when no load is running. loadCache returns
     * early for a repeat request with the same name, and the loader receiver clears the field on
     * each outcome it accepts.
     */
    private String loadingFilename;
    /**
     * Cache file the saver is writing, or empty when idle. startSaver skips a second save of the
     * same name, and the saver receiver ignores any broadcast whose filename does not match this
     * value.
     */
    private String savingFilename;

    // cache file to load once the running save has finished
    private String queuedFilename = "";

    // the broadcast receivers
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver is non-null only while it is registered with the local broadcast manager.
     * onDestroy unregisters it and sets it back to null.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // UI status listener
    private StatusListener statusListener;

    // time of the last save and of the last change
    private long lastSaveTime, lastChangeTime;

    /**
     * Set in onCreate; used to post progress updates under the same id as the foreground
     * notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused, so each progress update only changes
     * the text and the bar on the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    // callback when cached files are deleted
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String fromUri, String toPath, boolean result) {
            // A successful delete produces a DELETED broadcast with the source URI and local path;
            // a failure produces an ERROR broadcast whose message is the localized text with the
            // path filled in.
            if (result) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri,
                        getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    // audio file cache
    AudioCacheMap cache = new AudioCacheMap(deleteCallback);

    /**
     * Obtained in onCreate before anything else. Every broadcast this service sends or receives
     * goes through it, so the traffic stays inside the app's process.
     */
    LocalBroadcastManager localBroadcastManager;

    // status broadcaster: dispatch status change notifications matching the
    // given StatusListener interface
    private StatusListener statusBroadcaster = new StatusListener() {
        // Runs for each status change the active cache reports. Setting lastChangeTime marks the
        // cache as unsaved, so hasUnsavedChanges turns true and a later saveIfChanged or
        // ONLY_IF_CHANGED save writes it out.
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState state) {

            // set flag to save
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivomex.laguthomasarya.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state is sent as its enum name string, alongside the source URI in the FILE
            // extra.
            intent.putExtra("com.mivomex.laguthomasarya.extra.STATUS", state.name());
            intent.putExtra("com.mivomex.laguthomasarya.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(intent);

            // The direct listener, when set, is called only after the local broadcast has been
            // sent.
            if (statusListener != null) {
                // broadcast to UI
                statusListener.onStatusChanged(fromUri, state);
            }
        }
    };

    /**
     * Number of download requests currently holding the service in the foreground. download raises
     * it and finishDownload lowers it. When it reaches zero, finishDownload saves any changes and
     * leaves the foreground.
     */
    private int activeDownloads;

    // static cache storage
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Starts AudioCacheUpdater as a foreground service so that a download which finished for a
     * cache file other than the active one is recorded in that file. Nothing happens if the
     * filename, key or path is null or empty. The updater later answers with a broadcast handled
     * by AudioCacheUpdaterReceiver.
     */
    private static void startUpdater(final AudioCacheService service,
                                     final String filename,
                                     final String key, final String path,
                                     final Intent intent) {
        if (filename == null || key == null || path == null) {
            return;
        }
        if (filename.isEmpty() || key.isEmpty() || path.isEmpty()) {
            return;
        }
        // The intent is explicit, naming the updater class, with the SET_DOWNLOADED action.
        Intent updaterIntent = new Intent("com.mivomex.laguthomasarya.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                service.getApplicationContext(), AudioCacheUpdater.class);
        // Copying the download broadcast's extras carries AUTOPLAY and AUTOPLAY_INTENT along.
        // These are the keys the updater receiver reads when the SAVED broadcast comes back.
        if (intent != null) {
            updaterIntent.putExtras(intent.getExtras());
        }
        // These three extras are set after the copy, so they replace any extras of the same name
        // that came from the original intent.
        updaterIntent.putExtra("com.mivomex.laguthomasarya.extra.AUDIO_CACHE_FILENAME", filename);
        updaterIntent.putExtra("com.mivomex.laguthomasarya.extra.KEY", key);
        updaterIntent.putExtra("com.mivomex.laguthomasarya.extra.PATH", path);
        // ContextCompat uses startForegroundService on Android O and later, and plain startService
        // on older versions.
        ContextCompat.startForegroundService(service, updaterIntent);
    }

    // ANDROID LIFECYCLE CALLBACKS AND OVERRIDES

    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

    /**
     * Gets the broadcast manager first, because the receiver registration below uses it. Then
     * creates the notification channel, makes sure a usable cache map exists and registers each
     * receiver that is not already registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // cache UI
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // create notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance lets the download notification appear without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;

            // The channel id "audio_cache" must match the id passed to the builder in
            // getNotificationBuilder, or the foreground notification has no channel on Android O
            // and later.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), importance);

            // The notification is hidden on the lock screen and shows no launcher badge, light or
            // vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);

            channel.enableLights(false);
            channel.enableVibration(false);

            // Creating a channel that already exists with the same id does not create a second
            // one, so this can run on every onCreate.
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map, or the shared AudioCacheMap.EMPTY instance, is replaced by a fresh map
        // wired to this service's delete callback. Items are then never added to the shared
        // placeholder.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteCallback);
        }

        // set the status listener to redirect events to my own
        // status broadcaster.
        cache.statusListener = statusBroadcaster;

        // add another Broadcast Receiver for when we request a file
        // download through the audio cache
        if (downloaderReceiver == null) {
            // Listens for all five downloader actions: downloading, downloaded, progress,
            // cancelled and error.
            IntentFilter intentFilter = new IntentFilter(FileDownloaderReceiver.BROADCAST_DOWNLOADED);
            intentFilter.addAction(FileDownloaderReceiver.BROADCAST_DOWNLOADING);
            intentFilter.addAction(FileDownloaderReceiver.BROADCAST_PROGRESS);
            intentFilter.addAction(FileDownloaderReceiver.BROADCAST_CANCELLED);
            intentFilter.addAction(FileDownloaderReceiver.BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    AudioCacheSaverReceiver.BROADCAST_SAVED);
            intentFilter.addAction(AudioCacheSaverReceiver.BROADCAST_CANCELLED);
            intentFilter.addAction(AudioCacheSaverReceiver.BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // The saving guard starts empty whenever the receiver is registered, so a name
                // left over from an earlier instance cannot block startSaver.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    AudioCacheLoaderReceiver.BROADCAST_LOADED);
            intentFilter.addAction(AudioCacheLoaderReceiver.BROADCAST_FILE_NOT_FOUND);
            intentFilter.addAction(AudioCacheLoaderReceiver.BROADCAST_CANCELLED);
            intentFilter.addAction(AudioCacheLoaderReceiver.BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // The loading guard is reset in the same way, so the first loadCache after
                // creation always starts the loader.
                loadingFilename = "";
            }
        }

        // Update results are matched by key rather than by filename, so this receiver needs no
        // guard field.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    AudioCacheUpdaterReceiver.BROADCAST_SAVED);
            intentFilter.addAction(AudioCacheUpdaterReceiver.BROADCAST_CANCELLED);
            intentFilter.addAction(AudioCacheUpdaterReceiver.BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Only passes the call to the base class; downloads and state are left as they are.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent's action. START only brings the service up, because onCreate has
     * already done the setup. Every path returns START_NOT_STICKY, so the system does not recreate
     * the service after killing it unless new start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivomex.laguthomasarya.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }

        if (action.equals("com.mivomex.laguthomasarya.AudioCache.action.SAVE_CACHE")) {
            // check for filename argument
            String filename = intent.getStringExtra("com.mivomex.laguthomasarya.extra.FILENAME");
            // With no FILENAME extra, or an empty one, the active cache file is used. If that is
            // also empty, the name stays null or empty and startSaver returns without doing
            // anything.
            if (filename == null || filename.length() == 0) {
                // use current cache filename
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // ONLY_IF_CHANGED defaults to false, which means save unconditionally. When it is
            // true, the save runs only if lastChangeTime is newer than lastSaveTime: a change at
            // 5000 ms after a save at 4000 ms saves, while a save at 6000 ms skips.
            boolean onlyIfChanged =
                    intent.getBooleanExtra("com.mivomex.laguthomasarya.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.mivomex.laguthomasarya.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivomex.laguthomasarya.extra.FILENAME");
            // Same fallback as SAVE_CACHE. loadCache ignores a name that is still null or empty.
            if (filename == null || filename.length() == 0) {
                // use current cache filename
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            loadCache(filename);
        }
        else if (action.equals("com.mivomex.laguthomasarya.AudioCache.action.SET_ITEM")) {
            // not handled
        }
        else if (action.equals("com.mivomex.laguthomasarya.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivomex.laguthomasarya.extra.FROM_URI");
            // Missing boolean extras default to false. A missing FROM_URI is passed on as null,
            // and download then releases its foreground hold and returns false.
            boolean overwriteIfExists = intent
                    .getBooleanExtra("com.mivomex.laguthomasarya.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent
                    .getParcelableExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY_INTENT");
            download(fromUri, overwriteIfExists, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivomex.laguthomasarya.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivomex.laguthomasarya.extra.FROM_URI");
            // The boolean result is dropped; the outcome reaches listeners only through the
            // DELETED or ERROR broadcasts.
            deleteFile(fromUri);
        }
        return START_NOT_STICKY;
    }


    /**
     * Returning true makes the system call onRebind rather than onBind when clients bind again
     * after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Only passes the call to the base class; the caches are not trimmed.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first, so worker broadcasts arriving during teardown no longer
     * reach this instance. saveIfChanged must run before cache is set to null, because startSaver
     * returns early on a null cache.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the saving guard here means the final saveIfChanged below is not skipped as
            // a duplicate of a save that is still running.
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save unsaved changes, if any
        saveIfChanged();

        // dispose cache
        if (cache != null) {
            // The map may stay in the static cacheMaps after this service is gone. Detaching both
            // callbacks stops it from calling into the destroyed service.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }


    // PRIVATE METHODS

    public static void putCache(String filename, AudioCacheMap cache) {
        // Stores a cache map under its filename, or removes the entry when the map is null; a null
        // or empty filename is ignored. The backing map is created on first use. ConcurrentHashMap
        // rejects null values, which is why a null map is turned into a removal rather than a put.
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (cache != null) {
            cacheMaps.put(filename, cache);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been stored, or when nothing is
     * stored under that filename.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0) {
            return null;
        }
        if (cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Starts a save of the active cache only when a change is newer than the last completed save.
     * lastSaveTime is updated only when the saver's SAVED broadcast arrives, so hasUnsavedChanges
     * stays true until then.
     */
    private void saveIfChanged() {
        // check if cache has changed since last save
        if (hasUnsavedChanges()) {
            long lastChange = System.currentTimeMillis();
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Records a persistent flag that the named cache file could not be found, for example the key
     * "notfound_old.cache" for "old.cache". mergeAndDelete checks this flag and does not try to
     * load that file again. apply writes to disk in the background, and nothing here waits for it.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences pref =
                context.getSharedPreferences(CACHE_PREF_NAME,
                        Context.MODE_PRIVATE);
        if (pref == null) {
            return;
        }
        SharedPreferences.Editor editor = pref.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Hands a map to the AudioCacheSaver service. The intent carries only the filename, so the map
     * is first put into the static cacheMaps under that name. A null or empty filename, a null
     * map, or a save of the same name already in progress makes this return without doing
     * anything.
     */
    private void startSaver(final String filename, final AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cache == null) {
            return;
        }
        // The guard is cleared only when the saver receiver gets SAVED, CANCELLED or ERROR for
        // this name. Until one of those arrives, any further save of the same name returns here.
        if (filename.equals(savingFilename)) {
            // already saving
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCache(filename, cache);
        intent.putExtra("com.mivomex.laguthomasarya.extra.FILENAME", filename);
        // The guard is set before the service is started, so a second request made right away is
        // already blocked.
        savingFilename = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes the map stored under filename the active cache and sets currentFilename to that name.
     * If no map is stored yet, a new empty map is registered and the loader is asked to fill it;
     * when the LOADED broadcast arrives, the loader receiver calls this method again with
     * mergeIfNew set. By then currentFilename already equals the name, so that broadcast passes
     * the receiver's current-file check.
     */
    private void setCurrentCache(final String filename,
                                 boolean mergeIfNew) {
        // check the currently active cache
        AudioCacheMap currentCache = getCache(filename);
        // An existing map gets both callbacks reattached, because onDestroy may have detached them
        // from a map left in cacheMaps.
        if (currentCache == null) {
            // create a new cache
            currentCache = new AudioCacheMap(deleteCallback);
            currentCache.statusListener = statusBroadcaster;
            putCache(filename, currentCache);

            // load the cache from its file
            loadCache(filename);
        }
        else {
            // attach the callbacks to the stored cache
            currentCache.deleteCallback = deleteCallback;

            // UI listeners will receive a status change notification for
            // files that were downloaded, but the broadcaster needs to be
            // in place regardless.
            currentCache.statusListener = statusBroadcaster;

            // copy the cache items over to the same
            // in the current map
            if (mergeIfNew && cache != null && currentCache != cache) {
                // The merge runs only on request and only when the maps are two different objects.
                // It copies the old active items into the stored map, which is about to become the
                // active one.
                currentCache.merge(cache);
            }
        }

        // make it the active cache
        cache = currentCache;
        // Set after loadCache was called, but before any loader broadcast can come back through
        // the receiver.
        currentFilename = filename;
    }

    /**
     * Both timestamps start at zero, so a fresh service reports no changes until a status change
     * or a load sets lastChangeTime.
     */
    private boolean hasUnsavedChanges() {
        // return true if there were any changes since last save
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Merges a cache file that was loaded for merge-and-delete into the active cache. It returns
     * false for a null or empty name, for the active file itself, or when nothing was stored under
     * that name, in which case nothing changes. Otherwise it adopts the loaded map, with the old
     * active items merged into it, as the active cache, deletes the file on disk, flags the file
     * as not found and forgets the name. It returns true, and the loader receiver then marks the
     * cache as changed.
     */
    private boolean mergeCache(String filename) {
        if (filename == null || filename.length() <= 0) {
            return false;
        }

        // Merging the active file into itself would end with that file being deleted, so the
        // active file is refused here.
        if (filename.equals(currentFilename)) {
            return false;
        }

        AudioCacheMap myCache = getCache(filename);

        if (myCache != null) {
            if (myCache != null) {
                myCache.deleteCallback = deleteCallback;
                myCache.statusListener = statusBroadcaster;
                // The direction matters: the active items are copied into the loaded map, and that
                // map then replaces the active one.
                if (myCache != cache && cache != null) {
                    myCache.merge(cache);
                }
                cache = myCache;
                // The merged map is registered under currentFilename, because it now stands for
                // the active cache file.
                putCache(currentFilename, cache);
            }

            // getFileStreamPath resolves the name inside the app's private files directory, where
            // the cache files are kept.
            String cacheFileName = getFileStreamPath(filename).getAbsolutePath();
            if (getFileStreamPath(filename).exists()) {
                FileDeleteTask fd = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                    @Override
                    public void onResult(boolean result) {
                        // nothing...
                    }
                });
                // The delete result is not used. Even if deleting fails, the file is flagged as
                // not found below, so it is not merged again.
                fd.execute(cacheFileName);
            }
            // remember that this file does not exist
            markNotFound(this, filename);

            // forget the merged cache
            if (filename != null && filename.length() > 0) {
                // The loaded map is removed only under its old name; the same object stays
                // registered under currentFilename.
                if (cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Creates the builder once, on the "audio_cache" channel. It is ongoing, so the user cannot
     * swipe it away while downloads run, and it alerts only once, so repeated progress updates
     * stay silent. Callers change the content text and progress on this shared builder before
     * calling build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // pending download tracking
    private Set<String> pendingDownloads;

    /**
     * Returns false for a null URI and when no set exists, so callers need no null checks of their
     * own.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * The set is created on first use. Adding a URI that is already present changes nothing.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * The set is dropped once it is empty, and isPending then reports false through its null
     * check.
     */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Releases one foreground hold. Example: two downloads raise the count to 2; the first
     * completion lowers it to 1 and the service stays in the foreground; the second lowers it to
     * 0, saves any changes and removes the notification. Extra calls are clamped at zero, so the
     * count never goes negative.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;

            // save the cache if changed
            saveIfChanged();

            // Passing true removes the ongoing download notification as well as leaving the
            // foreground.
            stopForeground(true);
        }
    }

    /**
     * Returns the part after the last '/', or after the last '\' if there is no '/'. For example,
     * "/data/files/song.mp3" gives "song.mp3", "C:\a\b.mp3" gives "b.mp3", a name without
     * separators is returned unchanged, and null gives an empty string.
     */
    private static String baseName(String path) {
        if (path == null) {
            return "";
        }
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            path = path.substring(index + 1);
        }
        return path;
    }

    /**
     * Save the audio file cache data structure
     * to the given file.
     */
    private void saveCache(String filename) {
        // Always saves the map that is active at the time of the call, whatever filename is given.
        startSaver(filename, cache);
    }

    /**
     * Load the audio file cache data structure
     * from the given file.
     * The loader reports back through a broadcast once
     * loading is complete.
     */
    final void loadCache(String filename) {
        // Starts AudioCacheLoader with a plain startService, not as a foreground service. The
        // result comes back through AudioCacheLoaderReceiver. A null or empty name, or the name
        // already being loaded, returns without starting anything.
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingFilename)) {
            // already loading this file
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivomex.laguthomasarya.extra.FILENAME", filename);
        // Set before the service starts, so that loader broadcasts for this name are accepted by
        // the receiver.
        loadingFilename = filename;
        startService(intent);
        // if we just loaded the queued file, clear the queue
        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /**
     * Forwards progress for a source URI to the active cache; the call is ignored when there is no
     * cache.
     */
    public final void setProgress2(String from, int progress) {
        if (cache != null) {
            cache.setProgress(from, progress);
        }
    }

    /**
     * Forwards a status change to the active cache, or ignores it when there is no cache.
     */
    public final void setStatus(String from, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(from, status);
        }
    }

    /**
     * Forwards the downloaded flag to the active cache, or ignores it when there is no cache.
     */
    public final void setDownloaded(String from, boolean isDownloaded) {
        if (cache != null) {
            cache.setDownloaded(from, isDownloaded);
        }
    }

    /**
     * Archive a specified audio file by adding it to the local
     * cache.
     * Optionally autoplay the file once it becomes available.
     */
    public final boolean download(String fromUri,
                                  boolean overWriteIfExists,
                                  boolean autoplay,
                                  PendingIntent autoplayIntent) {
        // A URI that is already pending returns true at once without taking another foreground
        // hold. Past this point the counter has been raised and the service is in the foreground,
        // so every early return must call finishDownload to balance it.
        if (isPending(fromUri)) {
            // already downloading
            return true;
        }

        // keep the service in the foreground while downloading
        Notification notification =
                getNotificationBuilder()
                .setContentText("")
                .build();
        // The counter is raised before startForeground, so a finishDownload on any exit path below
        // brings it back to its earlier value.
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);

        if (cache == null) {
            finishDownload();
            return false;
        }

        // check for a proper URI
        if (fromUri == null || fromUri.length() <= 0) {
            finishDownload();
            return false;
        }

        // An entry whose local file still exists is reported as already cached. An entry whose
        // file has disappeared falls through and is downloaded again.
        if (!overWriteIfExists && cache.isCached(fromUri)) {
            // see if the file exists
            String filename = cache.getFilePath(fromUri);
            File f = new File(filename);
            if (f.exists()) {
                // already cached: report the existing file
                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.mivomex.laguthomasarya.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivomex.laguthomasarya.extra.TO_PATH", filename);
                localBroadcastManager.sendBroadcast(intent);
                finishDownload();
                return true;
            }
        }

        // When CacheSettings reports that caching is disabled, the request is released and false
        // is returned.
        if (!CacheSettings.isEnabled()) {
            finishDownload();
            return false;
        }
        // QUEUED is one of the two states that cancelDownload accepts, so a cancel can be sent
        // before the downloader reports that it has started.
        cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

        File currentDir = new File(cache.getFolder());
        // The result of mkdirs is ignored; the call does nothing when the folder already exists.
        currentDir.mkdirs();

        // The generated filename is stored on the entry before the downloader starts, so
        // getFilePath below returns the target path used for TO_PATH.
        String filename = cache.makeFilename(fromUri);
        cache.setFilename(fromUri, filename);

        // start the file downloader with these parameters
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivomex.laguthomasarya.extra.TO_PATH", cache.getFilePath(fromUri));
        intent.putExtra("com.mivomex.laguthomasarya.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY", autoplay);
        // Tagging the request with the active cache file lets the downloader receiver tell later
        // whether the broadcast belongs to this cache or to one active earlier.
        intent.putExtra("com.mivomex.laguthomasarya.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.mivomex.laguthomasarya.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.mivomex.laguthomasarya.extra.OVERWRITE", false);
        ArrayList<String> notAccepted = new ArrayList<>();
        notAccepted.add("text/html");
        intent.putStringArrayListExtra(
                "com.mivomex.laguthomasarya.extra.UNACCEPTABLE_MIME_TYPES", notAccepted);
        startService(intent);

        // The URI is marked pending only after the downloader has been started. The receiver uses
        // the pending flag to decide whether a completion should call finishDownload.
        addPendingDownload(fromUri);
        return true;
    }

    /**
     * Convenience form with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Abort any pending downloads for the given
     * URI
     *
     * @param fromUri        Cloud or local URI to cancel the download for
     */
    public final void cancelDownload(String fromUri) {
        // Sends a CANCEL to the downloader only when the entry is QUEUED or DOWNLOADING; any other
        // state, a missing cache or an empty URI does nothing. The pending entry and the
        // foreground hold are released later, when the downloader's CANCELLED broadcast reaches
        // FileDownloaderReceiver.
        if (cache == null) {
            return;
        }
        if (fromUri == null || fromUri.length() <= 0) {
            return;
        }
        CacheItem.CacheState state = cache.getStatus(fromUri);
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.mivomex.laguthomasarya.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivomex.laguthomasarya.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivomex.laguthomasarya.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    /**
     * Delete the cached file for the given argument.
     * The file corresponding to the fromURI value is deleted
     * from disk and the entry is marked as not downloaded.
     *
     * Returns true if the command was valid.
     *
     * @param fromUri        Local file URI to delete
     */
    public final boolean deleteFile(final String fromUri) {
        // Returns false when there is no cache, the URI is empty, caching is disabled or the URI
        // is not cached. Otherwise it returns true even if the delete later fails; a failure is
        // reported only through an ERROR broadcast.
        if (cache == null) {
            return false;
        }
        if (fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        if (!CacheSettings.isEnabled()) {
            return false;
        }
        if (cache.isCached(fromUri)) {
            final String filename = cache.getFilePath(fromUri);
            // A cached entry with no local path is accepted as a valid command, but nothing
            // changes.
            if (filename == null || filename.length() <= 0) {
                return true;
            }
            // If the file is already gone, the entry is reset to not downloaded and READY right
            // away, and no DELETED broadcast is sent.
            if (!new File(filename).exists()) {
                cache.setDownloaded(fromUri, false);
                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                return true;
            }
            // else
            FileDeleteTask fd = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                @Override
                public void onResult(boolean result) {
                    // The entry is reset only after a successful delete. On failure it keeps its
                    // downloaded state and an ERROR broadcast names the path.
                    if (result) {
                        cache.setDownloaded(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                        broadcastDeleted(fromUri, filename);
                    } else {
                        broadcastErrorMessage(fromUri,
                                getString(R.string.unable_to_delete_file, filename));
                    }
                }
            });
            fd.execute(filename);
            return true;
        }
        return false;
    }

    /**
     * Retrieve a reference data object from the current
     * cache instance.
     * Without a cache instance an empty CacheItem
     * value will be returned.
     *
     * @param fromUri        Cloud or local source URI
     * @return            CacheItem
     */
    public final CacheItem getItem(String fromUri) {
        // Without an active cache, an empty CacheItem is returned instead of null.
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * Check whether the cache has an entry for
     * the file corresponding to the fromUri argument.
     *
     * @param fromUri        Cloud or local URI to check
     * @return            true: Cache contains references to
     *                        the file specified
     */
    public final boolean hasEntry(String fromUri) {
        // Reports false when there is no active cache.
        if (cache != null) {
            return cache.hasEntry(fromUri);
        }
        return false;
    }

    /**
     * Check whether the given URI is already available in the
     * local cache.
     *
     * @param fromUri        Cloud or local URI string
     * @return            true: Cached URI exists
     */
    public final boolean isCached(String fromUri) {
        // Reports false when there is no active cache.
        if (cache != null) {
            return cache.isCached(fromUri);
        }
        return false;
    }

    /**
     * Return the local filename for the given fromUri argument.
     * Returns an empty string if there is no cache instance.
     *
     * @param fromUri        Cloud or local URI string
     * @return            Local filename
     */
    public final String getFilePath(String fromUri) {
        // Returns an empty string rather than null when there is no active cache.
        if (cache != null) {
            return cache.getFilePath(fromUri);
        }
        return "";
    }

    /**
     * Load the given cache file to merge it into the current cache,
     * after which the file is deleted.
     *
     * @param filename        cache file to merge
     */
    public final void mergeAndDelete(String filename) {
        // Asks the loader to read another cache file for merging, skipping a file flagged as not
        // found and the active file itself. The loader receiver finishes the job: LOADED goes to
        // mergeCache, and FILE_NOT_FOUND sets the flag. loadingFilename is not set here, so this
        // load never blocks or is blocked by a normal loadCache.
        if (filename.length() > 0) {
            boolean mayCall = true;
            if (filename.length() > 0) {
                SharedPreferences pref =
                        getSharedPreferences(CACHE_PREF_NAME,
                                Context.MODE_PRIVATE);
                if (pref != null) {
                    // The flag defaults to false, so a file that has never been flagged may be
                    // loaded.
                    mayCall = !pref.getBoolean("notfound_" + filename, false);
                }
            }
            if (mayCall && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivomex.laguthomasarya.extra.FILENAME", filename);
                // MERGE_AND_DELETE makes the loader receiver merge the result into the active
                // cache instead of switching to it.
                intent.putExtra("com.mivomex.laguthomasarya.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivomex.laguthomasarya.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivomex.laguthomasarya.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivomex.laguthomasarya.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivomex.laguthomasarya.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error: it has no ERROR_MESSAGE extra and an empty FILE extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivomex.laguthomasarya.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivomex.laguthomasarya.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the affected file or URI and a message that can be shown to the user.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivomex.laguthomasarya.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivomex.laguthomasarya.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivomex.laguthomasarya.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivomex.laguthomasarya.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivomex.laguthomasarya.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent on every completed download, whether it came from the downloader directly or through
     * the updater.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivomex.laguthomasarya.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivomex.laguthomasarya.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Switch between cache instances identified by the supplied
     * value.
     * The current cache is stored and saved before switching.
     *
     * @param filename        Cache filename
     */
    public final void switchTo(String filename) {
        // Makes another cache file active. Example: with "a" active, switchTo("b") stores the "a"
        // map, starts saving "a", then activates "b" without merging; a "b" map that is not yet
        // stored starts empty and is loaded. When no file was active yet, items gathered under no
        // name are carried into "b". When there is no cache at all, "b" is simply activated.
        if (filename.length() <= 0) {
            return;
        }

        if (cache != null) {
            if (filename.equals(currentFilename)) {
                // nothing to do here
                return;
            }
            // With no active filename the current items cannot be saved under any name, so they
            // are merged into the new cache instead.
            if (currentFilename == null || currentFilename.length() <= 0) {
                // no current file: carry the current items over to the new cache
                setCurrentCache(filename, true);
                return;
            }
            // save the current cache
            putCache(currentFilename, cache);

            // saving the old map
            saveCache(currentFilename);
        }

        // activate the new cache without merging
        setCurrentCache(filename, false);
    }

    /**
     * Handles the downloader's broadcasts. A broadcast is handled when it is tagged with the
     * active cache filename or when its URI has an entry in the active cache. Handled broadcasts
     * update the entry's status, the pending set and the foreground counter, and are forwarded as
     * AudioCache broadcasts.
     */
    public class FileDownloaderReceiver extends android.content.BroadcastReceiver {
        // local broadcast action constants:
        public static final String BROADCAST_DOWNLOADING =
                "com.mivomex.laguthomasarya.FileDownloader.broadcast.DOWNLOADING";
        public static final String BROADCAST_DOWNLOADED =
                "com.mivomex.laguthomasarya.FileDownloader.broadcast.DOWNLOADED";
        public static final String BROADCAST_CANCELLED =
                "com.mivomex.laguthomasarya.FileDownloader.broadcast.CANCELLED";
        public static final String BROADCAST_ERROR =
                "com.mivomex.laguthomasarya.FileDownloader.broadcast.ERROR";
        public static final String BROADCAST_PROGRESS =
                "com.mivomex.laguthomasarya.FileDownloader.broadcast.PROGRESS";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // we can be receiving notifications for different
            // audio cache files; we only want to report on
            // the file that is currently active.
            String filename = intent.getStringExtra("com.mivomex.laguthomasarya.extra.AUDIO_CACHE_FILENAME");
            // A missing tag never counts as current, so such broadcasts are handled only if the
            // URI has an entry in the active cache.
            final boolean isCurrent = filename != null && filename.equals(currentFilename);

            if (FileDownloaderReceiver.BROADCAST_DOWNLOADING.equals(action)) {
                // notify the observer that we've started downloading
                String fromUri = intent.getStringExtra("com.mivomex.laguthomasarya.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // An unrelated URI from another cache file is dropped before any status or pending
                // change.
                if (!isCurrent && !cache.hasEntry(fromUri)) {
                    return;
                }
                String filePath = intent.getStringExtra("com.mivomex.laguthomasarya.extra.TO_PATH");

                // set status to "downloading"
                cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                // The URI is marked pending here as well; if download already added it, the set
                // stays the same.
                addPendingDownload(fromUri);

                // forward the broadcast to UI
                Intent upIntent = new Intent();
                upIntent.setAction("com.mivomex.laguthomasarya.AudioCache.broadcast.DOWNLOADING");
                upIntent.addCategory(Intent.CATEGORY_DEFAULT);
                upIntent.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI", fromUri);
                upIntent.putExtra("com.mivomex.laguthomasarya.extra.TO_PATH", filePath);
                localBroadcastManager.sendBroadcast(upIntent);
            }

            if (FileDownloaderReceiver.BROADCAST_DOWNLOADED.equals(action)) {
                // download is complete
                String fromUri = intent.getStringExtra("com.mivomex.laguthomasarya.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The entry is updated only for broadcasts this cache is concerned with; the
                    // updater step further down is decided separately.
                    if (isCurrent || cache.hasEntry(fromUri)) {
                        String filePath = intent.getStringExtra("com.mivomex.laguthomasarya.extra.TO_PATH");
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean shouldAutoPlay = intent
                                .getBooleanExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY", false);
                        // A cancelled autoplay PendingIntent is ignored, and the download is still
                        // recorded as complete.
                        if (shouldAutoPlay) {
                            PendingIntent autoplayIntent = intent
                                    .getParcelableExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore this one...
                                }
                            }
                        }

                        // this method was called as a result of pending downloads
                        boolean wasPending = isCurrent || isPending(fromUri);

                        // wasPending is read before this removal, which clears it. Current-file
                        // downloads count as pending even if the URI was missing from the set.
                        removePendingDownload(fromUri);

                        // forward the broadcast to UI
                        broadcastDownloaded(fromUri, filePath);

                        // Only downloads that took a foreground hold release one, so a completion
                        // unrelated to any pending request does not lower the counter.
                        if (wasPending) {
                            finishDownload();
                        }
                    }
                    // A download tagged with another cache file is also written into that file by
                    // the updater. This happens even when the active cache holds the same URI; a
                    // null tag makes startUpdater return without doing anything.
                    if (!isCurrent) {
                        // not the current file; start the updater
                        // to change the corresponding file in the
                        // other cache
                        String filePath = intent.getStringExtra("com.mivomex.laguthomasarya.extra.TO_PATH");
                        startUpdater(AudioCacheService.this,
                                filename, fromUri, filePath, intent);
                    }
                }
            } else if (FileDownloaderReceiver.BROADCAST_PROGRESS.equals(action)) {
                // notify the user of the download progress
                String fromUri = intent.getStringExtra("com.mivomex.laguthomasarya.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // Progress is shown only for relevant downloads, by updating the foreground
                // notification in place.
                if (isCurrent || cache.hasEntry(fromUri)) {
                    long totalRead = intent.getLongExtra("com.mivomex.laguthomasarya.extra.PROGRESS_BYTES", 0);
                    long totalLength = intent.getLongExtra("com.mivomex.laguthomasarya.extra.TOTAL_BYTES", 0);
                    Notification notification;
                    String filePath = intent.getStringExtra("com.mivomex.laguthomasarya.extra.TO_PATH");
                    String desc = filePath != null ? baseName(filePath) : "";
                    // The byte counts are cast to int for the bar. Example: 1,000,000 read of
                    // 4,000,000 gives a bar one quarter full. When both extras are missing they
                    // default to 0, and setProgress(0, 0, false) shows no bar.
                    notification = getNotificationBuilder()
                            .setContentText(desc)
                            .setProgress((int) totalLength, (int) totalRead, false)
                            .build();
                    // Uses the same id as startForeground, so the existing notification is
                    // replaced rather than a second one posted.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if (FileDownloaderReceiver.BROADCAST_CANCELLED.equals(action)) {
                // download was cancelled
                String fromUri = intent.getStringExtra("com.mivomex.laguthomasarya.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // The entry is marked CANCELLED, and the hold is released only if this service was
                // waiting on the URI.
                if (isCurrent || cache.hasEntry(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrent || isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        finishDownload();
                    }
                }
            } else if (FileDownloaderReceiver.BROADCAST_ERROR.equals(action)) {
                // error reported
                String fromUri = intent.getStringExtra("com.mivomex.laguthomasarya.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // The entry is marked ERROR. A non-empty downloader message is forwarded in the
                // FILE extra of an ERROR broadcast; otherwise the generic error is sent.
                if (isCurrent || cache.hasEntry(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                    String msg = intent.getStringExtra("com.mivomex.laguthomasarya.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        Intent upIntent = new Intent();
                        upIntent.setAction("com.mivomex.laguthomasarya.AudioCache.broadcast.ERROR");
                        upIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        upIntent.putExtra("com.mivomex.laguthomasarya.extra.FILE", msg);
                        localBroadcastManager.sendBroadcast(upIntent);
                    } else {
                        broadcastError();
                    }

                    // Same rule as cancellation: only a current or pending download releases a
                    // foreground hold.
                    if (isCurrent || isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's results for the save in progress. Broadcasts for any other filename are
     * ignored, so a stale result cannot clear the guard of a later save. Each accepted outcome
     * clears savingFilename and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends android.content.BroadcastReceiver {
        // local broadcast action constants:
        public static final String BROADCAST_SAVED =
                "com.mivomex.laguthomasarya.AudioCacheSaver.broadcast.SAVED";
        public static final String BROADCAST_CANCELLED =
                "com.mivomex.laguthomasarya.AudioCacheSaver.broadcast.CANCELLED";
        public static final String BROADCAST_ERROR =
                "com.mivomex.laguthomasarya.AudioCacheSaver.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_SAVED.equals(action)) {
                String filename = intent.getStringExtra("com.mivomex.laguthomasarya.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    // not our request
                    return;
                }
                // Recording the save time makes hasUnsavedChanges false until the next status
                // change. Example: a change at 1000 ms and this broadcast at 1500 ms leave nothing
                // to save.
                lastSaveTime = System.currentTimeMillis();

                Intent upIntent = new Intent();
                upIntent.setAction("com.mivomex.laguthomasarya.AudioCache.broadcast.SAVED");
                upIntent.addCategory(Intent.CATEGORY_DEFAULT);
                upIntent.putExtra("com.mivomex.laguthomasarya.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(upIntent);

                // clear currently saving filename
                savingFilename = "";

                // any pending load requests?
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    // The queue is cleared here as well as inside loadCache, which covers the case
                    // where loadCache returned early because that file was already loading.
                    loadCache(queuedFilename);
                    queuedFilename = "";
                }
            }
            else if (BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra("com.mivomex.laguthomasarya.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    // not our request
                    return;
                }
                // A cancelled save is passed on with its filename; lastSaveTime is not changed, so
                // the changes still count as unsaved.
                broadcastCancelled(filename);

                // clear currently saving filename
                savingFilename = "";

                // any pending load requests?
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    loadCache(queuedFilename);
                    queuedFilename = "";
                }
            } else if (BROADCAST_ERROR.equals(action)) {
                // error reported
                String filename = intent.getStringExtra("com.mivomex.laguthomasarya.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    // not our request
                    return;
                }
                // A failed save sends the generic error and also leaves lastSaveTime unchanged.
                broadcastError();

                // clear currently saving filename
                savingFilename = "";

                // any pending load requests?
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    loadCache(queuedFilename);
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Handles the loader's results. A merge-and-delete load is recognized by its MERGE_AND_DELETE
     * extra and handled separately from normal loads, whose broadcasts are matched against
     * loadingFilename. A successful normal load is matched against currentFilename instead.
     */
    public class AudioCacheLoaderReceiver extends android.content.BroadcastReceiver {
        // local broadcast action constants:
        public static final String BROADCAST_LOADED =
                "com.mivomex.laguthomasarya.AudioCacheLoader.broadcast.LOADED";
        public static final String BROADCAST_FILE_NOT_FOUND =
                "com.mivomex.laguthomasarya.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        public static final String BROADCAST_CANCELLED =
                "com.mivomex.laguthomasarya.AudioCacheLoader.broadcast.CANCELLED";
        public static final String BROADCAST_ERROR =
                "com.mivomex.laguthomasarya.AudioCacheLoader.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_LOADED.equals(action)) {
                String filename = intent.getStringExtra("com.mivomex.laguthomasarya.extra.FILENAME");
                // A LOADED broadcast without a filename is dropped in both modes.
                if (filename == null || filename.length() <= 0) {
                    // invalid
                    return;
                }
                boolean mergeAndDelete = intent
                        .getBooleanExtra("com.mivomex.laguthomasarya.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Only a successful merge marks the cache as changed and announces LOADED; if
                    // mergeCache refuses, no broadcast is sent.
                    if (mergeCache(filename)) {
                        // mark the cache as changed so that it
                        // gets saved
                        lastChangeTime = System.currentTimeMillis();
                    } else {
                        // nothing was merged. Nothing to broadcast...
                        return;
                    }
                    broadcastLoaded(filename);
                    return;
                }
                // must be the current filename
                if (!filename.equals(currentFilename)) {
                    // not our request
                    return;
                }

                // activate the loaded cache
                setCurrentCache(filename, true);

                // the queued file has now been loaded
                if (filename.equals(queuedFilename)) {
                    // A queued load of this file is now done, so the saver receiver will not start
                    // it again.
                    queuedFilename = "";
                }

                // mark the cache as changed so that it
                // gets saved
                lastChangeTime = System.currentTimeMillis();

                // LOADED is sent only after the map has been activated, so listeners reading the
                // cache find the loaded items.
                broadcastLoaded(filename);

                // clear currently loading filename
                loadingFilename = "";
            } else if (BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra("com.mivomex.laguthomasarya.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFilename)) {
                    // not our request
                    return;
                }
                // The cancelled load is passed on, and clearing the guard lets the same file be
                // requested again.
                broadcastCancelled(filename);

                // clear currently loading filename
                loadingFilename = "";
            } else if (BROADCAST_FILE_NOT_FOUND.equals(action)) {
                // For a merge-and-delete request, the missing file is flagged so that
                // mergeAndDelete does not ask for it again. For a normal load it is reported as a
                // generic error.
                String filename = intent.getStringExtra("com.mivomex.laguthomasarya.extra.FILENAME");
                boolean mergeAndDelete = intent
                        .getBooleanExtra("com.mivomex.laguthomasarya.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // do not attempt to load this file again
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename == null || !filename.equals(loadingFilename)) {
                    // not our request
                    return;
                }
                broadcastError();

                // clear currently loading filename
                loadingFilename = "";
            } else if (BROADCAST_ERROR.equals(action)) {
                // error reported
                String filename = intent.getStringExtra("com.mivomex.laguthomasarya.extra.FILENAME");
                // Errors during a merge-and-delete load are dropped, and the file is not flagged,
                // so a later mergeAndDelete may try it again.
                boolean mergeAndDelete = intent
                        .getBooleanExtra("com.mivomex.laguthomasarya.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // nothing to do here
                    return;
                }
                if (filename == null || !filename.equals(loadingFilename)) {
                    // not our request
                    return;
                }
                broadcastError();

                // clear currently loading filename
                loadingFilename = "";
            }
        }
    }

    /**
     * Handles the updater's results for downloads recorded in another cache file. KEY holds the
     * source URI and PATH the local file.
     */
    public class AudioCacheUpdaterReceiver extends android.content.BroadcastReceiver {
        // local broadcast action constants:
        public static final String BROADCAST_SAVED =
                "com.mivomex.laguthomasarya.AudioCacheUpdater.broadcast.SAVED";
        public static final String BROADCAST_CANCELLED =
                "com.mivomex.laguthomasarya.AudioCacheUpdater.broadcast.CANCELLED";
        public static final String BROADCAST_ERROR =
                "com.mivomex.laguthomasarya.AudioCacheUpdater.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Autoplay runs first, then a DOWNLOADED broadcast is sent in both branches below;
            // only a pending key also releases its foreground hold.
            if (BROADCAST_SAVED.equals(action)) {
                String key = intent.getStringExtra("com.mivomex.laguthomasarya.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.mivomex.laguthomasarya.extra.PATH");

                boolean shouldAutoPlay = intent
                        .getBooleanExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY", false);
                if (shouldAutoPlay) {
                    PendingIntent autoplayIntent = intent
                            .getParcelableExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // ignore this one...
                        }
                    }
                }

                // this method was called as a result of pending downloads
                if (isPending(key)) {
                    // The key is removed before finishDownload, so a later broadcast for the same
                    // key cannot release a second hold.
                    removePendingDownload(key);
                    // forward the broadcast to UI
                    broadcastDownloaded(key, path);
                    // hide notification
                    finishDownload();
                }
                else {
                    // forward the broadcast to UI
                    broadcastDownloaded(key, path);
                }
            } else if (BROADCAST_CANCELLED.equals(action)) {
                // A cancelled update only releases the hold if this service was waiting on the
                // key; nothing is broadcast.
                String key = intent.getStringExtra("com.mivomex.laguthomasarya.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                // just check if we were waiting
                if (isPending(key)) {
                    removePendingDownload(key);
                    finishDownload();
                }
            } else if (BROADCAST_ERROR.equals(action)) {
                // A failed update is handled the same way: the hold is released for a pending key,
                // and no error is broadcast.
                String key = intent.getStringExtra("com.mivomex.laguthomasarya.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                // just check if we were waiting
                if (isPending(key)) {
                    removePendingDownload(key);
                    finishDownload();
                }
            }
        }
    }
}
