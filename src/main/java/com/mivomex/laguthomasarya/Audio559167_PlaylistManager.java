/*
 * Runs playlist loading, expansion and saving on a background worker, one queued intent at a time,
 * and reports each step both as a status kept in private shared preferences and as local
 * broadcasts. Every intent passes first through onStartCommand on the main thread, where CANCEL
 * takes effect at once. onHandleIntent then dispatches LOAD, EXPAND and SAVE. A successful load or
 * expansion is stored in the static loadedPlaylist, which later EXPAND and SAVE intents read, so
 * one of those must succeed before the others have anything to work on. The static status helpers
 * read the persisted status, so other components can query progress without a service instance.
 */
package com.mivomex.laguthomasarya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivomex.laguthomasarya.Playlist.PlaylistExpander;
import com.mivomex.laguthomasarya.Playlist.PlaylistLoader;
import com.mivomex.laguthomasarya.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio559167_PlaylistManager extends IntentService {
	/**
	 * Static so it outlives each service instance. It is written after a successful load or
	 * expansion and by setLoadedPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * In-memory copy of the last status written by updateStatus. It is volatile because the main
	 * thread reads it in onDestroy while onHandleIntent writes it on the worker thread.
	 * broadcastError and the not-loaded broadcast copy it into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent on the main thread; nothing in this class resets it.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the most recent loader, whether it is loading or saving, so onStartCommand and
	 * onDestroy can mark it cancelled.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public Audio559167_PlaylistManager() {
		super("Audio559167_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent addressed to this service. The action string matches the one
	 * onHandleIntent tests.
	 */
	static Intent createLoadIntent(Context context, String filename) {	
		Intent ret = new Intent(getPackagePrefix() + "action.LOAD", null, context, Audio559167_PlaylistManager.class);
		ret.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", filename);
		
		// A maximum age of 0 disables the freshness check.
		ret.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
			
		return ret;
	}

	/**
	 * Returns null on cancel, abort, stale, missing file or read error. Cancel leaves the status
	 * unchanged, so it stays LOADING; abort sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Stays null on every path that ends before toPlaylist runs.
		Playlist ret = null;

		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading so the read itself does not add to the age.
				// With timestamp 1,000, a start at 86,401,001 and a maximum of 86,400,000, the age
				// is 86,400,001, which is stale.
				long loadStartedAt = System.currentTimeMillis();
				loader.load(this, filename);

				// Return null if the loader was cancelled or aborted.
				if (loader.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed()) return null;

				// Age of the stored playlist.
				long age = loadStartedAt - loader.timestamp;
				
				// Only enforce freshness when a maximum age is given.
				if (maxAgeMillis > 0) {
					// A negative age or one above the maximum counts as stale.
					if (age < 0 || age > maxAgeMillis) {
						updateStatus(PlaylistStatus.STALE);
						return null;
					}
				}

				ret = loader.toPlaylist(this);

				updateStatus(PlaylistStatus.FRESH);
				
				// AudioService is told about the playlist here, before onHandleIntent sends its
				// PLAYLIST_LOADED broadcast.
				AudioService.onPlaylistLoaded(ret);

			} catch (FileNotFoundException e) {
				// A missing file gets its own NOT_FOUND status, kept apart from other read errors.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return ret;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = context.getSharedPreferences("com.mivomex.laguthomasarya.Audio559167.PlaylistManager", MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
			ret = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return ret;
	}

	public static String getPackagePrefix() {
		return "com.mivomex.laguthomasarya.Audio559167.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Null playlist, null filename or empty filename each end in ERROR_SAVING plus an error
	 * broadcast. Otherwise the playlist is written through a new loader and PLAYLIST_SAVED is
	 * broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		updateStatus(PlaylistStatus.SAVING);

		// Storing the save's loader in the shared field lets a CANCEL intent reach it. onDestroy
		// leaves it alone while the status is SAVING.
		loader = new PlaylistLoader(playlist);
		if (loader == null) return;

		try {
			loader.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);

			// Send the broadcast.
			Intent intent = new Intent();
			intent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);

		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates memory and preferences together. commit writes synchronously, so a readStatus call
	 * made right after sees the new value.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences("com.mivomex.laguthomasarya.Audio559167.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", status.name());
				spe.commit();
			}
		}		
	}
	
	/**
	 * The STATUS extra carries the current status, so callers set the error status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Send the broadcast.
		Intent intent = new Intent();
		intent.setAction(getPackagePrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both isLoading and isSaving treat EXPANDING as busy.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish. Any other pending or running load is marked
		// cancelled, as is a running expansion.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) loader.state = LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if ((getPackagePrefix() + "action.LOAD").equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				long maxAge = intent.getLongExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// On a null result, loadPlaylist has already written the status that the
				// broadcasts below report.
				Playlist playlist = loadPlaylist(filename, maxAge);

				// Check if cancelled.
				checkCancelled:
				{
					// Any of the three cancel signals breaks out of this block to the
					// CANCELLED_LOADING path below. Otherwise the block always returns after
					// sending its broadcast.
					if (cancelled) break checkCancelled;
					if (loader != null && loader.isCancelled()) break checkCancelled;
					if (expander != null && expander.isCancelled()) break checkCancelled;

					if (playlist != null) {
						if (playlist != null) {
							// Send the broadcast notifying success.
							Intent intent2 = new Intent();
							intent2.setAction(getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast goes out, so receivers that call
							// getLoadedPlaylist see the new playlist.
							loadedPlaylist = playlist;
							intent2.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", filename);
							intent2.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(intent2);
						}
					} else {
						Intent intent2 = new Intent();
						intent2.setAction(getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						intent2.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.STATUS", status.name());
						intent2.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", filename);

						// Send the broadcast notifying that nothing was loaded.
						broadcastManager.sendBroadcast(intent2);
					}
					return;					
				}

				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;

			} else if ((getPackagePrefix() + "action.EXPAND").equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);

				// Expansion works on whatever an earlier LOAD or EXPAND left behind. If there is
				// none, the outer else reports ERROR_EXPANDING with no id.
				Playlist source = loadedPlaylist;
				Playlist playlist = null;

				if (source != null) {
					String playlistId = source.id;
					// Each resource id is 0 when its extra is absent.
					int filesResId = intent.getIntExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String expandedFilename = intent.getStringExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME");
					// Worked case: with no FILENAME extra, expandedFilename is null and
					// !"".equals(null) is true, so the flag alone decides. savePlaylist then
					// rejects the null name with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(expandedFilename) && intent.getBooleanExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// Check if cancelled.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					} else if (source != null) {
						Resources res = getResources();

						if (res != null) {
							expander = new PlaylistExpander(source.id, source.name);

							if (expander != null) {
								String m3uFiles[] = res.getStringArray(filesResId),
									trackTitles[] = res.getStringArray(titlesResId),
									trackDescriptions[] = res.getStringArray(descriptionsResId),
									trackTypes[] = res.getStringArray(trackTypesResId);

								// Carry the settings of the loaded playlist over to the expanded one.
								expander.trackFiles = source.trackFiles;
								expander.trackTitles = source.trackTitles;
								expander.trackDescriptions = source.trackDescriptions;
								expander.trackTypes = source.trackTypes;
								expander.ownerClassName = source.ownerClassName;

								// Expand the playlist.
								playlist = expander.expand(m3uFiles, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}

					// Did expansion get cancelled?
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);

						// Notify the audio service.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							// Send a broadcast making it known that the playlist is ready.
							Intent intent2 = new Intent();
							intent2.setAction(getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE
							// writes the expanded version.
							loadedPlaylist = playlist;
							intent2.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(intent2);
						}

						// Saving starts only after the EXPANDED broadcast has gone out, so the
						// status then moves on to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) savePlaylist(playlist, expandedFilename);
					} else {
						// No playlist was produced, so report an expansion error.
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getPackagePrefix() + "action.SAVE").equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// A SAVE sent before any successful load or expansion passes null here and ends in
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME"));

			} else if ((getPackagePrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL reaches a load or
		// expansion that onHandleIntent is still running.
		if (intent != null) {
			String action = intent.getAction();
			if ((getPackagePrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
			
				if (loader != null) {
					loader.state = LoadState.CANCELLED;
				}
	
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
	
		// Every intent, CANCEL included, is still handed to IntentService and queued.
		// onHandleIntent does nothing with CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
