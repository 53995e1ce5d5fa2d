/*
 * Handles playlist load, expand and save requests on the IntentService worker thread, one intent
 * at a time, and reports each outcome as a local broadcast. Progress is stored as a PlaylistStatus
 * both in a field and in private shared preferences, so other components can poll it through
 * readStatus and the is… helpers. A load reads a named file, rejects it when it is older than a
 * maximum age, and passes the result to AudioService. An expand builds a new playlist from the
 * current one plus four string-array resources and can then save it. The static currentPlaylist
 * holds the latest loaded or expanded playlist, and both expand and save work on it. Cancel
 * requests are caught in onStartCommand, before they reach the queue, so they can set flags that
 * the busy worker thread checks.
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

public class Audio559161_PlaylistManager extends IntentService {
	/**
	 * Actions handled in onHandleIntent; CANCEL is also caught earlier, in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivomex.laguthomasarya.Audio559161.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivomex.laguthomasarya.Audio559161.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivomex.laguthomasarya.Audio559161.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivomex.laguthomasarya.Audio559161.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers in this app's process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivomex.laguthomasarya.Audio559161.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivomex.laguthomasarya.Audio559161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivomex.laguthomasarya.Audio559161.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivomex.laguthomasarya.Audio559161.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivomex.laguthomasarya.Audio559161.PlaylistManager.broadcast.ERROR";

	/**
	 * Name of the private preferences file that holds the last status under PREFERENCE_STATUS,
	 * which readStatus reads back from any context.
	 */
	private static final String PREFERENCES_NAME = "com.mivomex.laguthomasarya.Audio559161.PlaylistManager";

	/**
	 * These extra keys lack the ".Audio559161" segment, so getPrefix does not match them.
	 */
	private static final String EXTRA_FILENAME = "com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivomex.laguthomasarya.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivomex.laguthomasarya.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivomex.laguthomasarya.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivomex.laguthomasarya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivomex.laguthomasarya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivomex.laguthomasarya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivomex.laguthomasarya.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivomex.laguthomasarya.PlaylistManager.extra.STATUS";

	private static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it, so
	 * setStatus must run before they do.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives the service instance, which stops once its queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
	 * the worker thread uses them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * Only a CANCEL start request sets this, and nothing here clears it, so it stays true for the
	 * rest of this service instance.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;


	public Audio559161_PlaylistManager() {
		super("Audio559161_PlaylistManager");
	}

	/**
	 * Returns null when the file is stale, missing, failed or cancelled, with the status set to
	 * match. Example: maxAgeMillis 86400000 and a timestamp 25 hours old gives an age of 90000000,
	 * so the status is STALE. A timestamp in the future (negative age) is also stale, and a
	 * maxAgeMillis of 0 turns the check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		PlaylistStatus newStatus;
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled load that did not fail returns null and leaves the status at
				// LOADING; onHandleIntent then reports the cancel.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long ageMillis = now - playlistLoader.timestamp;
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told here, before onHandleIntent stores the playlist in
					// currentPlaylist.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to map to NOT_FOUND.
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return playlist;
	}

	/**
	 * The field is set first, then the value is written with commit, which is synchronous, so a
	 * readStatus call made right after this sees it.
	 */
	private void setStatus(PlaylistStatus _status) {
		status = _status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, _status.name());
				editor.commit();
			}
		}
	}

	/**
	 * A null or empty filename or playlist ends with ERROR_SAVING. Otherwise the status moves from
	 * SAVING to SAVED or ERROR_SAVING, and onDestroy leaves the loader alone while the status is
	 * SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader does the writing; it is kept in the field so that onStartCommand can cancel
		// it.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell failure kinds apart by this status, such as NOT_FOUND versus
		// ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Common prefix of the action, broadcast and preference names, useful for building intent
	 * filters.
	 */
	public static String getPrefix() {
		return "com.mivomex.laguthomasarya.Audio559161.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio559161_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check; without this extra, onHandleIntent would
		// default to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; setStatus writes only enum names, which valueOf maps
	 * back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFERENCE_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * These helpers read the stored value, not the field, so they reflect the last write even
	 * after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast depends on this being set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save is left to finish; a pending or running load is cancelled by setting the loader
		// state directly.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning())
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.isPending() || playlistBuilder.isRunning())
				playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day, in milliseconds, when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING whatever status loadPlaylist set.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						// The status extra here is typically STALE, NOT_FOUND or ERROR_LOADING.
						Intent done = new Intent();
						done.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						done.addCategory(Intent.CATEGORY_DEFAULT);
						done.putExtra(EXTRA_STATUS, status.name());
						done.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(done);
					}
					else if (playlist != null) {
						Intent done = new Intent();
						done.setAction(BROADCAST_PLAYLIST_LOADED);
						done.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so a receiver that calls getCurrentPlaylist
						// gets the new playlist.
						currentPlaylist = playlist;
						done.putExtra(EXTRA_FILENAME, filename);
						done.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(done);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand works on the result of an earlier load or expand; if there is none, it
				// fails at once.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
				else {
					final String id = playlist.id;
					Playlist expandedPlaylist = null;
					// The default 0 is never a valid resource ID, so getStringArray would throw
					// Resources.NotFoundException; callers must supply all four IDs.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean savePlaylist = false;
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, id);
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so that cancel requests and onDestroy can reach
							// the expander.
							playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistBuilder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Carries the folder and the track arrays over from the playlist
								// being replaced.
								playlistBuilder.folder = playlist.folder;
								playlistBuilder.trackDescriptions = playlist.trackDescriptions;
								playlistBuilder.trackTitles = playlist.trackTitles;
								playlistBuilder.trackTypes = playlist.trackTypes;
								playlistBuilder.ownerClassName = playlist.ownerClassName;
								expandedPlaylist = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel takes priority over the result.
					if ((playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, id);
					}
					else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, id);
					}
					else {
						// EXPANDED is set and AudioService told before currentPlaylist is replaced
						// and the broadcast is sent.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						Intent done = new Intent();
						done.setAction(BROADCAST_PLAYLIST_EXPANDED);
						done.addCategory(Intent.CATEGORY_DEFAULT);
						if (expandedPlaylist != null) {
							currentPlaylist = expandedPlaylist;
							done.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(done);
						}
						if (savePlaylist) {
							// The save runs after the expanded broadcast and moves the status on
							// to SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the last load or expand left in currentPlaylist.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			// Cancelling is handled in onStartCommand.
			else if (ACTION_CANCEL.equals(action)) { }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (playlistBuilder != null)
					playlistBuilder.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
