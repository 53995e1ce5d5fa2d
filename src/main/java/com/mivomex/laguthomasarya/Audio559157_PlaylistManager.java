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
 * IntentService that loads, expands and saves the current playlist on its worker thread. It stores
 * its status in shared preferences so other components can read it with readStatus, and reports
 * results through local broadcasts.
 */
public class Audio559157_PlaylistManager 
extends IntentService {

	/**
	 * Actions and broadcasts use PREFIX while extras use EXTRA_PREFIX. Senders and receivers must
	 * use the same keys.
	 */
	private static final String PREFIX = 
			"com.mivomex.laguthomasarya.Audio559157.PlaylistManager.";

	/**
	 * The prefix of the extra keys.
	 */
	private static final String EXTRA_PREFIX = 
			"com.mivomex.laguthomasarya.PlaylistManager.";

	/**
	 * The action to load a playlist.
	 * Requires a filename passed as a String extra with key specified by extra constant 
	 * {@link #EXTRA_FILENAME Audio559157_PlaylistManager.EXTRA_FILENAME}.
	 * Optional maxAgeMillis passed as a long extra with key specified by extra constant 
	 * {@link #EXTRA_MAX_AGE_MILLISECS Audio559157_PlaylistManager.EXTRA_MAX_AGE_MILLISECS}.
	 */
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";

	/**
	 * The action to expand the currently loaded playlist.
	 * Requires the currently loaded playlist, and the arrays of files/titles/descriptions/types 
	 * to expand that playlist with. These are passed as int extras with keys specified by the 
	 * extra constants {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID}, 
	 * {@link #EXTRA_DESCRIPTIONS_RES_ID} and {@link #EXTRA_TRACK_TYPES_RES_ID}, respectively.
	 * Optional filename to save the expanded playlist under passed as a String extra with key 
	 * specified by extra constant {@link #EXTRA_FILENAME Audio559157_PlaylistManager.EXTRA_FILENAME}.
	 * Also, an optional boolean extra with key specified by 
	 * {@link #EXTRA_SAVE_AFTER_EXPANDING Audio559157_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING}, 
	 * specifying whether to save the expanded playlist after expanding it.
	 */
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

	/**
	 * The action to save the currently loaded playlist.
	 * Requires a filename to save the currently loaded playlist under, passed as a String extra 
	 * with key specified by extra constant {@link #EXTRA_FILENAME 
	 * Audio559157_PlaylistManager.EXTRA_FILENAME}.
	 */
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";

	/**
	 * The action to cancel an ongoing load/expand operation.
	 */
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	/**
	 * The broadcast sent when the loading of a playlist has been successful.
	 * Contains these extras: {@link #EXTRA_FILENAME Audio559157_PlaylistManager.EXTRA_FILENAME}, 
	 * {@link #EXTRA_PLAYLIST_ID Audio559157_PlaylistManager.EXTRA_PLAYLIST_ID}.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * The broadcast sent when the loading of a playlist has NOT been successful.
	 * Contains these extras: {@link #EXTRA_STATUS Audio559157_PlaylistManager.EXTRA_STATUS}, 
	 * {@link #EXTRA_FILENAME Audio559157_PlaylistManager.EXTRA_FILENAME}.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * The broadcast sent when the expanding of a playlist has been successful.
	 * Contains extra {@link #EXTRA_PLAYLIST_ID Audio559157_PlaylistManager.EXTRA_PLAYLIST_ID}.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
		PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * The broadcast sent when the saving of a playlist has been successful.
	 * Contains extra {@link #EXTRA_FILENAME Audio559157_PlaylistManager.EXTRA_FILENAME}.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * The broadcast sent when an error occurs loading, expanding or saving a playlist.
	 * Contains extra {@link #EXTRA_STATUS Audio559157_PlaylistManager.EXTRA_STATUS}.
	 */
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * Used in the BROADCAST_PLAYLIST_NOT_LOADED and BROADCAST_ERROR broadcasts.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * The name of the file being loaded/saved.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * The max age, in milliseconds, of a playlist loaded from disk.
	 * Default value is one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = 
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * The resource ID of the playlist array of files for expansion.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	/**
	 * The resource ID of the playlist array of titles for expansion.
	 */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	/**
	 * The resource ID of the playlist array of descriptions for expansion.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	/**
	 * The resource ID of the playlist array of track type strings for expansion.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Used in the ACTION_EXPAND action.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Used in the BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_EXPANDED and BROADCAST_ERROR 
	 * broadcasts.
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * The playlist manager's status 
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader for loading and saving playlists from/to disk.
	 */
	private volatile Playlist.PlaylistLoader playlistIo;
	/**
	 * The playlist expander.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set in onCreate, and every broadcast goes through it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set once a cancel action has been received.
	 */
	private volatile boolean cancelled;
	/**
	 * The currently loaded (or expanded) playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Constructor.
	 */
	public Audio559157_PlaylistManager() {
		super("Audio559157_PlaylistManager");
	}

	/**
	 * Returns the intent to load a playlist, to be passed to startService().
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio559157_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, since only positive values are tested.
		// Without this extra, onHandleIntent uses one day.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Loads the playlist from the specified filename.
	 * @param filename the playlist filename
	 * @param maxAgeMillis if positive, playlists older than this number (in millisecs) are 
	 * considered {@link PlaylistStatus#STALE PlaylistStatus.STALE} (and thus not loaded)
	 * @return The loaded playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field before opening so onStartCommand and onDestroy can cancel it from
		// another thread.
		playlistIo = new Playlist.PlaylistLoader();
		if (playlistIo != null) {
			try {
				// The age is measured from the time of the request, before the open runs.
				long now = System.currentTimeMillis();
				playlistIo.load(this, filename);
				// After a cancelled open this returns null and leaves the status as the caller set
				// it; a failed open is ERROR_LOADING.
				if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
					long age = now - playlistIo.timestamp;
					// A file one hour old has age 3,600,000, under the one-day 86,400,000, so it
					// loads. A negative age (modified in the future) also counts as stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistIo.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistIo.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the current status of the playlist manager.
	 * @param c the context (eg a service or an activity)
	 * @return the current playlist status
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// The preference file name and the "STATUS" key must match those in setStatus.
		SharedPreferences prefs = c.getSharedPreferences("com.mivomex.laguthomasarya.Audio559157.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws if the stored text is not an enum constant name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getPrefix() {
		
		return PREFIX;
	}

	/**
	 * Sets the currently loaded playlist.
	 * @param playlist the playlist to set as the currently loaded playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the specified playlist with the specified filename.
	 * @param playlist the playlist to save
	 * @param filename the filename under which to save the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename writes nothing and reports ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistIo = new Playlist.PlaylistLoader(playlist);
		if (playlistIo != null) {
			try {
				playlistIo.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				// The saved broadcast goes out only after save returns without an IOException.
				broadcastManager.sendBroadcast(i);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendError(filename, null);
			}
		}
	}

	/**
	 * Sets the current status in the playlist manager.
	 * @param status the PlaylistStatus that the playlist manager is currently in
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because sendError reads status. commit() writes synchronously, so
		// readStatus sees the new value before any broadcast that follows.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivomex.laguthomasarya.Audio559157.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends a BROADCAST_ERROR broadcast with the current status.
	 * @param filename the filename (if known) of the loaded/expanded/saved playlist
	 * @param playlistId the id (if known) of the loaded/expanded/saved playlist
	 */
	private void sendError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent, so every caller sets the status before calling this.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Returns the currently loaded playlist.
	 * @return the currently loaded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Whether the stored status is EXPANDING.
	 * @param c the context to read the status with
	 * @return whether the manager is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether the stored status is LOADING or EXPANDING.
	 * @param c the context to read the status with
	 * @return whether the manager is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Whether the stored status is SAVING or EXPANDING.
	 * @param c the context to read the status with
	 * @return whether the manager is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/* (non-Javadoc)
	 * Sets the broadcast manager.
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * Cancels loading or expanding processes if they're running.
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// The loader is not cancelled while SAVING, so a save in progress can finish. The expander
		// is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistIo != null && (playlistIo.isPending() || playlistIo.isRunning())) {
				playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * Takes an intent and handles actions needed to be completed in a background thread.
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the default max age is one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					86400000L);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel flag takes precedence over a loaded playlist, which is then
					// discarded.
					if (cancelled || 
							(playlistIo != null && playlistIo.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast so receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						// The status is STALE, NOT_FOUND or ERROR_LOADING.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				// Reads the shared static playlist once so the whole expansion works on the same
				// instance.
				Playlist oldPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String currentPlaylistId = null;
				if (oldPlaylist != null) {
					currentPlaylistId = oldPlaylist.id;
					// All four resource ids are required; 0 is not a valid resource id.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns off saving. A null filename still allows it,
					// and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, oldPlaylist.id);
					} else if (oldPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, 
								oldPlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								// The expander starts from the current playlist's track arrays
								// before expanding.
								expander.trackFiles = oldPlaylist.trackFiles;
								expander.trackDescriptions = oldPlaylist.trackDescriptions;
								expander.trackTitles = oldPlaylist.trackTitles;
								expander.trackTypes = oldPlaylist.trackTypes;
								expander.ownerClassName = oldPlaylist.ownerClassName;
								expandedPlaylist = expander.expand(files, titles, descriptions, 
									trackTypes).build();
							}
						}
					}

					// A cancel during expansion discards any result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, currentPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The new playlist becomes current before the EXPANDED broadcast is
							// sent.
							currentPlaylist = expandedPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
						// The save runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, 
								intent.getStringExtra(EXTRA_FILENAME));
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again unless its input is rejected.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/* (non-Javadoc)
	 * On a cancel action, cancels loading, saving or expanding processes and stops the service.
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread because onHandleIntent handles intents one at
		// a time. A cancel queued behind a load would only arrive after that load had finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// The flag is never reset, so later loads and expands in this service instance also
			// report as cancelled.
			cancelled = true;
			if (playlistIo != null) {
				playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels running work again.
			stopSelf();
		}
		// The cancel intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
