/*
 * Runs an audio playlist screen: a RecyclerView of tracks plus play, pause, previous, next,
 * shuffle, repeat and seek controls that send command intents to a bound AudioService. The
 * playlist is either built in onCreate from four resource arrays or, when expandable, loaded or
 * expanded by a playlist manager service whose local broadcasts replace the playlist field and
 * then sync it with the audio service. Shuffle and repeat modes are kept in a private preferences
 * file and copied onto both this list and the service's list. Services are bound and receivers
 * registered in onStart and released in onStop.
 */
package com.mivomex.laguthomasarya;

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
 * Serves as the click listener for the control buttons and, through refreshPlaylistView, as the
 * adapter's item-click and context-menu listener, so row taps and long presses land in
 * onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio559170 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	protected RecyclerView recyclerView;
	/**
	 * Used by savePlaybackState to record the first fully visible row and by refreshPlaylistView
	 * to scroll back to it.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable asks
	 * it whether a parent screen can be navigated to.
	 */
	private static AndromoActivity.ParentHelper sParentChecker;
	/**
	 * The list on screen; null until built or loaded, so nearly every method checks it. It can be
	 * replaced by the service's instance in onServiceConnected and by manager broadcasts in
	 * PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	/**
	 * Decides in onCreate whether the list is loaded through the playlist manager or built
	 * directly, and gates the reload in onRestart and the save in onStop. Kept across rotation
	 * through the saved instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first place that has both a playlist and a bound service plays track 0 and
	 * clears the flag; an explicit autoPlayTrack takes precedence over it.
	 */
	private boolean autoPlayPending;
	/**
	 * Remembers that the refresh spinner was requested while no refresh menu item existed yet, so
	 * onCreateOptionsMenu can show it once the menu is built.
	 */
	private boolean refreshProgress;
	/**
	 * Whether the refresh action stays in the options menu; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	private boolean resumeFlag;

	static {
		sParentChecker = new AndromoActivity.ParentHelper();
	}

	private static String getEventName() {
		// Lowercases the prefix and joins it with an underscore, giving "audio_event".
		return "Audio".toLowerCase() + "_" + "event";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so the share item sits on the toolbar
				// instead of in the overflow.
				shareItem.setShowAsAction(2);

				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshItem must be captured here because showRefreshProgress and hideRefreshProgress
		// act on it; if progress was requested before the menu existed, refreshProgress replays it
		// now.
		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.refreshProgress) {
				showRefreshProgress();
			}
		} else {
			// Cleared so the progress helpers never touch an item that has been removed from the
			// menu.
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;
		switch (itemId) {
			case R.id.stop:
				if (this.audioService != null) {
					// The action string and class come from the bound service itself, giving an
					// explicit intent; with no bound service the tap does nothing but still counts
					// as handled.
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				// Saves scroll position and player state first, then rebuilds the list from the
				// resource arrays through the manager, which shows the refresh spinner until an
				// expanded or error broadcast arrives.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					// Repeat changes require a playlist here, unlike the shuffle cases above, and
					// pass no message so no toast appears.
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				// This item only reports that there is no current track; it never scrolls the
				// list.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
				// The shared text is chosen in order: a description of the local current item when
				// the service is not prepared, otherwise the service's now-playing text plus the
				// track URI when shareable, and finally the app name.
				final String nothing = "";
				String trackInfo = nothing;
				if (this.audioService == null || !this.audioService.isPrepared()) {
					// An index of -1 means no track is selected, so nothing is described and the
					// app-name fallback below applies.
					if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
						trackInfo = describeTrack(this.playlist.getCurrentItem());
					}
				} else {
					final String nowPlayingText = this.audioService.getNowPlayingText();
					// The placeholder "no track" text is skipped so it is never shared as if it
					// were a title.
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						trackInfo = getString(R.string.listening_to, nowPlayingText);
					}
					final AudioItem nowPlayingItem = this.audioService.getCurrentItem();
					if (nowPlayingItem != null && nowPlayingItem.isShareable()) {
						// Adds a separating space only when text already precedes the URI; with an
						// empty prefix the URI stands alone.
						if (trackInfo.length() > 0) {
							trackInfo += " ";
						}
						trackInfo += nowPlayingItem.uri;
					}
				}
				// Fallback when neither branch produced text, giving the listening_to string
				// formatted with the app name.
				if (trackInfo.length() == 0) {
					trackInfo = getString(R.string.listening_to, AppNameResolver.getAppName(this, this.accentColor));
				}
				// A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
				final Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", trackInfo);
				startActivity(intent);
				handled = true;
				break;
		}
		if (!handled) {
			boolean superHandled;
			superHandled = super.onOptionsItemSelected(item);
			return superHandled;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		SubMenu subMenu;
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem menuItem2 = menu.findItem(R.id.repeat_mode);
		if (menuItem2 != null) {
			SubMenu subMenu2 = menuItem2.getSubMenu();
			if (subMenu2 != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Starts at the OFF entry, which covers RepeatMode.OFF and any other value the
				// switch does not name.
				int repeatMenuId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatMenuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatMenuId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				menuItem2 = subMenu2.findItem(repeatMenuId);
				if (menuItem2 != null) {
					menuItem2.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean openTrackInfo = false;
		super.onCreate(savedInstanceState);
		// Must be set before onStart, which registers every local receiver through this manager.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio559170_activity_title);
		final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id given in their own layout
			// instead of the stub's.
			musicControlsStub.setInflatedId(-1);
			final View musicControlsView = musicControlsStub.inflate();
			// When nothing is inflated the stub is hidden so it takes no space.
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		// Buttons may already be cached from an earlier lookup; refreshPlayPauseButtons performs
		// the same lazy lookup.
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}
		final ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// -1 marks the accent color as unset, so a default is resolved once.
		if (this.accentColor == -1) {
			this.accentColor = AppNameResolver.getDefault(this);
		}
		// Restores the values written in onSaveInstanceState, using the same keys; absent keys
		// give false, null or 0.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved lookup item means the track info request was still running, which later
			// forces a fresh playlist load.
			if (this.gettingTrackItem != null) {
				openTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// Puts the last title back on screen so it survives rotation.
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			// Restored flags are kept if the manager is still loading; otherwise they are
			// recomputed below.
			this.refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// Index of a track to start once the service and playlist are both ready; -1 means
			// none.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		// When the manager is idle, an expandable list is loaded from its saved JSON file and any
		// other list is built directly from the four resource arrays.
		if (!Audio559170_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio559170_track_types, R.array.Audio559170_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// Max age is 0 while a track info dialog is shown or pending, otherwise 86,400,000
				// ms, which is 24 hours.
				startPlaylistLoad((this.showingTrackInfo || openTrackInfo) ? 0L : 86400000L);
			} else {
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio559170/playlist_1000738_622418_559170";
				// The four arrays supply files, titles, descriptions and types; the returned
				// expander is the one that gets configured and built.
				final Playlist.PlaylistExpander filledExpander = expander.fromResources(this, R.array.Audio559170_track_files, R.array.Audio559170_track_titles, R.array.Audio559170_track_descriptions, R.array.Audio559170_track_types);
				filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				filledExpander.shuffleMode = getShuffleMode();
				filledExpander.repeatMode = getRepeatMode();
				// Records the owning class name on the list so it can be told apart from lists
				// built by other screens.
				filledExpander.ownerClassName = getClass().getName();
				playlist = filledExpander.build();
				// With the list built synchronously, the adapter is created or updated right away
				// rather than after a broadcast.
				refreshPlaylistView();
			}
		} else {
			// The manager is already busy, so the list arrives later by broadcast; flags are
			// computed only on a fresh launch, because after rotation the restored values stand.
			if (savedInstanceState == null) {
				final boolean canExpand = Playlist.isExpandable(this, R.array.Audio559170_track_types, R.array.Audio559170_track_files);
				this.needRefreshAction = canExpand;
				this.playlistExpandable = canExpand;
			}
			// Shows the spinner if an expansion is in flight; before the menu exists this only
			// sets refreshProgress.
			if (Audio559170_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
		// screen.
		setVolumeControlStream(3);
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		final WindowManager windowManager = (WindowManager) getSystemService("window");
		final Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}
		// -1 asks applyThemeColors to derive the icon colors from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				// The result code is not consulted; canWriteSettings is checked again, and a
				// pending action resumes only when both pending fields were set.
				if (canWriteSettings()) {
					if (this.pendingWriteType != -1 && this.pendingTrackIndex != -1) {
						setMediaWithPermission(this.pendingWriteType, this.pendingTrackIndex);
					}
				} else {
					// The user did not grant the permission, so the pending sound action is
					// dropped.
					this.pendingWriteType = -1;
					this.pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		if (this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
		this.gettingTrackItem = null;
		this.timeBlinker.stop();
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					// Give the service this list and reset its start position before playing. With no
					// list, the track index sent is 0.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;
					final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					// PLAYER_TYPE 0 matches the value used in onStart and the context-menu play
					// intent.
					intent.putExtra("com.mivomex.laguthomasarya.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service is playing this list it moves to the previous track itself;
				// otherwise only the local current index moves and the rows are redrawn to show
				// the new selection.
				if (isPlayingPlaylist()) {
					startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					// MANUAL tells the playlist the move came from the user rather than from
					// playback finishing.
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
					if (adapter2 != null) {
						adapter2.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes and shows a toast naming the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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
			}
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem audioItem = this.playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with telephony, since setAsSound refuses
			// ringtones without it.
			if (this.ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// Tells the adapter whether this row is the service's current track in this list, so
			// it can choose which playback actions to add.
			PlaylistAdapter.addItemActions(menu, position, audioItem, isPlayingPlaylist() && this.playlist.isCurrentIndex(position));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 6:
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						// Stores the item before showDialog because onPrepareDialog for id 3
						// starts the lookup from gettingTrackItem.
						audioItem.source.isLiveStream();
						this.gettingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 1:
				// Setting a sound needs two grants: write-settings first, checked here, then
				// storage, checked inside setMediaWithPermission; the pending fields carry the
				// action across the system settings screen.
				if (this.ringtoneAllowed) {
					if (canWriteSettings()) {
						setMediaWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if (this.notificationAllowed) {
					if (canWriteSettings()) {
						setMediaWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if (this.alarmAllowed) {
					if (canWriteSettings()) {
						setMediaWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4:
				if (this.shareAllowed) {
					// An error id of 0 means no error; only one of the toast or the share intent
					// is produced.
					int errorMessageId = 0;
					Intent shareIntent = null;
					if (this.playlist != null) {
						AudioItem audioItem2 = this.playlist.getItem(position);
						if (audioItem2 != null) {
							String trackInfo = describeTrack(audioItem2);
							if (trackInfo.length() == 0) {
								trackInfo = getString(R.string.listening_to, AppNameResolver.getAppName(this, this.accentColor));
							}
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", trackInfo);
						} else {
							errorMessageId = R.string.error_could_not_get_selected_item;
						}
					} else {
						errorMessageId = R.string.error_no_playlist;
					}
					if (errorMessageId != 0) {
						Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 11:
				// Download-then-play: a play intent for this row is wrapped in a PendingIntent and
				// handed to the cache service, which fires it once the download allows playback.
				if (this.playlist != null) {
					final AudioItem audioItem3 = this.playlist.getItem(position);
					if (audioItem3 != null && audioItem3.isCacheable() && !audioItem3.source.isLiveStream()) {
						// A fresh request code keeps separate requests from matching, and so
						// replacing, each other's PendingIntent.
						final int id = IdGenerator.next();
						final Playlist playlist = this.playlist;
						final String trackTitle = audioItem3.title;
						final Intent intent = new Intent("com.mivomex.laguthomasarya.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivomex.laguthomasarya.extra.TRACK_INDEX", position);
						intent.putExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							intent.putExtra("com.mivomex.laguthomasarya.extra.PLAYLIST_ID", playlist.id);
						}
						intent.putExtra("com.mivomex.laguthomasarya.extra.PLAYLIST_MANAGER_PREFIX", Audio559170_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							intent.putExtra("com.mivomex.laguthomasarya.extra.TITLE", trackTitle);
						}
						// A nested PendingIntent that loads the saved playlist file is sent along
						// so the list can be reloaded when the play intent fires.
						final Intent loadIntent = Audio559170_PlaylistManager.createLoadIntent(this, "Audio559170_playlist.json");
						intent.putExtra("com.mivomex.laguthomasarya.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						final PendingIntent playIntent = PendingIntent.getService(this, id, intent, 0);
						if (playIntent != null) {
							// With the cache service bound the call is direct; otherwise the same
							// request is sent as a DOWNLOAD intent carrying the URI, the autoplay
							// flag and the play intent.
							if (this.audioCacheService != null) {
								this.audioCacheService.download(audioItem3.uri, false, true, playIntent);
							} else {
								Intent serviceIntent = new Intent("com.mivomex.laguthomasarya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI", audioItem3.uri);
								serviceIntent.putExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY_INTENT", playIntent);
								startService(serviceIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Plain download with autoplay false, using the same bound-or-intent choice as the
				// download-and-play case.
				if (this.playlist != null) {
					final AudioItem audioItem3 = this.playlist.getItem(position);
					if (audioItem3 != null && audioItem3.isCacheable() && !audioItem3.source.isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.downloadFile(audioItem3.uri);
						} else {
							final Intent serviceIntent2 = new Intent("com.mivomex.laguthomasarya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent2.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI", audioItem3.uri);
							serviceIntent2.putExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY", false);
							startService(serviceIntent2);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs a bound cache service; there is no intent fallback here.
				if (this.playlist != null && this.audioCacheService != null) {
					final AudioItem audioItem3 = this.playlist.getItem(position);
					if (audioItem3 != null) {
						this.audioCacheService.cancelDownload(audioItem3.uri);
					}
				}
				break;
			case 14:
			case 15:
				// Groups 14 and 15 both start playback of the row from the beginning.
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 19:
				// Deletes the cached copy either directly or through a DELETE intent to the cache
				// service.
				if (this.playlist != null) {
					final AudioItem audioItem3 = this.playlist.getItem(position);
					if (audioItem3 != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteFile(audioItem3.uri);
						} else {
							final Intent serviceIntent2 = new Intent("com.mivomex.laguthomasarya.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent2.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI", audioItem3.uri);
							startService(serviceIntent2);
						}
					}
				}
				break;
			case 16:
				// Pause and stop act only when the row is the service's current track in this
				// list. Auto-resume is turned off and the start position reset before the command.
				if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoPlay(false);
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoPlay(false);
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			case 18:
				// Resets saved progress for a row: for the current track of this list the service
				// also seeks to 0; otherwise only the cache record is reset, which needs the cache
				// service.
				if (this.audioService != null && this.playlist != null) {
					boolean cleared = false;
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress2(this.playlist.getItemUri(position), 0);
						}
						cleared = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setProgress2(this.playlist.getItemUri(position), 0);
						cleared = true;
					}
					// Rows are redrawn only when something was actually reset.
					if (cleared) {
						final RecyclerView.Adapter adapter3 = this.recyclerView.getAdapter();
						if (adapter3 != null) {
							adapter3.notifyDataSetChanged();
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int background, int popupTheme) {
		if (background != -1) {
			this.toolbarColor = background;
			final LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(popupTheme);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Reads the repeat mode from the private preferences file; an unset key yields OFF. valueOf
	 * never returns null, so the fallbacks below run only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		final SharedPreferences sharedPrefs = getPrefs();
		Playlist.RepeatMode prefsRepeatMode = null;
		if (sharedPrefs != null) {
			prefsRepeatMode = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (prefsRepeatMode == null) {
			if (this.playlist != null) {
				prefsRepeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				prefsRepeatMode = this.audioService.getRepeatMode();
			} else {
				prefsRepeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return prefsRepeatMode;
	}

	/**
	 * Same lookup for shuffle: preferences first with SEQUENTIAL as default, then the local list,
	 * then the service.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		final SharedPreferences sharedPrefs = getPrefs();
		Playlist.ShuffleMode prefsOrder = null;
		if (sharedPrefs != null) {
			prefsOrder = Playlist.ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (prefsOrder == null) {
			if (this.playlist != null) {
				prefsOrder = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				prefsOrder = this.audioService.getShuffleMode();
			} else {
				prefsOrder = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return prefsOrder;
	}

	/**
	 * Tints the shuffle button: SEQUENTIAL uses the inactive color with the plain icon, SHUFFLE
	 * the active color. The default branch applies its own tint and returns early.
	 */
	private void updateShuffleButton(final Playlist.ShuffleMode order) {
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (order) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.inactiveColor;
					break;
				case SHUFFLE:
					color = this.activeColor;
					break;
				default:
					shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shows the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise; OFF is tinted
	 * inactive and both repeating modes active.
	 */
	private void updateRepeatButton(final Playlist.RepeatMode repeatMode) {
		final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.inactiveColor;
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.activeColor;
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = this.activeColor;
					break;
				default:
					repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			// SRC_IN keeps the icon's shape and replaces its color with the chosen tint.
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a repeat mode everywhere it is held: the service, the local list, the button and the
	 * preferences file; commit writes synchronously so the next getRepeatMode reads the new value.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		updateRepeatButton(repeatMode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies a shuffle mode to the local list and the service's list, shuffling each when SHUFFLE
	 * is chosen, then updates the button and saves the mode.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode playOrder, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = playOrder;
			if (playOrder == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		if (this.audioService != null) {
			final Playlist thatPlaylist = this.audioService.getPlaylist();
			if (thatPlaylist != null) {
				thatPlaylist.shuffleMode = playOrder;
				// The service's list is reshuffled only when there is no local list or its order
				// differs from the local one.
				if (playOrder == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !thatPlaylist.hasSameOrder(this.playlist))) {
					thatPlaylist.shuffle();
				}
			}
		}
		updateShuffleButton(playOrder);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", playOrder.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Private preferences file for the shuffle and repeat modes; scroll position and player state
	 * go to getPreferences(0) instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivomex.laguthomasarya.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reuses one Toast so quick repeated mode changes update the same message instead of queuing
	 * several.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Permission request codes equal the setAs values 1 to 3 passed to requestPermissions, so
	 * onRequestPermissionsResult can tell which sound was being set.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int ALARM_PERMISSION_REQUEST = 3;
	/**
	 * Dialog ids 2 and 3 match the literal ids used by showDialog, onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	int accentColor = -1;
	private int activeColor;
	/**
	 * Set from the AutoPlayTrack extra and reset to -1 once consumed by onServiceConnected or
	 * refreshPlaylistView.
	 */
	private int autoPlayTrack;
	private Toast toast;
	/**
	 * Sound action (1 ringtone, 2 notification, 3 alarm) and row waiting for a permission; -1 in
	 * both means none, and every completion or cancel path resets them.
	 */
	private int pendingWriteType;
	private int pendingTrackIndex;
	/**
	 * True while the track info dialog is meant to be open; saved and restored so the dialog
	 * content can be rebuilt after rotation.
	 */
	boolean showingTrackInfo;
	/**
	 * isStatusChanged compares a live stream's URI with this; here it is only assigned from saved
	 * state.
	 */
	volatile String lastBadHtml;
	/**
	 * The fields below hold the track info dialog's content, written by showTrackInfo and carried
	 * across rotation in the saved state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Last text put in the title view; restored in onCreate and compared with the "no track"
	 * string to decide whether to replace it.
	 */
	private String statusText;
	private View trackInfoView;
	private int toolbarColor;
	private PlayerType playerMode;
	/**
	 * Set while a bind is pending so onStart does not bind twice; cleared in onStop after
	 * unbinding.
	 */
	private boolean audioServiceStarting;
	private boolean audioServiceBound;
	/**
	 * Taken from the binder in onServiceConnected and dropped in onDestroy; unbinding in onStop
	 * only clears audioServiceBound.
	 */
	private AudioService audioService;
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	private boolean shareAllowed;
	private boolean shareMenuEnabled;
	private SeekBar seekBar;
	/**
	 * Which visibility the next blink tick applies to the current-time text.
	 */
	private boolean timeBlinkVisible;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Blinks the current-time text while playback of this list is paused.
	 */
	private BlinkTimer timeBlinker;
	private LocalBroadcastManager broadcastManager;
	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;
	private CacheBinding cacheLoader;
	private CacheSyncTask cacheSyncTask;
	private int inactiveColor;
	/**
	 * Created during construction, so it posts to the thread that builds the activity, the main
	 * thread.
	 */
	private final Handler mainHandler;
	private int rotation;
	AudioItem gettingTrackItem;
	TrackInfoTask metadataTask;
	private MenuItem refreshItem;
	private ServiceConnection audioServiceConnection;
	private ServiceConnection cacheServiceConnection;
	private Runnable progressUpdater;

	{
		this.autoPlayTrack = -1;
		this.pendingWriteType = -1;
		this.pendingTrackIndex = -1;
		this.toast = null;
		this.timeBlinkVisible = false;
		// Both colors start at the same constant until applyThemeColors replaces them.
		this.activeColor = -536870913;
		this.inactiveColor = -536870913;
		// Every context-menu feature starts enabled.
		this.ringtoneAllowed = true;
		this.notificationAllowed = true;
		this.alarmAllowed = true;
		this.shareAllowed = true;
		this.shareMenuEnabled = true;
		this.audioServiceBound = false;
		this.audioServiceStarting = false;
		this.playerMode = PlayerType.STREAM;
		this.audioServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName className, final IBinder service) {
				Audio559170.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
				Audio559170.this.audioServiceBound = true;
				Audio559170.this.refreshPlaybackUi();
				if (Audio559170.this.audioService != null && Audio559170.this.isPlayingPlaylist() && Audio559170.this.audioService.getState() == AudioService.PlaybackState.Paused) {
					if (Audio559170.this.timeBlinker != null) {
						Audio559170.this.timeBlinker.start();
					}
				}
				if (Audio559170.this.playlist != null && Audio559170.this.audioService != null) {
					final Playlist thatPlaylist = Audio559170.this.audioService.getPlaylist();
					// An empty or missing service list is replaced by ours without starting
					// playback.
					if (thatPlaylist == null || thatPlaylist.size() == 0) {
						Audio559170.this.audioService.setPlaylist(Audio559170.this.playlist);
						Audio559170.this.audioService.startPosition = 0;
						Audio559170.this.audioService.setAutoPlay(false);
					} else if (Audio559170.this.playlist.isSamePlaylist(thatPlaylist)) {
						Audio559170.this.playlist = thatPlaylist;
						Audio559170.this.audioService.startPosition = 0;
						Audio559170.this.audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) Audio559170.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(thatPlaylist);
						}
					}
					// An explicit track index wins over autoPlayPending; both are cleared once
					// used.
					if (Audio559170.this.autoPlayTrack >= 0) {
						Audio559170.this.playTrackAt(Audio559170.this.autoPlayTrack);
						Audio559170.this.autoPlayTrack = -1;
						Audio559170.this.autoPlayPending = false;
					} else if (Audio559170.this.autoPlayPending) {
						Audio559170.this.playTrackAt(0);
						Audio559170.this.autoPlayPending = false;
					}
				}
				// Re-tints after binding because getShuffleMode and getRepeatMode may fall back to
				// the service.
				Audio559170.this.updateShuffleButton(Audio559170.this.getShuffleMode());
				Audio559170.this.updateRepeatButton(Audio559170.this.getRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(final ComponentName className) {
				// Only the flag changes; audioService keeps its reference until onDestroy.
				Audio559170.this.audioServiceBound = false;
			}
		};
		this.cacheServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName className, final IBinder service) {
				Audio559170.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
				Audio559170.this.audioCacheBound = true;
				Audio559170.this.audioCacheService.switchTo("audio_cache.dat");
				Audio559170.this.audioCacheService.mergeAndDelete("Audio559170_cache.dat");
				Audio559170.this.startCacheSync();
			}

			@Override
			public final void onServiceDisconnected(final ComponentName className) {
				Audio559170.this.audioCacheBound = false;
				// The cache-service reference itself is left in place; only the flag and the
				// loader are reset.
				Audio559170.this.cacheLoader = null;
			}
		};
		this.timeBlinker = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if (Audio559170.this.timeCurrentView != null) {
					if (Audio559170.this.timeBlinkVisible) {
						Audio559170.this.timeCurrentView.setVisibility(View.VISIBLE);
					} else {
						Audio559170.this.timeCurrentView.setVisibility(View.INVISIBLE);
					}
					Audio559170.this.timeBlinkVisible = !Audio559170.this.timeBlinkVisible;
				}
			}
		});
		this.mainHandler = new Handler();
		this.rotation = -1;
		this.progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (Audio559170.this.audioService != null) {
					if (Audio559170.this.seekBar != null) {
						final int dur = Audio559170.this.audioService.getCurrentPosition();
						if (dur != -1) {
							Audio559170.this.seekBar.setProgress(dur);
							Audio559170.this.setTimeCurrentText(TimeFormatter.format(dur));
						} else {
							// A -1 position is passed to setProgress, which ProgressBar clamps to
							// its minimum, and the time reads "0:00".
							Audio559170.this.seekBar.setProgress(dur);
							Audio559170.this.setTimeCurrentText("0:00");
						}
						if (Audio559170.this.audioService.isPlaying()) {
							Audio559170.this.seekBar.postDelayed(Audio559170.this.progressUpdater, 1000L);
						}
					}
				}
			}
		};
	}

	@Override
	protected boolean isParentReachable() {
		return Audio559170.sParentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	private boolean isPlayingPlaylist() {
		// The central check that the service is playing this screen's list; controls and receivers
		// use it to decide between commanding the service and acting locally.
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Builds the share text for one item, always wrapped in the listening_to string, even when the
	 * inner text is empty. With no title the text is the URI alone.
	 */
	private String describeTrack(final AudioItem audioItem) {
		String trackInfo = "";
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				final String trackArtist = audioItem.artist;
				final String trackAlbum = audioItem.album;
				final String trackYear = audioItem.year;
				final boolean hasTrackArtist = trackArtist != null && trackArtist.length() > 0;
				final boolean hasTrackAlbum = trackAlbum != null && trackAlbum.length() > 0;
				final boolean hasTrackYear = trackYear != null && trackYear.length() > 0;
				// Adds details in brackets in the order artist, album, year. Example: title
				// "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
				if (hasTrackArtist || hasTrackAlbum || hasTrackYear) {
					String albumArtist = trackTitle + " (";
					if (hasTrackArtist) {
						albumArtist += trackArtist;
						if (hasTrackAlbum) {
							albumArtist = albumArtist + ", " + trackAlbum;
						}
						if (hasTrackYear) {
							albumArtist = albumArtist + ", " + trackYear;
						}
					} else if (hasTrackAlbum) {
						albumArtist += trackAlbum;
						if (hasTrackYear) {
							albumArtist = albumArtist + ", " + trackYear;
						}
					} else {
						// Reached only when the year is the sole detail, giving for example "Song
						// (1999)".
						albumArtist = albumArtist + trackYear;
					}
					trackTitle = albumArtist + ")";
				}
				// Shareable items get the URI appended after a space.
				if (audioItem.isShareable()) {
					trackInfo = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + audioItem.uri;
				} else {
					trackInfo = trackTitle;
				}
			} else {
				final String streamUrl = audioItem.uri;
				if (streamUrl != null && streamUrl.length() > 0) {
					trackInfo = audioItem.uri;
				}
			}
		}
		return this.getString(R.string.listening_to, trackInfo);
	}

	/**
	 * Records the pending action, then runs it at once if storage permission is granted (0 is
	 * PERMISSION_GRANTED), shows a rationale dialog if Android asks for one, or requests the
	 * permission directly.
	 */
	private void setMediaWithPermission(final int setAs, final int trackIndex) {
		this.pendingWriteType = setAs;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
			// Maps menu actions to RingtoneManager types: 1 to ringtone (1), 2 to notification
			// (2), 3 to alarm (4).
			switch (setAs) {
				case 1:
					this.setAsSound(trackIndex, 1);
					break;
				case 2:
					this.setAsSound(trackIndex, 2);
					break;
				case 3:
					this.setAsSound(trackIndex, 4);
					break;
				default:
					break;
			}
			this.pendingWriteType = -1;
			this.pendingTrackIndex = -1;
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
			this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface dialog, final int whichButton) {
					// -1 is the dialog's positive button and -2 its negative; the request code
					// passed is pendingWriteType, which equals setAs.
					switch (whichButton) {
						case -1:
							ActivityCompat.requestPermissions(Audio559170.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio559170.this.pendingWriteType);
							break;
						default:
							Audio559170.this.pendingWriteType = -1;
							Audio559170.this.pendingTrackIndex = -1;
							break;
						case -2:
							Audio559170.this.pendingWriteType = -1;
							Audio559170.this.pendingTrackIndex = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialog) {
					Audio559170.this.pendingWriteType = -1;
					Audio559170.this.pendingTrackIndex = -1;
				}
			});
		} else {
			// The request code is setAs, so onRequestPermissionsResult maps 1, 2 and 3 back to the
			// sound type.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, setAs);
		}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_PERMISSION_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_PERMISSION_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingWriteType = -1;
        pendingTrackIndex = -1;
    }

	/**
	 * Stores the pending action and asks the user to open the system write-settings screen for
	 * this app; the answer comes back through onActivityResult with request code 50.
	 */
	private void requestWriteSettingsPermission(final int setAs, final int trackIndex) {
		this.pendingWriteType = setAs;
		this.pendingTrackIndex = trackIndex;
		String messageText = this.getString(R.string.write_settings_permission_request);
		this.showPermissionDialog(messageText, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case -2:
						Audio559170.this.pendingWriteType = -1;
						Audio559170.this.pendingTrackIndex = -1;
						break;
					case -1:
						final Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						settingsIntent.setData(Uri.parse("package:com.mivomex.laguthomasarya"));
						Audio559170.this.startActivityForResult(settingsIntent, 50);
						break;
					default:
						Audio559170.this.pendingWriteType = -1;
						Audio559170.this.pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				Audio559170.this.pendingWriteType = -1;
				Audio559170.this.pendingTrackIndex = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		// Before API 23 no runtime grant exists for system settings, so writing is allowed.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * the dialog goes to the cancel listener.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// 0 is PHONE_TYPE_NONE; a missing TelephonyManager is treated as having telephony.
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio559170_activity_title);
	}

	/**
	 * Sets activeColor and inactiveColor and tints the controls. -1 derives a contrast color from
	 * the toolbar theme's background; if the theme attribute is missing, activeColor keeps its
	 * previous value.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, toolbarTheme));
				this.activeColor = color;
			}
		} else {
			this.activeColor = color;
		}
		// Inactive starts equal to active and is muted against the toolbar background only when
		// the theme attribute exists.
		this.inactiveColor = this.activeColor;
		final int toolbarTheme2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme2 != 0) {
			this.inactiveColor = ThemeUtils.getMutedColor(ThemeUtils.getBackgroundColor(this, toolbarTheme2), this.activeColor);
		}
		final ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.activeColor);
		}
		final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.activeColor);
		}
		final ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Mode indicators start in the inactive color; updateShuffleButton and updateRepeatButton
		// later switch them to active when a mode is on.
		final ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.activeColor);
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Saves the first fully visible row, with -1 (no such row) stored as 0, plus the list's player
	 * state and current index, into the activity's own preferences.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			final SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				final SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", position);
					if (this.playlist != null) {
						prefsEditor.putString("playerState", this.playlist.playerState.name());
						prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	private void refreshPlayPauseButtons(final boolean playing) {
		// Pause shows only while playing this screen's list; the play and pause buttons are shown
		// one at a time, never both.
		final boolean showPause = playing && this.isPlayingPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets a track as system sound through SetRingtoneService, which receives the item, the list
	 * folder and the RingtoneManager type. External storage must be mounted, live streams are
	 * refused, and ringtones need telephony.
	 */
	private void setAsSound(final int trackIndex, final int setAs) {
		final String state = Environment.getExternalStorageState();
		if ("mounted".equals(state)) {
			AudioItem audioItem = null;
			if (this.playlist != null) {
				if (this.playlist.isValidIndex(trackIndex)) {
					audioItem = this.playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (!audioItem.source.isLiveStream()) {
						if (this.hasTelephony() || setAs != RingtoneManager.TYPE_RINGTONE) {
							final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.mivomex.laguthomasarya.SetRingtoneService.AUDIO_ITEM", audioItem);
							serviceIntent.putExtra("com.mivomex.laguthomasarya.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							serviceIntent.putExtra("com.mivomex.laguthomasarya.SetRingtoneService.RINGTONE_TYPE", setAs);
							startService(serviceIntent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						final String typeName = this.getSoundTypeName(setAs);
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			final String typeName = this.getSoundTypeName(setAs);
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to a display name; callers pass 1, 2 or 4, and any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(final int soundType) {
		int soundTypeNameId;
		switch (soundType) {
			case 1:
				soundTypeNameId = R.string.ringtone;
				break;
			case 4:
				soundTypeNameId = R.string.alarm_sound;
				break;
			case 2:
				soundTypeNameId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return this.getString(soundTypeNameId);
	}

	/**
	 * Selects the track locally, then, if the adapter has the item and the service is bound, gives
	 * the service this list and sends a play intent for that index.
	 */
	private void playTrackAt(final int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		final AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoPlay(false);
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivomex.laguthomasarya.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Forces the next setTrackTitle to look the view up again.
			this.trackTitleView = null;
			// If the service is not bound, the play intent is also used to bind it, and
			// onServiceConnected refreshes the controls; otherwise they are refreshed now.
			if (!this.audioServiceBound) {
				this.audioServiceStarting = true;
				this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the saved state still holds the
	 * latest title.
	 */
	private void setTrackTitle(final String trackTitle) {
		this.statusText = trackTitle;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(trackTitle);
		}
	}

	private void setTimeCurrentText(final String timeText) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(timeText);
		}
	}

	private void setTimeTotalText(final String timeText) {
		if (this.timeTotalView == null) {
			this.timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (this.timeTotalView != null) {
			this.timeTotalView.setText(timeText);
		}
	}

	/**
	 * Syncs the control bar with the service. The seek bar is looked up each call because onStop
	 * clears it; when the service is not playing this list, everything resets to an idle "no
	 * track" state.
	 */
	private void refreshPlaybackUi() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService == null || !this.isPlayingPlaylist()) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.refreshPlayPauseButtons(false);
				this.setTimeCurrentText("0:00");
				this.setTimeTotalText("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopTimeBlink();
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			this.seekBar.setEnabled(true);
			if (this.audioService.isPrepared()) {
				this.seekBar.setMax(this.audioService.getDuration());
				// Replaces the title only when none is shown or it is still the "no track"
				// placeholder.
				if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}
				final int dur = this.audioService.getCurrentPosition();
				if (dur != -1) {
					this.seekBar.setProgress(dur);
					this.setTimeCurrentText(TimeFormatter.format(dur));
				} else {
					this.seekBar.setProgress(0);
					this.setTimeCurrentText("0:00");
				}
				final int duration = this.audioService.getDuration();
				this.setTimeTotalText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
				// Starts the once-a-second position updater only while playing.
				if (this.audioService.isPlaying()) {
					this.seekBar.postDelayed(this.progressUpdater, 1000L);
				}
			} else {
				this.seekBar.setProgress(0);
			}
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// fromUser filters out the programmatic setProgress calls made by the updater
					// and receivers; seeking is sent only when the service plays this list.
					if (fromUser && Audio559170.this.audioService != null) {
						if (Audio559170.this.isPlayingPlaylist()) {
							Audio559170.this.audioService.seekTo(progress);
						}
						Audio559170.this.setTimeCurrentText(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			this.refreshPlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * Stops the blink and leaves the time visible; does nothing until the time view has been
	 * looked up.
	 */
	private void stopTimeBlink() {
		if (this.timeBlinker != null) {
			if (this.timeCurrentView != null) {
				this.timeBlinker.stop();
				this.timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onItemClick(int index) {
		// A negative index means no valid row, so the tap is ignored.
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	// Hands a freshly loaded playlist to the audio service, keeping the current track when the service plays an equivalent list.
	private void syncWithService(final Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state before replacing the service's
				// list.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the file exists at the
	 * path the cache service gives for it.
	 */
	private boolean isCachedFileAvailable(final String fileName) {
		return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Applies audio service broadcasts to the controls, ignoring every broadcast while the service
	 * is not playing this screen's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!Audio559170.this.isPlayingPlaylist()) {
				return;
			}
			if ("com.mivomex.laguthomasarya.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.mivomex.laguthomasarya.extra.STATE");
				intent.getIntExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the name of an AudioService.PlaybackState value.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Paused:
						Audio559170.this.refreshPlayPauseButtons(false);
						if (Audio559170.this.timeBlinker != null) {
							Audio559170.this.timeBlinker.start();
						}
						break;
					case Preparing:
						if (Audio559170.this.audioService != null) {
							Audio559170.this.setTrackTitle(Audio559170.this.audioService.getNowPlayingText());
						}
						Audio559170.this.refreshPlayPauseButtons(true);
						Audio559170.this.stopTimeBlink();
						if (Audio559170.this.seekBar != null) {
							Audio559170.this.seekBar.setProgress(0);
						}
						Audio559170.this.setTimeCurrentText("0:00");
						break;
					case Playing:
						Audio559170.this.refreshPlaybackUi();
						Audio559170.this.refreshPlayPauseButtons(true);
						Audio559170.this.stopTimeBlink();
						break;
					// On stop the position resets and a real title is cleared, while the "no
					// track" placeholder is left as it is.
					case Stopped:
						if (Audio559170.this.seekBar == null) {
							Audio559170.this.seekBar = (SeekBar) Audio559170.this.findViewById(R.id.seekbar);
						}
						if (Audio559170.this.seekBar != null) {
							Audio559170.this.seekBar.setProgress(0);
						}
						Audio559170.this.setTimeCurrentText("0:00");
						Audio559170.this.refreshPlayPauseButtons(false);
						Audio559170.this.stopTimeBlink();
						if (Audio559170.this.statusText != null && !Audio559170.this.statusText.equals(Audio559170.this.getString(R.string.no_track))) {
							Audio559170.this.setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after any state change so the playing row's look follows the
				// state.
				final RecyclerView.Adapter adapter = Audio559170.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivomex.laguthomasarya.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio559170.this.seekBar != null) {
					final int position = intent.getIntExtra("com.mivomex.laguthomasarya.extra.SEEK_POSITION", 0);
					Audio559170.this.seekBar.setProgress(position);
					Audio559170.this.setTimeCurrentText(TimeFormatter.format(position));
				}
			} else if ("com.mivomex.laguthomasarya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivomex.laguthomasarya.extra.NOW_PLAYING_TEXT");
				// Empty text shows the placeholder; while stopped with a real title showing, the
				// title is cleared instead of replaced.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = Audio559170.this.getString(R.string.no_track);
				} else if (Audio559170.this.audioService != null && Audio559170.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio559170.this.statusText != null && !Audio559170.this.statusText.equals(Audio559170.this.getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				Audio559170.this.setTrackTitle(nowPlayingText);
			} else if (!"com.mivomex.laguthomasarya.broadcast.TRACK_CHANGED".equals(action)) {
				if ("com.mivomex.laguthomasarya.broadcast.ERROR".equals(action)) {
					final String errorMessage = intent.getStringExtra("com.mivomex.laguthomasarya.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						Audio559170.this.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.mivomex.laguthomasarya.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivomex.laguthomasarya.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED both install the manager's current
	 * list with the saved modes and sync it with the service; only LOADED saves it again and
	 * refreshes the controls.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivomex.laguthomasarya.Audio559170.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, because it compares the
				// service's list with the previous local list.
				final boolean audioServiceRunning = Audio559170.this.audioService != null && (Audio559170.this.audioService.getPlaylist() == null || Audio559170.this.audioService.getPlaylist().isSamePlaylist(Audio559170.this.playlist));
				final Playlist.RepeatMode currentRepeat = Audio559170.this.getRepeatMode();
				final Playlist.ShuffleMode currentShuffle = Audio559170.this.getShuffleMode();
				final Playlist loadedPlaylist = Audio559170_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio559170.this.playlist = loadedPlaylist;
					Audio559170.this.playlist.repeatMode = currentRepeat;
					Audio559170.this.playlist.shuffleMode = currentShuffle;
					Audio559170.this.syncWithService(Audio559170.this.playlist);
					Audio559170.this.refreshPlaylistView();
					Audio559170.this.updateShuffleButton(Audio559170.this.getShuffleMode());
					Audio559170.this.updateRepeatButton(Audio559170.this.getRepeatMode());
					Audio559170.this.savePlaylist();
					if (audioServiceRunning) {
						Audio559170.this.audioService.setPlaylist(Audio559170.this.playlist);
						Audio559170.this.audioService.startPosition = 0;
					}
					Audio559170.this.refreshPlaybackUi();
					if (Audio559170.this.audioService != null && Audio559170.this.isPlayingPlaylist() && Audio559170.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio559170.this.timeBlinker != null) {
						Audio559170.this.timeBlinker.start();
					}
				}
			} else if ("com.mivomex.laguthomasarya.Audio559170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or too old saved list is rebuilt from resources.
				Audio559170.this.expandPlaylist();
			} else if ("com.mivomex.laguthomasarya.Audio559170.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean audioServiceRunning = Audio559170.this.audioService != null && (Audio559170.this.audioService.getPlaylist() == null || Audio559170.this.audioService.getPlaylist().isSamePlaylist(Audio559170.this.playlist));
				final Playlist.RepeatMode currentRepeat = Audio559170.this.getRepeatMode();
				final Playlist.ShuffleMode currentShuffle = Audio559170.this.getShuffleMode();
				final Playlist loadedPlaylist = Audio559170_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio559170.this.playlist = loadedPlaylist;
					Audio559170.this.playlist.repeatMode = currentRepeat;
					Audio559170.this.playlist.shuffleMode = currentShuffle;
					Audio559170.this.syncWithService(Audio559170.this.playlist);
					Audio559170.this.refreshPlaylistView();
					Audio559170.this.updateShuffleButton(Audio559170.this.getShuffleMode());
					Audio559170.this.updateRepeatButton(Audio559170.this.getRepeatMode());
					if (audioServiceRunning) {
						Audio559170.this.audioService.setPlaylist(Audio559170.this.playlist);
						Audio559170.this.audioService.startPosition = 0;
					}
				}
				// The spinner is hidden even when the manager returned no list.
				Audio559170.this.hideRefreshProgress();
			} else if ("com.mivomex.laguthomasarya.Audio559170.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivomex.laguthomasarya.Audio559170.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.STATUS");
				if (status != null) {
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						default:
							break;
						// Only an expansion error ends the spinner; loading and saving errors are
						// ignored here.
						case ERROR_EXPANDING:
							Audio559170.this.hideRefreshProgress();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	/**
	 * Places the list in the manager's static slot before starting the SAVE action, which writes
	 * it under the given file name.
	 */
	private void savePlaylist() {
		final Intent saveIntent = new Intent("com.mivomex.laguthomasarya.Audio559170.PlaylistManager.action.SAVE", null, this, Audio559170_PlaylistManager.class);
		saveIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", "Audio559170_playlist.json");
		Audio559170_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(saveIntent);
	}

	private boolean isStatusChanged(final String html) {
		// Null gives false; any other value counts as changed unless it equals lastBadHtml.
		return html != null && !html.equals(this.lastBadHtml);
	}

	/**
	 * Puts an empty, configured list into the manager and sends the resource array ids for it to
	 * fill; the manager saves after expanding. The spinner stays until an EXPANDED or ERROR
	 * broadcast.
	 */
	private void expandPlaylist() {
		final Intent expandIntent = new Intent("com.mivomex.laguthomasarya.Audio559170.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio559170_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio559170/playlist_1000738_622418_559170";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio559170_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio559170_track_files);
		expandIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio559170_track_titles);
		expandIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio559170_track_descriptions);
		expandIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio559170_track_types);
		expandIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", "Audio559170_playlist.json");
		expandIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(expandIntent);
		this.showRefreshProgress();
	}

	/**
	 * Asks the manager to read the saved file if it is younger than maxAgeMillis; the answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		final Intent loadIntent = new Intent("com.mivomex.laguthomasarya.Audio559170.PlaylistManager.action.LOAD", null, this, Audio559170_PlaylistManager.class);
		loadIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", "Audio559170_playlist.json");
		loadIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(loadIntent);
	}

	/**
	 * Brings the list's cache records into line once both the list and the cache service are
	 * there.
	 */
	private void startCacheSync() {
		if (this.playlist != null && this.audioCacheService != null) {
			this.cacheSyncTask = new CacheSyncTask();
			// The task reads the activity fields from its background thread, so the reference is
			// set before execute.
			this.cacheSyncTask.activity = this;
			this.cacheSyncTask.execute();
		}
	}

	/**
	 * Creates the adapter once, with this activity as all three listeners, then only swaps the
	 * list in. It then starts a cache sync, restores the saved scroll row and runs any pending
	 * auto-play.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio559170));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		this.startCacheSync();
		final SharedPreferences prefs = this.getPreferences(0);
		if (prefs != null) {
			final int currentIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(currentIndex);
			}
		}
		if (this.playlist != null && this.audioService != null) {
			boolean listsMatch;
			if (this.autoPlayTrack >= 0) {
				listsMatch = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on a different
				// list. For example, autoPlayTrack 2 with the service paused on this same list
				// plays nothing, yet the request is still cleared.
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !listsMatch)) {
					this.playTrackAt(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
				this.autoPlayPending = false;
			} else if (this.autoPlayPending) {
				listsMatch = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !listsMatch)) {
					this.playTrackAt(0);
				}
				this.autoPlayPending = false;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			default:
				return super.onCreateDialog(id);
			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						if (Audio559170.this.metadataTask != null) {
							// Cancelling stops the lookup and removes the dialog, so the next
							// showDialog(3) builds a fresh one and onPrepareDialog runs again.
							Audio559170.this.metadataTask.cancel(true);
							Audio559170.this.metadataTask = null;
							Audio559170.this.gettingTrackItem = null;
							Audio559170.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
				// text and scroll views.
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
				return alertBuilder.setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						Audio559170.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio559170.this.showingTrackInfo = false;
					}
				}).create();
		}
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id != DIALOG_TRACK_INFO) {
			if (id == DIALOG_GET_TRACK_INFO) {
				final AudioItem trackItem = this.gettingTrackItem;
				if (trackItem == null) {
					// With no item to look up, the removal and the no-info toast are posted so they
					// run after showDialog has finished.
					if (this.mainHandler != null) {
						this.mainHandler.post(new Audio559170$19(this));
					}
				} else if (trackItem.source.isLiveStream()) {
					// A live stream is queried again only when its URI differs from lastBadHtml;
					// otherwise an empty result is shown at once.
					if (this.isStatusChanged(trackItem.uri)) {
						this.gettingTrackItem = trackItem;
						final Dialogs.AudioCallback handler = new Audio559170$16(this, trackItem);
						final MetadataFetchTask statusTask = new MetadataFetchTask(handler);
						this.metadataTask = statusTask;
						statusTask.execute(new String[]{trackItem.uri});
					} else {
						this.showTrackInfo(trackItem, AudioResult.empty());
					}
				} else {
					this.gettingTrackItem = trackItem;
					final TrackInfoCallback handler2 = new Audio559170$17(this, trackItem);
					if (trackItem.isAsset()) {
						final AssetMetadataTask assetTask = new AssetMetadataTask(handler2);
						this.metadataTask = assetTask;
						try {
							// Asset paths are relative to the list folder, so folder "music" and
							// URI "a.mp3" open "music/a.mp3".
							String filePath = trackItem.uri;
							final String folder = (this.playlist != null) ? this.playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								filePath = folder + "/" + filePath;
							}
							assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filePath)});
						} catch (IOException e) {
							e.printStackTrace();
							this.metadataTask = null;
							this.gettingTrackItem = null;
							if (this.mainHandler != null) {
								this.mainHandler.post(new Audio559170$18(this, trackItem));
							}
						}
					} else {
						final StreamInfoFetchTask fileTask = new StreamInfoFetchTask(handler2);
						this.metadataTask = fileTask;
						fileTask.execute(new String[]{trackItem.uri});
					}
				}
			}
		} else if (this.showingTrackInfo && this.trackInfoView != null) {
			final TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
			if (title != null) {
				String titleText = this.trackInfoTitle;
				if (titleText == null || titleText.length() <= 0) {
					titleText = this.getString(R.string.track_has_no_title);
				}
				title.setText(titleText);
			}
			final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
			final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
			final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
			if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(this.trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}
			final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
			final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
			final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
			if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(this.trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}
			final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
			final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
			final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
			if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(this.trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}
			final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
			final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(this.trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}
			final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
			final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
			final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
			if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(this.trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					// Find the scroll view and set a scroll Y position
					final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll runs after the dialog has laid out the description
						// text.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Completes a lookup: clears the task fields at once, then on the main thread removes the
	 * progress dialog, fills the trackInfo fields and shows the info dialog, whose content
	 * onPrepareDialog applies.
	 */
	void showTrackInfo(final AudioItem audioItem, final AudioResult result) {
		this.metadataTask = null;
		this.gettingTrackItem = null;
		if (this.mainHandler != null) {
			this.mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					Audio559170.this.removeDialog(3);
					// An empty result is recognised by comparing it with the AudioResult.empty()
					// instance by reference.
					if (result == null || result == AudioResult.empty()) {
						Audio559170.this.trackInfoTitle = audioItem.title;
						Audio559170.this.trackInfoShoutcast = "";
					} else {
						final String newLine = System.getProperty("line.separator");
						final String trackTitle = result.getSongTitle();
						if (trackTitle.length() > 0) {
							// With a song title, the dialog title is the item title, a blank line,
							// then the song title.
							Audio559170.this.trackInfoTitle = audioItem.title + newLine + newLine + result.getSongTitle();
						} else {
							Audio559170.this.trackInfoTitle = audioItem.title;
						}
						// Status text lists, one per line, online state, current and unique
						// listeners, peak, maximum and bitrate.
						String statusText = Audio559170.this.getString((result.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
						statusText += newLine;
						statusText += Audio559170.this.getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners));
						statusText += newLine;
						statusText += Audio559170.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners));
						statusText += newLine;
						statusText += Audio559170.this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners));
						statusText += newLine;
						statusText += Audio559170.this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
						Audio559170.this.trackInfoShoutcast = statusText;
					}
					Audio559170.this.trackInfoArtist = "";
					Audio559170.this.trackInfoAlbum = "";
					Audio559170.this.trackInfoYear = "";
					Audio559170.this.trackInfoDescription = audioItem.description;
					Audio559170.this.trackInfoScrollY = 0;
					Audio559170.this.showingTrackInfo = true;
					Audio559170.this.showDialog(2);
					Audio559170.this.isStatusChanged(audioItem.uri);
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaybackState();
		this.resumeFlag = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdLoader.refresh();
			final PlaylistStatus status = Audio559170_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.gettingTrackItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshProgress);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.resumeFlag = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.playerMode = PodcastPreferences.getPlayerType(this);
		// The starting flag keeps a second bind from being issued while the first is still
		// connecting.
		if (!this.audioServiceBound && !this.audioServiceStarting) {
			this.audioServiceStarting = true;
			final Intent startServiceIntent = new Intent("com.mivomex.laguthomasarya.audio.action.START", null, this, AudioService.class);
			startServiceIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not already running.
			this.bindService(startServiceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.audioCacheBound) {
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivomex.laguthomasarya.broadcast.STATE_CHANGED");
			filter.addAction("com.mivomex.laguthomasarya.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivomex.laguthomasarya.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivomex.laguthomasarya.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivomex.laguthomasarya.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivomex.laguthomasarya.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivomex.laguthomasarya.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivomex.laguthomasarya.Audio559170.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivomex.laguthomasarya.Audio559170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivomex.laguthomasarya.Audio559170.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivomex.laguthomasarya.Audio559170.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivomex.laguthomasarya.Audio559170.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
		this.refreshPlaybackUi();
	}

	/**
	 * Expands the refresh item's action view when it exists; otherwise records the request in
	 * refreshProgress for onCreateOptionsMenu. Called from onCreate before the menu exists, it
	 * sets refreshProgress to true.
	 */
	private void showRefreshProgress() {
		boolean isEnabled = false;
		if (this.refreshItem != null) {
			MenuItemCompat.expandActionView(this.refreshItem);
		} else {
			isEnabled = true;
		}
		this.refreshProgress = isEnabled;
	}

	/**
	 * Collapses the action view if present and clears the deferred request.
	 */
	private void hideRefreshProgress() {
		if (this.refreshItem != null) {
			MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.refreshProgress = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio559170_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if (this.audioServiceBound) {
			this.unbindService(this.audioServiceConnection);
			this.audioServiceBound = false;
			this.audioServiceStarting = false;
		}
		if (this.audioCacheBound) {
			this.unbindService(this.cacheServiceConnection);
			this.audioCacheBound = false;
		}
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Background pass that reconciles each row's cache record with the files on disk and the
	 * service's playback state; it returns true when any record changed so onPostExecute can
	 * redraw the rows.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio559170 activity;

		@Override
		protected final Object doInBackground(final Object[] array) {
			final Playlist currentPlaylist = this.activity.playlist;
			boolean result = false;
			if (currentPlaylist != null && this.activity.audioCacheService != null) {
				// Without downloads enabled, fileExists is false below, so every downloaded mark
				// is cleared.
				final boolean allowDownloads = CacheSettings.isEnabled();
				final boolean allowQueued = CacheSettings.isDownloadEnabled();
				if (this.activity.audioService != null) {
					final boolean playingPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					AudioItem playingItem;
					if (playingPlaylist) {
						playingItem = this.activity.audioService.getCurrentItem();
					} else {
						// For a list the service is not playing, AudioItem.empty() is used as the
						// comparison item.
						playingItem = AudioItem.empty();
					}
					final int playlistLength = this.activity.playlist.size();
					for (int i = 0; i < playlistLength && !this.isCancelled(); ++i) {
						final AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							final String m3uFile = audioItem.uri;
							final boolean playingThis = audioItem.isSameAs(playingItem);
							if (this.activity.audioCacheService.hasEntry(m3uFile)) {
								final CacheItem cacheItem = this.activity.audioCacheService.getItem(m3uFile);
								// A downloaded mark whose file is missing is cleared; a DOWNLOADED
								// state without the mark becomes downloaded if the file exists, or
								// NONE if not.
								if (cacheItem.downloaded) {
									final boolean fileExists = allowDownloads && this.activity.isCachedFileAvailable(cacheItem.fileName);
									if (!fileExists) {
										this.activity.audioCacheService.setDownloaded(m3uFile, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									final boolean fileExists = allowDownloads && this.activity.isCachedFileAvailable(cacheItem.fileName);
									if (fileExists) {
										this.activity.audioCacheService.setDownloaded(m3uFile, true);
									} else {
										this.activity.audioCacheService.setStatus(m3uFile, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								final CacheItem.CacheState status = cacheItem.state;
								// Queued downloads restart only when queued downloads are enabled
								// and the item is cacheable and not a live stream.
								if (allowQueued && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
										this.activity.audioCacheService.downloadFile(audioItem.uri);
									}
								} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									if (!playingPlaylist || !playingThis) {
										this.activity.audioCacheService.setStatus(m3uFile, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The current row's record takes the service's live state: STREAMING
							// or PLAYING while playing, PAUSED while paused.
							if (playingPlaylist && playingThis) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.audioCacheService.setStatus(m3uFile, CacheItem.CacheState.STREAMING);
									} else {
										this.activity.audioCacheService.setStatus(m3uFile, CacheItem.CacheState.PLAYING);
									}
									result = true;
								} else if (this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setStatus(m3uFile, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// With no audio service bound, only the file-presence checks run.
					final int playlistLength = this.activity.playlist.size();
					for (int i = 0; i < playlistLength && !this.isCancelled(); ++i) {
						final AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							final String m3uFile = audioItem.uri;
							if (this.activity.audioCacheService.hasEntry(m3uFile)) {
								final CacheItem cacheItem = this.activity.audioCacheService.getItem(m3uFile);
								if (cacheItem.downloaded) {
									final boolean fileExists = allowDownloads && this.activity.isCachedFileAvailable(cacheItem.fileName);
									if (!fileExists) {
										this.activity.audioCacheService.setDownloaded(m3uFile, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									final boolean fileExists = allowDownloads && this.activity.isCachedFileAvailable(cacheItem.fileName);
									if (fileExists) {
										this.activity.audioCacheService.setDownloaded(m3uFile, true);
									} else {
										this.activity.audioCacheService.setStatus(m3uFile, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
				final AudioCacheService cacheService = this.activity.audioCacheService;
			}
			return new Boolean(result);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean resultUpdated = (Boolean) result;
			// Redraws the rows only when the pass changed something and was not cancelled.
			if (!this.isCancelled() && resultUpdated && this.activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
