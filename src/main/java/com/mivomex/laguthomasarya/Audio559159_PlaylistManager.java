/*
 * Runs playlist jobs on a background worker: it loads a cached playlist file, expands the current
 * playlist with tracks from string-array resources, and saves a playlist to a file. onHandleIntent
 * takes these jobs as Intents one at a time. A CANCEL intent is caught earlier, in onStartCommand,
 * so it can flag the loader and expander of the job already running. setStatus mirrors progress
 * into private SharedPreferences, which lets the static getStatus and is* helpers read it from
 * other components. The loaded or expanded playlist is kept in the static currentPlaylist, and
 * outcomes go out as local broadcasts carrying filename, playlist id or status extras.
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

public class Audio559159_PlaylistManager extends IntentService {

	/**
	 * Actions that callers request; CANCEL is intercepted in onStartCommand, and onHandleIntent
	 * has no branch for it.
	 */
	public static final String ACTION_LOAD = "com.mivomex.laguthomasarya.Audio559159.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivomex.laguthomasarya.Audio559159.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivomex.laguthomasarya.Audio559159.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivomex.laguthomasarya.Audio559159.PlaylistManager.action.CANCEL";
	
	/**
	 * The filename extra is echoed back in the loaded, not-loaded and saved broadcasts, and in
	 * error broadcasts when it is non-null.
	 */
	public static final String EXTRA_FILENAME = "com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivomex.laguthomasarya.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Long extra read by LOAD: 0 or less loads the file however old it is, and when the extra is
	 * absent onHandleIntent uses 1000*60*60*24 = 86,400,000 ms.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivomex.laguthomasarya.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Carries PlaylistStatus.name() in the NOT_LOADED and ERROR broadcasts, so receivers can tell
	 * which failure happened.
	 */
	public static final String EXTRA_STATUS = "com.mivomex.laguthomasarya.PlaylistManager.extra.STATUS";
	
	// Playlist Creator
	private static final String EXTRA_FILES_RES_ID = "com.mivomex.laguthomasarya.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Int ids of string-array resources read by EXPAND; each defaults to 0 when its extra is
	 * absent.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.mivomex.laguthomasarya.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivomex.laguthomasarya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivomex.laguthomasarya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Boolean read by EXPAND; a save is skipped when the filename extra is the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivomex.laguthomasarya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.mivomex.laguthomasarya.Audio559159.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivomex.laguthomasarya.Audio559159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivomex.laguthomasarya.Audio559159.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.mivomex.laguthomasarya.Audio559159.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.mivomex.laguthomasarya.Audio559159.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Static so it outlives each service instance: EXPAND and SAVE both start from the playlist
	 * that an earlier job left here.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * setStatus is its only writer and also persists it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread; nothing in this
	 * class clears it, so it affects every later LOAD or EXPAND on this instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * They hold the job in progress so the main thread can flag it cancelled; savePlaylist also
	 * replaces playlistLoader with one that wraps the playlist being saved.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Max age 0 makes loadPlaylist accept the cached file at any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio559159_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads the playlist if it was cached less than the specified number of milliseconds ago,
	 * otherwise sets status to stale.
	 * @param filename Name of the cached playlist file
	 * @param maxAge The maximum age of the playlist, or zero. If greater than zero and the
	 * cached playlist is longer in the tooth than this, the playlist is considered stale and
	 * is not loaded.
	 * @return The playlist if loaded, or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (playlistLoader != null) {
			try {
				// now is taken before load, so the time spent reading the file does not count
				// toward the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// If the load is cancelled, status stays LOADING and null is returned; a failed load
				// is ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// With maxAge 86,400,000, a file stamped 7,200,000 ms ago loads as FRESH. One
					// stamped 90,000,000 ms ago, or one with a future timestamp (negative age),
					// becomes STALE and null is returned.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent stores it in
						// currentPlaylist and broadcasts ACTION_PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return (playlist);
	}
	
	/**
	 * Reads the persisted status so other components can check progress. It returns UNKNOWN when
	 * nothing was stored, and valueOf throws IllegalArgumentException if the stored text is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = wrapper.getSharedPreferences("com.mivomex.laguthomasarya.Audio559159.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return (status);
	}
	
	/**
	 * This is the leading part of every ACTION_* string, but not of the EXTRA_* keys, which use a
	 * shorter prefix.
	 */
	public static String getActionPrefix() {
		return ("com.mivomex.laguthomasarya.Audio559159.PlaylistManager.");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio559159_PlaylistManager.currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader used for saving is left alone, so a save in progress is not marked cancelled; a
		// running or pending load is flagged by writing its state directly.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && 
				(playlistLoader.isRunning() || (playlistLoader.isPending()))) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	
		// IntentService queues intents for onHandleIntent one by one, so a CANCEL would wait
		// behind the current job. Checking it here, on the main thread, reaches the job that is
		// running now. The intent is still passed to super and queued, where onHandleIntent
		// ignores it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return (super.onStartCommand(intent, flags, startId));
	}
	
	public Audio559159_PlaylistManager() {
		super("Audio559159_PlaylistManager");
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename. If either is missing, or save throws
	 * IOException, status becomes ERROR_SAVING and an error broadcast names the filename. On
	 * success it broadcasts ACTION_PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent localIntent = new Intent();
			        localIntent.setAction(ACTION_PLAYLIST_SAVED);
			        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        localIntent.putExtra(EXTRA_FILENAME, filename);
			        broadcastManager.sendBroadcast(localIntent);
			        return;
			        
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Persists the status name under the key STATUS; commit() writes synchronously on the calling
	 * thread before returning.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivomex.laguthomasarya.Audio559159.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra is whatever was last set, so callers call setStatus with the failure first;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(localIntent);
        return;
	}
	
	static Playlist getCurrentPlaylist() {
		return (currentPlaylist);
	}
	
	/**
	 * These helpers read the persisted status, not the instance field, so they work from any
	 * component and reflect the most recent setStatus call.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null)
			return;
		
		
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			
			// LOADING is stored first, so isLoadingOrExpanding reports the job while the file is
			// read.
			setStatus(PlaylistStatus.LOADING);
			Playlist playlist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long milliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
			
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			playlist = loadPlaylist(filename, milliseconds);
			
			// Cancellation overrides any result. A CANCEL flag or a cancelled loader gives
			// CANCELLED_LOADING even if a playlist was read. An expander left cancelled by an
			// earlier EXPAND on this instance has the same effect.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
				
			} else if ((playlistExpander != null) && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// EXTRA_STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
			if (playlist == null) {
				Intent localIntent =
		                new Intent();
		        localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);

		        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        localIntent.putExtra(EXTRA_STATUS, status.name());
		        localIntent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(localIntent);
				return;
			}
			
			// Playlist loaded
			if (playlist != null) {
				Intent localIntent =
		                new Intent();
		        localIntent.setAction(ACTION_PLAYLIST_LOADED);

		        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		        // Stored before the broadcast, so a receiver that calls getCurrentPlaylist gets
		        // this playlist.
		        currentPlaylist = playlist;

		        localIntent.putExtra(EXTRA_FILENAME, filename);
		        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

				broadcastManager.sendBroadcast(localIntent);
			}
			
			return;
		
		} else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null;
			Playlist expandedPlaylist = null;
			
			// Expansion starts from currentPlaylist, so a LOAD or setCurrentPlaylist must come
			// first.
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, (String) null);
				return;
			}
			
			String playlistId = playlist.id;
			
			// Resource id 0 is never valid, so all four extras must name string arrays, or
			// getStringArray throws Resources.NotFoundException.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty-string test, so with the flag set savePlaylist
			// still runs and reports ERROR_SAVING; only an empty string skips the save.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String) null, playlist.id);
			} else if ((playlist != null)) {
				
				Resources resources = this.getResources();
				
				if (resources != null) {
					
					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (playlistExpander != null) {
						
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						// Use original playlist metadata
						playlistExpander.trackFiles = playlist.trackFiles;
						playlistExpander.trackDescriptions = playlist.trackDescriptions;
						playlistExpander.trackTitles = playlist.trackTitles;
						playlistExpander.trackTypes = playlist.trackTypes;
						
						// build() yields the playlist that replaces currentPlaylist and is saved
						// when requested.
						expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}	
			}
			
			// Checked after expand returns, because onStartCommand or onDestroy can cancel the
			// expander from the main thread while it runs.
			if (((playlistExpander != null) && playlistExpander.isCancelled())) {
				
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String) null, playlistId);
				return;
			}
			
			// Expanded playlist
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist before the broadcast and before any
				// save.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				// ACTION_PLAYLIST_EXPANDED
				
				if (expandedPlaylist != null) {
				
					Intent localIntent =
		                new Intent();
			        localIntent.setAction(ACTION_PLAYLIST_EXPANDED);

			        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
			        currentPlaylist = expandedPlaylist;
			        
			        localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			        
					broadcastManager.sendBroadcast(localIntent);
				}
				
				// Saving runs after the EXPANDED broadcast and moves status on through SAVING to
				// SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String) null, playlistId);
			}
			return;
		
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds; if no LOAD or EXPAND has set it, savePlaylist
			// gets null and reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
			return;
		}
    }
}
