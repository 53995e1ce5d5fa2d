/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. Every step records a PlaylistStatus, both in a volatile field and in
 * private SharedPreferences under "STATUS", so the static helpers can query progress from any
 * context. onHandleIntent dispatches on the action: LOAD reads a file through PlaylistLoader,
 * EXPAND builds a new playlist from the statically held one plus four resource arrays, and SAVE
 * writes the held playlist. A CANCEL intent is intercepted in onStartCommand on the main thread,
 * which flags the loader and expander that the worker thread may still be using.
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

public class Audio559165_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance between intents. It is set after a
	 * successful LOAD or EXPAND and read by EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * The worker thread writes these, and onStartCommand and onDestroy read or change them on the
	 * main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so every later intent this instance handles
	 * takes its cancelled branch.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Mirrors the value that setStatus persists; the broadcasts read this field for their STATUS
	 * extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	//------------------------------------------
	// Constructors
	//------------------------------------------

	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public Audio559165_PlaylistManager() {
		super("Audio559165_PlaylistManager");
	}

	//------------------------------------------
	// Intent methods
	//------------------------------------------

	static Intent createLoadIntent(Context context, String filename) {

		// An explicit intent aimed at this class, so onHandleIntent takes its LOAD branch.
		Intent serviceIntent = new Intent("com.mivomex.laguthomasarya.Audio559165.PlaylistManager.action.LOAD", null, context, Audio559165_PlaylistManager.class);
		serviceIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", filename);

		// Zero means no age limit.
		serviceIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);

		return serviceIntent;
	}

	//------------------------------------------
	// Playlist methods, static and instance
	//------------------------------------------

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Returns null when the load is cancelled, fails, is stale or is not found, and records a
		// distinct status for each case except cancellation.
		Playlist playlist = null;

		// Kept in a field so onStartCommand and onDestroy can mark it cancelled while load() runs.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}

		try {
			// Taken before the load, so time spent loading does not count toward the file's age.
			long now = System.currentTimeMillis();
			loader.load(Audio559165_PlaylistManager.this, filename);
			// A cancelled load returns null without changing the status, which stays at LOADING
			// as set by the caller; a failed one sets ERROR_LOADING.
			if (loader.isCancelled()) {
				return null;
			}
			if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			long freshness = now - loader.timestamp;
			// Example: with maxAge 86400000 and a timestamp 90000000 ms before now, freshness
			// exceeds the limit, giving STALE. A timestamp in the future gives negative freshness
			// and is also STALE. A maxAge of zero or less skips the check.
			if ((maxAgeMillisecs > 0) && ((freshness < 0) || (freshness > maxAgeMillisecs))) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent stores the playlist and broadcasts it.
			AudioService.onPlaylistLoaded(playlist);			
		} 
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file is named by the prefix without its trailing dot, the same name
		// setStatus writes to.
		SharedPreferences settings = context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains("STATUS")) {
			String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	public static String getPrefix() {
		return "com.mivomex.laguthomasarya.Audio559165.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Any missing input reports ERROR_SAVING with an error broadcast carrying no playlist id.
		if (playlist == null
				|| filename == null
				|| filename.equals("")) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The wrapping loader replaces the field, but onDestroy leaves it alone while the status
		// is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(Audio559165_PlaylistManager.this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);

		} catch (IOException e) {
			e.printStackTrace();		
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so the status is on disk before any broadcast that
		// follows it.
		SharedPreferences settings = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (settings == null) {
			return;
		}
		SharedPreferences.Editor settingsEditor = settings.edit();
		if (settingsEditor == null) {
			return;
		}
		settingsEditor.putString("STATUS", status.name());
		settingsEditor.commit(); 
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field at send time, so it reports whatever setStatus last recorded.
		intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		if (status == PlaylistStatus.EXPANDING) {
			return true;
		}

		return false;
	}

	static boolean isLoading(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		// EXPANDING counts as loading here and as saving in isSaving, so both return true during
		// an expand.
		if ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING)
				) {
			return true;
		}
		return false;
	}

	static boolean isSaving(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		if ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING)
				) {
			return true;
		}
		return false;
	}

	//------------------------------------------
	// Service lifecycle methods
	//------------------------------------------

    @Override
    public void onCreate() {

        super.onCreate();

        // Set up before any intent is handled, since every outcome is broadcast through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

    	// An active load is marked cancelled when the service stops, unless a save is in progress.
    	if (status != PlaylistStatus.SAVING 
    			&& loader != null
    			&& (loader.isRunning() 
    					|| loader.isPending()
    					)) {
        	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;    		
    	}

		if (expander != null
				&& (expander.isRunning() 
						|| expander.isPending()
						)) {
        	expander.cancel();    		
    	}

    	super.onDestroy();
    }

	//------------------------------------------
	// onHandleIntent() and helper methods
	//------------------------------------------

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if ("com.mivomex.laguthomasarya.Audio559165.PlaylistManager.action.LOAD".equals(action)) {

			// A cancelled load leaves LOADING in place until the cancellation branch below
			// replaces it.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME");

			// Require the loaded file to be at most this many milliseconds old.
			// Zero or less means no age limit.
			long maxAge = intent.getLongExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			if (filename == null
					|| filename.equals("")) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;

			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked before the result, so a cancelled run reports
			// CANCELLED_LOADING. An expander cancelled during an earlier EXPAND on this instance
			// also lands here.
			if (cancelled
					|| ((loader != null)
							&& loader.isCancelled())
							|| ((expander != null)
									&& expander.isCancelled())
									) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			else if (playlist != null) {
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so receivers calling getLoadedPlaylist see the
					// new playlist.
					setLoadedPlaylist(playlist);
					loadedIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", filename);
					loadedIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			}
			else {			
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Normally carries the reason loadPlaylist set: NOT_FOUND, STALE or ERROR_LOADING.
				notLoadedIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.STATUS", status.name());
				notLoadedIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(notLoadedIntent);
			}
		}

		else if ("com.mivomex.laguthomasarya.Audio559165.PlaylistManager.action.EXPAND".equals(action)) {
			Playlist playlist = null;

			setStatus(PlaylistStatus.EXPANDING);
			// Expansion needs a previously loaded or expanded playlist; without one, the outer
			// else reports ERROR_EXPANDING with no ids.
			Playlist previousPlaylist = getLoadedPlaylist();
			String saveFilename = null;
			if (previousPlaylist != null) {
				String previousPlaylistId = previousPlaylist.id;
				int filesResourceId = intent.getIntExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResourceId = intent.getIntExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResourceId = intent.getIntExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResourceId = intent.getIntExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				saveFilename = intent.getStringExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding = false;
				// Saving requires the flag and a non-empty filename. A null filename still passes
				// here, and savePlaylist then reports ERROR_SAVING.
				if (!"".equals(saveFilename)
						&& intent.getBooleanExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
					saveAfterExpanding = true;
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, previousPlaylist.id);
					playlist = null;
				} 
				else if (previousPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(previousPlaylist.id, previousPlaylist.name);
						if (expander == null) {
							playlist = null;
						}
						else {
							String[] files = res.getStringArray(filesResourceId);
							String[] titles = res.getStringArray(titlesResourceId);
							String[] descriptions = res.getStringArray(descriptionsResourceId);
							String[] trackTypes = res.getStringArray(trackTypesResourceId);
							// The expander starts from the previous playlist's id, name, track
							// arrays and owner, and expand then receives the four resource arrays.
							expander.trackFiles = previousPlaylist.trackFiles;
							expander.trackDescriptions = previousPlaylist.trackDescriptions;
							expander.trackTitles = previousPlaylist.trackTitles;
							expander.trackTypes = previousPlaylist.trackTypes;
							expander.ownerClassName = previousPlaylist.ownerClassName;
			
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					} 
					else {
						playlist = null;
					}
				} 
				else {
					playlist = null;
				}
				// Cancellation is tested before success, so a cancel during expand discards the
				// built playlist.
				if ((expander != null)
						&& expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, previousPlaylistId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setLoadedPlaylist(playlist);
						expandedIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

						broadcastManager.sendBroadcast(expandedIntent);
					}

					if (saveAfterExpanding) {
						// This runs after the EXPANDED broadcast, so the status moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						savePlaylist(playlist, saveFilename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, previousPlaylistId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if ("com.mivomex.laguthomasarya.Audio559165.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever the static field holds; if it is null, savePlaylist reports
			// ERROR_SAVING.
			Playlist playlist = getLoadedPlaylist();
			final String filename = intent.getStringExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		}
		else if ("com.mivomex.laguthomasarya.Audio559165.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand().
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may be busy. The cancel therefore
		// reaches the running loader and expander through the volatile fields, and stopSelf then
		// triggers onDestroy.
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivomex.laguthomasarya.Audio559165.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is still passed to the superclass, so it is also queued and reaches
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
