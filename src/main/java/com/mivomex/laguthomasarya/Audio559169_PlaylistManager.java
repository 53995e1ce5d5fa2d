/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a local broadcast. Each action moves through PlaylistStatus values that updateStatus
 * keeps both in a field and in SharedPreferences, so the static readStatus helpers can check
 * progress from other components. The playlist that was loaded or expanded is kept in the static
 * currentPlaylist, and ACTION_EXPAND and ACTION_SAVE then read it, so they depend on an earlier
 * successful load. Cancelling goes through onStartCommand on the main thread, which sets a flag
 * and cancels any live loader or expander while onHandleIntent may still be busy.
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

public class Audio559169_PlaylistManager extends IntentService {

	/**
	 * Action strings for results; receivers must register these exact values with
	 * LocalBroadcastManager, since every result goes out through it.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	public static final String EXTRA_PREFIX = "com.mivomex.laguthomasarya.PlaylistManager.extra.";
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	/**
	 * Private preferences file that holds the status string under the STATUS key; updateStatus
	 * writes it and readStatus reads it.
	 */
	public static final String SHARED_PREFERENCES = "com.mivomex.laguthomasarya.Audio559169.PlaylistManager";
	private static final String SHARED_PREF_PLAYLIST_STATUS = "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RESID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RESID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCS_RESID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RESID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000); a load uses it when the intent has no
	 * EXTRA_MAX_AGE.
	 */
	private static final long EXPIRED_PLALIST_MILLISECS_AGE = 86400000L;
	/**
	 * Static, so it outlives this service instance, which IntentService stops once its queue is
	 * empty; later intents and other components reach it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	
	public static String getActionPrefix(){
		return "com.mivomex.laguthomasarya.Audio559169.PlaylistManager.";
	}
	
	/**
	 * Gives UNKNOWN when no status was ever stored; otherwise the stored enum name is converted
	 * back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
		if(pref != null && pref.contains(SHARED_PREF_PLAYLIST_STATUS)) {
			res = PlaylistStatus.valueOf(pref.getString(SHARED_PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return res;
	}
	
	/**
	 * Reads the persisted status, so it reflects the last updateStatus call from any service
	 * instance rather than an in-memory flag.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus pls = readStatus(context);
		return (pls == PlaylistStatus.LOADING || pls == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus pls = readStatus(context);
		return (pls == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus pls = readStatus(context);
		return (pls == PlaylistStatus.SAVING || pls == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * The max age passed is 0, which loadPlaylist treats as no age limit; a file saved a week ago
	 * still loads as FRESH.
	 */
	static Intent createLoadIntent(Context indexActivity, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, indexActivity, Audio559169_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		int defaultAgeDays = 0;
		long defaultAgeMillis = defaultAgeDays; // let's just pass 0, to keep them always fresh
		
		intent.putExtra(EXTRA_MAX_AGE, defaultAgeMillis);
		return intent;
	}
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Once set, it stays true for this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Held in fields so onDestroy and onStartCommand can cancel the current loader or expander
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile; 
	private volatile Playlist.PlaylistExpander expander; 
	/**
	 * In-memory copy of the last status; broadcasts put its name in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// During a save playlistFile holds the saving loader, so it is left alone. Otherwise a
		// pending or running load is marked CANCELLED through its state field.
		if(status != PlaylistStatus.SAVING) {
			if(playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			Playlist playlist = null;
			String fileName = null;
			// Only the load branch uses maxAge; the one-day default applies when the extra is
			// absent.
			long maxAge = EXPIRED_PLALIST_MILLISECS_AGE;
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE, EXPIRED_PLALIST_MILLISECS_AGE);
				
				// A missing or empty name fails at once without creating a loader.
				if(fileName == null || "".equals(fileName)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist = loadPlaylist(fileName, maxAge);
					
					// The result is only announced when nothing was cancelled: not the service
					// flag, not the loader, and not an expander left over from an earlier EXPAND
					// in this instance. A null loader or expander counts as not cancelled.
					if(!cancelled && (playlistFile == null || ! playlistFile.isCancelled()) && (expander == null || ! expander.isCancelled())) {
						if(playlist != null) {
							if(playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast, so receivers
								// calling getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							// A null playlist without cancellation means the status is NOT_FOUND,
							// STALE or ERROR_LOADING, and the status name is sent so receivers can
							// tell which.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				int filearrayresid = 0;
				int titlearrayresid = 0;
				int descarrayresid = 0;
				int tracktypesarrayresid = 0;
				boolean saveAfterExpanding = false;
				// Expansion works on currentPlaylist. When nothing is loaded, the outer else
				// reports ERROR_EXPANDING with neither file name nor id.
				Playlist incompletePlaylist = currentPlaylist;
				if(incompletePlaylist != null) {
					String playlist_id = incompletePlaylist.id;
					filearrayresid = intent.getIntExtra(EXTRA_FILES_RESID, 0);
					titlearrayresid = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
					descarrayresid = intent.getIntExtra(EXTRA_DESCS_RESID, 0);
					tracktypesarrayresid = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty name; a null name passes this test,
					// but savePlaylist then rejects it with ERROR_SAVING.
					saveAfterExpanding = (! "".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if(cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, incompletePlaylist.id);
					} else {
						if(incompletePlaylist != null) {
							Resources resources = getResources();
							if(resources != null) {
								expander =  new Playlist.PlaylistExpander(incompletePlaylist.id,
										incompletePlaylist.name);
								if(expander != null) {
									String[] filenames = resources.getStringArray(filearrayresid);
									String[] titles = resources.getStringArray(titlearrayresid);
									String[] descs = resources.getStringArray(descarrayresid);

									String[] tracktypes = resources.getStringArray(tracktypesarrayresid);
									expander.trackFiles = incompletePlaylist.trackFiles;
									expander.trackTitles = incompletePlaylist.trackTitles;
									expander.trackDescriptions = incompletePlaylist.trackDescriptions;
									expander.trackTypes = incompletePlaylist.trackTypes;
									expander.ownerClassName = incompletePlaylist.ownerClassName;
									playlist = expander.expand(filenames, titles, descs, tracktypes).build();
								}
							}
						}
					}
					// Cancellation is checked after expanding and wins over a playlist that was
					// built anyway.
					if(expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else if(playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then receivers get the broadcast.
						AudioService.onPlaylistExpanded(playlist);
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// The save runs in the same worker call, so the status moves EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
						
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before the save starts, so onDestroy leaves the saving loader
				// untouched.
				updateStatus(PlaylistStatus.SAVING);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if(ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				// Later LOAD or EXPAND intents still queued in this instance then report
				// CANCELLED_LOADING or CANCELLED_EXPANDING.
				cancelled = true;
				if(playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Returns a playlist only for a successful load that is not too old; otherwise it returns null
	 * with the status set to ERROR_LOADING, STALE or NOT_FOUND. A cancelled load leaves the status
	 * at LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		playlistFile = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(playlistFile != null) {
			try {
				// The time is taken before loading, so the load time does not count toward the
				// age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				if(playlistFile.isCancelled() || playlistFile.hasFailed()) { 
					// nothing loaded
					if(playlistFile.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Example: maxAge 86400000 and a timestamp two hours old give age 7200000,
					// which is at most maxAge, so FRESH. A timestamp in the future gives a
					// negative age and counts as STALE unless maxAge is at most 0.
					long age = now - playlistFile.timestamp;
					if(maxAge <= 0 || ((age >= 0) && (age <= maxAge))) {
						// loaded
						playlist = playlistFile.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e1) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	



	/**
	 * commit writes synchronously, so readStatus elsewhere sees the new value once this returns.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences pref = getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
		if(pref != null) {
			SharedPreferences.Editor prefEditor = pref.edit();
			if(prefEditor != null) {
				prefEditor.putString(SHARED_PREF_PLAYLIST_STATUS, newStatus.name());
				prefEditor.commit();
			}
		}
	}
	
	/**
	 * The status is always included; file name and playlist id only when non-null, so receivers
	 * must handle absent extras.
	 */
	private void broadcastError(String filename, String playlistid) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistid != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistid);
		broadcaster.sendBroadcast(broadcastIntent);
	}


	/**
	 * Rejects a null playlist or a missing or empty name before any file work.
	 */
	private void savePlaylist(Playlist pl, String fileName) {
		if(pl == null || fileName == null || "".equals(fileName)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			updateStatus(PlaylistStatus.SAVING);
			// The saving loader replaces playlistFile; while the status is SAVING, onDestroy does
			// not cancel it.
			playlistFile = new Playlist.PlaylistLoader(pl);
			if(playlistFile != null) {
				try {
					playlistFile.save(this, fileName);
					updateStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
				
			}
		}
	}
	
	/**
	 * The name given to super names the IntentService worker thread.
	 */
	public Audio559169_PlaylistManager() {
		super("Audio559169_PlaylistManager");
	}

}
