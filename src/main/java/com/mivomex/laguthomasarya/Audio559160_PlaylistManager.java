/*
 * Runs playlist load, expand and save requests one at a time on a background IntentService worker
 * and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader and accepts it only if its timestamp is within the requested age. An
 * accepted playlist is cached in a static field and passed to AudioService. An expand builds a
 * larger playlist from the cached one plus four string-array resources, and a save writes the
 * cached playlist. Each step records a PlaylistStatus both in a volatile field and in private
 * shared preferences, so other components can poll it through readStatus and the isExpanding-style
 * helpers.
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

public class Audio559160_PlaylistManager extends IntentService
{
	private static final String TAG = "Audio559160_PlaylistManager";

	private static final String ACTION_LOAD = "com.mivomex.laguthomasarya.Audio559160.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivomex.laguthomasarya.Audio559160.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivomex.laguthomasarya.Audio559160.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivomex.laguthomasarya.Audio559160.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivomex.laguthomasarya.Audio559160.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivomex.laguthomasarya.Audio559160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivomex.laguthomasarya.Audio559160.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivomex.laguthomasarya.Audio559160.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.mivomex.laguthomasarya.Audio559160.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivomex.laguthomasarya.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivomex.laguthomasarya.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivomex.laguthomasarya.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivomex.laguthomasarya.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivomex.laguthomasarya.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivomex.laguthomasarya.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivomex.laguthomasarya.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivomex.laguthomasarya.PlaylistManager.extra.STATUS";

	private static final String PREFERENCES_NAME = "com.mivomex.laguthomasarya.Audio559160.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";


	/**
	 * Used only for load intents that lack the max-age extra; createLoadIntent always puts 0L
	 * instead.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; /* 24h */
	/**
	 * Static, so the playlist is shared by every instance of the service and by callers of
	 * getCurrentPlaylist and setCurrentPlaylist, and it outlives one service run. Load and expand
	 * replace it; save only reads it.
	 */
	private static Playlist cachedLoadedPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Kept in fields rather than locals so that onStartCommand and onDestroy, which run on the
	 * main thread, can mark the current loader or expander cancelled while the worker thread uses
	 * it; volatile makes those writes visible across threads.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Holds the status last written by setStatus; broadcastError and the not-loaded broadcast read
	 * it, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared, so once it is set, every later load or expand
	 * handled by this service instance is reported as cancelled.
	 */
	private volatile boolean cancelRequested;


	/* PUBLIC CONSTRUCTOR */

	public Audio559160_PlaylistManager() {
		super(TAG);
	}

	/* FUNCTION PACKAGE CREATE LOAD INTENT */

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,	Audio559160_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,	filename);
		// A max age of zero disables the freshness check in loadPlaylistFile, so intents built
		// here accept a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/* FUNCTION PRIVATE LOAD PLAYLIST FILE */

	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {
				long now = System.currentTimeMillis();
				loader.load(this,filename);
				// A cancelled loader yields null and leaves the status unchanged, still LOADING
				// when called from onHandleIntent; a failed one sets ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// Example: with the 24h default, a file stamped two hours ago gives an age of
				// 7,200,000 ms, which is within 86,400,000, so it is FRESH. One stamped 25 hours
				// ago, or one whose timestamp is later than now (negative age), is STALE and
				// yields null.
				long age = now - loader.timestamp;
				if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}

			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than as a load error; this catch
				// must precede the IOException one because FileNotFoundException is a subclass of
				// it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}
		return playlist;
	}

	/* FUNCTION READ STATUS*/

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name; the getString default is never used because contains was checked first.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/* FUNCTION PUBLIC GET PREFERENCES NAME */

	public static String getPrefix() {
		// Same text as PREFERENCES_NAME, followed by a dot.
		return "com.mivomex.laguthomasarya.Audio559160.PlaylistManager.";
	}

	/* FUNCTION PACKAGE SET CURRENT PLAYLIST */

	static void setCurrentPlaylist(Playlist playlist) {
		cachedLoadedPlaylist = playlist;
	}

	/* FUNCTION PRIVATE SAVE PLAYLIST FILE */

	private void savePlaylistFile(Playlist playlist, String filename) {
		// With nothing to save, or with a null or empty filename, this sets ERROR_SAVING and sends
		// an error broadcast without touching storage.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Wraps the playlist in a loader whose save does the writing; it is stored in the field,
		// but onDestroy skips cancelling it while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {

			try {
				loader.save(this,filename);
				// SAVED is recorded before the broadcast, so a receiver that calls readStatus sees
				// the final state.
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename,null);
			}

		}
	}

	/* FUNCTION PRIVATE SET STATUS */

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME,Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so the status is stored before the worker moves on
				// and before any broadcast sent after this call.
				editor.commit();
			}
		}
	}

	/* FUNCTION PRIVATE BROADCAST ERROR */

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, which lets receivers tell load, save,
		// expand and cancel failures apart.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/* FUNCTION PACKAGE GET CURRENT PLAYLIST */

	static Playlist getCurrentPlaylist() {
		return cachedLoadedPlaylist;
	}

	/* FUNCTION PACKAGE IS EXPANDING */

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/* FUNCTION PACKAGE IS LOADING OR EXPANDING */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// These static checks read preferences rather than the field, so any component with a
		// context can call them; they reflect only the last committed status.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/* FUNCTION PACKAGE IS SAVING OR EXPANDING */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/* PUBLIC ON CREATE */

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* PUBLIC ON DESTROY */

	@Override
	public void onDestroy()
	{
		// A running load is marked cancelled, but not while the status is SAVING, so a save in
		// progress when the service is destroyed is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	/* PUBLIC START COMMAND */

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so cancellation reaches work
			// already in progress on the worker. super.onStartCommand still queues the cancel
			// intent, but onHandleIntent has no branch for it.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/* PUBLIC ON HANDLE INTENT */

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DEFAULT_MAX_AGE_MILLISECS);
				// An empty or missing filename fails without attempting a read.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylistFile(filename, maxAgeMillis);

					// A result is discarded as cancelled if any of the three flags is set. A
					// cancelled loader makes loadPlaylistFile return null, so without this check
					// the cancellation would be broadcast as not loaded.
					if (!cancelRequested
							&& (loader == null || !loader.isCancelled())
							&& (builder == null || !builder.isCancelled())) {

						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// The cache is set before sending, so a receiver calling
								// getCurrentPlaylist gets this playlist.
								cachedLoadedPlaylist = loadedPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME,filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,loadedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the cached playlist, so a load or
				// setCurrentPlaylist must come first; otherwise ERROR_EXPANDING is broadcast.
				Playlist rootPlaylist = cachedLoadedPlaylist;
				if (rootPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Playlist expandedPlaylist = null;
					String rootPlaylistId = rootPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String destinationFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty destination disables the save whatever the flag says. A null
					// destination keeps the flag, and savePlaylistFile then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(destinationFilename) ? false
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rootPlaylist.id);
					} else if (rootPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the root's id and name and copies its
							// folder, track types, source and owner, with key set to the root id,
							// so the result keeps the root's identity.
							builder = new Playlist.PlaylistExpander(rootPlaylist.id,rootPlaylist.name);
							if (builder != null) {
								String[] expandedFiles = resources.getStringArray(filesResId);
								String[] expandedTitles = resources.getStringArray(titlesResId);
								String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
								String[] expandedTrackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander playlistBuilder = builder;
								playlistBuilder.folder = rootPlaylist.folder;
								playlistBuilder.trackTypes = rootPlaylist.trackTypes;
								playlistBuilder.source = rootPlaylist.source;
								playlistBuilder.key = rootPlaylist.id;
								playlistBuilder.ownerClassName = rootPlaylist.ownerClassName;
								// The four arrays come from the resource ids in the intent and are
								// passed in files, titles, descriptions, track types order.
								expandedPlaylist = playlistBuilder.expand(expandedFiles, expandedTitles,expandedDescriptions, expandedTrackTypes).build();
							}
						}
					}
					// Cancellation is tested first, so an expansion cancelled midway is reported
					// as cancelled even if build returned a playlist.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rootPlaylistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, rootPlaylistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist before the cache is
						// replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache is replaced by the expanded playlist before broadcasting,
							// so a later save or expand works on it.
							cachedLoadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,	expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the expanded broadcast, so receivers get EXPANDED
						// before either SAVED or the save error.
						if (saveAfterExpanding) {
							savePlaylistFile(expandedPlaylist, destinationFilename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// With no cached playlist, savePlaylistFile replaces this SAVING with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylistFile(cachedLoadedPlaylist,intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

}
