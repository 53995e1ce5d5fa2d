/*
 * Shows one audio playlist with header playback controls, a seek bar and a track list, and drives
 * playback through a bound AudioService and downloads through a bound AudioCacheService. When the
 * track resources can be expanded, Audio559157_PlaylistManager builds, loads and saves the
 * playlist in the background and reports back by local broadcast; otherwise the list is built
 * straight from resource arrays in onCreate. Playback changes reach the screen as broadcasts
 * handled by AudioServiceReceiver, while CacheSyncTask reconciles each item's cache record with
 * files on disk and with the player. Shuffle and repeat modes are kept in shared preferences and
 * pushed to both this screen's playlist and the service's. Service bindings and receivers are set
 * up in onStart and torn down in onStop, so every callback that touches views runs only while the
 * screen is started.
 */
package com.mivomex.laguthomasarya;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the header buttons and as the adapter's row-click and context-menu
 * listener, so all user actions funnel into onClick, onItemClick and onContextItemSelected below.
 */
public class Audio559157 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Turns AudioService broadcasts into UI updates: state changes, seek position, now-playing
	 * text and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is dropped unless the service holds this screen's playlist, so
			// playback of some other playlist never moves this seek bar, title or buttons.
			if (!isPlaylistPlaying())
			{
				return;
			}

			if ("com.mivomex.laguthomasarya.broadcast.STATE_CHANGED".equals(action))
			{
				AudioService.PlaybackState state;
				String stateString = intent.getStringExtra("com.mivomex.laguthomasarya.extra.STATE");
				intent.getIntExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
				// valueOf needs the extra to be an exact PlaybackState name; a missing or unknown
				// value throws instead of falling to the default branch.
				state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
				// refreshPlayerUi reads duration and position and reschedules progressUpdater, so
				// the seek bar starts ticking again after a pause.
				case Playing:
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;
				// The pause button is swapped for play, and the blinker starts flashing the
				// current time until the next Playing or Stopped state calls stopTitleBlink.
				case Paused:
					updatePlayPauseButtons(false);
					// Blink the current time while paused
					if (progressBlinker != null)
					{
						progressBlinker.start();
					}
					break;
				// A stop rewinds the seek bar to 0:00 and blanks the title, except when the title
				// already reads no_track, which is kept so the user still sees why nothing plays.
				case Stopped:
					resetSeekProgress();
					updatePlayPauseButtons(false);
					stopTitleBlink();
					if ( statusText != null && !statusText.equals(getString(R.string.no_track)) )
					{
						// Erase title if we stopped playing but leave it if no track
						setTrackTitle("");
					}
					break;
				// The pause button is shown at once while the track prepares, so the user can
				// interrupt before playback actually starts.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				default:
					break;
				}
				// Rows are redrawn after every state change so the adapter can mark the current
				// track with its new state; recyclerView is assumed set by onCreate.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivomex.laguthomasarya.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Positions use the same unit as the seek bar maximum, which refreshPlayerUi
					// sets from getDuration.
					int pos = intent.getIntExtra("com.mivomex.laguthomasarya.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.mivomex.laguthomasarya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackTitle = intent.getStringExtra("com.mivomex.laguthomasarya.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; otherwise, if the service has stopped while some
				// other title is showing, the new text is suppressed so a stopped player shows a
				// blank title rather than the next track's name.
				if ( trackTitle == null || trackTitle.length() == 0 )
				{
					// Show "no track" for empty text
					trackTitle = getString(R.string.no_track);
				}
				else if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)) )
				{
					trackTitle = "";
				}
				setTrackTitle(trackTitle);
			}
			else if ("com.mivomex.laguthomasarya.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivomex.laguthomasarya.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title only when the broadcast carries one; a bare
				// error leaves the title alone.
				String errorMessage = intent.getStringExtra("com.mivomex.laguthomasarya.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reacts to the playlist manager's results: a loaded or expanded playlist replaces this
	 * screen's playlist, a failed load triggers an expand, and an expand error stops the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivomex.laguthomasarya.Audio559157.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean alreadyByService = false;
				if (audioService != null)
				{
					Playlist existingPlaylist = audioService.getPlaylist();
					if ( existingPlaylist == null
							|| existingPlaylist.isSamePlaylist(playlist) )
					{
						alreadyByService = true;
					}
				}
				// Modes are read from preferences before the swap, so the loaded playlist takes
				// the user's current shuffle and repeat rather than whatever was stored in the
				// file.
				Playlist.RepeatMode existingRepeatMode = getRepeatMode();
				Playlist.ShuffleMode existingShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio559157_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = existingRepeatMode;
					playlist.shuffleMode = existingShuffleMode;
					// applyPlaylistToService runs first so the new playlist picks up the index and
					// player state of the track the service is on before the adapter draws it.
					applyPlaylistToService(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Saving straight after a load hands the playlist back to the manager as its
					// current one.
					savePlaylist();
					if (alreadyByService)
					{
						// audioService is non-null here, since alreadyByService can only become
						// true inside the null check above.
						audioService.setPlaylist(playlist);
						// Set to first item
						audioService.startPosition = 0;
					}

					// Update time
					refreshPlayerUi();
					// Repeats the paused-time blink from onServiceConnected, since a playlist
					// loaded after binding would otherwise show a steady time for a paused track.
					if (audioService != null && isPlaylistPlaying())
					{
						// Start blinking playing time if the player state is Paused
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (progressBlinker != null)
							{
								progressBlinker.start();
							}
						}
					}
				}
			}
			else if ("com.mivomex.laguthomasarya.Audio559157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Build the playlist from the track resources
				expandPlaylist();
			}
			else if ("com.mivomex.laguthomasarya.Audio559157.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same service check as the load branch, again taken before playlist is replaced.
				boolean alreadyByService = false;
				if (audioService != null)
				{
					Playlist existingPlaylist = audioService.getPlaylist();
					if ( existingPlaylist == null
							|| existingPlaylist.isSamePlaylist(playlist) )
					{
						alreadyByService = true;
					}
				}
				// Copy playlist and track from playlist manager
				Playlist.RepeatMode existingRepeatMode = getRepeatMode();
				Playlist.ShuffleMode existingShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio559157_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = existingRepeatMode;
					playlist.shuffleMode = existingShuffleMode;
					applyPlaylistToService(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (alreadyByService)
					{
						audioService.setPlaylist(playlist);
						// Set to first item
						audioService.startPosition = 0;
					}
				}
				// Runs whether or not the manager returned a playlist, so the spinner started by
				// expandPlaylist is always stopped once an expand reports back.
				stopRefreshAnimation();
			}
			else if ("com.mivomex.laguthomasarya.Audio559157.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivomex.laguthomasarya.Audio559157.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws if the status extra is not a PlaylistStatus name; only
					// ERROR_EXPANDING changes the screen.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							// Stop refresh animation if we failed to get expanded list
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivomex.laguthomasarya.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivomex.laguthomasarya.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Background reconciliation of the cache service's records with the playlist, the files on
	 * disk and the player; activity must be set before execute, as startCacheSync does. The result
	 * is a Boolean telling onPostExecute whether any record changed and the rows need redrawing.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio559157 activity = null;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			CacheItem cacheItem;
			CacheItem.CacheState cacheState;
			boolean modified = false;
			boolean mayCacheOverCellular, mayDownloadOverCellular;

			// Nothing is done until both the playlist and the cache service exist; the result is
			// then false.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// mayCacheOverCellular gates keeping downloaded files and mayDownloadOverCellular
				// gates starting queued downloads; both come from CacheSettings.
				mayCacheOverCellular = CacheSettings.isEnabled();
				mayDownloadOverCellular = CacheSettings.isDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean servicePlaylistSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// isPlaying only means the service holds this playlist, not that audio is
					// sounding; the service's isPlaying and isPaused are checked separately below.
					boolean isPlaying = servicePlaylistSame;
					// When the service holds another playlist, an empty item stands in for its
					// current item, so the per-row isSameAs test compares against it instead of a
					// track of another playlist.
					AudioItem servicePlaylistAudioItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Update the cache state of all items in our playlist
					int itemCount = activity.playlist.size();
					// The loop also checks isCancelled, since onStop cancels the task and the
					// remaining items can be skipped.
					for (int i = 0; i < itemCount && ! isCancelled(); ++ i)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean thisAudioItemCurrent = audioItem.isSameAs(servicePlaylistAudioItem);

							if (activity.audioCacheService.hasEntry(uri))
							{
								cacheItem = activity.audioCacheService.getItem(uri);
								// A record marked downloaded loses the mark when caching is
								// disabled or the file has vanished, e.g. after the user cleared
								// storage.
								if (cacheItem.downloaded)
								{
									if ( (! mayCacheOverCellular || ! activity.hasCachedFile(cacheItem.fileName)))
									{
										activity.audioCacheService.setDownloaded(uri, false);
										modified = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Check here that the file exists
									if (mayCacheOverCellular && activity.hasCachedFile(cacheItem.fileName))
									{
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									modified = true;
								}

								// cacheState is read from the same cacheItem fetched above, after
								// the downloaded checks.
								cacheState = cacheItem.state;

								// Queued downloads are started only when downloads are allowed and
								// the item can be cached and is not a live stream, which has no
								// file to fetch.
								if (mayDownloadOverCellular && cacheState == CacheItem.CacheState.QUEUED)
								{
									// Dispatch the queued download
									if (audioItem.isCacheable() && ! audioItem.source.isLiveStream())
									{
										activity.audioCacheService.downloadFile(audioItem.uri);
									}
								}
								else
								{
									// PLAYING or STREAMING marks left on rows that are no longer
									// the service's current track are turned to STOPPED.
									if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									{
										if (! isPlaying || ! thisAudioItemCurrent)
										{
											activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
											modified = true;
										}
									}
								}
							}
							// The service's current track is marked STREAMING, PLAYING or PAUSED
							// from the player's own state, even when it had no cache record
							// before.
							if (isPlaying && thisAudioItemCurrent)
							{
								// Update player state
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									modified = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				}
				else
				{
					// With no audio service bound only the downloaded checks run; playback marks
					// are left as they are.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && ! isCancelled(); ++ i)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							if (activity.audioCacheService.hasEntry(uri))
							{
								cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									if ( ! mayCacheOverCellular || ! activity.hasCachedFile(cacheItem.fileName))
									{
										activity.audioCacheService.setDownloaded(uri, false);
										modified = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (mayCacheOverCellular && activity.hasCachedFile(cacheItem.fileName))
									{
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			// The Boolean is read back in onPostExecute.
			return new Boolean(modified);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Runs on the main thread; rows are redrawn only when the task was not cancelled and
			// changed at least one record.
			Boolean modified = (Boolean)result;

			if ( ! isCancelled() && modified && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private static boolean enabled = true;

	/**
	 * 0xFFFFFFFF serves as the not-yet-set mark; onCreate replaces it with AppNameResolver's
	 * default, which is later passed when the app name is looked up for share text.
	 */
	int themeColor = 0xFFFFFFFF;

	/**
	 * Static, so one helper is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * The playlist this screen shows; it may be the same object the service holds, after
	 * onServiceConnected adopts the service's copy.
	 */
	private Playlist playlist;
	private CacheSyncTask cacheSyncTask;
	private CacheBinding cacheConnectionTask;
	/**
	 * Tracks the cache binding so onStart does not bind twice and onStop unbinds only when bound.
	 */
	private boolean cacheBound;

	/**
	 * Read from the display in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * A track index from the launching intent to start once both playlist and service are ready;
	 * -1 means none, and it is reset to -1 after one use.
	 */
	private int autoPlayTrack = -1;

	/**
	 * When set, the first track is started once the service connects; onCreate clears it.
	 */
	private boolean playlistRefreshPending;
	/**
	 * True when the track resources must be expanded by the playlist manager rather than read
	 * directly; decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the refresh spinner should run but the menu item does not exist yet;
	 * onCreateOptionsMenu starts it later.
	 */
	private boolean refreshAnimating;
	/**
	 * Keeps the refresh menu item; without it onCreateOptionsMenu removes the item.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when the framework retains the instance across a configuration change and cleared in
	 * onPause.
	 */
	private boolean retainingInstance;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * serviceBinding stays true from bindService until onStop, so onStart and playTrack do not
	 * issue a second bind while the first is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private LocalBroadcastManager localBroadcastManager;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Flipped on each blinker tick to alternate the current time between shown and hidden.
	 */
	private boolean titleBlinkVisible = false;

	private MenuItem refreshMenuItem;

	private SeekBar seekBar;
	/**
	 * A single Toast is reused by showToast so quick repeated taps replace its text instead of
	 * queuing several toasts.
	 */
	private Toast toast = null;

	private PlayerType playerType = PlayerType.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * defaultIconColor paints active controls and themeIconColor, a muted form of it, paints
	 * inactive shuffle and repeat indicators; both are recomputed by applyThemeColors.
	 */
	private int defaultIconColor = 0xDFFFFFFF;
	private int themeIconColor = 0xDFFFFFFF;
	private int toolbarColor;

	/**
	 * Each flag controls whether the matching context-menu entry is offered and whether its
	 * selection is acted on.
	 */
	private boolean contextRingtoneEnabled = true;
	private boolean contextNotificationEnabled = true;
	private boolean contextAlarmEnabled = true;
	private boolean contextShareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Created on the main thread, so posted runnables can touch views and dialogs.
	 */
	private final Handler handler = new Handler();

	// Toggles the visibility of the current time while paused
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// Shows the time when the flag is true, hides it when false, then flips the flag
				// so the next tick does the opposite.
				currentTimeView.setVisibility(titleBlinkVisible
						? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = ! titleBlinkVisible;
			}
		}
	});

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Seeds the manager with an empty playlist that carries this playlist's key, current modes and
	 * owning class, then asks it to expand the four track resource arrays. The result arrives
	 * later as PLAYLIST_EXPANDED or as an ERROR broadcast, and the spinner started here runs until
	 * one of them is handled.
	 */
	private void expandPlaylist()
	{
		Context context = getApplicationContext();

		Intent intent = new Intent("com.mivomex.laguthomasarya.Audio559157.PlaylistManager.action.EXPAND", null, context, Audio559157_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio559157/playlist_1000738_622418_559157";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// setCurrentPlaylist must precede startService so the manager fills in this shell rather
		// than a playlist left over from before.
		Audio559157_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio559157_track_files);
		intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio559157_track_titles);
		intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio559157_track_descriptions);
		intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio559157_track_types);

		intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", "Audio559157_playlist.json");
		// The manager is asked to save once it has expanded, so the next start can load from the
		// file instead of expanding again.
		intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * maxAgeMS limits how old the saved file may be; onCreate passes 0 to skip the age check. The
	 * outcome arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED which makes the receiver expand
	 * instead.
	 */
	private void loadPlaylist(long maxAgeMS)
	{
		Intent intent = new Intent("com.mivomex.laguthomasarya.Audio559157.PlaylistManager.action.LOAD", null, this, Audio559157_PlaylistManager.class);

		intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", "Audio559157_playlist.json");
		intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);

		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivomex.laguthomasarya.Audio559157.PlaylistManager.action.SAVE", null, this, Audio559157_PlaylistManager.class);

		intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", "Audio559157_playlist.json");
		// The playlist is handed to the manager before the intent is sent, since the SAVE intent
		// carries only the file name.
		Audio559157_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists and index is valid,
	 * that the item is not a live stream, and that a ringtone is not being set on a device without
	 * telephony; only then does SetRingtoneService get the item, the playlist folder and the type.
	 */
	private void setRingtone(int index, int type)
	{
		// check mounted external storage option
		String state = Environment.getExternalStorageState();
		if (! Environment.MEDIA_MOUNTED.equals(state))
		{
			String errorMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
		else
		{
			AudioItem audioItem = null;

			if (playlist != null)
			{
				if (playlist.isValidIndex(index))
				{
					audioItem = playlist.getItem(index);
				}

				if (audioItem != null)
				{
					if (audioItem.source.isLiveStream())
					{
						String errorMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					}
					else if ( ! isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Start SetRingtoneService
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivomex.laguthomasarya.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivomex.laguthomasarya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivomex.laguthomasarya.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Sets the mode on this playlist and on the service's. The service's copy is shuffled only
	 * when its order differs from this one, so if both are the same object, already shuffled
	 * above, it is not shuffled a second time. The mode is then saved under PLAYLIST_MODE and the
	 * indicator and optional toast updated.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPreferences2();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				String shuffleModeString = shuffleMode.name();
				editor.putString("PLAYLIST_MODE", shuffleModeString);
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Sets the mode on the service and on this playlist, saves it under REPEAT_MODE and updates
	 * the indicator; an empty or null message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPreferences2();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				String repeatModeString = repeatMode.name();
				editor.putString("REPEAT_MODE", repeatModeString);
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * A fixed, named preferences file holds the shuffle and repeat modes, unlike getPreferences,
	 * which the list scroll position and track state use.
	 */
	private SharedPreferences getPreferences2()
	{
		return getSharedPreferences("com.mivomex.laguthomasarya.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name is used when preferences exist, with OFF as the default; valueOf throws if a
	 * stored name is no longer a RepeatMode. The playlist, service and OFF fallbacks are reached
	 * only when prefs is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPreferences2();
		Playlist.RepeatMode repeatMode;
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else
		{
			repeatMode = null;
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				return playlist.repeatMode;
			}
			if (audioService != null)
			{
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode under PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPreferences2();
		Playlist.ShuffleMode shuffleMode;
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else
		{
			shuffleMode = null;
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Creates the adapter on first use or points the existing one at the current playlist, starts
	 * a cache sync and restores the saved scroll position. It then starts a track when
	 * autoPlayTrack or playlistRefreshPending asks for one, e.g. autoPlayTrack 3 with the service
	 * stopped plays track 3 and clears it, whereas a service paused on this same playlist is left
	 * paused.
	 */
	private void refreshAdapter()
	{
		// Create or refresh state of the playlist adapter
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio559157));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		startCacheSync();
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				// listIndex is the first fully visible row saved by savePlaylistState; 0 if never
				// saved.
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null)
		{
			boolean playlistNotChanged;
			if (autoPlayTrack >= 0)
			{
				playlistNotChanged = playlist.isSamePlaylist(audioService.getPlaylist());
				// A service paused on a different playlist counts as free, so the requested track
				// takes over.
				if (audioService.isStopped() || (audioService.isPaused() && ! playlistNotChanged))
				{
					playTrack(autoPlayTrack);
				}
				// One off
				autoPlayTrack = -1;
			}
			else if (playlistRefreshPending)
			{
				playlistNotChanged = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! playlistNotChanged))
				{
					playTrack(0);
				}
			}
			else
			{
				// With neither request pending there is nothing to clear.
				return;
			}
			playlistRefreshPending = false;
		}
	}

	/**
	 * Brings the playlist's cache records into line once both the list and the cache service are
	 * there.
	 */
	private void startCacheSync()
	{
		// Called both here and when the cache service connects, so whichever of playlist and cache
		// service arrives second starts the sync.
		if (playlist != null && audioCacheService != null)
		{
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Makes index current in this playlist, gives the playlist to the service and sends its play
	 * action with the index. If the service is not bound yet it is bound with the same intent, and
	 * onServiceConnected refreshes the UI; otherwise the UI is refreshed at once.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		// The item comes from the adapter, so the adapter must exist; recyclerView is assumed set
		// by onCreate.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem playTrackItem = (adapter != null) ? adapter.getItem(index) : null;
		if (playTrackItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			// Set to first item
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivomex.laguthomasarya.extra.TRACK_INDEX", index);
			startService(intent);

			// Dropping the cached title view makes the next setTrackTitle look it up again.
			titleView = null;
			if ( ! serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Before handing newPlaylist to the service, carries over which track the service is on and
	 * its player state. If the service holds an unrelated playlist, matching neither the current
	 * one nor the new one, the service is left untouched.
	 */
	private void applyPlaylistToService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.reset();
				if ( ! servicePlaylist.matches(playlist))
				{
					if ( ! servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The service playlist's own index is trusted only when its item there is the
					// service's current item; otherwise the current item is searched for in the
					// new playlist.
					int matchingIndex = servicePlaylist.getCurrentIndex();
					if (matchingIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(matchingIndex), audioService.getCurrentItem()))
					{
						// Look for the track the service is playing
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							// indexOf compares items first; indexOfUri finds the same track when
							// the new playlist holds different item objects, e.g. after it was
							// reloaded from file.
							matchingIndex = newPlaylist.indexOf(audioItem);
							if (matchingIndex == -1)
							{
								// Can't find by object equal, use URI
								matchingIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else
						{
							matchingIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's current index as it
					// was.
					if (newPlaylist.isValidIndex(matchingIndex))
					{
						newPlaylist.setCurrentIndex(matchingIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			// Set to first item
			audioService.startPosition = 0;
		}
	}

	/**
	 * True only when the service holds this screen's playlist, whether or not audio is sounding.
	 */
	private boolean isPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Expanding the refresh action view starts its spinner; before the options menu exists only
	 * the flag is set and onCreateOptionsMenu calls this again.
	 */
	private void startRefreshAnimation()
	{
		// Start Animation
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
		else
		{
			// Start it once the menu item exists
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation()
	{
		// Clear animation, regardless if it was running or not
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * statusText is updated even when no title view exists yet, since other code compares it with
	 * no_track and it is saved with the instance state.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	private void stopTitleBlink()
	{
		if (progressBlinker != null && currentTimeView != null)
		{
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The view is looked up once and kept; onStop does not clear this one.
	 */
	private void setTotalTimeText(String timeString)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeString);
		}
	}

	private void setCurrentTimeText(String timeString)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for error messages; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing is true and the service
	 * holds this playlist, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean enablePauseDisablePlay = playing && isPlaylistPlaying();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (enablePauseDisablePlay)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (enablePauseDisablePlay)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Rewinds the seek bar and time text without touching the total time or title.
	 */
	private void resetSeekProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The seek bar is looked up again each time because onStop clears it. With this playlist in
	 * the service the bar is enabled and, once the player is prepared, gets duration, position,
	 * title and times; without it every control is reset to no_track and 0:00.
	 */
	private void refreshPlayerUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlaylistPlaying())
			{
				// Playing
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					// Prepared so we can get the current time
					int currentProgress;
					String timeString;

					seekBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when there is no title view yet
					// or it shows nothing meaningful, so an error message set earlier is not
					// overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					currentProgress = audioService.getCurrentPosition();
					// -1 means the position is not known, shown as 0:00.
					if (currentProgress != -1)
					{
						seekBar.setProgress(currentProgress);
						timeString = TimeFormatter.format(currentProgress);
					}
					else
					{
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTimeText(timeString);
					currentProgress = audioService.getDuration();
					timeString = (currentProgress != -1) ? TimeFormatter.format(currentProgress) : "0:00";
					setTotalTimeText(timeString);
					if (audioService.isPlaying())
					{
						// Starts the one-second progress ticks; progressUpdater keeps rescheduling
						// itself while the service plays.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					// Not prepared yet
					seekBar.setProgress(0);
				}

				// Setup seek bar update UI
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only drags by the user seek; setProgress calls from the code also fire
						// this listener with fromUser false.
						if (fromUser)
						{
							if (audioService != null)
							{
								// With another playlist in the service only the time text follows
								// the drag; the player is not moved.
								if (isPlaylistPlaying())
								{
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Not playing
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * 0xFFFFFFFF means no text colour was supplied, so a contrasting colour is computed from the
	 * toolbar theme's background. themeIconColor is then a muted form of defaultIconColor on that
	 * background, used for the shuffle and repeat indicators, while buttons and times get the full
	 * colour.
	 */
	private void applyThemeColors(int themeTextColor)
	{
		if (themeTextColor == 0xFFFFFFFF)
		{
			// Compute theme color
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				int colorTextBkgnd = ThemeUtils.getBackgroundColor(this, toolbarTheme);
				themeTextColor = ThemeUtils.getContrastColor(colorTextBkgnd);
				defaultIconColor = themeTextColor;
			}
		}
		else
		{
			defaultIconColor = themeTextColor;
		}
		themeIconColor = defaultIconColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			int colorTextBkgnd = ThemeUtils.getBackgroundColor(this, toolbarThemeId);
			themeIconColor = ThemeUtils.getMutedColor(colorTextBkgnd, defaultIconColor);
		}

		// Header playback controls
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
		if (trackTitleTextView != null)
		{
			trackTitleTextView.setTextColor(defaultIconColor);
		}
		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null)
		{
			currentTimeTextView.setTextColor(defaultIconColor);
		}

		// Playlist navigation button
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
		if (totalTimeTextView != null)
		{
			totalTimeTextView.setTextColor(defaultIconColor);
		}
	}

	/**
	 * Contents of the track info dialog (id 2), filled by populateTrackInfo and saved and restored
	 * with the instance state so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * pendingItem is the item whose info is being fetched and pendingTask the running fetch; both
	 * are cleared when the info arrives or the progress dialog (id 3) is cancelled.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * lastBadHtml is saved and restored with the instance state and compared against by
	 * hasChangedHtml.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	private View trackInfoView;

	/**
	 * With a non-empty result the dialog title becomes the item title, a blank line and the song
	 * title, and the server text lists online state, listeners, peak, maximum and bit rate on five
	 * lines. Artist, album and year are always blanked, so onPrepareDialog hides their rows.
	 */
	private void populateTrackInfo(AudioItem item, AudioResult result)
	{
		String shoutcastText;
		if (result != null && result != AudioResult.empty())
		{
			String newLine = System.getProperty("line.separator");
			this.trackInfoTitle = (result.getSongTitle().length() > 0)
					? item.title + newLine + newLine + result.getSongTitle()
					: item.title;
			String onlineText = getString(result.online != 0
					? R.string.metadata_status_online : R.string.metadata_status_offline);
			String listenersText = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
			String peakListenersText = getString(R.string.metadata_peak_listeners, result.peakListeners);
			String maxListenersText = getString(R.string.metadata_max_listeners, result.maxListeners);
			String bitRateText = getString(R.string.metadata_bitrate, result.bitrate);
			shoutcastText = onlineText + newLine + listenersText + newLine
					+ peakListenersText + newLine + maxListenersText + newLine + bitRateText;
		}
		else
		{
			this.trackInfoTitle = item.title;
			shoutcastText = "";
		}
		this.trackInfoShoutcast = shoutcastText;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Clears the pending fetch first so the progress dialog's cancel listener finds no task to
	 * cancel, then posts the dialog swap to the main thread, since callers may run on a background
	 * callback. Dialog 3 is removed before dialog 2 is shown, with scroll reset to the top.
	 */
	void showTrackInfo(AudioItem item, AudioResult result)
	{
		this.pendingTask = null;
		this.pendingItem = null;
		if (this.handler != null)
		{
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					populateTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasChangedHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Null or empty ids give false without asking the cache service; otherwise the service maps
	 * the id to a path that is checked for existence.
	 */
	private boolean hasCachedFile(String fileOrDownloadId)
	{
		boolean gotFile = false;
		if (audioCacheService != null && fileOrDownloadId != null && fileOrDownloadId.length() > 0)
		{
			String path = audioCacheService.getFilePath(fileOrDownloadId);
			File file = new File(path);
			gotFile = file.exists();
		}
		return gotFile;
	}

	/**
	 * True when html is non-null and differs from lastBadHtml; null gives false.
	 */
	private boolean hasChangedHtml(String html)
	{
		boolean gotChanged = false;
		if (html != null && ! html.equals(lastBadHtml))
		{
			gotChanged = true;
		}
		return gotChanged;
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Shuffle on is drawn in the full icon colour and off in the muted one; the SHUFFLE case keeps
	 * whatever drawable is set.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (indicator != null)
		{
			int iconColor;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iconColor = themeIconColor;
					break;
				case SHUFFLE:
					iconColor = defaultIconColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iconColor = themeIconColor;
					break;
			}
			indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable and the other modes the plain repeat drawable; active
	 * modes get the full icon colour and OFF the muted one, applied last by the shared
	 * setColorFilter call.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			int iconColor;
			switch (repeatMode)
			{
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					iconColor = defaultIconColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iconColor = defaultIconColor;
					break;
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconColor = themeIconColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconColor = themeIconColor;
					break;
			}
			indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Both buttons report to the same listener, which tells them apart by the button id;
	 * dismissing by back or an outside tap reaches onCancelListener instead.
	 */
	private void showConfirmDialog(String message,
				DialogInterface.OnClickListener onClickListener,
				DialogInterface.OnCancelListener onCancelListener)
	{
		// Show alertdialog
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Builds the share text. For example, title "Song", no album, artist "Band", year "1999" gives
	 * "Song (Band, 1999)", followed by " " and the uri when isShareable() is true. With no
	 * title the uri alone is used.
	 */
	private String getListeningText(AudioItem audioItem)
	{
		String itemText = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				// Show Album/Artist/Year in parentheses if known
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				// Parts are joined with ", " in the order album, artist, year; e.g. album "Live",
				// year "2001" and no artist gives "Song (Live, 2001)".
				if (haveAlbum || haveArtist || haveYear)
				{
					title += " (";
					if (haveAlbum)
					{
						title += album;
						if (haveArtist)
						{
							title += ", " + artist;
						}
						if (haveYear)
						{
							title += ", " + year;
						}
					}
					else if (haveArtist)
					{
						title += artist;
						if (haveYear)
						{
							title +=  ", " +year;
						}
					}
					else if (haveYear)
					{
						title += year;
					}
					title += ")";
				}
				if (audioItem.isShareable())
				{
					// Append the item's URI
					if (title.length() > 0)
					{
						title += " ";
					}
					title += audioItem.uri;
				}
				itemText = title;
			}
			else
			{
				// Without a title, use the item's URI
				String titleOrPath = audioItem.uri;
				if (titleOrPath != null && titleOrPath.length() > 0)
				{
					itemText = audioItem.uri;
				}
			}
		}

		// With neither title nor uri, itemText stays empty and is still formatted into
		// listening_to.
		String listeningText = getString(R.string.listening_to, itemText);
		return listeningText;
	}

	/**
	 * Reports true when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as no
	 * telephony.
	 */
	private boolean isTelephonyAvailable()
	{
		boolean isAvailable = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm != null)
		{
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				// Device is probably wifi only
				isAvailable = false;
			}
		}
		return isAvailable;
	}

	/**
	 * Before API 23 the write-settings permission is granted at install, so only newer releases
	 * are checked.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23)
		{
			if ( ! Settings.System.canWrite(this))
			{
				canWrite = false;
			}
		}
		return canWrite;
	}

	// Pending permission request code and the track it applies to
	private int permissionRequestCode = -1;
	/**
	 * -1 in both means no request is pending; permissionRequestType receives the playlist position
	 * that onContextItemSelected passes as type.
	 */
	private int permissionRequestType = -1;

	/**
	 * requestCode 1, 2 or 3 selects ringtone, notification or alarm, and type carries the playlist
	 * position handed to setRingtone as its index. If storage permission is missing the request is
	 * made, after a rationale dialog when the platform asks for one, and the work resumes in
	 * onRequestPermissionsResult with the stored values.
	 */
	private void setRingtoneWithPermission(int requestCode, int type)
	{
		permissionRequestCode = requestCode;
		permissionRequestType = type;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int button)
						{
							switch (button)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Request the permission
									ActivityCompat.requestPermissions(Audio559157.this, new String[]
											{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									permissionRequestCode = -1;
									permissionRequestType = -1;
									break;
								default:
									permissionRequestCode = -1;
									permissionRequestType = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = -1;
							permissionRequestType = -1;
						}
					}
				);
			}
			else
			{
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(Audio559157.this, new String[]
						{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
			// Now wait for callback onRequestPermissionsResult(...)
		}
		else
		{
			// We can set Ringtone
			switch (requestCode)
			{
				case 0x01:
					setRingtone(type, RingtoneManager.TYPE_RINGTONE);
					break;
				case 0x02:
					setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 0x03:
					setRingtone(type, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The pending values are cleared once the ringtone has been handed off.
			permissionRequestCode = -1;
			permissionRequestType = -1;
		}
	}

	/**
	 * Stores the pending request and asks the user to open the system write-settings screen for
	 * this package; the return is handled in onActivityResult under code 0x32.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int type)
	{
		// Show alertdialog
		permissionRequestCode = requestCode;
		permissionRequestType = type;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int button)
				{
					switch (button)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivomex.laguthomasarya"));
							startActivityForResult(intent, 0x32);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							permissionRequestType = -1;
							break;
						default:
							permissionRequestCode = -1;
							permissionRequestType = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					permissionRequestCode = -1;
					permissionRequestType = -1;
				}
			}
		);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The permission is checked again directly instead of reading resultCode, and on success
		// the flow continues with the storage permission step.
		if (requestCode == 0x32)
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && permissionRequestType != -1)
				{
					setRingtoneWithPermission(permissionRequestCode, permissionRequestType);
				}
			}
			else
			{
				permissionRequestCode = -1;
				permissionRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A grant for codes 1 to 3 sets the matching sound for the stored playlist position; the
	 * pending values are cleared afterwards whether or not it was granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 0x01:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 0x02:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 0x03:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(permissionRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionRequestType = -1;
	}

	/**
	 * Last text passed to setTrackTitle; saved with the instance state and compared with no_track
	 * to decide whether a title may be replaced.
	 */
	private String statusText;

	/**
	 * Inflates the controls, wires every button to onClick and sets up the list, then restores
	 * saved state and chooses how to get the playlist: built straight from resources, loaded from
	 * the manager's file, or left to a load or expand already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Intent intent;
		boolean isShowingTrackInfo = false;
		boolean readyForStart = false;

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio559157_activity_title);

		// Include music controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The controls are inflated into the stub; if inflation yields no view the stub is hidden.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Play/pause button
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		// Recycler View
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize lets the RecyclerView skip relayout of itself when only row contents
		// change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == 0xFFFFFFFF)
		{
			themeColor = AppNameResolver.getDefault(this);
		}
		if (savedInstanceState != null)
		{
			// Activity was saved
			isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = isShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a track info fetch was running when the activity was
			// destroyed; onCreate uses this flag only to choose the playlist's maximum age.
			readyForStart = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore player state
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		intent = getIntent();
		if (intent != null)
		{
			// -1 when the launching intent asks for no particular track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playlistRefreshPending = false;

		// When the manager is already loading or expanding, no second request is sent; the running
		// one will report through the receiver.
		if (! Audio559157_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio559157_track_types, R.array.Audio559157_track_files);

			if ( ! playlistExpandable )
			{
				// Build the playlist directly from the track resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Audio559157/playlist_1000738_622418_559157";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio559157_track_files,
						R.array.Audio559157_track_titles, R.array.Audio559157_track_descriptions,
						R.array.Audio559157_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				// refreshAdapter may not start autoPlayTrack yet because the service is usually
				// unbound this early; onServiceConnected handles it then.
				refreshAdapter();
			}
			else
			{
				needRefreshAction = true;

				// Accept a saved playlist up to a day old, unless track info is being restored
				long considerStaleMS = ! isShowingTrackInfo && ! readyForStart
						? 86400000L // 24 hours
						: 0L; // ignore age check
				// 86400000 ms is 24 × 60 × 60 × 1000, one day; the outcome comes back through
				// PlaylistManagerReceiver once onStart has registered it.
				loadPlaylist(considerStaleMS);
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Only on a fresh start; after recreation the value restored from the saved state
				// is kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio559157_track_types, R.array.Audio559157_track_files);
			}
			if (Audio559157_PlaylistManager.isExpanding(this))
			{
				// Expanding already
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC); // Cause hardware Volume keys to adjust the volume of the music stream
		// Fills contentAdLayout; onDelayedAdLoad fills it again later.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		// The sentinel makes applyThemeColors compute colours from the toolbar theme;
		// onToolbarSwatchReady may apply them again once a palette is known.
		applyThemeColors(0xFFFFFFFF);
	}

	/**
	 * Binds the audio service with its START action and the cache service, registers the three
	 * receivers, and draws the player; each step is guarded so repeated starts without a stop do
	 * not bind or register twice. onStop reverses every step.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		Intent intent;

		if ( ! serviceBound && ! serviceBinding)
		{
			// Connect
			serviceBinding = true;
			// PLAYER_TYPE 0 is also the value the play intents in this class send.
			intent = new Intent("com.mivomex.laguthomasarya.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if ( ! cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivomex.laguthomasarya.broadcast.STATE_CHANGED");
			filter.addAction("com.mivomex.laguthomasarya.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivomex.laguthomasarya.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivomex.laguthomasarya.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivomex.laguthomasarya.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivomex.laguthomasarya.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivomex.laguthomasarya.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivomex.laguthomasarya.Audio559157.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivomex.laguthomasarya.Audio559157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivomex.laguthomasarya.Audio559157.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivomex.laguthomasarya.Audio559157.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivomex.laguthomasarya.Audio559157.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Before the service connects this draws the no_track state; onServiceConnected redraws
		// with real values.
		refreshPlayerUi();
	}

	/**
	 * For expandable playlists the manager's stored status decides: EXPANDED starts a fresh
	 * expand, SAVED reloads the file if it is at most a day old, and other states change nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdLoader.refresh();
			PlaylistStatus status = Audio559157_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected boolean isParentReachable()
	{
		boolean parentReachable = parentHelper.isReachable(this, "material");
		return parentReachable;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		String[] parentList = getResources().getStringArray(R.array.activity_000_classes);
		return parentList;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio559157_activity_title);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * 0xFFFFFFFF means the swatch has no vibrant colour, so the controls keep their background.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int textColor)
	{
		if (vibrantColor != 0xFFFFFFFF)
		{
			toolbarColor = vibrantColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * Checks the radio items that match the saved modes: only SEQUENTIAL maps to shuffle off, and
	 * any repeat mode other than ONE_TRACK or ALL_TRACKS to repeat off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				int selectedItem = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(selectedItem);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int selectedItem = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						selectedItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectedItem = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = subMenu.findItem(selectedItem);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share is forced into the toolbar with its icon when enabled, otherwise removed; the refresh
	 * item is kept only when needRefreshAction is set, and a spinner requested before the menu
	 * existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			// Find the Refresh icon and hold onto it,
			// in case we need to start Animation
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Context items carry the playlist position as item id and the action as group id, as set in
	 * onCreateItemContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		AudioItem playlistItem;

		int position = item.getItemId();
		if (position != -1)
		{
			int groupId = item.getGroupId();
			switch (groupId)
			{
			// Download then play: a PendingIntent for the service's PLAY action carries the
			// position, playlist id, manager prefix, title and a second PendingIntent that reloads
			// the playlist file, so the service can start the track after the download even
			// without this screen. The download goes to the bound cache service, or to a started
			// one if not bound.
			case 11:
				if (playlist != null)
				{
					playlistItem = playlist.getItem(position);
					if (playlistItem != null && playlistItem.isCacheable() && ! playlistItem.source.isLiveStream())
					{
						// IdGenerator supplies a separate request code for each PendingIntent, so
						// the play and reload intents are not merged with earlier ones.
						int requestCode = IdGenerator.next();

						// Intent that plays the track once it is downloaded
						Playlist playlistCopy = playlist;
						String title = playlistItem.title;
						Intent playIntent = new Intent("com.mivomex.laguthomasarya.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivomex.laguthomasarya.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
						if (playlistCopy != null)
						{
							playIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYLIST_ID", playlistCopy.id);
						}
						playIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYLIST_MANAGER_PREFIX", Audio559157_PlaylistManager.getPrefix());
						if (title != null && (! title.isEmpty()))
						{
							playIntent.putExtra("com.mivomex.laguthomasarya.extra.TITLE", title);
						}
						// Create standalone reload PendingIntent
						Intent loadIntent = Audio559157_PlaylistManager.createLoadIntent(this, "Audio559157_playlist.json");
						playIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoPlay != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(playlistItem.uri, false, true, autoPlay);
							}
							else
							{
								intent = new Intent("com.mivomex.laguthomasarya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI", playlistItem.uri);
								intent.putExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY", true);
								intent.putExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY_INTENT", autoPlay);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;

			// Download only, with autoplay off; like group 11 it skips items that cannot be cached
			// or are live streams.
			case 12:
				if (playlist != null)
				{
					playlistItem = playlist.getItem(position);
					if (playlistItem != null && playlistItem.isCacheable() && ! playlistItem.source.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(playlistItem.uri);
						}
						else
						{
							intent = new Intent("com.mivomex.laguthomasarya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI", playlistItem.uri);
							intent.putExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (playlist != null && audioCacheService != null)
				{
					playlistItem = playlist.getItem(position);
					if (playlistItem != null)
					{
						audioCacheService.cancelDownload(playlistItem.uri);
					}
				}
				break;

			// Both group ids play the row through playTrack.
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Stop and pause act only when the row is the current track of this playlist in the
			// service, so a menu from a stale row cannot stop an unrelated track.
			case 17:
				// stop the specified item
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()))
					{
						if (playlist.isCurrentIndex(position))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;

			case 16:
				// pause the specified item
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()))
					{
						if (playlist.isCurrentIndex(position))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;

			// Resets the remembered position to 0: the current track is also seeked to the start,
			// while other rows only get their cached progress cleared; rows are redrawn if
			// anything changed.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean gotChanged = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						// Reset to zero if current
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress2(playlist.getItemUri(position), 0);
						}
						gotChanged = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress2(playlist.getItemUri(position), 0);
						gotChanged = true;
					}

					if (gotChanged)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes the cached file through the bound service, or by starting the service with
			// DELETE when unbound.
			case 19:
				if (playlist != null)
				{
					playlistItem = playlist.getItem(position);
					if (playlistItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteFile(playlistItem.uri);
						}
						else
						{
							intent = new Intent("com.mivomex.laguthomasarya.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI", playlistItem.uri);
							startService(intent);
						}
					}
				}
				break;

			// Groups 1 to 3 first need write-settings permission, asked for through the system
			// screen, and then storage permission through setRingtoneWithPermission; position
			// travels in the type argument.
			case 1: // AUDIO RINGTONE
				if (contextRingtoneEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(0x01, position);
					}
					else
					{
						requestWriteSettingsPermission(0x01, position);
					}
				}
				break;

			case 2: // SOUND NOTIFICATION
				if (contextNotificationEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(0x02, position);
					}
					else
					{
						requestWriteSettingsPermission(0x02, position);
					}
				}
				break;

			case 3: // ALARM SOUND
				if (contextAlarmEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(0x03, position);
					}
					else
					{
						requestWriteSettingsPermission(0x03, position);
					}
				}
				break;

			case 4: // Share
				if (contextShareEnabled)
				{
					boolean doShare = playlist != null;
					if (doShare)
					{
						playlistItem = playlist.getItem(position);
						doShare = playlistItem != null;
						if (doShare)
						{
							String listeningText = getListeningText(playlistItem);
							if (listeningText.length() == 0)
							{
								// With no listening text the app name is shared instead, e.g. when
								// formatting produced an empty string.
								listeningText = getString(R.string.listening_to, AppNameResolver.getAppName(this, themeColor));
							}

							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
							if (shareIntent != null)
							{
								startActivity(shareIntent);
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			// Shows the progress dialog; onPrepareDialog sees pendingItem and starts the fetch.
			case 6: // Track Info
				if (playlist != null)
				{
					playlistItem = playlist.getItem(position);
					if (playlistItem != null)
					{
						playlistItem.source.isLiveStream();
						pendingItem = playlistItem;
						showDialog(3);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		switch (item.getItemId())
		{
		// The scroll position is saved before expanding so the rebuilt list reopens at the same
		// row.
		case R.id.refresh:
			// Save current state of the list
			savePlaylistState();
			// Refresh existing playlist
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// Prefers the service's now-playing text and, when shareable, its uri; with the player not
		// prepared it falls back to this playlist's current item, and lastly to the app name.
		case R.id.share:
			boolean doShare = true;
			String listeningText = "";
			if (audioService != null && audioService.isPrepared())
			{
				// Track has started playing
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track)))
				{
					listeningText = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isShareable())
				{
					// Append the item's URI
					if (listeningText.length() > 0)
					{
						listeningText += " ";
					}
					listeningText += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				AudioItem audioItem = playlist.getCurrentItem();
				listeningText = getListeningText(audioItem);
			}
			if (listeningText.length() == 0)
			{
				listeningText = getString(R.string.listening_to, AppNameResolver.getAppName(this, themeColor));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
			if (doShare && shareIntent != null)
			{
				startActivity(shareIntent);
			}
			handled = true;
			break;
		case R.id.stop:
			// Send stop
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, Audio559157.this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		// SHUFFLE for the on item, SEQUENTIAL for off; no toast is shown since the menu already
		// shows the choice.
		case R.id.shuffle_mode_on:
		case R.id.shuffle_mode_off:
			shuffleMode = (item.getItemId() == R.id.shuffle_mode_on)
					? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			break;
		case R.id.repeat_mode_all:
		case R.id.repeat_mode_single:
		case R.id.repeat_mode_off:
			switch (item.getItemId())
			{
				case R.id.repeat_mode_all:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					break;
				case R.id.repeat_mode_single:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					break;
				default:
					repeatMode = Playlist.RepeatMode.OFF;
					break;
			}
			// Repeat is applied only when a playlist exists; otherwise the item is left to the
			// superclass.
			if (playlist != null)
			{
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		}
		return ! handled ? super.onOptionsItemSelected(item) : true;
	}

	/**
	 * Dialog 2 shows track info in a view kept in trackInfoView so onPrepareDialog can fill it;
	 * closing it clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose
	 * cancel stops the pending fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
		case 2:
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			break;

		case 3:
			ProgressDialog pdialog = new ProgressDialog(this);
			pdialog.setMessage(getString(R.string.getting_track_info));
			pdialog.setIndeterminate(true);
			dialog = pdialog;
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Only a running task is cancelled; if the info has already arrived there is
					// nothing to stop.
					if (pendingTask != null)
					{
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * For dialog 2 each section's heading, divider line and value are shown only when its text is
	 * non-empty, otherwise all three are hidden. For dialog 3 a fetch suited to the pending item
	 * is started, and with no item the dialog is dismissed through a posted runnable.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		int visibility;

		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView valueText;

				View titleHeading = trackInfoView.findViewById(R.id.title_text);
				if (titleHeading != null)
				{
					((TextView)titleHeading).setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// These locals hold view ids used for the lookups below.
				int combined = R.id.artist_heading;
				View headingView = trackInfoView.findViewById(combined);
				visibility = R.id.artist_line;
				View artistLine = trackInfoView.findViewById(visibility);
				visibility = R.id.artist_text;
				valueText = (TextView)trackInfoView.findViewById(visibility);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (valueText != null)
					{
						valueText.setText(trackInfoArtist);
						valueText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (valueText != null)
					{
						valueText.setVisibility(View.GONE);
					}
				}

				combined = R.id.album_heading;
				headingView = trackInfoView.findViewById(combined);
				int dialogId = R.id.album_line;
				View albumLine = trackInfoView.findViewById(dialogId);
				dialogId = R.id.album_text;
				valueText = (TextView)trackInfoView.findViewById(dialogId);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (valueText != null)
					{
						valueText.setText(trackInfoAlbum);
						valueText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (valueText != null)
					{
						valueText.setVisibility(View.GONE);
					}
				}

				visibility = R.id.year_heading;
				headingView = trackInfoView.findViewById(visibility);
				visibility = R.id.year_line;
				View yearLine = trackInfoView.findViewById(visibility);
				visibility = R.id.year_text;
				valueText = (TextView)trackInfoView.findViewById(visibility);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (valueText != null)
					{
						valueText.setText(trackInfoYear);
						valueText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (valueText != null)
					{
						valueText.setVisibility(View.GONE);
					}
				}

				visibility = R.id.shoutcast_heading;
				headingView = trackInfoView.findViewById(visibility);
				visibility = R.id.shoutcast_line;
				View shoutcastLine = trackInfoView.findViewById(visibility);
				visibility = R.id.shoutcast_text;
				valueText = (TextView)trackInfoView.findViewById(visibility);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (valueText != null)
					{
						valueText.setText(trackInfoShoutcast);
						valueText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (valueText != null)
					{
						valueText.setVisibility(View.GONE);
					}
				}

				visibility = R.id.description_heading;
				headingView = trackInfoView.findViewById(visibility);
				visibility = R.id.description_line;
				View descriptionLine = trackInfoView.findViewById(visibility);
				visibility = R.id.description_text;
				valueText = (TextView)trackInfoView.findViewById(visibility);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (valueText != null)
					{
						valueText.setText(trackInfoDescription);
						valueText.setVisibility(View.VISIBLE);
						// Restore the saved scroll position
						final ScrollView scrollView2 = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView2 != null)
						{
							// Posted so the scroll runs after the text has been laid out and the
							// view knows its height.
							scrollView2.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView2.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (valueText != null)
					{
						valueText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			if (pendingItem != null)
			{
				final AudioItem audioItem = pendingItem;

				// Live streams fetch server metadata when hasChangedHtml allows it; otherwise the
				// dialog is shown at once with an empty result.
				if (audioItem.source.isLiveStream())
				{
					if (hasChangedHtml(audioItem.uri))
					{
						pendingItem = audioItem;
						Dialogs.AudioCallback listener = new Audio559157$16(this, audioItem);
						MetadataFetchTask dialogs = new MetadataFetchTask(listener);
						pendingTask = dialogs;
						dialogs.execute(new String[] { audioItem.uri });
					}
					else
					{
						showTrackInfo(audioItem, AudioResult.empty());
					}
				}
				else
				{
					pendingItem = audioItem;
					TrackInfoCallback listener = new Audio559157$17(this, audioItem);
					// Assets are opened from the app's assets, with stream info fetched for
					// everything else.
					if (audioItem.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(listener);
						pendingTask = task;

						try {
							String path = audioItem.uri;
							if (playlist != null)
							{
								String folder = playlist.folder;
								// A non-empty folder is prefixed; e.g. folder "audio" and uri
								// "a.mp3" open "audio/a.mp3".
								if (folder != null && ! "".equals(folder))
								{
									path = folder + "/" + path;
								}
							}
							AssetFileDescriptor fd = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[] { fd });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							// The pending fields are cleared so the progress dialog's cancel
							// listener no longer sees a task.
							pendingTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Audio559157$18(this, audioItem));
							}
						}
					}
					else
					{
						StreamInfoFetchTask task = new StreamInfoFetchTask(listener);
						pendingTask = task;
						task.execute(new String[] { audioItem.uri });
					}
				}
			}
			else
			{
				// With no pending item the progress dialog is removed and the user told there is no info.
				if (handler != null)
				{
					handler.post(new Audio559157$19(this));
				}
			}
		}
	}

	/**
	 * Saves list position and track state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	private void savePlaylistState()
	{
		// Remember where the list was scrolled to, which item was current and the play state
		if (layoutManager != null)
		{
			int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 when no row is fully visible, such as with an empty list, and 0 is stored
			// instead.
			if (firstVisiblePos == -1)
			{
				// Undetermined
				firstVisiblePos = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisiblePos);
					if (playlist != null)
					{
						// The state name and current index let the next start know what was
						// playing; playlist.playerState must be non-null here.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Marks that the instance is being retained across a configuration change; onPause clears the
	 * mark again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back; the dialog scroll position is taken from the live view
	 * only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
	 * the cache sync, unbinds both services and unregisters every receiver. The cached title view
	 * and seek bar are dropped so they are looked up again after the next start.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && ! Audio559157_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Cancels a running info fetch and stops the blinker so neither fires into a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		progressBlinker.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Play hands the service this playlist and its current index; prev and next go to the service
	 * only when it holds this playlist, and otherwise just move this playlist's current index
	 * without playing. The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
				case R.id.play:
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						// Set to first item
						audioService.startPosition = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, Audio559157.this, audioService.getClass());
						intent.putExtra("com.mivomex.laguthomasarya.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, Audio559157.this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, Audio559157.this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					if (isPlaylistPlaying())
					{
						Intent intent = new Intent(audioService.getPrevAction(), null, Audio559157.this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio559157.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlaylistPlaying())
					{
						Intent intent = new Intent(audioService.getNextAction(), null, Audio559157.this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio559157.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					switch (getRepeatMode())
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF,
									getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
			}
		}
	}

	/**
	 * Moves the seek bar and current time once a second; it reschedules itself only while the
	 * service plays, so a pause or stop ends the ticks until refreshPlayerUi starts them again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentProgress = audioService.getCurrentPosition();
					String timeString;
					if (currentProgress != -1)
					{
						seekBar.setProgress(currentProgress);
						timeString = TimeFormatter.format(currentProgress);
					}
					else
					{
						seekBar.setProgress(currentProgress);
						timeString = "0:00";
					}
					setCurrentTimeText(timeString);
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * On connect the UI is redrawn and the two playlists reconciled: a service with no or an empty
	 * playlist gets this one without autoplay, and a service already holding the same playlist has
	 * its copy adopted here. A pending autoPlayTrack or refresh request then starts its track.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			// The service instance is taken from the binder's reference; the code below checks it
			// for null before use.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			refreshPlayerUi();

			// Start blinking playing time if the player state is Paused
			if (audioService != null && isPlaylistPlaying())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (progressBlinker != null)
					{
						progressBlinker.start();
					}
				}
			}

			// Apply current playlist to service, if playlist was loaded before service was bound
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// Use the service's playlist instead of ours
					playlist = servicePlaylist;
					// Set to first item
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				if (autoPlayTrack >= 0)
				{
					// Caller has selected an exact index of a particular active playlist
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playlistRefreshPending = false;
				}
				else
				{
					if (playlistRefreshPending)
					{
						// Set to first item
						playTrack(0);
						playlistRefreshPending = false;
					}
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the bound flag is reset; audioService keeps its last value until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * switchTo("audio_cache.dat") is called before mergeAndDelete("Audio559157_cache.dat"), and
	 * only then does the sync start, so it reads the resulting records.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio559157_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// cacheBound false lets the next onStart bind again.
			cacheBound = false;
			cacheConnectionTask = null;
		}
	};

	/**
	 * Each entry's group id names the action and its item id the row position, matching what
	 * onContextItemSelected reads; the adapter adds the cache and playback entries, told whether
	 * this row is the track playing in the service.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		AudioItem audioItem;
		if (playlist != null && playlist.isValidIndex(position))
		{
			audioItem = playlist.getItem(position);

			if (audioItem != null)
			{
				String title = audioItem.title;
				menu.setHeaderTitle(title);

				// Track info is offered only when the row has an item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is hidden on devices without telephony, where setRingtone would
			// refuse it anyway.
			if (contextRingtoneEnabled && isTelephonyAvailable())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (contextNotificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (contextAlarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (contextShareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			PlaylistAdapter.addItemActions(menu, position, audioItem, isPlaylistPlaying() && playlist.isCurrentIndex(position));
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as a row no longer bound to an item, are ignored.
		if (position >= 0)
		{
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
}
