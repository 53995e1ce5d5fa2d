/*
 * Loads, expands and saves one playlist held in a static field, doing the work in an IntentService
 * and reporting each step as a status name in private SharedPreferences and as local broadcasts.
 * LOAD reads a file through a PlaylistLoader and can reject it by age. EXPAND builds a new
 * playlist from the current one plus string-array resources and can then save it. SAVE writes the
 * current playlist to a named file. onHandleIntent takes queued intents one at a time on a worker
 * thread, while CANCEL acts at once in onStartCommand on the main thread, so the volatile fields
 * are shared between the two.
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

public class Audio559158_PlaylistManager extends IntentService {
   /**
    * Created in onCreate; every broadcast from this service goes through it, so receivers must be
    * registered with LocalBroadcastManager in the same process.
    */
   private LocalBroadcastManager broadcastManager;
   /**
    * Shared by all instances and callers in the process. It is set after a successful load or
    * expand, or from outside through setCurrentPlaylist, and read by EXPAND and SAVE.
    */
   private static Playlist currentPlaylist = null;
   /**
    * Set by a CANCEL intent on the main thread and read on the worker thread; this class never
    * resets it, so it holds for the rest of this service instance.
    */
   private volatile boolean cancelled;
   /**
    * The current helpers are kept in fields so that CANCEL and onDestroy can stop them; fileLoader
    * is replaced by each load or save.
    */
   private volatile Playlist.PlaylistExpander expander;
   private volatile Playlist.PlaylistLoader fileLoader;
   /**
    * In-memory copy of the last status written by setStatus; broadcastError and the
    * PLAYLIST_NOT_LOADED broadcast read it for the STATUS extra.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


   public Audio559158_PlaylistManager() {
      super("Audio559158_PlaylistManager");
   }

   /**
    * Builds an explicit LOAD intent for this service. Its max age of 0 turns the age check in
    * loadPlaylist off, whereas a LOAD intent without that extra gets 86400000 ms, one day, in
    * onHandleIntent.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.mivomex.laguthomasarya.Audio559158.PlaylistManager.action.LOAD", null, context, Audio559158_PlaylistManager.class);
      intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns the loaded playlist, or null when the load is cancelled, fails, throws or is too old.
    * Every outcome except a plain cancel writes a status, and a fresh playlist is also passed to
    * AudioService.onPlaylistLoaded.
    */
   private Playlist loadPlaylist(String path, long maxAge) {
      this.fileLoader = new Playlist.PlaylistLoader();
      Playlist result = null;

      if(this.fileLoader != null) {
         PlaylistStatus s;
         try {
            // The time is taken before load runs, so the age is measured against the moment
            // loading started.
            long now = System.currentTimeMillis();
            this.fileLoader.load(this, path);
            if(!this.fileLoader.isCancelled() && !this.fileLoader.hasFailed()) {
               // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age is
               // 90000000, more than maxAge, so the status becomes STALE and null is returned.
               long age = now - this.fileLoader.timestamp;
               // a positive maxAge rejects files that are too old or dated in the future
               if(maxAge > 0L && (age < 0L || age > maxAge)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return null;
               }

               // The playlist reaches AudioService here, before onHandleIntent decides whether to
               // store and broadcast it.
               result = this.fileLoader.toPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               AudioService.onPlaylistLoaded(result);
               return result;
            } else if(this.fileLoader.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }

            return result;
         } catch (FileNotFoundException e) {
            s = PlaylistStatus.NOT_FOUND;
         } catch (IOException e) {
            e.printStackTrace();
            s = PlaylistStatus.ERROR_LOADING;
         }

         this.setStatus(s);
      }

      return result;
   }

   /**
    * Reads the status stored by setStatus, so any context can query it without holding this
    * service; UNKNOWN when nothing is stored. valueOf would throw on a stored string that is not a
    * PlaylistStatus name.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences("com.mivomex.laguthomasarya.Audio559158.PlaylistManager", MODE_PRIVATE);
      if(prefs != null && prefs.contains("STATUS")) {
         readStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return readStatus;
   }

   /**
    * Prefix shared by every action and broadcast action string in this class, but not by the extra
    * keys, which lack the Audio559158 segment.
    */
   public static String getActionPrefix() {
      return "com.mivomex.laguthomasarya.Audio559158.PlaylistManager.";
   }

   /**
    * Sets the playlist that EXPAND and SAVE work on; no status is written and nothing is
    * broadcast.
    */
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Success sets SAVED and broadcasts PLAYLIST_SAVED with the file name. A null playlist, a null
    * or empty name, or an IOException ends in ERROR_SAVING and an ERROR broadcast.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.fileLoader = new Playlist.PlaylistLoader(playlist);
         if(this.fileLoader == null) {
            return;
         }

         try {
            this.fileLoader.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.mivomex.laguthomasarya.Audio559158.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(intent);
            // This return skips the error path below, which is reached after a caught IOException
            // or invalid input.
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, (String)null);
   }

   /**
    * The field is updated first, then the name is persisted with commit, which writes
    * synchronously, so a readStatus call made after this returns sees the new value.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences prefs = this.getSharedPreferences("com.mivomex.laguthomasarya.Audio559158.PlaylistManager", MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }

   }

   /**
    * Callers set the status before calling, because the STATUS extra is read from the field. The
    * file name and playlist id are added only when non-null.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent errorIntent = new Intent();
      errorIntent.setAction("com.mivomex.laguthomasarya.Audio559158.PlaylistManager.broadcast.ERROR");
      errorIntent.addCategory("android.intent.category.DEFAULT");
      errorIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         errorIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         errorIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(errorIntent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper context) {
      boolean expanding = false;
      if(readStatus(context) == PlaylistStatus.EXPANDING) {
         expanding = true;
      }

      return expanding;
   }

   /**
    * EXPANDING counts as loading here and as saving in isSaving, so both report true while an
    * expand runs.
    */
   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      boolean loading;
      if(status != PlaylistStatus.LOADING && status != PlaylistStatus.EXPANDING) {
         loading = false;
      } else {
         loading = true;
      }

      return loading;
   }

   /**
    * Example: a stored SAVING gives true here and false from isLoading, while a stored EXPANDING
    * gives true from both.
    */
   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      boolean saving;
      if(status != PlaylistStatus.SAVING && status != PlaylistStatus.EXPANDING) {
         saving = false;
      } else {
         saving = true;
      }

      return saving;
   }

   /**
    * The broadcast manager must exist before any intent is handled, since every handler path sends
    * through it.
    */
   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   /**
    * Stops helpers still pending or running when the service goes away. A loader is left alone
    * while the status is SAVING, so a save in progress is not marked cancelled.
    */
   @Override
   public void onDestroy() {
      if(this.status != PlaylistStatus.SAVING && this.fileLoader != null && (this.fileLoader.isPending() || this.fileLoader.isRunning())) {
         this.fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   /**
    * Runs on the worker thread, one intent at a time, and dispatches on the action; a null intent
    * or an unknown action does nothing.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.mivomex.laguthomasarya.Audio559158.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored first, so readStatus reports work in progress while the file is
            // read.
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME");
            // A missing extra means a one-day limit, while createLoadIntent passes 0 to turn the
            // check off.
            long maxAge = intent.getLongExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(fileName != null && !"".equals(fileName)) {
               Playlist playlist = this.loadPlaylist(fileName, maxAge);
               // Any cancel seen so far in this service instance counts, so even a load that
               // succeeded is reported as CANCELLED_LOADING and not stored, though
               // AudioService.onPlaylistLoaded has already been told of it.
               if(this.cancelled || this.fileLoader != null && this.fileLoader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, (String)null);
                  return;
               }

               if(playlist != null) {
                  if(playlist != null) {
                     Intent loadedIntent = new Intent();
                     loadedIntent.setAction("com.mivomex.laguthomasarya.Audio559158.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     loadedIntent.addCategory("android.intent.category.DEFAULT");
                     // The playlist is stored before the broadcast is sent, so receivers calling
                     // getCurrentPlaylist find the new one.
                     currentPlaylist = playlist;
                     loadedIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", fileName);
                     loadedIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     this.broadcastManager.sendBroadcast(loadedIntent);
                  }

                  return;
               }

               // The STATUS extra tells the reason apart: STALE, NOT_FOUND or ERROR_LOADING.
               Intent broadcastStatusIntent = new Intent();
               broadcastStatusIntent.setAction("com.mivomex.laguthomasarya.Audio559158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               broadcastStatusIntent.addCategory("android.intent.category.DEFAULT");
               broadcastStatusIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.STATUS", this.status.name());
               broadcastStatusIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", fileName);
               this.broadcastManager.sendBroadcast(broadcastStatusIntent);
               return;
            }

            // Reached only when the file name is null or empty.
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(fileName, (String)null);
         } else if("com.mivomex.laguthomasarya.Audio559158.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPANDING is stored first; a null current playlist fails at once, with neither a
            // file name nor an id in the error.
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist source = currentPlaylist;
            if(source == null) {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError((String)null, (String)null);
               return;
            }

            // The id is taken before expanding so error broadcasts can carry it.
            String playlistId = source.id;
            // Each resource id defaults to 0 when its extra is missing.
            int filesResId = intent.getIntExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String saveFileName = intent.getStringExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = false;
            // A missing FILENAME gives null, which passes this test, so SAVE_AFTER_EXPANDING alone
            // decides; savePlaylist then reports ERROR_SAVING for the null name.
            if(!"".equals(saveFileName)) {
               saveAfterExpanding = intent.getBooleanExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }

            Playlist playlist = null;
            // A CANCEL already seen skips expansion and reports CANCELLED_EXPANDING with the
            // source id.
            if(this.cancelled) {
               this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               this.broadcastError((String)null, source.id);
            } else if(source != null) {
               Resources resources = this.getResources();
               if(resources != null) {
                  // The expander starts from the source's id and name and takes its track arrays
                  // and owner class name. expand then receives the four resource arrays, and build
                  // produces the new playlist.
                  this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                  if(this.expander != null) {
                     String[] files = resources.getStringArray(filesResId);
                     String[] titles = resources.getStringArray(titlesResId);
                     String[] descriptions = resources.getStringArray(descriptionsResId);
                     String[] trackTypes = resources.getStringArray(trackTypesResId);
                     Playlist.PlaylistExpander expander = this.expander;
                     expander.trackFiles = source.trackFiles;
                     expander.trackDescriptions = source.trackDescriptions;
                     expander.trackTitles = source.trackTitles;
                     expander.trackTypes = source.trackTypes;
                     expander.ownerClassName = source.ownerClassName;
                     playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                  }
               }
            }

            // Checked after expand returns, since CANCEL may call expander.cancel from the main
            // thread while expand runs.
            if(this.expander != null && this.expander.isCancelled()) {
               this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               this.broadcastError((String)null, playlistId);
               return;
            }

            // On success AudioService is told of the playlist before it replaces currentPlaylist
            // and PLAYLIST_EXPANDED is sent.
            if(playlist != null) {
               this.setStatus(PlaylistStatus.EXPANDED);
               AudioService.onPlaylistExpanded(playlist);
               if(playlist != null) {
                  Intent broadcastExpandedIntent = new Intent();
                  broadcastExpandedIntent.setAction("com.mivomex.laguthomasarya.Audio559158.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  broadcastExpandedIntent.addCategory("android.intent.category.DEFAULT");
                  currentPlaylist = playlist;
                  broadcastExpandedIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                  this.broadcastManager.sendBroadcast(broadcastExpandedIntent);
               }

               // Saving runs after the EXPANDED status and broadcast, and moves the status on to
               // SAVING and then SAVED or ERROR_SAVING.
               if(saveAfterExpanding) {
                  this.savePlaylist(playlist, saveFileName);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError((String)null, playlistId);
            }
         } else if("com.mivomex.laguthomasarya.Audio559158.PlaylistManager.action.SAVE".equals(action)) {
            // SAVING is stored here and again inside savePlaylist when the inputs are valid; with
            // a null playlist or an empty name the status goes straight to ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            Playlist savePlaylistResult = currentPlaylist;
            String fileNameResult = intent.getStringExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME");
            this.savePlaylist(savePlaylistResult, fileNameResult);
         } else if("com.mivomex.laguthomasarya.Audio559158.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
            ;
         }
      }

   }

   /**
    * Runs on the main thread for each start request before super queues the intent, so a CANCEL
    * takes effect while another intent is still being worked on. It raises the cancelled flag,
    * cancels both helpers and stops the service.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.mivomex.laguthomasarya.Audio559158.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            // Unlike onDestroy, this does not spare a loader that is saving.
            if(this.fileLoader != null) {
               this.fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if(this.expander != null) {
               this.expander.cancel();
            }

            this.stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
