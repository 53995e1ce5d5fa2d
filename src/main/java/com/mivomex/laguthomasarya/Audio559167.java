/*
 * Shows one fixed audio playlist as a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService while an AudioCacheService tracks
 * downloaded copies of the tracks. The playlist is either built straight from array resources or
 * loaded and expanded by Audio559167_PlaylistManager. In that case it arrives through a local
 * broadcast, goes into the list adapter, and is handed to the audio service by
 * syncServicePlaylist. Service state flows back through AudioServiceReceiver and the two
 * ServiceConnection callbacks, which update the seek bar, time labels, title and row highlighting.
 * onStart binds both services and registers the receivers, and onStop undoes both, so audioService
 * and cacheService are null outside that window until the connections complete. Shuffle and repeat
 * choices persist in a named preference file, and the list position persists in the activity's own
 * preferences.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter rows. Most fields below are views looked up lazily or
 * state carried across bind, unbind and recreation.
 */
public class Audio559167 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the audio service's local broadcasts. onStart registers it through
	 * LocalBroadcastManager and onStop unregisters it, so it only runs while the activity is
	 * started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is dropped unless the service holds this activity's playlist. The
			// check is also false while audioService or playlist is still null, for example before
			// the playback connection has completed, so another list's playback never moves these
			// controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivomex.laguthomasarya.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent
						.getStringExtra("com.mivomex.laguthomasarya.extra.STATE");
				intent.getIntExtra(
						"com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a name that is not a PlaybackState
				// constant and NullPointerException for a missing extra, so the service must
				// always send a valid state name with STATE_CHANGED.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
				// A new track is being prepared, so the old position is cleared to 0:00 and the
				// title is taken from the service before any position broadcasts arrive.
				case Preparing:
					if (audioService != null) {
						setTitleText(audioService.getNowPlayingText());
					}
					// Passing true shows the pause button, but only if isPlayingThisPlaylist still
					// holds. Otherwise the play button stays visible.
					updatePlayButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Playing:
					updateControls();
					updatePlayButtons(true);
					stopBlinking();
					break;
				// While paused, the blink timer toggles the current-time label on each tick. The
				// Preparing, Playing and Stopped cases call stopBlinking to end this and leave the
				// label visible.
				case Paused: {
					updatePlayButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				}
				case Stopped:
					// onStop sets seekBar to null, so a Stopped broadcast that arrives before
					// updateControls runs again looks the view up once more before resetting it.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayButtons(false);
					stopBlinking();
					// The title is blanked on stop unless it already shows the no_track text,
					// which is left in place.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTitleText("");
					}
					break;
				default:
					break;
				}
				// The rows are refreshed after every state change so that any per-row playing or
				// paused indicator follows the service. recyclerView is set in onCreate and is not
				// null-checked here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivomex.laguthomasarya.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// The seek position is given to the seek bar unchanged, and updateControls sets
				// the bar's maximum to getDuration(), so both must be in the same units.
				// TimeFormatter turns the same number into the label.
				if (seekBar != null) {
					int seekPos = intent
							.getIntExtra(
									"com.mivomex.laguthomasarya.extra.SEEK_POSITION",
									0);
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.format(seekPos));
				}
			} else if ("com.mivomex.laguthomasarya.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.mivomex.laguthomasarya.extra.NOW_PLAYING_TEXT");
				// An empty or missing text falls back to no_track. If the service is stopped and
				// the title shows something other than no_track, the label is cleared instead. For
				// example, text "Song" arriving after a stop while the title reads "Song" ends up
				// as "".
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTitleText(text);
			} else if ("com.mivomex.laguthomasarya.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivomex.laguthomasarya.broadcast.ERROR".equals(action)) {
				// An error message replaces the title. A broadcast without the extra leaves the
				// title unchanged.
				String errorMessage = intent
						.getStringExtra("com.mivomex.laguthomasarya.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's records for each playlist item with the
	 * files on disk and with the audio service's current item, then refreshes the list if anything
	 * was written. startCacheSync sets owner before execute; doInBackground dereferences it at
	 * once.
	 */
	final class CacheSyncTask extends
			AsyncTask<Object, String, Object> {

		/**
		 * Back-reference to the activity whose playlist, cacheService and audioService fields are
		 * read from the worker thread.
		 */
		Audio559167 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Set whenever a cache record is rewritten. It becomes the result that decides whether
			// onPostExecute refreshes the adapter.
			boolean changed = false;

			if (owner.playlist != null && owner.cacheService != null) {
				// Both settings are read once per run, so a change during the pass takes effect on
				// the next sync.
				boolean enabled = CacheSettings.isEnabled();
				boolean downloadEnabled = CacheSettings.isDownloadEnabled();
				if (owner.audioService != null) {
					// Decides whether the service's current item matters. When the service holds
					// another list, no row is treated as the playing one.
					boolean samePlaylist = owner.playlist.isSamePlaylist(owner
							.audioService.getPlaylist());
					AudioItem playlistItem;
					// When the service is on another playlist, AudioItem.empty() stands in for the
					// current item, so isSameAs() is expected to find no item in this list.
					if (samePlaylist) {
						playlistItem = owner.audioService
								.getCurrentItem();
					} else {
						playlistItem = AudioItem.empty();
					}
					int n = owner.playlist.size();
					for (int i = 0; i < n; i++) {
						// Checked before each item so that the cancel(true) in onStop ends the
						// loop between items instead of after the whole list.
						if (isCancelled()) {
							break;
						}
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							// Cache records are keyed by the item's uri, so two rows with the same
							// uri share one record.
							String key = item.uri;
							boolean isPlaylistItem;
							isPlaylistItem = item.isSameAs(playlistItem);
							if (owner.cacheService.hasEntry(key)) {
								CacheItem cachedItem = owner.cacheService
										.getItem(key);
								// A record flagged as downloaded is kept only if caching is
								// enabled, it names a file, and that file exists under
								// getFilePath. For example, a record whose file was deleted
								// outside the app fails the exists check, and its flag is cleared
								// with setDownloaded(key, false).
								if (cachedItem.downloaded) {
									boolean missingFile = false;
									if (!enabled
											|| owner.cacheService == null) {
										missingFile = true;
									} else {
										String filePath = cachedItem.fileName;
										if (filePath == null
												|| filePath.length() == 0) {
											missingFile = true;
										} else {
											File file = new File(
													owner.cacheService
															.getFilePath(filePath));
											if (!file.exists()) {
												missingFile = true;
											}
										}
									}
									if (missingFile) {
										owner.cacheService.setDownloaded(key,
												false);
										changed = true;
									}
								} else {
									// This handles a record whose flag is false but whose state
									// says DOWNLOADED. If the file is present, the flag is set to
									// match; if not, the state goes back to NONE. Either branch
									// counts as a change.
									if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean missingFile = false;
										if (!enabled
												|| owner.cacheService == null) {
											missingFile = true;
										} else {
											String filePath = cachedItem.fileName;
											if (filePath == null
													|| filePath.length() == 0) {
												missingFile = true;
											} else {
												File file = new File(
														owner.cacheService
																.getFilePath(filePath));
												if (!file.exists()) {
													missingFile = true;
												}
											}
										}
										if (missingFile) {
											owner.cacheService
													.setStatus(
															key,
															CacheItem.CacheState.NONE);
										} else {
											owner.cacheService.setDownloaded(
													key, true);
										}
										changed = true;
									}
								}
								CacheItem.CacheState state = cachedItem.state;
								// Queued entries are started only when downloads are enabled and
								// the item is cacheable and not a live stream. Otherwise they stay
								// queued for a later pass.
								if (downloadEnabled
										&& state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable()
											&& !item.source.isLiveStream()) {
										owner.cacheService.downloadFile(item.uri);
									}
								} else {
									// A record still marked PLAYING or STREAMING that is not the
									// service's current item, or that belongs to a list the
									// service is not playing, is reset to STOPPED so that only one
									// row can show as active.
									if (state == CacheItem.CacheState.PLAYING
											|| state == CacheItem.CacheState.STREAMING) {
										if (!samePlaylist || !isPlaylistItem) {
											owner.cacheService
													.setStatus(
															key,
															CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}
							// For the service's current item, the state is copied from the
							// service: playing and streaming becomes STREAMING, playing from a
							// file becomes PLAYING, and paused becomes PAUSED. If it is neither
							// playing nor paused, the item is skipped and no change is recorded.
							if (samePlaylist) {
								if (isPlaylistItem) {
									CacheItem.CacheState state;
									if (owner.audioService
											.isPlaying()) {
										if (owner.audioService
												.isStreaming()) {
											state = CacheItem.CacheState.STREAMING;
										} else {
											state = CacheItem.CacheState.PLAYING;
										}
									} else if (owner.audioService
											.isPaused()) {
										state = CacheItem.CacheState.PAUSED;
									} else {
										continue;
									}
									owner.cacheService.setStatus(key,
											state);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only the file checks above run. No PLAYING,
					// STREAMING or PAUSED markers are touched because there is no current item to
					// compare with.
					int n = owner.playlist.size();
					for (int i = 0; i < n; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (owner.cacheService.hasEntry(key)) {
								CacheItem cachedItem = owner.cacheService
										.getItem(key);
								if (cachedItem.downloaded) {
									boolean missingFile = false;
									if (!enabled
											|| owner.cacheService == null) {
										missingFile = true;
									} else {
										String filePath = cachedItem.fileName;
										if (filePath == null
												|| filePath.length() == 0) {
											missingFile = true;
										} else {
											File file = new File(
													owner.cacheService
															.getFilePath(filePath));
											if (!file.exists()) {
												missingFile = true;
											}
										}
									}
									if (missingFile) {
										owner.cacheService.setDownloaded(key,
												false);
										changed = true;
									}
								} else {
									if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean missingFile = false;
										if (!enabled
												|| owner.cacheService == null) {
											missingFile = true;
										} else {
											String filePath = cachedItem.fileName;
											if (filePath == null
													|| filePath.length() == 0) {
												missingFile = true;
											} else {
												File file = new File(
														owner.cacheService
																.getFilePath(filePath));
												if (!file.exists()) {
													missingFile = true;
												}
											}
										}
										if (missingFile) {
											owner.cacheService
													.setStatus(
															key,
															CacheItem.CacheState.NONE);
										} else {
											owner.cacheService.setDownloaded(
													key, true);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (owner.playlist != null) {
					AudioCacheService svc = owner.cacheService;
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// onStop cancels the task and drops its reference. Skipping the refresh when cancelled
			// keeps a finished pass from touching the list after the activity stopped.
			if (!isCancelled()) {
				if (changed) {
					if (owner.recyclerView != null) {
						RecyclerView.Adapter adapter = owner.recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Receives results of the playlist manager's load, expand, save and error work. Like the other
	 * receivers, it is registered in onStart and unregistered in onStop.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean resetPlayback;
			String action = intent.getAction();
			if ("com.mivomex.laguthomasarya.Audio559167.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// resetPlayback is true only when the service has no playlist or is already on
				// this activity's list. In those cases the newly loaded list is put into the
				// service with the start position reset.
				resetPlayback = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null
							|| audioService.getPlaylist()
									.isSamePlaylist(playlist)) {
						resetPlayback = true;
					}
				}
				// The modes are read from preferences before the field is replaced, so the user's
				// saved shuffle and repeat choices override whatever the loaded list carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio559167_PlaylistManager
						.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The playlist field already refers to the loaded list here, so inside
					// syncServicePlaylist the matches test compares the service's list against it.
					// The adapter update and cache sync follow, so they see the list as handed
					// over.
					syncServicePlaylist(playlist);
					updateListAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The freshly loaded list is written back through the manager. The expanded
					// case below skips this because startPlaylistExpand already asks the manager
					// to save after expanding.
					requestSavePlaylist();

					// resetPlayback can only be true when audioService was non-null above, so the
					// dereference is guarded by that earlier check.
					if (resetPlayback) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}

						}
					}
				}
			} else if ("com.mivomex.laguthomasarya.Audio559167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// With no saved playlist available, the list is rebuilt by expanding the resource
				// arrays, which ends in PLAYLIST_EXPANDED or an ERROR broadcast.
				startPlaylistExpand();
			} else if ("com.mivomex.laguthomasarya.Audio559167.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				resetPlayback = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null
							|| audioService.getPlaylist()
									.isSamePlaylist(playlist)) {
						resetPlayback = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio559167_PlaylistManager
						.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateListAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (resetPlayback) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The refresh animation started by startPlaylistExpand is stopped even when the
				// manager returns no playlist.
				stopRefreshAnimation();
			} else if ("com.mivomex.laguthomasarya.Audio559167.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivomex.laguthomasarya.Audio559167.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusString = intent
						.getStringExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a status name that PlaylistStatus does not define. Of the
					// handled statuses, only ERROR_EXPANDING has a visible effect: ending the
					// refresh animation.
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivomex.laguthomasarya.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivomex.laguthomasarya.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

    private static boolean enabled = true;
    /**
     * Shared by all instances. It is used only by isParentReachable.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    private int toolbarColor;
    /**
     * The last text given to setTitleText, kept even when the title view is absent. Several checks
     * compare it with the no_track string to decide whether the title may be overwritten. It is
     * saved and restored across recreation.
     */
    private String statusText;
    /**
     * Set when playbackConnection connects and cleared in onDestroy. Each use checks for null, and
     * isPlayingThisPlaylist returns false while it is null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Only the most recently started sync is kept. onStop cancels that one, and startCacheSync
     * replaces the reference without cancelling an earlier run.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * trackInfo fields hold the contents of the track-info dialog (id 2). showTrackInfo fills
     * them, onPrepareDialog shows them, and the instance-state bundle keeps them so a recreated
     * activity can show the same dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched while progress dialog 3 is up. It is saved as a
     * Parcelable, and a non-null value after recreation makes onCreate load the playlist with a
     * zero maximum age.
     */
    AudioItem pendingItem;
    TrackInfoTask metadataTask;
    /**
     * Compared by isNewHtml against an item's uri. A live stream whose uri equals this value is
     * shown without fetching metadata again. Volatile because it may be read from a task's thread.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once the service and playlist are both available.
     * onServiceConnected and updateListAdapter clear it after acting on it.
     */
    private boolean playFirstPending;
    boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records a refresh animation requested before the options menu existed. onCreateOptionsMenu
     * starts the animation once refreshItem is found.
     */
    private boolean progressPending;
    /**
     * Whether the refresh menu item is kept. It is true only for an expandable playlist and is
     * saved across recreation.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBinding cacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the default has not been fetched yet. onCreate fills it from
     * AppNameResolver.getDefault.
     */
    int defaultColor = -1;
    /**
     * Target and row of a ringtone, notification or alarm request waiting on a permission step.
     * The targets are 1, 2 and 3, and -1 in both fields means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tint values. applyToolbarColors replaces both before the controls are shown.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Together these two flags keep onStart and playTrack from binding the playback connection
     * twice. serviceBinding covers the gap between bindService and onServiceConnected.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOnActionBar = true;
    /**
     * Visibility the blink timer applies on its next tick. It is flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity's thread looper, so runnables posted by showTrackInfo and
     * onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. The first of
     * onServiceConnected and updateListAdapter that finds both service and playlist consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService, bound in onStart or playTrack and unbound in onStop.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The binder carries a reference to the service object, so later calls are direct
            // method calls on the same process's service. The result is null-checked below before
            // any service call.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            // This reconciles the two lists. An empty service receives this playlist without
            // autoplay. A service already holding the same playlist keeps its own instance, which
            // the activity and adapter adopt so that both share one current index and state. Any
            // other service list is left alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // A pending AutoPlayTrack index wins over playFirstPending. Both are cleared
                    // after one attempt so a reconnect does not restart playback.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstPending = false;
                    } else if (playFirstPending) {
                        playTrack(0);
                        playFirstPending = false;
                    }
                }
            }
            // Icons are refreshed even without a playlist, using the modes from preferences.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, bound in onStart and unbound in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;
            // The service is first switched to the shared cache file, then the activity-specific
            // file is merged in and deleted. The sync task starts only after both calls so that it
            // works on the switched file.
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio559167_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Each tick alternates the current-time label between visible and invisible to show that
     * playback is paused. stopBlinking stops the timer and forces the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Audio559167.this.currentTimeView != null) {
                Audio559167.this.currentTimeView.setVisibility(
                        Audio559167.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio559167.this.blinkVisible = !Audio559167.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while playing, reposting itself on the seek bar.
     * When the service is no longer playing, it does not repost and the chain ends.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (Audio559167.this.audioService == null) {
                return;
            }

            if (Audio559167.this.seekBar == null) {
                return;
            }

            int pos = Audio559167.this.audioService.getCurrentPosition();
            // A position of -1 means the service has no position. The label then shows 0:00, and
            // the -1 goes to the seek bar, which ProgressBar clamps to its minimum.
            if (pos != -1) {
                Audio559167.this.seekBar.setProgress(pos);
                Audio559167.this.setCurrentTime(TimeFormatter.format(pos));
            } else {
                Audio559167.this.seekBar.setProgress(pos);
                Audio559167.this.setCurrentTime("0:00");
            }
            if (Audio559167.this.audioService.isPlaying()) {
                Audio559167.this.seekBar.postDelayed(Audio559167.this.progressRunnable, 1000L);
            }
        }
    };

    /**
     * Yields "audio_event".
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The stored name in the named preference file wins. Because getString falls back to the OFF
     * name, mode is non-null whenever preferences are available, and the chain through playlist
     * and service is only reached when getSettings returns null. An unknown stored name makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getSettings();
        if (settings != null) {
            String value = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same rule as getRepeatMode, using the PLAYLIST_MODE key and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getSettings();
        if (settings != null) {
            String value = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * True only when the service is bound and its playlist is the same playlist as the activity's,
     * as judged by isSamePlaylist. Most UI updates and service commands depend on this check.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;
        if (audioService != null) {
            if (playlist != null) {
                playing = playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }
        return playing;
    }

    /**
     * This named file holds shuffle and repeat modes and is shared by every activity that opens
     * the same name. List position and player state go to getPreferences, which is private to this
     * activity.
     */
    private SharedPreferences getSettings() {
        return getSharedPreferences("com.mivomex.laguthomasarya.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Null is never new. Any other string is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts, then appends the uri for
     * shareable items. For example, title "Song", no album, artist "X", year "1999" gives "Song
     * (X, 1999)". A titleless item uses its uri alone. The result is always wrapped in the
     * listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append(title);
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    sb.append(" (");
                    if (hasAlbum) {
                        sb.append(album);
                        if (hasArtist) {
                            sb.append(", ");
                            sb.append(artist);
                        }
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else {
                        if (hasArtist) {
                            sb.append(artist);
                            if (hasYear) {
                                sb.append(", ");
                                sb.append(year);
                            }
                        } else {
                            if (hasYear) {
                                sb.append(year);
                            }
                        }
                    }
                    sb.append(")");
                }
                nowPlayingText = sb.toString();
                if (item.isShareable()) {
                    sb = new StringBuilder();
                    sb.append(nowPlayingText);
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(item.uri);
                    nowPlayingText = sb.toString();
                }
            } else {
                String streamUri = item.uri;
                if (streamUri != null && streamUri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * player state and current index. commit writes synchronously, which matters when called from
     * onPause.
     */
    private void savePlaylistState() {
        LinearLayoutManager manager = layoutManager;
        if (manager != null) {
            int firstItem = manager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Start the service to expand the playlist items.
     */
    private void startPlaylistExpand() {
        // The manager receives a resource-free placeholder playlist through setLoadedPlaylist and
        // the ids of the four resource arrays to expand. It saves the result to the JSON file and
        // answers with a PLAYLIST_EXPANDED or ERROR broadcast. The key matches the one in
        // buildPlaylistFromResources.
        Intent expandIntent = new Intent("com.mivomex.laguthomasarya.Audio559167.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio559167_PlaylistManager.class);
        Playlist.PlaylistExpander plb = new Playlist.PlaylistExpander(this);
        plb.key = "Audio559167/playlist_1000738_622418_559167";
        plb.source = Playlist.PlaylistSource.AUTOMATIC;
        plb.shuffleMode = getShuffleMode();
        plb.repeatMode = getRepeatMode();
        plb.ownerClassName = getClass().getName();
        Audio559167_PlaylistManager.setLoadedPlaylist(plb.build());
        expandIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILES_RES_ID", R.array
				.Audio559167_track_files);
        expandIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.TITLES_RES_ID", R.array
				.Audio559167_track_titles);
        expandIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array
				.Audio559167_track_descriptions);
        expandIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array
				.Audio559167_track_types);
        expandIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME",
                "Audio559167_playlist.json");
        expandIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // If the menu is not built yet, this only marks the animation as pending.
        startRefreshAnimation();
    }

    /**
     * Builds the playlist synchronously from the same four resource arrays and key used for
     * expansion, with modes taken from preferences. onCreate uses it when the playlist is not
     * expandable.
     */
    private Playlist buildPlaylistFromResources() {
        Playlist.PlaylistExpander plb = new Playlist.PlaylistExpander(this);
        plb.key = "Audio559167/playlist_1000738_622418_559167";
        Playlist.PlaylistExpander resourceBuilder = plb.fromResources(this, R.array.Audio559167_track_files,
                R.array.Audio559167_track_titles, R.array.Audio559167_track_descriptions, R.array
						.Audio559167_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();
        return resourceBuilder.build();
    }

    /**
     * Creates the adapter the first time, with this activity as both click and context-menu
     * listener, and afterwards only swaps the playlist. It then starts a cache sync and scrolls
     * back to the saved row.
     */
    private void updateListAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio559167));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // A pending autoplay starts only if the service is stopped, or paused on another list. For
        // example, with the service paused on this same list, nothing plays, but autoPlayTrack is
        // still cleared so it is not retried.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !match)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (playFirstPending) {
                    boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                        playTrack(0);
                    }
                } else {
                    // With nothing pending, the method returns before clearing playFirstPending,
                    // which is already false in that case.
                    return;
                }
                playFirstPending = false;
            }
        }
    }

    /**
     * Brings the playlist's cache records into line once both the list and the cache service are
     * there.
     */
    private void startCacheSync() {
        // Runs only when both the playlist and the cache service exist. Each caller (adapter
        // update and cache connection) may be the second to arrive, so each tries.
        if (playlist != null && cacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Marks the index as current, then asks the service to play it through a start intent carrying
     * TRACK_INDEX. The item is read from the adapter, so recyclerView must be set. Without a bound
     * service or an item at that index, nothing is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivomex.laguthomasarya.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Dropping the cached title view makes the next updateControls treat the title as
                // unset and replace it with the service's now-playing text.
                titleView = null;
                // If not bound yet, the same intent is used to bind, and onServiceConnected
                // refreshes the controls. Otherwise they are refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Asks the manager to read the saved JSON playlist if it is no older than maxAge milliseconds.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startLoadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivomex.laguthomasarya.Audio559167.PlaylistManager.action.LOAD",
                null, this, Audio559167_PlaylistManager.class);
        loadIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME",
                "Audio559167_playlist.json");
        loadIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /*
     * Hands the loaded playlist to the audio service, keeping the current track where possible.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // With no service list, the loaded list is handed over directly. If the service holds a
        // list that neither matches the activity's playlist nor is the same playlist as the loaded
        // one, the method returns and the service keeps playing its own list untouched.
        if (audioService != null && loadedPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.reset();
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service list's current index is trusted only if it still points at the
                    // service's current item. Otherwise the item is looked up in the loaded list,
                    // first with indexOf and then by uri. For example, an item moved from row 2 to
                    // row 5 after expansion is found at 5, and an item no longer present leaves
                    // -1, which isValidIndex rejects.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(currentPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the playback state even when matches held, so the activity's playlist
                // shows the same state as the service.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Until onCreateOptionsMenu has found refreshItem, the request is only remembered in
     * progressPending.
     */
    private void startRefreshAnimation() {
		boolean pending = false;
        if (refreshItem == null) {
            pending = true;
        } else {
            MenuItemCompat.expandActionView(refreshItem);
        }
        progressPending = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * The seek bar is looked up again each time because onStop clears it. Controls are enabled
     * only while the service holds this playlist. Otherwise everything resets to 0:00 and
     * no_track, blinking stops, and rows refresh.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                    // Until the service is prepared, the duration and position are not read, so
                    // the bar sits at 0.
                    if (audioService.isPrepared()) {
                        seekBar.setMax(audioService.getDuration());

                        // The service's text replaces the title only when the view has not been
                        // looked up, no title was set, or it shows no_track. An error message
                        // shown by the receiver therefore survives this refresh.
                        if (titleView == null
                                || statusText == null
                                || statusText.equals(getString(R.string.no_track))) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        int pos = audioService.getCurrentPosition();
                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            setCurrentTime(TimeFormatter.format(pos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                        int duration = audioService.getDuration();
                        if (duration != -1) {
                            setTotalTime(TimeFormatter.format(duration));
                        } else {
                            setTotalTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            // The progress chain is started only while playing. Pausing lets it
                            // stop at its next run.
                            seekBar.postDelayed(progressRunnable, 1000L);
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                // A new listener is installed on each call. Only user drags seek, and only while
                // the service holds this list, but the time label follows the drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the save service starts, so the
     * manager can read it when the intent arrives.
     */
    private void requestSavePlaylist() {
        Intent intent = new Intent("com.mivomex.laguthomasarya.Audio559167.PlaylistManager.action.SAVE",
                null, this, Audio559167_PlaylistManager.class);
        intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME",
                "Audio559167_playlist.json");
        Audio559167_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Without a current-time view, the timer is left running, since there is no label to restore.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shuffles the activity's list, then the service's list only if its order differs from the
     * activity's. When onServiceConnected has made both fields refer to one instance, that list is
     * shuffled once. The mode is saved under PLAYLIST_MODE, and a toast appears only for non-empty
     * messages.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svc_playlist = audioService != null ? audioService.getPlaylist() : null;
        if (svc_playlist != null) {
            svc_playlist.shuffleMode = shuffleMode;
            boolean sameInstance;
            if (playlist != null) {
                sameInstance = svc_playlist.hasSameOrder(playlist);
            } else {
                sameInstance = false;
            }
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && !sameInstance) {
                svc_playlist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences settings = getSettings();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * SHUFFLE is tinted with the active color and SEQUENTIAL with the inactive one. The icon
     * drawable is the same in both cases.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = inactiveColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike setShuffleMode, the service is told through setRepeatMode rather than by writing its
     * list. The choice is saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences settings = getSettings();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable, while OFF and ALL_TRACKS use the plain repeat
     * drawable. OFF is tinted inactive; ONE_TRACK and ALL_TRACKS end tinted with activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color = inactiveColor;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * -1 means no toolbar color was extracted, so the active color is the contrast color of the
     * toolbar theme's background. If that theme attribute is missing, the previous activeColor
     * stays. The inactive color is derived from the same background and the active color;
     * indicators start inactive and everything else active.
     */
    private void applyToolbarColors(int toolbarOrDefaultColor) {
        if (toolbarOrDefaultColor == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                activeColor = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, themeRes));
            }
        } else {
            activeColor = toolbarOrDefaultColor;
        }
        inactiveColor = activeColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveColor = ThemeUtils.getMutedColor(ThemeUtils.getBackgroundColor(this, themeRes), activeColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener itemClickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder = builder.setMessage(msg);
        builder = builder.setPositiveButton(android.R.string.ok, itemClickListener);
        builder = builder.setNegativeButton(android.R.string.cancel, itemClickListener);
        builder = builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Remembers the request and, if the user agrees, opens the system screen for this app's
     * write-settings permission with request code 50. onActivityResult checks the permission again
     * and continues. Refusing or cancelling clears the pending values.
     */
    private void requestWriteSettings(int target, int trackIndex) {
        pendingRequestCode = target;
        pendingTrackIndex = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivomex.laguthomasarya"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(msg, buttonListener, cancelListener);
    }

    /*
    Check ACTION_MANAGE_WRITE_SETTINGS permission on Marshmallow+
     */
    private boolean canWriteSettings() {
        // Below API 23 the permission is granted at install time, so only 23 and later ask
        // Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Second permission step, for external storage. The request code passed to requestPermissions
     * is the target itself (1, 2 or 3), so onRequestPermissionsResult can map it back to a sound
     * type. When already granted, the sound is set at once and the pending values are cleared.
     */
    private void setSoundWithPermission(final int target, final int trackIndex) {
        pendingRequestCode = target;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android reports that a rationale should be shown, the user sees the explanation
            // dialog first, and only the positive button goes on to the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio559167.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(msg, buttonListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, target);
            }
        } else {
            switch (target) {
                case 1:
                    setSoundForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks run in this order: storage mounted, playlist present, valid index, not a live stream,
     * and telephony available for ringtones. Each failure shows its own toast. If all pass,
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setSoundForTrack(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundLabel(type)), Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivomex.laguthomasarya.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivomex.laguthomasarya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivomex.laguthomasarya.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundLabel(type)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * A missing TelephonyManager is treated as telephony present. Only a phone type of NONE counts
     * as absent.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Any type other than the three RingtoneManager constants throws. setSoundForTrack receives
     * only those three from the permission paths.
     */
    private String getSoundLabel(int type) {
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Exactly one of play and pause is visible when both views exist. Pause shows only when
     * playActive is true and the service holds this list; for example, a Playing broadcast for
     * another list would still leave play visible.
     */
    private void updatePlayButtons(boolean playActive) {
        boolean playing = false;
        if (playActive) {
            if (isPlayingThisPlaylist()) {
                playing = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One Toast is reused so that quick successive messages replace each other instead of queuing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even if the title view is not found, so later no_track comparisons
     * still see the latest text.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Clears the fetch state at once, then builds and shows the dialog on the UI thread through
     * the handler. A result that is null or AudioResult.empty() gives a title-only dialog.
     * Otherwise the song title is appended and online status, listener, peak, maximum and bitrate
     * lines are built. Artist, album and year are always cleared here.
     */
    void showTrackInfo(final AudioItem item, final AudioResult data) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastString = "";
                    // AudioResult.empty() is compared by reference, so it must be the same shared
                    // instance returned by that method for this test to treat it as empty.
                    if (data != null && data != AudioResult.empty()) {
                        String eol = System.getProperty("line.separator");
                        StringBuilder sb = new StringBuilder();
                        sb.append(item.title);
                        if (data.getSongTitle().length() > 0) {
                            sb.append(eol);
                            sb.append(eol);
                            sb.append(data.getSongTitle());
                        }
                        trackInfoTitle = sb.toString();
                        sb = new StringBuilder();
                        if (data.online != 0) {
                            sb.append(getString(R.string.metadata_status_online));
                        } else {
                            sb.append(getString(R.string.metadata_status_offline));
                        }
                        sb.append(eol);
                        sb.append(getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners));
                        sb.append(eol);
                        sb.append(getString(R.string.metadata_peak_listeners, data.peakListeners));
                        sb.append(eol);
                        sb.append(getString(R.string.metadata_max_listeners, data.maxListeners));
                        sb.append(eol);
                        sb.append(getString(R.string.metadata_bitrate, data.bitrate));
                        shoutcastString = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastString;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio559167.this.showDialog(2);
                    Audio559167.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /*
     * Implementation of ItemClickListener
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String eventPrefix = getEventPrefix();
        String title = getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
                PlaylistAdapter.addItemActions(menu, position, item, isPlayingThisPlaylist() && playlist.isCurrentIndex(position));
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Audio559167_activity_title);
        return title;
    }

    /*
     * Implementation of AndromoActivity
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        String type = "Audio";
        return type;

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        /*
         * Handle WRITE_SETTINGS permission request result here.
         */
        if (requestCode == 50) {
            // Code 50 is the one requestWriteSettings uses. After a grant, the flow goes on to the
            // storage-permission step with the remembered target and row; a refusal drops both.
            boolean granted = canWriteSettings();
            if (granted) {
                if (pendingRequestCode != -1) {
                    if (pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport commands go to the service as start intents. Play first hands over this playlist
     * with its current index, or 0 without a playlist. With no bound service, play, pause and stop
     * do nothing. Shuffle toggles between the two modes and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivomex.laguthomasarya.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String eventPrefix = getEventPrefix();
                    String title = getActivityTitleForAnalytics();
                    return;
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this list, previous and next are left to it. Otherwise
                // only the local current index moves and rows are redrawn, so the choice applies
                // the next time play is pressed. isPlayingThisPlaylist being true guarantees
                // audioService is non-null here.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                return;
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                return;
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index stored by onCreateItemContextMenu. An entry with id -1 did
        // not come from a row and goes to the superclass.
        int listIndex = item.getItemId();
        if (listIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int menuGroupId = item.getGroupId();
        switch (menuGroupId) {
            case 1:
                if (ringtoneEnabled) {
                    // On API 23 and later, write-settings permission comes first, then storage
                    // permission; each step remembers the target and row in the pending fields.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, listIndex);
                    } else {
                        requestWriteSettings(1, listIndex);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, listIndex);
                    } else {
                        requestWriteSettings(2, listIndex);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, listIndex);
                    } else {
                        requestWriteSettings(3, listIndex);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(listIndex);
                        if (item2 != null) {
                            String share_text = buildNowPlayingText(item2);
                            // If the built text is empty, the share text falls back to the
                            // listening_to string filled with the app name.
                            if (share_text.length() == 0) {
                                share_text = getString(R.string.listening_to, AppNameResolver.getAppName(this, defaultColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, share_text);
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    return true;
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(listIndex);
                    if (item2 != null) {
                        item2.source.isLiveStream();
                        // The item is remembered before showDialog(3), because onPrepareDialog
                        // reads pendingItem to decide which fetch to start.
                        pendingItem = item2;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(listIndex);
                    if (item2 != null && item2.isCacheable() && !item2.source.isLiveStream()) {
                        // Two separate ids from IdGenerator give the play and load PendingIntents
                        // distinct request codes. PendingIntents with equal intents and the same
                        // request code would otherwise be shared.
                        int cacheRequestCode = IdGenerator.next();
                        Playlist playlist2 = playlist;
                        String title = item2.title;
                        // The play intent carries the row, the playlist id, the manager's prefix,
                        // an optional title, and a PendingIntent that reloads the saved playlist
                        // file. The cache service fires it once the download allows playback.
                        Intent playIntent = new Intent("com.mivomex.laguthomasarya.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivomex.laguthomasarya.extra.TRACK_INDEX", listIndex);
                        playIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
                        if (playlist2 != null) {
                            playIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYLIST_ID", playlist2.id);
                        }
                        String managerPrefix = Audio559167_PlaylistManager.getPackagePrefix();
                        playIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivomex.laguthomasarya.extra.TITLE", title);
                        }
                        String filename = "Audio559167_playlist.json";
                        Intent loadIntent = Audio559167_PlaylistManager.createLoadIntent(this, filename);
                        int requestCode = IdGenerator.next();
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, requestCode, loadIntent, 0);
                        playIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, cacheRequestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise an equivalent
                            // DOWNLOAD intent with the autoplay PendingIntent is started, which
                            // creates the service if needed.
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivomex.laguthomasarya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            String eventPrefix = getEventPrefix();
                            String analyticsTitle = getActivityTitleForAnalytics();
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(listIndex);
                    if (item2 != null && item2.isCacheable() && !item2.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item2.uri);
                        } else {
                            Intent intent = new Intent("com.mivomex.laguthomasarya.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem item2 = playlist.getItem(listIndex);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                }
                return true;
            case 14:
            case 15: {
                playTrack(listIndex);
                String eventPrefix = getEventPrefix();
                String title = getActivityTitleForAnalytics();
                return true;
            }
            case 16:
                // Pause (16) and stop (17) reach the service only when the row is the current
                // index of the playlist the service is playing. For other rows the selection is
                // consumed without effect.
                if (audioService != null) {
                    boolean canPlay = false;
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            canPlay = playlist.isCurrentIndex(listIndex);
                        }
                    }
                    if (canPlay) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                return true;
            case 17:
                if (audioService != null) {
                    boolean canPlay = false;
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            canPlay = playlist.isCurrentIndex(listIndex);
                        }
                    }
                    if (canPlay) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                return true;
            case 18:
                if (audioService != null) {
                    boolean canPlay = false;
                    boolean positionChanged = false;
                    if (playlist != null) {
                        // For the playing row, the player seeks to 0 and the stored progress
                        // resets. For any other row, only the stored progress resets, which needs
                        // the cache service. Rows are redrawn only if something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            canPlay = playlist.isCurrentIndex(listIndex);
                        }
                        if (canPlay) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getItemUri(listIndex), 0);
                            }
                            positionChanged = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getItemUri(listIndex), 0);
                                positionChanged = true;
                            }
                        }
                        if (positionChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                return true;
            case 19:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(listIndex);
                    if (item2 != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(item2.uri);
                        } else {
                            Intent intent = new Intent("com.mivomex.laguthomasarya.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached when groups 1 to 4 are disabled by their flags. The selection is still reported
        // as handled.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken before any receiver is registered in onStart, which uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio559167_activity_title);

        /*
         * Replace the stub with the real controls...
         */
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the music_controls layout. Passing -1 as the inflated id
            // keeps whatever id that layout's root has.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        /*
         * Show the list...
         */
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain the recycler view; later code dereferences recyclerView without
        // checks.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppNameResolver.getDefault(this);
        }

        /*
         * Restore saved state.
         */
        boolean playingTrackInfo = false;
        if (savedInstanceState != null) {
            // Whether the track-info dialog was open, or a fetch was pending, decides whether the
            // playlist is reloaded with no age allowance further down.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            playingTrackInfo = showingTrackInfo;

            // The keys here must match the ones written in onSaveInstanceState, including
            // "LastBad7Html" and "StartProgressWhenActionReady".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                playingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is applied before any service broadcast arrives, so it stays
            // until the service reports otherwise.
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        /*
         * Start playing or display. If expandable, check to see whether a
         * playlist has been saved, and if so use that.
         */
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // If the manager is not already loading, an expandable list is loaded from its saved file
        // and a fixed list is built and shown at once. If a load is already running, for example
        // after recreation, the activity waits for its broadcast and only restarts the refresh
        // animation if expansion is under way.
        if (!Audio559167_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array
					.Audio559167_track_types, R.array.Audio559167_track_files);
            if (playlistExpandable) {
                /*
                 * Check on the refresh status when onCreateOptionsMenu gets called.
                 */
                needRefreshAction = true;
                // maxAge 0 is passed when the track-info dialog was open or being fetched;
                // otherwise 86400000L.
                long maxAge = playingTrackInfo || showingTrackInfo ? 0L : 86400000L;
                startLoadPlaylist(maxAge);
            } else {
                playlist = buildPlaylistFromResources();
                updateListAdapter();
            }
        } else {
            // With no saved state, the flags that were not restored are computed here from the
            // resource arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array
						.Audio559167_track_types, R.array.Audio559167_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio559167_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        /*
         * Set the volume control stream type to STREAM_MUSIC.
         */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Colors start from the theme. onToolbarSwatchReady later reapplies them with the
        // extracted color.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                String progressMessage = getString(R.string.getting_track_info);
                progressDialog.setMessage(progressMessage);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling progress stops the running fetch, forgets the pending item
                        // and removes the dialog so onPrepareDialog starts fresh next time. With
                        // no task, the dialog is left as is.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the action bar with its own icon when shareOnActionBar is
        // set, and removed otherwise.
        if (shareOnActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when needRefreshAction is set. A request made before the
        // menu existed is replayed here through progressPending.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Any running metadata fetch is cancelled, so its callback does not run against a
        // destroyed activity. Service unbinding already happened in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only actions that set itemHandled return true directly. Shuffle items leave it false, so
        // the superclass is still consulted and its answer returned.
        boolean itemHandled = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved first so that updateListAdapter can restore it when
                // the expanded list arrives.
                savePlaylistState();
                startPlaylistExpand();
                String eventPrefix = getEventPrefix();
                String title = getActivityTitleForAnalytics();
                itemHandled = true;
                break;
            }
            case R.id.share: {
                String share_text = "";
                // A prepared service supplies the now-playing text, plus its current item's uri if
                // shareable. Without one, the text is built from the playlist's current item. If
                // both give nothing, the app name is used.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            share_text = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.isShareable()) {
                            if (share_text.length() > 0) {
                                share_text += " ";
                            }
                            share_text += item2.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    share_text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (share_text.length() == 0) {
                    share_text = getString(R.string.listening_to, AppNameResolver.getAppName(this, defaultColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, share_text);
                startActivity(shareIntent);
                itemHandled = true;
                break;
            }
            case R.id.goto_current_track: {
                // This action always reports that there is no current track.
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                itemHandled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                itemHandled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                // The repeat actions need a playlist; without one, the selection falls through to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            default:
                break;
        }
        if (itemHandled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here, with a synchronous commit, keeps the scroll position and current track for
        // the next updateListAdapter.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        switch (id) {
            case 2: {
                // Each section (artist, album, year, stream details, description) shows its
                // heading, divider and text only when the value is non-empty, and is hidden
                // otherwise. The title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView valueText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (valueText != null) {
                        CharSequence text = trackInfoTitle;
                        if (text == null || text.length() == 0) {
                            text = getString(R.string.track_has_no_title);
                        }
                        valueText.setText(text);
                    }

                    /* artist */
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoArtist);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }

                    /* album */
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoAlbum);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }

                    /* year */
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoYear);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }

                    /* shoutcast info */
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoShoutcast);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }

                    /* description */
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoDescription);
                            valueText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog lays out its
                                // text; scrolling before layout would have no height to scroll
                                // into.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            }
            case 3:
                // The fetch depends on the item's kind. Live streams use MetadataFetchTask unless
                // their uri equals lastBadHtml. Assets use AssetMetadataTask on a file descriptor
                // from the app's assets. Anything else uses StreamInfoFetchTask. Each task is kept
                // in metadataTask so that cancel and onDestroy can stop it.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.source.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            Dialogs.AudioCallback listener = new Audio559167$16(this, item);
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            /*
                             * This page failed before; show the track info without metadata.
                             */
                            showTrackInfo(item, AudioResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback listener = new Audio559167$17(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            metadataTask = assetTask;
                            try {
                                String uri = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // The asset path joins folder and uri with a slash, unless the
                                // folder is null or empty. For example, folder "music" and uri
                                // "a.mp3" give "music/a.mp3", and no folder gives "a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // A missing asset clears the fetch state and posts Audio559167$18
                                // for the item instead of leaving the progress dialog waiting.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio559167$18(this, item));
                                }
                            }
                        } else {
                            StreamInfoFetchTask streamTask = new StreamInfoFetchTask(listener);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With nothing pending, the progress dialog is removed and the user told there is
                    // no info, in a posted runnable so that it is not removed while still being prepared.
                    if (handler != null) {
                        handler.post(new Audio559167$19(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu
                .findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry. Repeat defaults to
                // the "off" entry for OFF and any other value.
                int subId = R.id.shuffle_mode_on;
                switch (shuffleMode) {
                    case SEQUENTIAL: {
                        subId = R.id.shuffle_mode_off;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem subItem = shuffleModeMenu.findItem(subId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int subId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        subId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        subId = R.id.repeat_mode_single;
                        break;
                    }
                    case OFF:
                    default: {
                        break;
                    }
                }
                MenuItem subItem = repeatModeMenu.findItem(subId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request codes are the targets set in setSoundWithPermission. An empty result array,
        // as when the request is interrupted, sets nothing. The pending values are cleared in
        // every case afterwards.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable list, the manager's last status decides what happens on return:
        // EXPANDED starts a new expansion, SAVED reloads the file with the same age limit as
        // onCreate, and other statuses do nothing.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio559167_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startLoadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained instance. onPause sets it
        // back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is captured only while it is showing and its view exists.
        // Otherwise the value from the last capture or restore is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The stored player type is read each time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding uses the START action so that the same intent can create the service. The two
        // flags stop a second bind while the first is still connecting.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivomex.laguthomasarya.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection completes asynchronously, and its callback switches the cache file
        // and starts the first sync.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if its field is null. onStop unregisters it and nulls
        // the field, so one start and stop cycle registers each once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivomex.laguthomasarya.broadcast.STATE_CHANGED");
            filter.addAction("com.mivomex.laguthomasarya.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivomex.laguthomasarya.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivomex.laguthomasarya.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivomex.laguthomasarya.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivomex.laguthomasarya.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivomex.laguthomasarya.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivomex.laguthomasarya.Audio559167.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivomex.laguthomasarya.Audio559167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivomex.laguthomasarya.Audio559167.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivomex.laguthomasarya.Audio559167.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivomex.laguthomasarya.Audio559167.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the connections complete, so at first it usually shows the disabled,
        // no_track state until onServiceConnected calls it again.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // An expandable list is saved when the activity stops, unless the manager is already
            // saving.
            if (!Audio559167_PlaylistManager.isSaving(this)) {
                requestSavePlaylist();
            }
        }
        // The sync task is cancelled before the cache service is unbound, and its reference is
        // dropped so a later onPostExecute skips its refresh.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title view and seek bar are dropped so that the next start looks them up
        // again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int defaultColor) {
        // -1 means no toolbar color was found. Only a real color tints the controls' background,
        // but the foreground colors are reapplied either way using defaultColor.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(defaultColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the activity's layout resource.
        setContentView(R.layout.audio_main);
    }
}
