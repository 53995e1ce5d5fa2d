/*
 * Runs playlist load, expand and save requests on the single worker thread of an IntentService and
 * reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus both in a field
 * and in private shared preferences under "STATUS", so static helpers such as readStatus can query
 * it from any context. The loaded or expanded playlist is held in a static field that expand and
 * save work on, so a load or setCurrentPlaylist must come first; otherwise they end in
 * ERROR_EXPANDING or ERROR_SAVING. A cancel intent is caught in onStartCommand on the main thread
 * and sets volatile flags that the worker checks.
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

/**
 * Intents are handled one at a time in arrival order, so a save queued after an expand sees the
 * playlist that the expand stored.
 */
public class Audio559172_PlaylistManager extends IntentService {
   /**
    * onHandleIntent and onStartCommand compare the incoming action to these strings with equals,
    * so an unknown or null action does nothing.
    */
   public static final String ACTION_LOAD = "com.mivomex.laguthomasarya.Audio559172.PlaylistManager.action.LOAD";
   private static final String ACTION_SAVE = "com.mivomex.laguthomasarya.Audio559172.PlaylistManager.action.SAVE";
   private static final String ACTION_EXPAND = "com.mivomex.laguthomasarya.Audio559172.PlaylistManager.action.EXPAND";
   private static final String ACTION_CANCEL = "com.mivomex.laguthomasarya.Audio559172.PlaylistManager.action.CANCEL";
   /**
    * The extra keys share a shorter prefix than the actions, so getPackagePrefix does not match
    * them.
    */
   private static final String EXTRA_FILENAME = "com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_FILES_RES_ID = "com.mivomex.laguthomasarya.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.mivomex.laguthomasarya.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivomex.laguthomasarya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivomex.laguthomasarya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivomex.laguthomasarya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   /**
    * Holds a PlaylistStatus name() string, which receivers can turn back into the enum with
    * valueOf.
    */
   public static final String EXTRA_STATUS = "com.mivomex.laguthomasarya.PlaylistManager.extra.STATUS";
   public static final String EXTRA_PLAYLIST_ID = "com.mivomex.laguthomasarya.PlaylistManager.extra.PLAYLIST_ID";
   /**
    * Age limit in milliseconds for a load: 0 or less turns the age check off, and a missing extra
    * means 86400000 ms (24 hours).
    */
   public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivomex.laguthomasarya.PlaylistManager.extra.MAX_AGE_MILLISECS";
   /**
    * Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
    * registered in this process get it.
    */
   public static final String BROADCAST_PLAYLIST_LOADED = "com.mivomex.laguthomasarya.Audio559172.PlaylistManager.broadcast.PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivomex.laguthomasarya.Audio559172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_SAVED = "com.mivomex.laguthomasarya.Audio559172.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivomex.laguthomasarya.Audio559172.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_ERROR = "com.mivomex.laguthomasarya.Audio559172.PlaylistManager.broadcast.ERROR";
   /**
    * Names the preference file that holds the status under the key "STATUS"; setStatus writes it
    * and readStatus reads it.
    */
   private static final String PREFERENCES_NAME = "com.mivomex.laguthomasarya.Audio559172.PlaylistManager";
   /**
    * Created in onCreate; every broadcast goes through it, so it cannot be used before onCreate
    * runs.
    */
   private LocalBroadcastManager broadcastManager;
   /**
    * Set only by a cancel in onStartCommand on the main thread and read on the worker thread;
    * volatile makes that write visible there. No method here sets it back to false, so it stays
    * true for the life of this service instance.
    */
   private volatile boolean cancelled;
   /**
    * In-process copy of the last status, which broadcastError reads; each caller therefore runs
    * setStatus before sending an error broadcast.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Static so it outlives one service instance and is visible to the static getter. Load and
    * expand replace it; save and expand read it.
    */
   private static Playlist currentPlaylist = null;
   /**
    * Kept in fields rather than locals so that onStartCommand and onDestroy can reach the work the
    * worker thread is running and cancel it.
    */
   private volatile Playlist.PlaylistLoader loader = null;
   private volatile Playlist.PlaylistExpander expander = null;
   
   /**
    * IntentService uses this name for its worker thread.
    */
   public Audio559172_PlaylistManager() {
      super("Audio559172_PlaylistManager");
   }
   
   // Create an intent that loads a playlist
   static Intent createLoadIntent(Context src, String filename) {
      // Create the intent
      Intent intent = new Intent(ACTION_LOAD, null, src, Audio559172_PlaylistManager.class);
      
      // Set parameters
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      
      return intent;
   }
   
   /**
    * Returns a playlist only when the loader finished, was not cancelled and passed the age check.
    * Every other path returns null and leaves the reason in status.
    */
   private Playlist loadPlaylist(String filename, long maxMilliSecs) {
      // Load the playlist
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();
      
      if (loader != null) {
         try {
            // Open the file
            long time = System.currentTimeMillis();            
            loader.load(this, filename);
            
            // A cancelled prepare returns null and leaves the status as LOADING; a failed one is
            // ERROR_LOADING.
            if (!loader.isCancelled() && !loader.hasFailed()) {
               // Check if the playlist is too old
               long age = time - loader.timestamp;
               
               // Example: with maxMilliSecs 3600000 and a timestamp 7200000 ms before time, age is
               // 7200000, which is over the limit, so the status is STALE. A timestamp later than
               // time gives a negative age and is also STALE. A maxMilliSecs of 0 skips both
               // tests.
               if (maxMilliSecs > 0L && (age < 0L || age > maxMilliSecs)) {
                  // Playlist is too old
                  setStatus(PlaylistStatus.STALE);
               } else {
                  // Load the playlist
                  playlist = loader.toPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  
                  // AudioService is told before onHandleIntent stores currentPlaylist or sends the
                  // loaded broadcast.
                  AudioService.onPlaylistLoaded(playlist);
               }
            } else if (loader.hasFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first;
            // otherwise a missing file would be reported as ERROR_LOADING instead of NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            
            setStatus(PlaylistStatus.ERROR_LOADING);            
         }
      }
      
      return playlist;
   }
   
   /**
    * Reads the status that was last committed by any thread or service instance, and gives UNKNOWN
    * when nothing is stored. valueOf accepts only a PlaylistStatus name, which is the form
    * setStatus writes.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      // Start with unknown
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      
      SharedPreferences settings = wrapper.getSharedPreferences(
            PREFERENCES_NAME, MODE_PRIVATE);
      
      if (settings != null) {
         if (settings.contains("STATUS")) {
            String s = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(s);
         }
      }
      
      return result;
   }   
   
   /**
    * Matches the action names, the broadcast names and PREFERENCES_NAME followed by a dot, but not
    * the extra keys, which lack the Audio559172 part.
    */
   public static String getPackagePrefix() {
      return "com.mivomex.laguthomasarya.Audio559172.PlaylistManager.";
   }
   
   /**
    * Lets other code set the playlist that later expand and save intents work on.
    */
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }
      
   /**
    * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
    * broadcast. Otherwise the status goes to SAVING, then to SAVED with BROADCAST_PLAYLIST_SAVED,
    * or to ERROR_SAVING if the write throws.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist == null || filename == null || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);

         broadcastError(filename, null);
      } else {
         setStatus(PlaylistStatus.SAVING);

         // Write the playlist
         loader = new Playlist.PlaylistLoader(playlist);

         if (loader != null) {
            try {
               loader.save(this, filename);

               setStatus(PlaylistStatus.SAVED);

               // Let others know
               Intent broadcast = new Intent();
               broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
               broadcast.addCategory(Intent.CATEGORY_DEFAULT);

               broadcast.putExtra(EXTRA_FILENAME, filename);

               broadcastManager.sendBroadcast(broadcast);
            } catch (IOException e) {
               e.printStackTrace();

               setStatus(PlaylistStatus.ERROR_SAVING);

               broadcastError(filename, null);               
            }
         }
      }
   }
   
   /**
    * Updates the field and commits to preferences synchronously, so a readStatus straight after
    * this call sees the new value. Blocking on commit is acceptable because every caller runs on
    * the worker thread.
    */
   private void setStatus(PlaylistStatus newStatus) {
      status = newStatus;
      
      // Store the status in a shared preference
      SharedPreferences settings = getSharedPreferences(
            PREFERENCES_NAME, MODE_PRIVATE);
      
      if (settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         
         if (editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }
   }
   
   /**
    * Sends BROADCAST_ERROR with the current status name. The filename and playlist id are added
    * only when they are non-null, so receivers have to allow for either extra being absent.
    */
   private void broadcastError(String filename, String playlistId) {
      // Let others know
      Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_ERROR);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);

      broadcast.putExtra(EXTRA_STATUS, status.name());

      if (filename != null) {
         broadcast.putExtra(EXTRA_FILENAME, filename);
      }
      
      if (playlistId != null) {
         broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }

      broadcastManager.sendBroadcast(broadcast);      
   }
   
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }
   
   /**
    * These helpers read the stored preference rather than the field, so they work from any
    * component that has a ContextWrapper.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      return readStatus(wrapper) == 
            PlaylistStatus.EXPANDING;
   }
   
   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus playlistStatus =
         readStatus(wrapper);
      
      return playlistStatus == PlaylistStatus.LOADING
            || playlistStatus == PlaylistStatus.EXPANDING;
   }
   
   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus playlistStatus =
         readStatus(wrapper);
      
      return playlistStatus == PlaylistStatus.SAVING
            || playlistStatus == PlaylistStatus.EXPANDING;
   }
   
   @Override
   public void onCreate() {
      super.onCreate();
      
      broadcastManager = LocalBroadcastManager.getInstance(this);      
   }

   /**
    * Work that is still running is stopped through the loader state and expander.cancel before the
    * service goes away.
    */
   @Override
   public void onDestroy() {
      // Cancel any pending loads/saves
      if (status != PlaylistStatus.SAVING) {
         // Loads are cancelled through the loader's state, except while saving.
         if (loader != null 
               && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
         }
      }
      
      if (expander != null) {
         if (expander.isRunning() || expander.isPending()) {
            expander.cancel();
         }
      }
      
      super.onDestroy();
   }

   /**
    * Runs on the worker thread, one intent at a time. Each branch sets a starting status first, so
    * readStatus shows progress while the work runs.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         
         if (ACTION_LOAD.equals(action)) {
            // Loading a playlist
            setStatus(PlaylistStatus.LOADING);
            
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            
            Playlist playlist = null;
            
            // A missing or empty filename fails before any loader is created.
            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               
               broadcastError(filename, null);
            } else {
               playlist = loadPlaylist(filename, maxAge);
               
               // Cancellation takes precedence over the result: even if loadPlaylist returned a
               // playlist, it is not stored or announced as loaded, and CANCELLED_LOADING is sent
               // as an error.
               if (cancelled || (loader != null && loader.isCancelled())
                     || (expander != null && expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  
                  broadcastError(filename, null);
               } else if (playlist == null) {
                  // Could not load the playlist
                  // Broadcast this result
                  Intent broadcast = new Intent();
                  broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                  // Here the status is STALE, NOT_FOUND or ERROR_LOADING. Receivers tell these
                  // apart by EXTRA_STATUS.
                  broadcast.putExtra(EXTRA_STATUS, status.name());
                  broadcast.putExtra(EXTRA_FILENAME, filename);
                  
                  broadcastManager.sendBroadcast(broadcast);
               } else if (playlist != null) {
                  // Playlist was loaded
                  // Let others know
                  Intent broadcast = new Intent();
                  broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  
                  // The static field is replaced only on success, so a failed load keeps the
                  // previous playlist for later saves and expands.
                  currentPlaylist = playlist;

                  broadcast.putExtra(EXTRA_FILENAME, filename);
                  broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                    
                  broadcastManager.sendBroadcast(broadcast);
               }
            }
         } else if (ACTION_EXPAND.equals(action)) {
            // The expand always starts from whatever currentPlaylist holds at this moment; a null
            // one leads to ERROR_EXPANDING below.
            setStatus(PlaylistStatus.EXPANDING);
            
            // Expanding the current playlist
            Playlist rootPlaylist = currentPlaylist;
            String rootPlaylistId = rootPlaylist != null ? rootPlaylist.id : null;
            
            // Read parameters
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(
                  EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, so saveAfter then depends on the boolean extra
            // alone, and savePlaylist reports ERROR_SAVING for the null name.
            boolean saveAfter = !"".equals(filename) && 
                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            
            Playlist playlist = null;
            
            // A cancel that arrived before this intent was handled skips the expansion.
            if (rootPlaylist != null && cancelled) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               
               broadcastError(null, rootPlaylist.id);
            } else if (rootPlaylist != null) {
               Resources resources = getResources();
               
               if (resources != null) {
                  // Build the title list
                  expander = new Playlist.PlaylistExpander(rootPlaylist.id, rootPlaylist.name);
                  
                  if (expander != null) {
                     // Load string array(s)
                     String[] files = null;
                     String[] titles = null;
                     String[] descriptions = null;
                     String[] trackTypes = null;
                     
                     files = resources.getStringArray(filesResId);
                     titles = resources.getStringArray(titlesResId);
                     descriptions = resources.getStringArray(descriptionsResId);
                     trackTypes = resources.getStringArray(trackTypesResId);
                     
                     // Build the list
                     expander.source = rootPlaylist.source;
                     expander.trackFiles = rootPlaylist.trackFiles;
                     expander.trackDescriptions = rootPlaylist.trackDescriptions;
                     expander.trackTitles = rootPlaylist.trackTitles;
                     expander.ownerClassName = rootPlaylist.ownerClassName;

                     playlist = expander.expand(
                           files, 
                           titles, 
                           descriptions, 
                           trackTypes).build();
                  }               
               }
            } 
            
            // The outcome branch is taken unless the expander reports cancellation. With a null
            // root, playlist stays null and the result is ERROR_EXPANDING.
            if (rootPlaylist == null || expander == null || !expander.isCancelled()) {
               if (playlist != null) {
                  // Done
                  setStatus(PlaylistStatus.EXPANDED);
                  
                  AudioService.onPlaylistExpanded(playlist);

                  // Let others know
                  Intent broadcast = new Intent();
                  broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  
                  // The expanded playlist replaces the root as currentPlaylist, so a later
                  // ACTION_SAVE writes the expanded one.
                  currentPlaylist = playlist;

                  broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                  broadcastManager.sendBroadcast(broadcast);
                  
                  // Saving runs after the expanded broadcast, so receivers hear EXPANDED before
                  // SAVED or a save error.
                  if (saveAfter) {
                     // Also save
                     // Ok to do here because Service runs in its own thread
                     savePlaylist(playlist, filename);
                  }
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  
                  broadcastError(null, rootPlaylistId);
               }
            } else {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               
               broadcastError(null, rootPlaylistId);
            }
         } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds; with none, savePlaylist ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            
            // Saving the existing playlist
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         String action = intent.getAction();
         
         if (ACTION_CANCEL.equals(action)) {
            // Cancel
            cancelled = true;
            
            if (loader != null) {
               // Setting the state directly is how a running load or save is told to stop.
               loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            
            if (expander != null) {
               expander.cancel();
            }
            
            // Stop this service
            stopSelf();
         }
      }
      
      return super.onStartCommand(intent, flags, startId);
   }
}
