/*
 * An Android screen that shows one audio playlist and drives two separately running services:
 * AudioService for playback and AudioCacheService for downloads. On start it binds both services
 * and registers local broadcast receivers. On stop it saves an expandable playlist (unless the
 * manager is busy), unbinds and unregisters, so each start/stop pair opens and closes one set of
 * connections. The playlist comes either straight from string-array resources or, when expandable,
 * from the Audio559161_PlaylistManager service, whose LOADED and EXPANDED broadcasts replace the
 * playlist field, reconcile it with the service's copy and rebuild the list. Player state reaches
 * the controls through AudioServiceReceiver and updatePlayerControls, but only while the service
 * holds this screen's playlist.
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
 * Serves as the click listener for the player buttons and as both the item-click and context-menu
 * listener for the PlaylistAdapter rows.
 */
public class Audio559161 extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Background colour from the toolbar swatch, applied to the controls bar; set only when the
	 * swatch supplies a value other than -1.
	 */
	private int toolbarColor;
	/**
	 * Text last given to the track title view. It is kept even while the view is not found, so
	 * onSaveInstanceState can store it and the no_track checks can read it.
	 */
	private String statusText;
	/**
	 * Static, so it is shared by all instances; used only to answer isParentReachable.
	 */
	private static AndromoActivity.ParentHelper helper = new AndromoActivity.ParentHelper();
	private static boolean defaultEnabled = true;
	/**
	 * Set when the player connection comes up, cleared on disconnect and in onStop.
	 */
	private boolean serviceBound;
	private AudioCacheService audioCacheService;
	private AudioService audioService;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set once a bind to AudioService has been issued, even before it connects, so onStart does
	 * not bind a second time; onStop resets it together with serviceBound.
	 */
	private boolean bindRequested;
	/**
	 * True while the track-info dialog (id 2) should be open. onPrepareDialog refills the dialog
	 * only when this is true, and the value survives recreation through the saved state.
	 */
	boolean showingTrackInfo;
	private Audio559161.CacheSyncTask cacheSyncTask;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
	 * and reset to -1 by whichever of onServiceConnected or refreshList first finds both a
	 * playlist and a service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Texts for the track-info dialog rows. A null or empty value hides its row, and all of these
	 * are saved and restored with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched behind the progress dialog (id 3). It is cleared when the
	 * result is shown, cancelled or fails, and it is saved so that a recreated screen reopens the
	 * fetch.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Running info fetch, kept so that cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * URI that isNewStatus rejects, so no status fetch is made for it; only restored from saved
	 * state in this class.
	 */
	volatile String lastBadHtml;
	/**
	 * Holds -1 until onCreate fills it from AppNameResolver.getDefault; it is passed to
	 * AppNameResolver.getAppName when share text falls back to the app name.
	 */
	int listColor = -1;
	/**
	 * True when the playlist is built through the playlist manager service rather than from
	 * resources; it gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start from track 0 once list and service are ready; onCreate clears it, and each
	 * consumer resets it after acting.
	 */
	private boolean autoPlayPending;
	private boolean paused;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action from the options menu; null until the menu is built, or when the menu drops
	 * the action.
	 */
	private MenuItem refreshItem;
	/**
	 * Pending-spin flag. startRefreshAnimation sets it and clears it only when the menu item
	 * exists, so a spin asked for before the menu is built starts later in onCreateOptionsMenu.
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the options menu keeps the refresh action; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	private Playlist playlist;
	/**
	 * While a tone request waits on permissions, pendingRequestIndex holds the request type (1
	 * ringtone, 2 notification, 3 alarm) and pendingRequestType holds the track index. Every
	 * reader uses them in these roles, and -1 in both means nothing is pending.
	 */
	private int pendingRequestIndex = -1;
	private int pendingRequestType = -1;
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tints for the player controls, recomputed by applyThemeColors. iconColor marks the shuffle
	 * and repeat indicators in their off state; accentColor marks the buttons and the active
	 * modes.
	 */
	private int accentColor = 0xdfffffff;
	private int iconColor = 0xdfffffff;
	/**
	 * These flags gate both adding a context-menu entry and handling it once selected;
	 * showShareAction decides whether the toolbar keeps the share action.
	 */
	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	private boolean showShareAction = true;
	/**
	 * Visibility that the next blink tick will apply to the current-time view; each tick flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created together with the activity, so posted work runs on the looper of the thread that
	 * built it.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	private int trackInfoScrollYUnused;
	
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder must be a ServiceBinder whose serviceRef yields the service. The code
			// below checks audioService for null before each use.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

			serviceBound = true;
			
			// The controls are refreshed first, so they reflect the service state even when no
			// playlist is loaded yet.
			updatePlayerControls();
			
			// A service paused on this playlist makes the current time blink, the same as the
			// Paused broadcast handling does.
			if(audioService != null) {
				if(isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}

			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service without tracks is given this playlist, with auto-play off, so that the
				// play, next and prev controls act on it.
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else if(playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					
					PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
					if(adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// Pending auto-play runs here without any state check, unlike in refreshList,
				// which starts it only when the service is stopped or paused on another list.
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The icons follow the stored modes, because getShuffleMode and getRepeatMode read the
			// preferences before the service.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared here; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	
	private boolean cacheBound;
	private CacheBinding cacheConnection;
	
	private ServiceConnection cacheConnection2 = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			// switchTo and mergeAndDelete run before startCacheSync, so the sync reads the cache
			// records as they are after both calls.
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio559161_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// With cacheBound false, the next onStart binds the cache service again.
			cacheBound = false;
			cacheConnection = null;
		}
	};
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Each tick toggles the current-time view between visible and invisible while playback is
	 * paused; stopBlinking ends the cycle and leaves the view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if(currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	// Progress bar updater
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reposts itself every 1000 ms while the service is playing, so the loop ends on its
			// own after a pause or stop. A position of -1 from the service is shown as 0:00.
			if(audioService != null && seekBar != null) {
				int seekPosition = audioService.getCurrentPosition();
				if(seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText("0:00");
				}
				
				if(audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	
	/**
	 * Builds the text for sharing one row. With a title, any of album, artist and year are added
	 * in brackets in that order, comma-separated; for example, title T with no album, artist R and
	 * year Y gives "T (R, Y)". Without a title, the URI alone is used. The label is then put into
	 * the listening_to string.
	 */
	private String formatTrackLabel(AudioItem item) {
		String label = "";
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				if(hasAlbum || hasArtist || hasYear) {
					title += " (";
					if(hasAlbum) {
						title += album;
						if(hasArtist) {
							title += ", " + artist;
						}
						
						if(hasYear) {
							title += ", " + year;
						}
					}
					else if(hasArtist) {
						title += artist;
						if(hasYear)
							title += ", " + year;
					}
					else if(hasYear) {
						title += year;
					}
					title += ")";
				}
				// Shareable items get a space and their URI after the title part; other items keep
				// only the title part.
				if(item.isShareable()) {
					if(title.length() > 0)
						label = title + " ";
					label += item.uri;
				}
				else {
					label = title;
				}
			}
			else {
				String url = item.uri;
				if(url != null && url.length() > 0)
					label = item.uri;
			}
		}
		return getString(R.string.listening_to, label);
	}

	/**
	 * Storage step of the tone flow. It stores the request, then either explains and asks, asks
	 * directly, or sets the tone at once when storage writing is already granted. Types 1, 2 and 3
	 * become sound types 1, 2 and 4; for example, an alarm request (3) on track 5 calls
	 * setAsSound(5, 4).
	 */
	private void requestStoragePermission(final int type, final int index) {
		// pendingRequestIndex keeps the type and pendingRequestType keeps the track index;
		// onRequestPermissionsResult and onActivityResult read them in these roles.
		pendingRequestIndex = type;
		pendingRequestType = index;
		
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system advises a rationale, a confirm dialog asks first. The type doubles
			// as the permission request code, so onRequestPermissionsResult can tell the three
			// tone kinds apart.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
								Audio559161.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								pendingRequestIndex
							);
							break;
							
						// Cancel, or any other button, drops the pending request.
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestIndex = -1;
							pendingRequestType = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestIndex = -1;
						pendingRequestType = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(
					this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type
				);
			}
		}
		else {
			// Permission is already held, so the tone is set now, with no system dialog.
			switch(type) {
			case 1:
				setAsSound(index, 1);
				break;

			case 2:
				setAsSound(index, 2);
				break;

			case 3:
				setAsSound(index, 4);
				break;
			}

			// The request ends in this branch, so the pending values are cleared.
			pendingRequestIndex = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file. maxAge is sent as
	 * MAX_AGE_MILLISECS: 86400000 (24 hours) on a normal start or restart, and 0 while track info
	 * is being restored. PlaylistManagerReceiver handles the answer.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent loadIntent = new Intent(
			"com.mivomex.laguthomasarya.Audio559161.PlaylistManager.action.LOAD",
			null,
			this,
			Audio559161_PlaylistManager.class
		);
		loadIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", "Audio559161_playlist.json");
		loadIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}
	
	/**
	 * Final step of the track-info flow. It clears the fetch state at once, then on the handler's
	 * thread dismisses the progress dialog (id 3), fills the dialog fields and shows dialog 2,
	 * whose rows onPrepareDialog sets from these fields.
	 */
	void showTrackInfo(final AudioItem item, final AudioResult metadata) {
		metadataTask = null;

		pendingInfoItem = null;

		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					// A result is used only when it is non-null and is not the very instance
					// AudioResult.empty() returns; the comparison is by reference.
					if(metadata != null && metadata != AudioResult.empty()) {
						trackInfoTitle = item.title;
						String lineSeparator = System.getProperty("line.separator");
						String metadataString = metadata.getSongTitle();
						// When there is a fetched song title, it is added below the item title
						// after a blank line.
						if(metadataString.length() > 0)
							trackInfoTitle += lineSeparator + lineSeparator + metadata.getSongTitle();

						// A non-zero online value selects the online status text; the listener
						// counts, peak, maximum and bitrate follow on separate lines.
						String statusStr = metadata.online != 0 ?
							getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						trackInfoShoutcast = statusStr
							+ lineSeparator
							+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
							+ lineSeparator
							+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
							+ lineSeparator
							+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
							+ lineSeparator
							+ getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared for every item shown through this method,
					// so those rows stay hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					
					isNewStatus(item.uri);
				}
			});
		}
	}

	/**
	 * One listener serves both OK and Cancel and tells them apart by the button code it receives;
	 * the cancel listener covers back presses and touches outside the dialog.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancel)
			.create()
			.show();
	}
	
	/**
	 * Scroll offset of the track-info dialog. It is read from the view in onSaveInstanceState and
	 * reapplied after layout in onPrepareDialog, and showTrackInfo resets it to 0 for a new item.
	 */
	int trackInfoScrollY;
	/**
	 * Content view inflated by onCreateDialog for dialog 2, kept so that onPrepareDialog and
	 * onSaveInstanceState can reach its rows.
	 */
	private View trackInfoView;
	
	/**
	 * Exactly one of play and pause is visible: pause only while playing is true and the service
	 * holds this playlist, play otherwise. Both buttons are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean samePlaylist = playing && isPlayingThisPlaylist();
		
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null) {
			if(samePlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) {
			if(samePlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml; onPrepareDialog fetches live-stream
	 * status only in that case.
	 */
	private boolean isNewStatus(String urlWithStatus) {
		return (urlWithStatus != null && !urlWithStatus.equals(lastBadHtml));
	}

	/**
	 * Settings step of the tone flow, used when canWriteSettings is false. After confirmation it
	 * opens the system write-settings screen for this package with request code 50, and
	 * onActivityResult then continues with requestStoragePermission using the stored values.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		pendingRequestIndex = type;
		pendingRequestType = index;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivomex.laguthomasarya"));
					startActivityForResult(intent, 50);
					break;
					
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestIndex = -1;
					pendingRequestType = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestIndex = -1;
				pendingRequestType = -1;
			}
		});
	}

	/**
	 * Hands a freshly loaded playlist to the service without moving playback. If the service's
	 * list neither matches the playlist field nor is the same playlist as newPlaylist, nothing is
	 * changed. Otherwise the playing track is located in newPlaylist when needed, the service's
	 * state is copied, and newPlaylist replaces the service's list. Both callers assign
	 * newPlaylist to the playlist field before calling.
	 */
	private void applyLoadedPlaylist(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.reset();
				if(!servicePlaylist.matches((Object)playlist)) {
					if(!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// Find the playing track in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when the item at that index is the one
					// the service reports as current. Otherwise the current item is searched in
					// newPlaylist, first as an item and then by URI.
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if(index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else {
							index = -1;
						}
					}
					// setCurrentIndex is called only when isValidIndex accepts the index found, so
					// a failed search leaves newPlaylist's own index as it was.
					if(newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The service's playback state is copied so that savePlaybackState stores it from
				// this list.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * One Toast is created lazily and reused, so a new message replaces the text of the one
	 * already on screen rather than queuing behind it. Null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A swatchAccent of -1 means no swatch colour: the accent is then the contrast colour of the
	 * toolbar theme's background, or stays unchanged if that attribute does not resolve. The muted
	 * icon colour for shuffle and repeat is derived from the same background and the accent. Every
	 * control found in the layout is then tinted with SRC_IN.
	 */
	private void applyThemeColors(int swatchAccent) {
		// Set custom color if necessary
		if(swatchAccent == -1) {
			int accent = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(accent != 0)
				accentColor = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, accent));
		}
		else {
			accentColor = swatchAccent;
		}

		// iconColor falls back to the accent when the toolbar theme attribute does not resolve.
		iconColor = accentColor;
		int iconAccent = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(iconAccent != 0) {
			iconColor = ThemeUtils.getMutedColor(ThemeUtils.getBackgroundColor(this, iconAccent), accentColor);
		}

		ImageView playButtonView = (ImageView)findViewById(R.id.play);
		if(playButtonView != null)
			playButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		ImageView pauseButtonView = (ImageView)findViewById(R.id.pause);
		if(pauseButtonView != null)
			pauseButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView statusView = (TextView)findViewById(R.id.track_title);
		if(statusView != null)
			statusView.setTextColor(accentColor);

		TextView timeView = (TextView)findViewById(R.id.time_current);
		if(timeView != null)
			timeView.setTextColor(accentColor);
		ImageView prevButtonView = (ImageView)findViewById(R.id.prev);
		if(prevButtonView != null)
			prevButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		ImageView nextButtonView = (ImageView)findViewById(R.id.next);
		if(nextButtonView != null)
			nextButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleView != null)
			shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatView != null)
			repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		
		TextView durationView = (TextView)findViewById(R.id.time_total);
		if(durationView != null)
			durationView.setTextColor(accentColor);
	}

	/**
	 * Last step of the tone flow; type is a sound type 1, 2 or 4. It refuses without mounted
	 * external storage, for live streams, and for ringtones on devices without phone service.
	 * Otherwise it starts SetRingtoneService with the item, the playlist folder and the type;
	 * SetRingtoneReceiver listens for that service's RINGTONE_SET and ERROR broadcasts.
	 */
	private void setAsSound(int trackIndex, int type) {
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			String typeString = getSoundTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString), Toast.LENGTH_LONG).show();
		}
		else {
			if(playlist != null) {
				AudioItem item = null;
				// An out-of-range index leaves item null, which reports
				// error_could_not_get_selected_item.
				if(playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);
				if(item != null) {
					if(item.source.isLiveStream()) {
						String typeString = getSoundTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeString), Toast.LENGTH_LONG).show();
					}
					else if(!hasPhoneService() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivomex.laguthomasarya.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivomex.laguthomasarya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivomex.laguthomasarya.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Looks the view up on first use and caches it; when the layout lacks the view, the call does
	 * nothing.
	 */
	private void setTotalTimeText(String text) {
		if(totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if(totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Starts track index through the service. It marks the track current in this playlist, hands
	 * the playlist to the service, then sends the play action with TRACK_INDEX through
	 * startService, so playback outlives the binding. Nothing is sent when the adapter has no item
	 * at index or the service is not connected yet.
	 */
	private void playTrack(int index) {
		if(playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent startIntent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass()
			);
			startIntent.putExtra("com.mivomex.laguthomasarya.extra.TRACK_INDEX", index);
			startService(startIntent);
			
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			// When the service is not bound yet, the same intent is used to bind; otherwise the
			// controls are refreshed now, and later changes arrive by broadcast.
			if(!serviceBound) {
				bindRequested = true;
				bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
			}
			else {
				updatePlayerControls();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(text);
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indices are ignored.
		if(index < 0)
			return;

		playTrack(index);
		
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and its item id is the track index; onContextItemSelected decodes both.
	 * PlaylistAdapter.addItemActions adds further entries and is told whether this row is the
	 * service's current track.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
		if(playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			// Track info is offered only for an existing item; without one, the header falls back
			// to a generic title.
			if(item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only when hasPhoneService holds.
			if(showRingtoneItem && hasPhoneService())
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);

			if(showNotificationItem)
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

			if(showAlarmItem)
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

			if(showShareItem)
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);

			PlaylistAdapter.addItemActions(contextMenu, index, item, isPlayingThisPlaylist() && playlist.isCurrentIndex(index));
		}
	}

	/**
	 * Maps sound types 1, 2 and 4 to display names. Request type 3 is turned into 4 before it
	 * reaches this method, and any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String typeName;
		switch(type) {
		case 1:
			typeName = getString(R.string.ringtone);
			break;

		case 2:
			typeName = getString(R.string.notification_sound);
			break;

		case 4:
			typeName = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	// Activity title for Analytics
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio559161_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Records the text in statusText even when the view cannot be found, so state saving and the
	 * no_track comparisons still see it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		
		if(trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setText(text);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Asks the playlist manager service to rebuild the playlist from the track resource arrays and
	 * save it to the playlist file afterwards. A descriptor with the key, the stored modes and the
	 * owner class is set as the manager's current playlist before the EXPAND intent is sent. The
	 * spinner starts here and is stopped by PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
			"com.mivomex.laguthomasarya.Audio559161.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio559161_PlaylistManager.class
		);
		
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		// Same key as the playlist that onCreate builds from resources.
		builder.key = "Audio559161/playlist_1000738_622418_559161";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio559161_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio559161_track_files);
		expandIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio559161_track_titles);
		expandIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio559161_track_descriptions);
		expandIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio559161_track_types);
		expandIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", "Audio559161_playlist.json");
		expandIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		
		startRefreshAnimation();
	}

	/**
	 * Runs whenever the playlist field changes. It creates the adapter on first use or else swaps
	 * its playlist, restarts the cache sync, scrolls to the position savePlaybackState stored,
	 * then handles pending auto-play. It does nothing when recyclerView is null.
	 */
	private void refreshList() {
		if(recyclerView == null)
			return;
		
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
				new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio559161
				)
			);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}
		startCacheSync();

		// listIndex comes from the activity's own preferences, written by savePlaybackState; it
		// defaults to 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		
		// Handle track selection: auto-play
		if(playlist != null && audioService != null) {
			// Auto-play starts only while the service is stopped, or is paused on another list,
			// so ongoing playback is not interrupted. The request is consumed either way.
			if(autoPlayTrack >= 0) {
				boolean serviceIsPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(
					audioService.isStopped() ||
					(audioService.isPaused() && !serviceIsPlayingPlaylist)
				) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if(autoPlayPending) {
				boolean serviceIsPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(
					audioService.isStopped() ||
					(audioService.isPaused() && !serviceIsPlayingPlaylist)
				) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Brings the playlist's cache records into line once both the list and the cache service are
	 * there.
	 */
	private void startCacheSync() {
		if(playlist != null && audioCacheService != null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file, separate from getPreferences,
	 * which holds the list position and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivomex.laguthomasarya.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The preference wins. valueOf never returns null, so the fallbacks to the playlist, the
	 * service or OFF run only when getPrefs yields null. A stored name that is not a RepeatMode
	 * makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if(repeatMode == null) {
			if(playlist != null)
				repeatMode = playlist.repeatMode;
			else if(audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default and the final
	 * fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if(shuffleMode == null) {
			if(playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if(audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Item id is the track index and group id the action, as set in onCreateItemContextMenu.
	 * Unknown groups go to super; handled ones return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Get the index of the selected track
		int trackIndex = item.getItemId();

		// Sanity check
		if(trackIndex == -1)
			return super.onContextItemSelected(item);		
		
		switch(item.getGroupId()) {
		// Track info
		case 6:
			// The item is parked in pendingInfoItem and showDialog(3) shows the progress dialog;
			// the fetch itself starts in onPrepareDialog.
			if(playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if(audioItem != null) {
					audioItem.source.isLiveStream();
					pendingInfoItem = audioItem;
					showDialog(3);
				}
			}
			break;

		// Ringtone
		case 1:
			// Tones need the write-settings grant first; when it is already held, the flow goes
			// straight to the storage permission step.
			if(showRingtoneItem) {
				if(canWriteSettings())
					requestStoragePermission(1, trackIndex);
				else
					requestWriteSettingsPermission(1, trackIndex);
			}
			break;

		// Notification sound
		case 2:
			if(showNotificationItem) {
				if(canWriteSettings())
					requestStoragePermission(2, trackIndex);
				else
					requestWriteSettingsPermission(2, trackIndex);
			}
			break;

		// Alarm sound
		case 3:
			if(showAlarmItem) {
				if(canWriteSettings())
					requestStoragePermission(3, trackIndex);
				else
					requestWriteSettingsPermission(3, trackIndex);
			}
			break;

		// Share
		case 4:
			// Shares the row's formatted label as plain text; when there is no playlist or no
			// item, a toast is shown and no chooser opens.
			if(showShareItem) {
				Intent shareIntent = null;
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null) {
						String textToSend = formatTrackLabel(audioItem);
						if(textToSend.length() == 0)
							textToSend = getString(R.string.listening_to, AppNameResolver.getAppName(this, listColor));
							
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
					}
					else {
						Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG
						).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if(shareIntent != null)
					startActivity(shareIntent);
			}
			break;
			
		// Download and play
		case 11:
			// Only cacheable, non-live items qualify. A PendingIntent wraps a PLAY intent for
			// AudioService carrying the track index, playlist id, manager prefix, title and a
			// nested PendingIntent that reloads the playlist file. It goes to the cache download,
			// through the bound service or through a DOWNLOAD intent when unbound. Each
			// PendingIntent gets a fresh IdGenerator request code, which keeps separate downloads
			// from being merged into one.
			if(playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if(audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
					int requestCode = IdGenerator.next();
					String title = audioItem.title;
						
					Intent playIntent = new Intent(
						"com.mivomex.laguthomasarya.audio.action.PLAY",
						null,
						this,
						AudioService.class
					);
					playIntent.putExtra("com.mivomex.laguthomasarya.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
					if(playlist != null)
						playIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYLIST_ID", playlist.id);
					playIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYLIST_MANAGER_PREFIX", Audio559161_PlaylistManager.getPrefix());
					if(title != null && !title.isEmpty())
						playIntent.putExtra("com.mivomex.laguthomasarya.extra.TITLE", title);
					
					Intent loadIntent = Audio559161_PlaylistManager.createLoadIntent(this, "Audio559161_playlist.json");
					
					playIntent.putExtra(
						"com.mivomex.laguthomasarya.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0)
					);

					PendingIntent intent = PendingIntent.getService(
						this,
						requestCode,
						playIntent,
						0
					);

					if(intent != null) {
						if(audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, intent);
						}
						else {
							Intent cacheIntent = new Intent(
								"com.mivomex.laguthomasarya.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class
							);
							cacheIntent.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY_INTENT", intent);
							startService(cacheIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					else {
						Toast.makeText(
							this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG
						).show();
					}
				}
			}
			break;

		// Download only
		case 12:
			// Same checks as download-and-play, but the download starts with no play intent; the
			// fallback intent sets AUTOPLAY to false.
			if(playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if(audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
					if(audioCacheService != null) {
						audioCacheService.downloadFile(audioItem.uri);
					}
					else {
						Intent cacheIntent = new Intent(
							"com.mivomex.laguthomasarya.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class
						);
						cacheIntent.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
				}
			}
			break;

		// Cancel download
		case 13:
			// Cancelling needs the bound cache service; there is no intent fallback here.
			if(playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if(audioItem != null)
					audioCacheService.cancelDownload(audioItem.uri);
			}
			break;

		// Play
		case 14:
		case 15:
			playTrack(trackIndex);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;

		// Pause
		case 16:
			// Pausing applies only when this row is the service's current track in this playlist;
			// startPosition and auto-play are reset first.
			if(
				audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				playlist.isCurrentIndex(trackIndex)
			) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				
				Intent pauseIntent = new Intent(
					audioService.getPauseAction(),
					null,
					this,
					audioService.getClass()
				);
				startService(pauseIntent);
			}
			break;

		// Stop
		case 17:
			if(
				audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				playlist.isCurrentIndex(trackIndex)
			) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				
				Intent stopIntent = new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass()
				);
				startService(stopIntent);
			}
			break;

		// Reset playback position
		case 18:
			// Sets the stored progress of the row's URI to 0 in the cache. When the row is the one
			// playing, the service also seeks to 0. The rows are redrawn only when something
			// changed, which needs either that playing row or a bound cache service.
			if(audioService != null && playlist != null) {
				boolean changed = false;
				boolean sameList = (
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(trackIndex)
				);

				if(sameList) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);

					if(audioCacheService != null) {
						audioCacheService.setProgress2(
							playlist.getItemUri(trackIndex),
							0
						);
					}
					
					changed = true;
				}
				else if(audioCacheService != null) {
					audioCacheService.setProgress2(
						playlist.getItemUri(trackIndex),
						0
					);
					changed = true;
				}

				if(changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;

		// Delete cached file
		case 19:
			// Deletes the row's cached file through the bound service, or through a DELETE intent
			// to AudioCacheService when unbound.
			if(playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if(audioItem != null) {
					if(audioCacheService != null) {
						audioCacheService.deleteFile(audioItem.uri);
					}
					else {
						Intent deleteIntent = new Intent(
							"com.mivomex.laguthomasarya.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class
						);
						deleteIntent.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Below API 23 (M), writing system settings needs no runtime grant, so this returns true
	 * there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
			? Settings.System.canWrite(this)
			: true;
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only an explicit PHONE_TYPE_NONE
	 * returns false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh action view as the spinner. Without the menu item the flag stays set, so
	 * onCreateOptionsMenu starts the spin later.
	 */
	private void startRefreshAnimation() {
		refreshAnimating = true;

		if(refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshAnimating = false;
		}
	}

	/**
	 * Collapses the action view when there is one, and clears the pending flag in every case.
	 */
	private void stopRefreshAnimation() {
		if(refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		refreshAnimating = false;
	}

	/**
	 * refresh marks an item as handled here. Items that leave it false, which includes both
	 * shuffle entries and the repeat entries when there is no playlist, are also passed to super,
	 * and its answer is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean refresh = false;
		
		switch(item.getItemId()) {

		case R.id.refresh:
			// List position and player state are saved before the rebuild replaces the playlist.
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			refresh = true;
			break;
		
		case R.id.stop:
			if(audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			refresh = true;
			break;
		
		case R.id.share:
			String learnMoreMessage = "";
			
			// With a prepared service, the text uses its now-playing text (unless that is the
			// no_track placeholder) plus the URI of a shareable current item. Otherwise the
			// playlist's current row is formatted. An empty result falls back to the app name.
			if(audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					learnMoreMessage += getString(R.string.listening_to, title);

				AudioItem item2 = audioService.getCurrentItem();
				if(item2 != null && item2.isShareable()) {
					if(learnMoreMessage.length() > 0)
						learnMoreMessage += " ";
					
					learnMoreMessage += item2.uri;
				}
			}
			else {
				if(playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if(currentTrack != -1)
						learnMoreMessage += formatTrackLabel(playlist.getCurrentItem());
				}
			}

			if(learnMoreMessage.length() == 0)
				learnMoreMessage = getString(R.string.listening_to, AppNameResolver.getAppName(this, listColor));
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, learnMoreMessage);

			startActivity(shareIntent);
			refresh = true;
			break;
		
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_off:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				refresh = true;
			}
			break;

		case R.id.repeat_mode_all:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				refresh = true;
			}
			break;

		case R.id.repeat_mode_single:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				refresh = true;
			}
			break;

		// This entry always answers with the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			refresh = true;
			break;
		
		}
		
		if(!refresh) {
			if(super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		}
		
		return true;
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu is shown; any
	 * repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleModeItem != null) {
			SubMenu submenu = shuffleModeItem.getSubMenu();
			if(submenu != null) {
				Playlist.ShuffleMode currentMode = getShuffleMode();
				MenuItem item = submenu.findItem(
					currentMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on
				);
				if(item != null)
					item.setChecked(true);
			}
		}
		
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if(repeatModeItem != null) {
			SubMenu submenu = repeatModeItem.getSubMenu();
			if(submenu != null) {
				Playlist.RepeatMode currentMode = getRepeatMode();
				int toSelect = R.id.repeat_mode_off;
				switch(currentMode) {
				case ONE_TRACK:
					toSelect = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					toSelect = R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				
				MenuItem item = submenu.findItem(toSelect);
				if(item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * requestCode is the request type passed to requestPermissions (1, 2 or 3) and maps to sound
	 * types 1, 2 and 4; the track index comes from pendingRequestType. A denial does nothing, and
	 * the pending values are cleared for every code, including codes passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String permissions[],
		int[] grantResults
	) {
		switch(requestCode) {
		case 1:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingRequestType, 1);
			break;

		case 2:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingRequestType, 2);
			break;

		case 3:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingRequestType, 4);
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestIndex = -1;
		pendingRequestType = -1;
	}

	/**
	 * Request 50 returns from the write-settings screen. If writing is now allowed and a request
	 * is still stored, the flow continues to the storage step; otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 50) {
			if(canWriteSettings()) {
				if(pendingRequestIndex != -1 && pendingRequestType != -1)
					requestStoragePermission(pendingRequestIndex, pendingRequestType);
			}
			else {
				pendingRequestIndex = -1;
				pendingRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every receiver in onStart is registered with this local manager, and onStop unregisters
		// them from it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio559161_activity_title);

		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if(controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID (-1) leaves the inflated controls root with its own layout id.
			controlsStub.setInflatedId(-1);
			if(controlsStub.inflate() == null)
				controlsStub.setVisibility(View.GONE);
		}

		// Each control button routes its clicks to onClick; play and pause are also cached for
		// updatePlayPauseButtons.
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);

		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
			repeatButton.setOnClickListener(this);

		// playTrack and the receivers call recyclerView.getAdapter() without a null check, so this
		// view has to exist in the layout.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(listColor == -1)
			listColor = AppNameResolver.getDefault(this);

		boolean restoringTrackInfo;
		// restoringTrackInfo becomes true when the dialog was open or a fetch was pending; it then
		// sets the playlist load's max age to 0.
		if(savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingInfoItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);
			// A spin requested before recreation carries over and starts once the menu is built.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}

		// AutoPlayTrack selects a track to start once the service and playlist are ready; -1 means
		// none.
		Intent intent = getIntent();
		if(intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is neither loading nor expanding, an expandable playlist is loaded from
		// its saved file, while a plain one is built from the four track resource arrays and shown
		// at once. While the manager is busy, its result arrives by broadcast, so only the flags
		// and the spinner are set up.
		if(!Audio559161_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio559161_track_types, R.array.Audio559161_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				// A max age of 0 is used while track info is being restored, and 86400000 ms (24
				// hours) otherwise.
				startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Audio559161/playlist_1000738_622418_559161";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(
					this,
					R.array.Audio559161_track_files,
					R.array.Audio559161_track_titles,
					R.array.Audio559161_track_descriptions,
					R.array.Audio559161_track_types
				);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else {
			// Saved state already carries these flags; only a fresh start recomputes them.
			if(savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio559161_track_types, R.array.Audio559161_track_files);
			if(Audio559161_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(defaultDisplay != null)
			lastRotation = defaultDisplay.getRotation();

		// First tint from the toolbar theme; onToolbarSwatchReady can tint again later.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 is the track-info view and dialog 3 the indeterminate progress shown during a
	 * fetch. Dialog 3 is removed after each fetch, so it is built anew for every request;
	 * onPrepareDialog fills both.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		case 2:
			// The new view replaces trackInfoView, so later fills target the current dialog.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// OK and cancel both clear showingTrackInfo, so the saved state will not
						// reopen the dialog.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the fetch, forgets the item and
					// removes the dialog; when no fetch is running, nothing happens.
					if(metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;

		default:
			return super.onCreateDialog(id);
		}
	}

	// Save list position and player state
	private void savePlaybackState() {
		// Nothing is saved before onCreate has set up the layout manager.
		if(layoutManager == null)
			return;
		
		// We need to get first fully visible index
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if(listIndex == -1)
			listIndex = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putInt("listIndex", listIndex);
				
				if(playlist != null) {
					// playerState and currentTrack are stored only when a playlist exists; commit
					// writes synchronously.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The list position and player state are written on every pause.
		savePlaybackState();
		
		paused = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch(id) {
		case 2:
			// When showingTrackInfo is false, the dialog keeps whatever it showed before.
			if(!showingTrackInfo)
				break;
			
			// The title falls back to track_has_no_title. Each of the five rows after it (artist,
			// album, year, status, description) is shown with its heading and divider only when
			// its text is non-empty, and hidden together with them otherwise.
			if(trackInfoView != null) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleView != null) {
					titleView.setText(
						trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle : getString(R.string.track_has_no_title)
					);
				}
				
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if(artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if(artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if(artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if(artistView != null)
						artistView.setVisibility(View.GONE);
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if(albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if(albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if(albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if(albumView != null)
						albumView.setVisibility(View.GONE);
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if(yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if(yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if(yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if(yearView != null)
						yearView.setVisibility(View.GONE);
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if(shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
					if(shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					if(shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if(shoutcastView != null)
						shoutcastView.setVisibility(View.GONE);
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if(descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					if(descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						
						// The scroll is posted so it runs after the new text is laid out; it
						// restores trackInfoScrollY.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if(descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if(descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if(descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				}
			}
			break;
			
		case 3:
			// Picks a fetcher by item kind: live streams get a station-status fetch, assets are
			// read through a file descriptor from the app's assets, and everything else is read
			// from its URI. With no pending item, an error runnable is posted.
			final AudioItem item = pendingInfoItem;
			if(item != null) {
				if(item.source.isLiveStream()) {
					// Live streams: fetch the station status unless it failed before
					if(isNewStatus(item.uri)) {
						pendingInfoItem = item;
						MetadataFetchTask infoTask = new MetadataFetchTask(
							new TrackMetadataCallback(this, item)
						);
						metadataTask = infoTask;
						infoTask.execute(new String[] { item.uri });
						return;
					}
					// A live stream whose URI isNewStatus rejects is shown at once with
					// AudioResult.empty(), which showTrackInfo treats as having no metadata.
					showTrackInfo(item, AudioResult.empty());
					return;
				}

				pendingInfoItem = item;
				TrackInfoCallback completeListener = new TrackInfoReadyCallback(this, item);

				if(item.isAsset()) {
					AssetMetadataTask infoTask = new AssetMetadataTask(completeListener);
					metadataTask = infoTask;
					try {
						String assetFilename = item.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// A non-empty playlist folder is put in front of the asset name; for
						// example, folder F and file a.mp3 give F/a.mp3.
						if(folder != null && !"".equals(folder))
							assetFilename = folder + "/" + assetFilename;
						
						infoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFilename) });
						return;
					}
					catch(IOException e) {
						// If the asset cannot be opened, the fetch state is cleared and
						// ShowTrackInfoRunnable is posted instead.
						e.printStackTrace();
						
						metadataTask = null;
						pendingInfoItem = null;
						
						if(handler != null) {
							handler.post(new ShowTrackInfoRunnable(this, item));
						}
						return;
					}
				}

				StreamInfoFetchTask infoTask = new StreamInfoFetchTask(completeListener);
				metadataTask = infoTask;
				infoTask.execute(new String[] { item.uri });
				return;
			}

			// No pending item, for example after a cancel: dismiss the progress dialog and tell the
			// user there is no info.
			if(handler != null) {
				handler.post(new TrackInfoErrorRunnable(this));
			}
			break;
			
		}
	}

	/**
	 * Removes share when showShareAction is false and refresh when needRefreshAction is false. A
	 * spin requested earlier starts now that refreshItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if(showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(
						R.drawable.ic_share_black_24dp
					);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		if(needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if(refreshAnimating)
				startRefreshAnimation();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running info fetch and stops the blink timer. audioService is cleared here,
	 * while the binding itself is released in onStop.
	 */
	@Override
	protected void onDestroy() {
		if(metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingInfoItem = null;
		blinkTimer.stop();
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For an expandable playlist, the manager's stored status decides the next step: EXPANDED
		// triggers a new expansion, and SAVED loads the file with the 24-hour max age.
		if(playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio559161_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED)
				startPlaylistLoad(86400000L);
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
		paused = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the fetch item, the dialog texts, the spinner and refresh flags, and the title text
	 * for onCreate to restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if(pendingInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live view, and written, only while the info dialog
		// is showing.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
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

	/**
	 * SEQUENTIAL sets the shuffle icon in iconColor; SHUFFLE keeps the current drawable and tints
	 * it with accentColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleView != null) {
			int color;
			switch(shuffleMode) {
			case SEQUENTIAL:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = iconColor;
				break;

			case SHUFFLE:
				color = accentColor;
				break;

			default:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the repeat icon in iconColor, ONE_TRACK the repeat-one icon in accentColor, and
	 * ALL_TRACKS the repeat icon in accentColor; the last SRC_IN filter decides the tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatView != null) {
			int color;
			switch(repeatMode) {
			
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = iconColor;
				break;
			
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;
			
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = accentColor;
				break;
			
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				return;
			
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// Binds with the START action only when no bind is connected or pending.
		if(!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent(
				"com.mivomex.laguthomasarya.audio.action.START",
				null,
				this,
				AudioService.class
			);
			startIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound each start until its connection reports in.
		if(!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection2, BIND_AUTO_CREATE);

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, so one start/stop pair registers it once.
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivomex.laguthomasarya.broadcast.STATE_CHANGED");
			filter.addAction("com.mivomex.laguthomasarya.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivomex.laguthomasarya.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivomex.laguthomasarya.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivomex.laguthomasarya.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		
		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivomex.laguthomasarya.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivomex.laguthomasarya.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivomex.laguthomasarya.Audio559161.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivomex.laguthomasarya.Audio559161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivomex.laguthomasarya.Audio559161.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivomex.laguthomasarya.Audio559161.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivomex.laguthomasarya.Audio559161.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		
		updatePlayerControls();
	}

	// Save the playlist, unbind from the service and unregister receivers
	@Override
	protected void onStop() {
		super.onStop();

		// Saving is skipped while the manager is itself saving or expanding.
		if(playlistExpandable && !Audio559161_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// Cancelling stops the sync loop at its next isCancelled check and keeps onPostExecute
		// from redrawing the rows.
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if(serviceBound) {
			unbindService(playerConnection);

			serviceBound = false;
			// bindRequested is reset as well, so the next onStart binds again.
			bindRequested = false;
		}
		if(cacheBound) {
			unbindService(cacheConnection2);
			cacheBound = false;
		}
		
		if(audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}

	/**
	 * A background of -1 leaves the controls bar colour as it is; the foreground always goes to
	 * applyThemeColors, where -1 means the toolbar theme is used.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if(backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if(controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(foregroundColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void startBlinking() {
		if(blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Stops the blinking and makes the time visible again; nothing happens before currentTimeView
	 * has been looked up.
	 */
	private void stopBlinking() {
		if(blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows position 0 and 0:00, looking up the seek bar first if needed.
	 */
	private void resetSeekBar() {
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * True only with a bound cache service, a non-empty name, and a file at the path the service
	 * gives for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null
			&& fileName != null
			&& fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Re-reads the seek bar and sets every control from the service. While the service holds this
	 * playlist, the bar is enabled and filled from the service's position and duration once
	 * prepared. Otherwise the controls show the idle state: disabled bar, 0:00 times, the no_track
	 * title and no blinking.
	 */
	private void updatePlayerControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null) {
			if(audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if(audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when nothing better shows: no
					// cached view, no text, or the no_track placeholder.
					if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int position = audioService.getCurrentPosition();
					String positionText;
					if(position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);

					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					// While playing, this starts the progressUpdater loop, which keeps reposting
					// itself.
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else {
					seekBar.setProgress(0);
				}

				// User drags seek the service only while it holds this playlist; the time text
				// follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if(fromUser && audioService != null) {
							if(isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// Idle state. The rows are redrawn as well, since none of them is playing from this
			// list.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent is
	 * sent, because the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
			"com.mivomex.laguthomasarya.Audio559161.PlaylistManager.action.SAVE",
			null,
			this,
			Audio559161_PlaylistManager.class
		);
		saveIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", "Audio559161_playlist.json");
		Audio559161_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	// Whether the service is playing this activity's playlist
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			boolean samePlaylist = isPlayingThisPlaylist();
			// Broadcasts are ignored unless the service holds this playlist, so playback of
			// another list never changes this screen's controls.
			if(!samePlaylist) {
				return;
			}

			if("com.mivomex.laguthomasarya.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivomex.laguthomasarya.extra.STATE");
				intent.getIntExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState constant name; valueOf throws for any
				// other value.
				switch(AudioService.PlaybackState.valueOf(stateStr)) {
				// Preparing shows the new title and the pause button and resets the position
				// display to 0:00.
				case Preparing:
					if(audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinking();
					if(seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				
				case Playing:
					updatePlayerControls();

					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				
				// Paused shows play and starts the blinking time.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				
				// Stopped resets the bar; the title is blanked unless the no_track placeholder is
				// already showing.
				case Stopped:
					resetSeekBar();

					updatePlayPauseButtons(false);
					stopBlinking();
					if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;

				default:
					break;
				}
				
				// The rows are redrawn after every state change so each row's playing mark follows
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("com.mivomex.laguthomasarya.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					int position = intent.getIntExtra(
						"com.mivomex.laguthomasarya.extra.SEEK_POSITION",
						0
					);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if("com.mivomex.laguthomasarya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra(
					"com.mivomex.laguthomasarya.extra.NOW_PLAYING_TEXT"
				);
				// Empty text shows the no_track placeholder. While the service is stopped, other
				// text is blanked, unless the placeholder is already showing.
				if(text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if(
					audioService != null &&
					audioService.getState() == AudioService.PlaybackState.Stopped &&
					statusText != null && !statusText.equals(getString(R.string.no_track))
				) {
					text = "";
				}
				setTrackTitle(text);
			}
			else if("com.mivomex.laguthomasarya.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if("com.mivomex.laguthomasarya.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.mivomex.laguthomasarya.extra.ERROR_MESSAGE");
				if(text != null)
					setTrackTitle(text);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if("com.mivomex.laguthomasarya.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if("com.mivomex.laguthomasarya.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.mivomex.laguthomasarya.Audio559161.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// samePlaylist is judged against the old playlist before it is replaced: it is
				// true when the service exists and has either no playlist or the same one.
				boolean samePlaylist = true;
				if(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
					samePlaylist = false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the result over through getCurrentPlaylist, and the stored
				// modes are applied over the loaded ones.
				Playlist loadedPlaylist = Audio559161_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					applyLoadedPlaylist(playlist);
					
					refreshList();
					
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					// A loaded list is saved back at once; the expand request set
					// SAVE_AFTER_EXPANDING instead.
					savePlaylist();
					
					// The service gets the new instance again when it was on this list before the
					// load.
					if(samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					updatePlayerControls();

					if(audioService != null) {
						if(isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			}
			else if("com.mivomex.laguthomasarya.Audio559161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When there is no saved list to load, the playlist is rebuilt from resources
				// through the manager.
				expandPlaylist();
			}
			else if("com.mivomex.laguthomasarya.Audio559161.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = true;
				if(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
					samePlaylist = false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio559161_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					applyLoadedPlaylist(playlist);
					
					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if(samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				// The spinner stops whether or not a playlist arrived.
				stopRefreshAnimation();
			}
			else if("com.mivomex.laguthomasarya.Audio559161.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if("com.mivomex.laguthomasarya.Audio559161.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING needs
				// action, which is stopping the spinner.
				String reason = intent.getStringExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.STATUS");
				if(reason != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(reason);
					switch(status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
						
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		if(view == null)
			return;

		switch(view.getId()) {

		// PLAY
		case R.id.play:
			// Hands this playlist to the service and plays its current index (0 without a
			// playlist), even when another list was playing.
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				
				Intent playIntent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass()
				);
				playIntent.putExtra(
					"com.mivomex.laguthomasarya.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0
				);
				playIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;

		// STOP
		case R.id.stop:
			if(audioService != null) {
				Intent stopIntent = new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass()
				);
				startService(stopIntent);
			}
			break;

		// PAUSE
		case R.id.pause:
			if(audioService != null) {
				Intent pauseIntent = new Intent(
					audioService.getPauseAction(),
					null,
					this,
					audioService.getClass()
				);
				startService(pauseIntent);
			}
			break;

		// PREV
		case R.id.prev:
			// When the service is not on this list, prev and next only move this playlist's
			// current index and redraw the rows.
			if(isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(
					audioService.getPrevAction(),
					null,
					this,
					audioService.getClass()
				);
				startService(prevIntent);
			}
			else if(playlist != null) {
				playlist.previous();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;

		// NEXT
		case R.id.next:
			if(isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(
					audioService.getNextAction(),
					null,
					this,
					audioService.getClass()
				);
				startService(nextIntent);
			}
			else if(playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;

		// Shuffle mode indicator
		case R.id.indicator_shuffle:
			// Toggles between SEQUENTIAL and SHUFFLE and announces the new mode in a toast.
			if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			break;
			
		// Repeat mode indicator
		case R.id.indicator_repeat:
			// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			Playlist.RepeatMode currentMode = getRepeatMode();
			switch(currentMode) {
			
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
			break;

		}
	}

	/**
	 * Applies the mode to both this playlist and the service's. Switching to SHUFFLE reshuffles
	 * this one, and reshuffles the service's only when its order differs from this one's or there
	 * is no playlist. The mode is persisted, and a non-empty message is shown as a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
				servicePlaylist.shuffle();
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Applies the mode to the service and the playlist, updates the icon, persists the mode under
	 * REPEAT_MODE and shows a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if(audioService != null)
			audioService.setRepeatMode(repeatMode);
		if(playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0)
			showToast(message);
	}

	// Brings the cache states of the playlist's tracks in line with the player and the files on disk
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; every step of the task reads the playlist and services
		 * through it.
		 */
		Audio559161 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			// Without a playlist or a bound cache service, nothing changes and the result is
			// false.
			if(currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageReady = CacheSettings.isEnabled();
				boolean canDownload = CacheSettings.isDownloadEnabled();
				if(activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another list, AudioItem.empty() is used as the
					// current item, and the samePlaylist checks below keep every row from being
					// treated as playing.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if(activity.audioCacheService.hasEntry(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A row flagged downloaded loses the flag when caching is off or
								// its file is gone. A row in state DOWNLOADED without the flag
								// gets the flag if the file exists, and otherwise drops to NONE.
								if(cacheItem.downloaded) {
									if(!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(storageReady && activity.cachedFileExists(cacheItem.fileName))
										activity.audioCacheService.setDownloaded(url, true);
									else
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									changed = true;
								}

								CacheItem.CacheState status = cacheItem.state;
								// Queued downloads resume only when downloading is enabled and the
								// item is cacheable and not live.
								if(canDownload && status == CacheItem.CacheState.QUEUED) {
									if(item.isCacheable() && !item.source.isLiveStream())
										activity.audioCacheService.downloadFile(item.uri);
								}
								else if(
									(status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
									(!samePlaylist || !isCurrent)
								) {
									// Rows left in PLAYING or STREAMING that are no longer current
									// become STOPPED.
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current row mirrors the player: STREAMING or PLAYING while
							// playing, PAUSED while paused; in any other player state it is left
							// as it is.
							if(samePlaylist && isCurrent) {
								CacheItem.CacheState newStatus;
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming())
										newStatus = CacheItem.CacheState.STREAMING;
									else
										newStatus = CacheItem.CacheState.PLAYING;
								}
								else {
									if(!activity.audioService.isPaused())
										continue;
									newStatus = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(url, newStatus);
								changed = true;
							}
						}
					}
				}
				else {
					// Without the player service, only the downloaded-flag and file checks run.
					int count = activity.playlist.size();
					changed = false;
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String url = item.uri;
							if(activity.audioCacheService.hasEntry(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if(cacheItem.downloaded) {
									if(storageReady && activity.cachedFileExists(cacheItem.fileName))
										continue;
									activity.audioCacheService.setDownloaded(url, false);
								}
								else {
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if(storageReady && activity.cachedFileExists(cacheItem.fileName))
										activity.audioCacheService.setDownloaded(url, true);
									else
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if(activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// The Boolean tells onPostExecute whether any record changed.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread, and redraws the rows only for an uncancelled run that changed
		 * something.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if(!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
