/*
 * Loads a playlist file, expands the current playlist with tracks from string-array resources, and
 * saves it, handling one intent at a time on the IntentService worker thread. Each step records
 * its progress as a PlaylistStatus, both in a volatile field and in private SharedPreferences, so
 * the static helpers such as isLoading can answer from any context. Each step ends with a local
 * broadcast: loaded, not loaded, expanded, saved or error. The static currentPlaylist links the
 * steps: a fresh load or a successful expand sets it, expand uses it as its template, and save
 * writes it out. So a load or setCurrentPlaylist must come first, or expand ends in
 * ERROR_EXPANDING and save in ERROR_SAVING. Cancel requests are caught in onStartCommand on the
 * main thread and flag the running loader or expander.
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

public class Audio559163_PlaylistManager extends IntentService
{
   private static final String MODULE_PREFIX = "com.mivomex.laguthomasarya.Audio559163.PlaylistManager.";
   private static final String PREFS_NAME = "com.mivomex.laguthomasarya.Audio559163.PlaylistManager";
   private static final String ACTION_PREFIX = "com.mivomex.laguthomasarya.Audio559163.PlaylistManager.action.";
   private static final String BROADCAST_PREFIX = "com.mivomex.laguthomasarya.Audio559163.PlaylistManager.broadcast.";
   private static final String EXTRA_PREFIX = "com.mivomex.laguthomasarya.PlaylistManager.extra.";
   private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
   private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
   private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
   private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
   private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
   private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
   private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
   private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
   private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
   private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
   private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   private static final String PREF_STATUS = "STATUS";
   /**
    * Mirror of the last value written by setStatus; the broadcasts read it to report why a step
    * ended, so it must be set before they are sent.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private LocalBroadcastManager broadcastManager;
   /**
    * Set on the main thread by a cancel request and read on the worker thread, hence volatile; it
    * is never reset, so every later load or expand in this service instance is reported as
    * cancelled.
    */
   private volatile boolean cancelled;
   /**
    * Holds the loader of the latest load or save; savePlaylist replaces it, so onDestroy and a
    * cancel act on whichever of the two ran last.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander builder;
   /**
    * Static, so it outlives each service instance and is shared with callers through
    * getCurrentPlaylist and setCurrentPlaylist.
    */
   private static Playlist currentPlaylist;

   public static String getModulePrefix()
   {
      return MODULE_PREFIX;
   }

   public Audio559163_PlaylistManager()
   {
      super("Audio559163_PlaylistManager");
   }

   /**
    * Sends a max age of 0, which makes loadPlaylist skip the staleness check; a load intent
    * without that extra is treated by onHandleIntent as one day.
    */
   static Intent loadIntent(Context context, String filename)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio559163_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Returns the playlist or null and leaves the reason in status: ERROR_LOADING when the loader
    * failed or threw IOException, NOT_FOUND for a missing file, STALE when too old; a cancelled
    * load returns null with status left unchanged.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
   {
      Playlist playlist = null;

      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
         try
         {
            // Taken before loading, so the age is measured against the start of the load rather
            // than its end.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.hasFailed())
               setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed())
               return playlist;
            // Example: now 100000 and timestamp 40000 give age 60000, which is stale when maxAge
            // is 50000; a timestamp later than now gives a negative age, also stale; a maxAge of 0
            // or less turns the check off.
            long age = now - loader.timestamp;
            if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs)))
            {
               setStatus(PlaylistStatus.STALE);
               return null;
            }
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist only on this fresh path, before the status and
            // broadcast handling in onHandleIntent.
            AudioService.onPlaylistLoaded(playlist);
         }
         catch(FileNotFoundException e)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Reads the persisted status rather than the field, so it works without a service instance;
    * EXPANDING counts as loading too.
    */
   static boolean isLoading(ContextWrapper context)
   {
      PlaylistStatus localStatus = readStatus(context);
      return (localStatus == PlaylistStatus.LOADING) || (localStatus == PlaylistStatus.EXPANDING);
   }

   static boolean isExpanding(ContextWrapper context)
   {
      PlaylistStatus localStatus = readStatus(context);
      return localStatus == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING counts as saving as well, because an expand can end by calling savePlaylist.
    */
   static boolean isSaving(ContextWrapper context)
   {
      PlaylistStatus localStatus = readStatus(context);
      return (localStatus == PlaylistStatus.SAVING) || (localStatus == PlaylistStatus.EXPANDING);
   }

   /**
    * Returns UNKNOWN when nothing has been stored yet; a stored name matching no PlaylistStatus
    * constant makes valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus readStatus(ContextWrapper context)
   {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains(PREF_STATUS))
         result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      return result;
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // Obtained here, before any intent is handled, so every broadcast sent from onHandleIntent
      // has a manager; these broadcasts stay inside the app process.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // During a save the loader is the save loader and is left running; otherwise a pending or
      // running load is marked cancelled. The expander is cancelled whatever the status.
      if (status != PlaylistStatus.SAVING)
      {
         if (loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (builder != null && (builder.isPending() || builder.isRunning()))
         builder.cancel();
      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_CANCEL.equals(action))
         {
            cancelled = true;
            if (loader != null)
               loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (builder != null)
               builder.cancel();
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * commit writes synchronously, so a readStatus call made right after this returns sees the new
    * value.
    */
   private void setStatus(PlaylistStatus newStatus)
   {
      status = newStatus;
      SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null)
      {
         final SharedPreferences.Editor prefsEditor = prefs.edit();
         if (prefsEditor != null)
         {
            prefsEditor.putString(PREF_STATUS, newStatus.name());
            prefsEditor.commit();
         }
      }
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();

         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the max age defaults to one day in milliseconds (86400000);
            // loadIntent always sends 0 instead.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename != null && !"".equals(filename))
            {
               Playlist playlist = loadPlaylist(filename, maxAge);
               // Cancellation takes precedence over the result: even a playlist that did load is
               // dropped and reported as CANCELLED_LOADING through an error broadcast.
               if ((cancelled) || (loader != null && (loader.isCancelled())) || (builder != null && (builder.isCancelled())))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist != null)
               {
                  if (playlist != null)
                  {
                     // Playlist loaded from file and not stale.
                     final Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Set before sending, so receivers can fetch the new playlist with
                     // getCurrentPlaylist.
                     currentPlaylist = playlist;
                     broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
               }
               else
               {
                  // Playlist was not loaded from file. Notify recipients with the status.
                  final Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                  broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast(broadcastIntent);
               }
            }
            else // filename is null or empty
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Read once into a local, so the whole expand works from one template even if
            // currentPlaylist is replaced meanwhile.
            final Playlist template = currentPlaylist;
            if (template == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            final String templatePlaylistId = template.id;
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A save follows only when the flag is set and the filename is not empty; a null
            // filename passes this test and savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled)
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, template.id);
            }
            else if (template != null)
            {
               Resources rsrc = getResources();
               if (rsrc != null)
               {
                  // The expander starts from the template's id, name and four track arrays, then
                  // receives the four resource arrays in expand before build produces the new
                  // playlist.
                  builder = new Playlist.PlaylistExpander(template.id, template.name);
                  if (builder != null)
                  {
                     final String[] files = rsrc.getStringArray(filesResId);
                     final String[] titles = rsrc.getStringArray(titlesResId);
                     final String[] descriptions = rsrc.getStringArray(descriptionsResId);
                     final String[] types = rsrc.getStringArray(typesResId);
                     builder.trackFiles = template.trackFiles;
                     builder.trackDescriptions = template.trackDescriptions;
                     builder.trackTitles = template.trackTitles;
                     builder.trackTypes = template.trackTypes;
                     playlist = builder.expand(files, titles, descriptions, types).build();
                  }
               }
            }
            // A cancel that arrives during expand turns the outcome into CANCELLED_EXPANDING, even
            // if build returned a playlist.
            if ((builder != null) && (builder.isCancelled()))
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, templatePlaylistId);
            }
            else
            {
               if (playlist != null)
               {
                  // EXPANDED holds only until a following save overwrites it with SAVING and then
                  // SAVED or ERROR_SAVING.
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService is given the expanded playlist.
                  AudioService.onPlaylistExpanded(playlist);
                  if (playlist != null)
                  {
                     // Playlist expanded.
                     final Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = playlist;
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
                  if (saveAfterExpanding)
                  {
                     savePlaylist(playlist, filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, templatePlaylistId);
               }
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            // Set before savePlaylist checks its inputs, so a null currentPlaylist or a missing
            // filename still ends as ERROR_SAVING with an error broadcast.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // No-op, handled by onStartCommand().
         }
      }
   }

   /**
    * Writes the playlist through a new loader and reports SAVED with a broadcast, or ERROR_SAVING
    * with an error broadcast when the playlist or filename is null or empty, or when the write
    * throws IOException.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if (playlist != null && filename != null && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader == null)
         {
            return;
         }
         try
         {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Playlist saved.
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
            return;
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   /**
    * Sends BROADCAST_ERROR with the current status name as the reason; the filename and the
    * playlist id are added only when non-null, so receivers must allow for either extra to be
    * missing.
    */
   private void broadcastError(String filename, String playlistId)
   {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
      {
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null)
      {
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(broadcastIntent);
   }
}
