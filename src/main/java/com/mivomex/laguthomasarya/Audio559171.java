/*
 * Shows one playlist of audio tracks and drives playback through a bound AudioService, with
 * downloads and per-track state handled by a bound AudioCacheService. onCreate either builds the
 * playlist at once from resource arrays or asks Audio559171_PlaylistManager to load or expand it.
 * Those results come back as local broadcasts to PlaylistManagerReceiver, which swaps the playlist
 * field, hands it to the service and rebinds the list adapter. onStart binds both services and
 * registers the receivers; onStop saves, unbinds and unregisters them, so the service callbacks
 * and broadcasts drive the screen between those two calls. Context menu entries cover ringtone
 * setting behind a two-step permission flow, sharing, downloads and a track info dialog.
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
 * The activity is its own click listener for the player buttons and, through the adapter built in
 * refreshPlaylistAdapter, its own row click and row context menu listener.
 */
public class Audio559171 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Dialog id of the track info dialog, filled by onPrepareDialog from the track* fields once
	 * showTrackInfo has set them.
	 */
	static final int DLG_TRACK_INFO = 2;

	/**
	 * Dialog id of the progress dialog; preparing it starts the metadata fetch for pendingItem,
	 * and showTrackInfo removes it before showing DLG_TRACK_INFO.
	 */
	static final int DLG_GETTING_TRACK_INFO = 3;

	private static boolean enabled = true;

	/**
	 * Static, so one checker serves every instance; isParentReachable asks it with the key
	 * "material".
	 */
	private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

	/**
	 * Holds -1 until onCreate resolves it through AppNameResolver; the share actions use it when
	 * they have no track text of their own.
	 */
	int appNameRes = -1;

	/**
	 * Each of these flags gates its context menu entry when the menu is built and again when the
	 * entry is chosen, so turning one off hides and disables the action.
	 */
	private boolean ringtoneEnabled = Boolean.parseBoolean( "true" );

	private boolean notificationSoundEnabled = Boolean.parseBoolean( "true" );

	private boolean alarmSoundEnabled = Boolean.parseBoolean( "true" );

	/**
	 * Controls the share entry in the row context menu; shareMenuEnabled below controls the
	 * toolbar share item separately.
	 */
	private boolean shareEnabled = Boolean.parseBoolean( "true" );

	private boolean shareMenuEnabled = Boolean.parseBoolean( "true" );

	/**
	 * Replaced in onStart with the value stored by PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Starting tints for the controls; applyToolbarColors, called at the end of onCreate and again
	 * when the toolbar swatch arrives, replaces both.
	 */
	private int selectedTint = 0xDFFFFFFF;

	private int unselectedTint = 0xDFFFFFFF;

	/**
	 * Background colour of the music controls bar, taken from the toolbar swatch when one is
	 * reported.
	 */
	private int toolbarColor;

	/**
	 * autoPlayTrack is the row named by the "AutoPlayTrack" intent extra, or -1 for none;
	 * autoPlayPending requests row 0. Both are cleared by whichever of the service connection or
	 * refreshPlaylistAdapter first finds both a playlist and a service.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	/**
	 * True when the track resource arrays need expansion by the playlist manager; then the
	 * playlist arrives by broadcast, is saved in onStop and may be reloaded in onRestart.
	 */
	private boolean playlistExpandable;

	protected LinearLayoutManager layoutManager;

	/**
	 * Whether the options menu keeps its refresh item; saved across recreation with the other
	 * flags.
	 */
	private boolean refreshNeeded;

	/**
	 * Remembers a request to show refresh progress made before the refresh menu item existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean progressWhenReady;

	/**
	 * The refresh item whose action view is expanded to show progress; null when the menu has not
	 * been built or the item was removed.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Views below are looked up lazily; titleView and seekBar are nulled in onStop and playTrack
	 * so the next use finds them again.
	 */
	private ImageButton playButton;

	private ImageButton pauseButton;

	private TextView titleView;

	private TextView currentTimeView;

	private TextView totalTimeView;

	/**
	 * Last text passed to setTrackTitle. Several paths compare it with the "no track" string to
	 * decide whether a new title may overwrite it.
	 */
	private String statusText;

	/**
	 * The screen's playlist. When the service already holds the same playlist, the activity adopts
	 * the service's instance so both share the current index.
	 */
	private Playlist playlist;

	private CacheBinding cacheRefresher;

	/**
	 * The running cache reconciliation, cancelled in onStop so its loop stops at the next item.
	 */
	private CacheStateTask cacheStateTask;

	protected RecyclerView recyclerView;

	/**
	 * Bound cache service; when it is null the download and delete actions fall back to starting
	 * the service with an intent.
	 */
	private AudioCacheService audioCacheService;

	private boolean cacheBound;

	/**
	 * Set on connection and cleared only in onDestroy, which is why callers test it for null
	 * instead of relying on playerBound.
	 */
	private AudioService audioService;

	/**
	 * A non-null receiver field means it is registered; onStart registers those that are null and
	 * onStop unregisters and nulls them.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * playerBindRequested stops onStart from issuing a second bindService while a bind is pending
	 * but not yet connected.
	 */
	private boolean playerBound = false;

	private boolean playerBindRequested = false;

	private SeekBar seekBar;

	/**
	 * One Toast reused by showToast, so quick successive messages replace the text rather than
	 * queueing.
	 */
	private Toast toast = null;

	/**
	 * Flipped by the blink timer on each tick to flash the current time while paused.
	 */
	private boolean textVisible = false;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * The context menu group (1 ringtone, 2 notification, 3 alarm) and row waiting on a permission
	 * prompt, -1 when none; the group also serves as the permission request code.
	 */
	private int pendingType = -1;

	private int pendingPosition = -1;

	private boolean paused;

	/**
	 * Created on the thread that constructs the activity and used to post dialog work from the
	 * track info callbacks.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	/**
	 * Track whose info is being fetched. It is saved as a parcelable, so after recreation onCreate
	 * sees it and the progress dialog restarts the fetch.
	 */
	AudioItem pendingItem;

	/**
	 * Running metadata task; cancelled in onDestroy and when the progress dialog is cancelled.
	 */
	TrackInfoTask infoTask;

	/**
	 * Compared with a live stream's uri in isDifferentFromLastHtml; when they match, the info
	 * dialog is shown without fetching. Saved under the "LastBad7Html" key.
	 */
	volatile String lastHtml;

	/**
	 * True while the track info dialog is open; the dialog's OK and cancel clear it, and a
	 * restored true value makes onCreate load the playlist with a zero age limit.
	 */
	boolean showingTrackInfo;

	private View trackInfoView;

	/**
	 * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
	 * reapplied by onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * Texts of the info dialog sections, set by showTrackInfo; onPrepareDialog hides any section
	 * whose text is null or empty.
	 */
	String trackTitle;

	String trackAlbum;

	String trackArtist;

	String trackYear;

	String trackShoutcast;

	String trackDescription;

	/**
	 * On connection the service is taken up, the player UI redrawn, the playlists reconciled and
	 * any pending auto play started.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The checks below allow for audioService being null after this cast.
			audioService = (AudioService) ( (ServiceBinder) service ).serviceRef.get();
			playerBound = true;

			// Runs before the playlist reconciliation, so it judges the service's existing
			// playlist against ours.
			refreshPlayerUi();

			if ( audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused )
			{
				startBlink();
			}

			// Both a playlist and a service are needed; without a playlist, onCreate's later path
			// or a manager broadcast does this work through refreshPlaylistAdapter.
			if ( playlist != null && audioService != null )
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist is left alone when it is a different list, since
				// the service may be playing it; an empty or missing one gets ours.
				if ( servicePlaylist != null && servicePlaylist.size() != 0 )
				{
					// Adopting the service's instance keeps the current index and player state the
					// service reports.
					if ( playlist.isSamePlaylist( servicePlaylist ) )
					{
						playlist = servicePlaylist;
						// Resetting the start position and turning auto play off keeps the service
						// from starting playback on its own.
						audioService.startPosition = 0;
						audioService.setAutoPlay( false );
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.setPlaylist( servicePlaylist );
						}
					}
				}
				else
				{
					// The service had nothing to play, so it receives this screen's list without
					// starting it.
					audioService.setPlaylist( playlist );
					audioService.startPosition = 0;
					audioService.setAutoPlay( false );
				}

				// An explicit row wins over the generic row 0 request; both flags are cleared so a
				// later reconnect does not play again.
				if ( autoPlayTrack >= 0 )
				{
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if ( autoPlayPending )
				{
					playTrack( 0 );
					autoPlayPending = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			playerBound = false;
		}
	};

	/**
	 * On connection the service is pointed at the shared file audio_cache.dat and asked to merge
	 * and delete the per-screen file Audio559171_cache.dat, then the cache records are reconciled.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchTo( "audio_cache.dat" );
			audioCacheService.mergeAndDelete( "Audio559171_cache.dat" );
			// Does nothing until a playlist exists; refreshPlaylistAdapter calls it again once one
			// does.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheRefresher = null;
		}
	};

	/**
	 * Each tick applies the current textVisible and then flips it, so the time label alternates
	 * between shown and hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer( new Runnable()
	{
		@Override
		public void run()
		{
			if ( currentTimeView != null )
			{
				currentTimeView.setVisibility( textVisible ? View.VISIBLE : View.INVISIBLE );
				textVisible = !textVisible;
			}
		}
	} );

	/**
	 * Moves the seek bar and time label from the service's position and reposts itself every 1000
	 * ms while the service is playing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if ( audioService == null )
			{
				return;
			}

			if ( seekBar == null )
			{
				return;
			}

			// A position of -1 means the service has none yet; the label then reads 0:00.
			int progress = audioService.getCurrentPosition();
			if ( progress != -1 )
			{
				seekBar.setProgress( progress );
				setCurrentTimeText( TimeFormatter.format( progress ) );
			}
			else
			{
				seekBar.setProgress( progress );
				setCurrentTimeText( "0:00" );
			}

			// The loop stops when playback stops or when seekBar was cleared in onStop.
			if ( audioService.isPlaying() )
			{
				seekBar.postDelayed( progressUpdater, 1000 );
			}
		}
	};

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * A colour of -1 means none was found; the controls background is then left as it is, while
	 * the link colour still goes to applyToolbarColors, which derives a contrast colour for -1.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int linkColor)
	{
		if ( backgroundColor != -1 )
		{
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById( R.id.music_controls );
			if ( controls != null )
			{
				controls.setBackgroundColor( toolbarColor );
			}
		}
		applyToolbarColors( linkColor );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	/**
	 * Stores in the activity's private preferences the first fully visible row (0 when none is
	 * fully visible), the player state name and the current index; refreshPlaylistAdapter scrolls
	 * back to "listIndex".
	 */
	private void savePlaybackState()
	{
		if ( layoutManager == null )
		{
			return;
		}
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if ( listIndex == RecyclerView.NO_POSITION )
		{
			listIndex = 0;
		}
		SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		if ( prefs != null )
		{
			SharedPreferences.Editor ed = prefs.edit();
			if ( ed != null )
			{
				ed.putInt( "listIndex", listIndex );
				if ( playlist != null )
				{
					ed.putString( "playerState", playlist.playerState.name() );
					ed.putInt( "currentTrack", playlist.getCurrentIndex() );
				}
				ed.commit();
			}
		}
	}

	/**
	 * From API 23 writing system settings needs a separate user grant; earlier versions need none
	 * at run time.
	 */
	private boolean canWriteSettings()
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			return Settings.System.canWrite( this );
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
	 * phone, which hides and blocks the ringtone action.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Request code 50 is the one requestWriteSettingsPermission uses for the system write settings
	 * screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch ( requestCode )
		{
			// Returning from the write settings screen
			case 50:
				if ( canWriteSettings() )
				{
					// With the grant in place, the remembered tone type and row move on to the
					// storage permission step.
					if ( pendingType != -1 && pendingPosition != -1 )
					{
						requestStoragePermissionAndSetTone( pendingType, pendingPosition );
					}
				}
				else
				{
					pendingType = -1;
					pendingPosition = -1;
				}
				break;
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if ( message != null )
		{
			if ( message.length() > 0 )
			{
				if ( toast == null )
				{
					toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
				}
				if ( toast != null )
				{
					toast.setText( message );
					toast.show();
				}
			}
		}
	}

	/**
	 * Derives selectedTint from the link colour or, when that is -1, from the contrast of the
	 * toolbar theme's background, then a muted unselectedTint for the mode indicators, and tints
	 * the control views.
	 */
	private void applyToolbarColors(int linkTextColor)
	{
		int color = linkTextColor;

		// When linkTextColor is -1 and no toolbar theme resolves, selectedTint keeps its earlier
		// value.
		if ( color == -1 )
		{
			int themeId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
			if ( themeId != 0 )
			{
				color = ThemeUtils.getContrastColor( ThemeUtils.getBackgroundColor( this, themeId ) );
				this.selectedTint = color;
			}
		}
		else
		{
			this.selectedTint = color;
		}

		// unselectedTint equals selectedTint unless a toolbar theme exists to blend against.
		this.unselectedTint = this.selectedTint;
		int themeId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
		if ( themeId != 0 )
		{
			this.unselectedTint = ThemeUtils.getMutedColor( ThemeUtils.getBackgroundColor( this, themeId ), this.selectedTint );
		}

		ImageView playButton = (ImageView) findViewById( R.id.play );
		if ( playButton != null )
		{
			playButton.setColorFilter( this.selectedTint, PorterDuff.Mode.SRC_IN );
		}

		ImageView pauseButton = (ImageView) findViewById( R.id.pause );
		if ( pauseButton != null )
		{
			pauseButton.setColorFilter( this.selectedTint, PorterDuff.Mode.SRC_IN );
		}

		TextView nowPlaying = (TextView) findViewById( R.id.track_title );
		if ( nowPlaying != null )
		{
			nowPlaying.setTextColor( this.selectedTint );
		}

		TextView currentTime = (TextView) findViewById( R.id.time_current );
		if ( currentTime != null )
		{
			currentTime.setTextColor( this.selectedTint );
		}

		ImageView previousButton = (ImageView) findViewById( R.id.prev );
		if ( previousButton != null )
		{
			previousButton.setColorFilter( this.selectedTint, PorterDuff.Mode.SRC_IN );
		}

		ImageView nextButton = (ImageView) findViewById( R.id.next );
		if ( nextButton != null )
		{
			nextButton.setColorFilter( this.selectedTint, PorterDuff.Mode.SRC_IN );
		}

		ImageView shuffleIndicator = (ImageView) findViewById( R.id.indicator_shuffle );
		if ( shuffleIndicator != null )
		{
			shuffleIndicator.setColorFilter( this.unselectedTint, PorterDuff.Mode.SRC_IN );
		}

		ImageView repeatIndicator = (ImageView) findViewById( R.id.indicator_repeat );
		if ( repeatIndicator != null )
		{
			repeatIndicator.setColorFilter( this.unselectedTint, PorterDuff.Mode.SRC_IN );
		}

		TextView totalTime = (TextView) findViewById( R.id.time_total );
		if ( totalTime != null )
		{
			totalTime.setTextColor( this.selectedTint );
		}
	}

	/**
	 * True when the service holds a playlist that isSamePlaylist matches with ours; most playback
	 * UI follows the service only then, so another list's playback does not drive this screen.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
	}

	/**
	 * Exactly one of play and pause is shown; pause appears only when playing is true and the
	 * service is playing this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if ( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( playButton != null )
		{
			playButton.setVisibility( showPause ? View.GONE : View.VISIBLE );
		}

		if ( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if ( pauseButton != null )
		{
			pauseButton.setVisibility( showPause ? View.VISIBLE : View.GONE );
		}
	}

	/**
	 * Looks up the seek bar again on each call because onStop clears it; without a seek bar
	 * nothing is redrawn.
	 */
	private void refreshPlayerUi()
	{
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar == null )
		{
			return;
		}

		// The enabled branch mirrors the service; the other branch resets the bar, times and title
		// and redraws the list.
		if ( audioService != null && isPlayingCurrentPlaylist() )
		{
			seekBar.setEnabled( true );
			if ( audioService.isPrepared() )
			{
				seekBar.setMax( audioService.getDuration() );

				// The title is only replaced when the view is not yet known, no status is set, or
				// the status is the "no track" text, so a message set by a receiver stays.
				if ( titleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) )
				{
					setTrackTitle( audioService.getNowPlayingText() );
				}

				// Duration and position of -1 both show as 0:00; the bar's maximum is the
				// duration, in the units TimeFormatter formats.
				String currentTimeText = "0:00";
				int position = audioService.getCurrentPosition();
				if ( position != -1 )
				{
					seekBar.setProgress( position );
					currentTimeText = TimeFormatter.format( position );
				}
				else
				{
					seekBar.setProgress( 0 );
				}
				setCurrentTimeText( currentTimeText );

				String totalTimeText = "0:00";
				int duration = audioService.getDuration();
				if ( duration != -1 )
				{
					totalTimeText = TimeFormatter.format( duration );
				}
				setTotalTimeText( totalTimeText );

				if ( audioService.isPlaying() )
				{
					seekBar.postDelayed( progressUpdater, 1000 );
				}
			}
			else
			{
				seekBar.setProgress( 0 );
			}

			// A new listener is set on each refresh; only user drags seek, and only when this
			// playlist is the one the service is playing, though the time label always follows the
			// drag.
			seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if ( fromUser && audioService != null )
					{
						if ( isPlayingCurrentPlaylist() )
						{
							audioService.seekTo( progress );
						}
						setCurrentTimeText( TimeFormatter.format( progress ) );
					}
				}
			} );

			// audioService cannot be null here because the branch condition checked it.
			updatePlayPauseButtons( audioService.isPlaying() );
		}
		else
		{
			// No service or another list is playing: the controls show an idle player.
			seekBar.setEnabled( false );
			seekBar.setProgress( 0 );

			updatePlayPauseButtons( false );

			setCurrentTimeText( "0:00" );
			setTotalTimeText( "0:00" );
			setTrackTitle( getString( R.string.no_track ) );

			stopBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if ( adapter != null )
			{
				adapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
	 * activity-private preferences used by savePlaybackState.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences( "com.mivomex.laguthomasarya.AudioActivity", MODE_PRIVATE );
	}

	/**
	 * Builds the controls, restores saved state, then obtains the playlist either directly from
	 * resources or through the playlist manager, and finally loads the ad and applies colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );

		localBroadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audio559171_activity_title );

		// The stub inflates music_controls; with NO_ID the inflated root keeps the id from its own
		// layout, and a failed inflate hides the stub.
		ViewStub controlsView = (ViewStub) findViewById( R.id.music_controls );
		if ( controlsView != null )
		{
			controlsView.setLayoutResource( R.layout.music_controls );
			controlsView.setInflatedId( ViewStub.NO_ID );
			View view = controlsView.inflate();
			if ( view == null )
			{
				controlsView.setVisibility( View.GONE );
			}
		}

		// Each button is looked up once and wired to onClick; missing views are skipped.
		if ( this.playButton == null )
		{
			this.playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( this.playButton != null )
		{
			this.playButton.setOnClickListener( this );
		}

		if ( this.pauseButton == null )
		{
			this.pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if ( this.pauseButton != null )
		{
			this.pauseButton.setOnClickListener( this );
		}

		ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
		if ( prevButton != null )
		{
			prevButton.setOnClickListener( this );
		}

		ImageButton nextButton = (ImageButton) findViewById( R.id.next );
		if ( nextButton != null )
		{
			nextButton.setOnClickListener( this );
		}

		ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( shuffleButton != null )
		{
			shuffleButton.setOnClickListener( this );
		}

		ImageButton repeatButton = (ImageButton) findViewById( R.id.indicator_repeat );
		if ( repeatButton != null )
		{
			repeatButton.setOnClickListener( this );
		}

		// recyclerView is used later without null checks, so the layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );

		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		// -1 means the app name resource has not been resolved yet.
		if ( appNameRes == -1 )
		{
			appNameRes = AppNameResolver.getDefault( this );
		}

		boolean showingTrackInfoDialog = false;

		// Keys match those written in onSaveInstanceState; a restored pendingItem means the
		// progress dialog was open when the activity was destroyed.
		if ( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			lastHtml = savedInstanceState.getString( "LastBad7Html" );

			// showingTrackInfoDialog feeds the age limit chosen below.
			pendingItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( pendingItem != null )
			{
				showingTrackInfoDialog = true;
			}

			trackTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackYear = savedInstanceState.getString( "TrackInfoYear" );
			trackShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null )
			{
				setTrackTitle( statusText );
			}

			progressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			refreshNeeded = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		// AutoPlayTrack of -1 or a missing extra leaves auto play off.
		Intent i = getIntent();
		if ( i != null )
		{
			autoPlayTrack = i.getIntExtra( "AutoPlayTrack", -1 );

			i.getBooleanExtra( "fromNotification", false );
		}

		// autoPlayPending is cleared on every create, so only the explicit AutoPlayTrack row can
		// trigger auto play from here.
		autoPlayPending = false;

		// If the manager is not already loading, an expandable list is requested from the manager
		// and a plain one is built here; if it is loading, its broadcast will deliver the
		// playlist.
		if ( !Audio559171_PlaylistManager.isLoading( this ) )
		{
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio559171_track_types, R.array.Audio559171_track_files );
			if ( playlistExpandable )
			{
				refreshNeeded = true;

				// 86400000 ms is 24 hours; the limit drops to 0 when track info or its progress
				// dialog was showing before recreation.
				long maxAgeMillis = 86400000;
				if ( showingTrackInfo || showingTrackInfoDialog )
				{
					maxAgeMillis = 0;
				}
				loadPlaylistIfStale( maxAgeMillis );
			}
			else
			{
				// The plain path builds the playlist synchronously from the four resource arrays,
				// with the stored shuffle and repeat modes and this class as owner.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.key = "Audio559171/playlist_1000738_622418_559171";
				expander = expander.fromResources( this, R.array.Audio559171_track_files, R.array.Audio559171_track_titles, R.array.Audio559171_track_descriptions, R.array.Audio559171_track_types );
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();

				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// On a fresh start the expandable flag was not restored, so it is computed here and
			// also enables the refresh item.
			if ( savedInstanceState == null )
			{
				refreshNeeded = playlistExpandable = Playlist.isExpandable( this, R.array.Audio559171_track_types, R.array.Audio559171_track_files );
			}

			// Shows the refresh spinner, deferred through progressWhenReady until the menu exists.
			if ( Audio559171_PlaylistManager.isExpanding( this ) )
			{
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		LinearLayout layout = (LinearLayout) findViewById( R.id.contentAdLayout );
		AdLoader.loadAd( this, layout );

		Display display = ( (WindowManager) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
		if ( display != null )
		{
			lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors for theme-derived colours until onToolbarSwatchReady supplies
		// real ones.
		applyToolbarColors( -1 );
	}

	/**
	 * Sends the LOAD action with the playlist file name and age limit; the manager replies with
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis)
	{
		Intent intent = new Intent( "com.mivomex.laguthomasarya.Audio559171.PlaylistManager.action.LOAD", null, this, Audio559171_PlaylistManager.class );
		intent.putExtra( "com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", "Audio559171_playlist.json" );
		intent.putExtra( "com.mivomex.laguthomasarya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
		startService( intent );
	}

	/**
	 * Binds the two services and registers the receivers on the in-process LocalBroadcastManager,
	 * then draws the player from whatever state is known.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType( this );

		// bindService is asked for only when neither bound nor already requested; the flags are
		// reset in onStop.
		if ( !playerBound && !playerBindRequested )
		{
			playerBindRequested = true;
			Intent intent = new Intent( "com.mivomex.laguthomasarya.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0 );
			bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
		}
		// cacheBound turns true only in the connection callback.
		if ( !cacheBound )
		{
			bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
		}

		// Five service actions share one receiver, which tells them apart by action string.
		if ( audioServiceReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.mivomex.laguthomasarya.broadcast.STATE_CHANGED" );
			filter.addAction( "com.mivomex.laguthomasarya.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.mivomex.laguthomasarya.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.mivomex.laguthomasarya.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.mivomex.laguthomasarya.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
			{
				localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
			}
		}

		if ( setRingtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.mivomex.laguthomasarya.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.mivomex.laguthomasarya.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null )
			{
				localBroadcastManager.registerReceiver( setRingtoneReceiver, filter );
			}
		}

		if ( playlistManagerReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.mivomex.laguthomasarya.Audio559171.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.mivomex.laguthomasarya.Audio559171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.mivomex.laguthomasarya.Audio559171.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.mivomex.laguthomasarya.Audio559171.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.mivomex.laguthomasarya.Audio559171.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null )
			{
				localBroadcastManager.registerReceiver( playlistManagerReceiver, filter );
			}
		}

		// Runs before the connection completes, so it may first draw the idle player and redraw
		// once connected.
		refreshPlayerUi();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Mirrors onStart: saves an expandable playlist unless a save is already running, cancels the
	 * cache task, unbinds, unregisters and drops view references.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Only an expandable playlist is persisted; the resource-built one is rebuilt on each
		// create.
		if ( playlistExpandable )
		{
			if ( !Audio559171_PlaylistManager.isSaving( this ) )
			{
				savePlaylist();
			}
		}

		if ( cacheStateTask != null )
		{
			cacheStateTask.cancel( true );
			cacheStateTask = null;
		}

		// Clearing both flags lets the next onStart bind again.
		if ( playerBound )
		{
			unbindService( playerConnection );
			playerBound = false;
			playerBindRequested = false;
		}
		if ( cacheBound )
		{
			unbindService( cacheConnection );
			cacheBound = false;
		}

		if ( audioServiceReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if ( setRingtoneReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}

		if ( playlistManagerReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}

		// Cleared so the next onStart looks up the views again.
		this.titleView = null;
		this.seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * Cancels a running info fetch and stops the blink timer before the base class tears the
	 * activity down.
	 */
	@Override
	protected void onDestroy()
	{
		if ( infoTask != null )
		{
			infoTask.cancel( true );
			infoTask = null;
		}

		pendingItem = null;

		blinkTimer.stop();
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Expands the refresh item's action view when the item exists, otherwise sets
	 * progressWhenReady so onCreateOptionsMenu shows it later.
	 */
	private void showRefreshProgress()
	{
		if ( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred flag in both cases so a later menu build does not show a stale spinner.
	 */
	private void hideRefreshProgress()
	{
		if ( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
		}
		progressWhenReady = false;
	}

	/**
	 * Brings the playlist's cache records into line once both the list and the cache service are
	 * there.
	 */
	private void startCacheSync()
	{
		if ( playlist != null && audioCacheService != null )
		{
			// doInBackground reads the playlist and both services through activity, so the field
			// is set before execute.
			cacheStateTask = new CacheStateTask();
			cacheStateTask.activity = this;
			cacheStateTask.execute();
		}
	}

	/**
	 * Creates the adapter on first use and swaps its playlist later, starts cache reconciliation,
	 * scrolls to the saved row and starts a pending auto play.
	 */
	private void refreshPlaylistAdapter()
	{
		if ( recyclerView == null )
		{
			return;
		}

		// The adapter gets the activity as item click and context menu listener and the row layout
		// for this screen.
		if ( recyclerView.getAdapter() == null )
		{
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio559171 ) );
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null )
			{
				adapter.setPlaylist( playlist );
			}
		}
		startCacheSync();

		// "listIndex" is written by savePlaybackState; 0 when nothing was saved.
		SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		if ( prefs != null )
		{
			int listIndex = prefs.getInt( "listIndex", 0 );
			if ( layoutManager != null )
			{
				layoutManager.scrollToPosition( listIndex );
			}
		}

		// Auto play needs both a playlist and a bound service; otherwise the request waits for
		// onServiceConnected.
		if ( playlist != null && audioService != null )
		{
			if ( autoPlayTrack >= 0 )
			{
				boolean isPlayingPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				// && binds tighter than ||: play when the service is stopped, or paused on another
				// list. If it is paused on this list the request is dropped, though both flags are
				// still cleared.
				if ( audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist )
				{
					playTrack( autoPlayTrack );
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if ( autoPlayPending )
			{
				boolean isPlayingPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist )
				{
					playTrack( 0 );
				}
				autoPlayPending = false;
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Only expandable lists react: EXPANDED re-runs expansion, SAVED reloads if older than 24
	 * hours, and other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if ( playlistExpandable )
		{
			AdLoader.refresh();
			// Status as recorded by the playlist manager.
			PlaylistStatus status = Audio559171_PlaylistManager.readStatus( this );
			if ( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED )
			{
				long maxAgeMilliseconds = 86400000;
				loadPlaylistIfStale( maxAgeMilliseconds );
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio559171_activity_title );
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Writes the keys that onCreate reads back; the scroll offset is captured only while the info
	 * dialog is shown.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState( outState );

		if ( pendingItem != null )
		{
			outState.putParcelable( "GettingTrackInfo", pendingItem );
		}
		outState.putString( "LastBad7Html", lastHtml );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		// The scroll position comes from the live dialog view, so it is only available while the
		// dialog is showing.
		if ( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackTitle );
		outState.putString( "TrackInfoAlbum", trackAlbum );
		outState.putString( "TrackInfoArtist", trackArtist );
		outState.putString( "TrackInfoYear", trackYear );
		outState.putString( "TrackInfoShoutcast", trackShoutcast );
		outState.putString( "TrackInfoDescription", trackDescription );

		outState.putBoolean( "StartProgressWhenActionReady", progressWhenReady );
		outState.putBoolean( "NeedRefreshAction", refreshNeeded );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", statusText );
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		paused = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saving on every pause keeps the scroll row current for the next refreshPlaylistAdapter.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		paused = false;
	}

	/**
	 * Inflates the menu, pins the share item to the toolbar or removes it, and keeps the refresh
	 * item only when refreshNeeded.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		// The share item gets an icon and always-show flag when enabled.
		if ( shareMenuEnabled )
		{
			MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null )
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( shareItem != null )
				{
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}

		// Now that the refresh item exists, a deferred progress request is replayed.
		if ( refreshNeeded )
		{
			this.refreshMenuItem = menu.findItem( R.id.refresh );
			if ( progressWhenReady )
			{
				showRefreshProgress();
			}
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	/**
	 * Ticks the submenu entries from the stored shuffle and repeat modes each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenu = menu.findItem( R.id.shuffle_mode );
		if ( shuffleMenu != null )
		{
			SubMenu sub = shuffleMenu.getSubMenu();
			if ( sub != null )
			{
				int resId;
				// Any shuffle mode other than SEQUENTIAL ticks the "on" entry.
				if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
				{
					resId = R.id.shuffle_mode_off;
				}
				else
				{
					resId = R.id.shuffle_mode_on;
				}
				MenuItem checkedItem = sub.findItem( resId );
				if ( checkedItem != null )
				{
					checkedItem.setChecked( true );
				}
			}
		}

		MenuItem repeatMenu = menu.findItem( R.id.repeat_mode );
		if ( repeatMenu != null )
		{
			SubMenu sub = repeatMenu.getSubMenu();
			if ( sub != null )
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch ( repeatMode )
				{
					case OFF:
						resId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
				}
				MenuItem checkedItem = sub.findItem( resId );
				if ( checkedItem != null )
				{
					checkedItem.setChecked( true );
				}
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * Handles toolbar actions; items not consumed here go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = false;

		switch ( item.getItemId() )
		{
			case R.id.share:
			{
				String message = "";
				// With a prepared track the text is "listening to" plus the now playing title
				// (skipped when it is the "no track" text), then a space and the uri when the item
				// is shareable.
				if ( audioService != null && audioService.isPrepared() )
				{
					String title = audioService.getNowPlayingText();
					if ( title != null && title.length() > 0 )
					{
						if ( !title.equals( getString( R.string.no_track ) ) )
						{
							message = getString( R.string.listening_to, title );
						}
					}

					AudioItem item1 = audioService.getCurrentItem();
					if ( item1 != null && item1.isShareable() )
					{
						if ( message.length() > 0 )
						{
							message += " ";
						}
						message += item1.uri;
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 )
				{
					// With no prepared track, the playlist's current item builds the text through
					// buildNowPlayingText.
					AudioItem item1 = playlist.getCurrentItem();
					message = buildNowPlayingText( item1 );
				}

				// With no text at all, the app name goes into the "listening to" string.
				if ( message.length() == 0 )
				{
					message = getString( R.string.listening_to, AppNameResolver.getAppName( this, appNameRes ) );
				}

				Intent intent1 = new Intent( Intent.ACTION_SEND );
				intent1.setType( "text/plain" );
				intent1.putExtra( Intent.EXTRA_TEXT, message );
				startActivity( intent1 );

				consumed = true;
				break;
			}

			// The scroll row is saved first so refreshPlaylistAdapter can restore it when the
			// expanded list arrives.
			case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			}

			// Stop goes to the service as a start command carrying the service's own stop action.
			case R.id.stop:
			{
				if ( audioService != null )
				{
					Intent intent1 = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent1 );
				}
				consumed = true;
				break;
			}

			// Only shows a notice; no scrolling happens.
			case R.id.goto_current_track:
			{
				consumed = true;
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				break;
			}
			// Repeat choices need a playlist; without one they fall through to the base class.
			case R.id.repeat_mode_off:
			{
				if ( playlist != null )
				{
					consumed = true;
					setRepeatMode( Playlist.RepeatMode.OFF, null );
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if ( playlist != null )
				{
					consumed = true;
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if ( playlist != null )
				{
					consumed = true;
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
				}
				break;
			}

		}

		if ( !consumed )
		{
			return super.onOptionsItemSelected( item );
		}

		return true;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
	 * item is not a live stream and, for ringtones, that the device has telephony; each failure
	 * shows a toast and returns.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		if ( !Environment.MEDIA_MOUNTED.equals( state ) )
		{
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel( ringtoneType ) ), Toast.LENGTH_LONG ).show();
			return;
		}

		if ( playlist == null )
		{
			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			return;
		}

		AudioItem item1 = null;
		if ( playlist.isValidIndex( position ) )
		{
			item1 = playlist.getItem( position );
		}
		if ( item1 == null )
		{
			Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
			return;
		}

		if ( item1.source.isLiveStream() )
		{
			Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeLabel( ringtoneType ) ), Toast.LENGTH_LONG ).show();
			return;
		}

		// Notification and alarm sounds are still allowed on devices without telephony.
		if ( !hasTelephony() )
		{
			if ( ringtoneType == RingtoneManager.TYPE_RINGTONE )
			{
				Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
				return;
			}
		}

		// SetRingtoneService does the work; its result arrives as RINGTONE_SET or ERROR
		// broadcasts.
		Intent intent = new Intent( this, SetRingtoneService.class );
		intent.putExtra( "com.mivomex.laguthomasarya.SetRingtoneService.AUDIO_ITEM", item1 );
		intent.putExtra( "com.mivomex.laguthomasarya.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
		intent.putExtra( "com.mivomex.laguthomasarya.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
		startService( intent );
	}

	/**
	 * Remembers the request, then asks for storage permission (with a rationale dialog when the
	 * system advises one) or, if already granted, sets the tone at once.
	 */
	private void requestStoragePermissionAndSetTone(int ringtoneType, int position)
	{
		pendingType = ringtoneType;
		pendingPosition = position;

		// With the permission missing, the tone is set later from onRequestPermissionsResult.
		if ( ContextCompat.checkSelfPermission( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
		{
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch ( which )
						{
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType is the request code, so onRequestPermissionsResult
								// knows which tone type to set.
								ActivityCompat.requestPermissions( Audio559171.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType );
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingPosition = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingPosition = -1;
					}
				};
				String message = getString( R.string.file_save_permission_request );
				showConfirmDialog( message, clickListener, cancelListener );
			}
			else
			{
				// ringtoneType (1 to 3) doubles as the permission request code.
				ActivityCompat.requestPermissions( this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType );
			}
		}
		else
		{
			// Context menu groups 1-3 map to ringtone, notification and alarm sounds
			switch ( ringtoneType )
			{
				case 1:
					setRingtoneFromItem( position, RingtoneManager.TYPE_RINGTONE );
					break;

				case 2:
					setRingtoneFromItem( position, RingtoneManager.TYPE_NOTIFICATION );
					break;

				case 3:
					setRingtoneFromItem( position, RingtoneManager.TYPE_ALARM );
					break;
			}

			// The request is finished, so the remembered type and row are cleared.
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Asks the user to open the write settings screen; the answer comes back through
	 * onActivityResult with code 50, which resumes the storage step.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int position)
	{
		pendingType = ringtoneType;
		pendingPosition = position;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch ( which )
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// The screen is opened for this package only, and its result code 50 must
						// match onActivityResult.
						Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
						intent.setData( Uri.parse( "package:com.mivomex.laguthomasarya" ) );
						startActivityForResult( intent, 50 );
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingType = -1;
						pendingPosition = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingType = -1;
				pendingPosition = -1;
			}
		};
		String message = getString( R.string.write_settings_permission_request );
		showConfirmDialog( message, clickListener, cancelListener );
	}

	/**
	 * Codes 1 to 3 are the tone types used as request codes; an empty grantResults, as from an
	 * interrupted request, sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch ( requestCode )
		{
			case 1:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtoneFromItem( pendingPosition, RingtoneManager.TYPE_RINGTONE );
				}
				break;

			case 2:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtoneFromItem( pendingPosition, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;

			case 3:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtoneFromItem( pendingPosition, RingtoneManager.TYPE_ALARM );
				}
				break;

			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}
		// Cleared for every request code, including those handed to the base class.
		pendingType = -1;
		pendingPosition = -1;
	}

	/**
	 * Throws for any type other than the three RingtoneManager constants; callers only pass those.
	 */
	private String getRingtoneTypeLabel(int ringtoneType)
	{
		int textId = 0;
		switch ( ringtoneType )
		{
			case RingtoneManager.TYPE_RINGTONE:
				textId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				textId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				textId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
		}
		return getString( textId );
	}

	/**
	 * Builds the row menu: the item id carries the row position and the group id carries the
	 * action, which onContextItemSelected reads back.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if ( playlist == null )
		{
			return;
		}
		if ( !playlist.isValidIndex( position ) )
		{
			return;
		}

		AudioItem item = playlist.getItem( position );
		if ( item != null )
		{
			menu.setHeaderTitle( item.title );
			// Group 6 is the track info entry, added only when the row has an item.
			menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
		}
		else
		{
			menu.setHeaderTitle( R.string.audio_context_menu_title );
		}

		// The ringtone entry also needs telephony.
		if ( ringtoneEnabled && hasTelephony() )
		{
			menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
		}
		if ( notificationSoundEnabled )
		{
			menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
		}
		if ( alarmSoundEnabled )
		{
			menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
		}
		if ( shareEnabled )
		{
			menu.add( 4, position, 0, R.string.audio_context_menu_share );
		}
		// The adapter may add further entries, told whether this row is the one the service is
		// currently playing.
		PlaylistAdapter.addItemActions( menu, position, item, isPlayingCurrentPlaylist() && playlist.isCurrentIndex( position ) );
	}

	/**
	 * Reads the row from the item id and dispatches on the group id; -1 means no row was encoded,
	 * so the base class handles it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Position comes from getItemId because onCreateItemContextMenu encoded it there.
		int position = item.getItemId();
		if ( position == -1 )
		{
			return super.onContextItemSelected( item );
		}
		switch ( item.getGroupId() )
		{
			// Track info
			case 6:
			{
				// Stores the item and shows the progress dialog; onPrepareDialog starts the actual
				// fetch.
				if ( playlist != null )
				{
					AudioItem item1 = playlist.getItem( position );
					if ( item1 != null )
					{
						item1.source.isLiveStream();
						pendingItem = item1;
						showDialog( DLG_GETTING_TRACK_INFO );
					}
				}
				break;
			}

			// Ringtone
			case 1:
				if ( ringtoneEnabled )
				{
					// From API 23 the write settings grant is sought first, then the storage
					// permission.
					if ( canWriteSettings() )
					{
						requestStoragePermissionAndSetTone( 1, position );
					}
					else
					{
						requestWriteSettingsPermission( 1, position );
					}
				}
				break;

			// Notification sound
			case 2:
				if ( notificationSoundEnabled )
				{
					if ( canWriteSettings() )
					{
						requestStoragePermissionAndSetTone( 2, position );
					}
					else
					{
						requestWriteSettingsPermission( 2, position );
					}
				}
				break;

			// Alarm sound
			case 3:
				if ( alarmSoundEnabled )
				{
					if ( canWriteSettings() )
					{
						requestStoragePermissionAndSetTone( 3, position );
					}
					else
					{
						requestWriteSettingsPermission( 3, position );
					}
				}
				break;

			// Share
			case 4:
				if ( shareEnabled )
				{
					// intent stays null on any failure so nothing is started.
					Intent intent = null;
					if ( playlist != null )
					{
						AudioItem item1 = playlist.getItem( position );
						if ( item1 != null )
						{
							String message = buildNowPlayingText( item1 );

							if ( message.length() == 0 )
							{
								message = getString( R.string.listening_to, AppNameResolver.getAppName( this, appNameRes ) );
							}

							intent = new Intent( Intent.ACTION_SEND );
							intent.setType( "text/plain" );
							intent.putExtra( Intent.EXTRA_TEXT, message );
						}
						else
						{
							Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
						}
					}
					else
					{
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
					if ( intent != null )
					{
						startActivity( intent );
					}
				}
				break;

			// Download and play
			case 11:
			{
				if ( playlist != null )
				{
					AudioItem item1 = playlist.getItem( position );
					if ( item1 != null && item1.isCacheable() && !item1.source.isLiveStream() )
					{
						// Fresh ids from IdGenerator keep these PendingIntents distinct, since
						// PendingIntents with the same request code and intent match one another.
						int intentRequestCode = IdGenerator.next();

						Playlist playlist = this.playlist;

						String title = item1.title;
						// The play request names the row, playlist id and manager prefix so the
						// service can play once the download finishes.
						Intent requestIntent = new Intent( "com.mivomex.laguthomasarya.audio.action.PLAY", null, this, AudioService.class );
						requestIntent.putExtra( "com.mivomex.laguthomasarya.extra.TRACK_INDEX", position );
						requestIntent.putExtra( "com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0 );
						if ( playlist != null )
						{
							requestIntent.putExtra( "com.mivomex.laguthomasarya.extra.PLAYLIST_ID", playlist.id );
						}
						requestIntent.putExtra( "com.mivomex.laguthomasarya.extra.PLAYLIST_MANAGER_PREFIX", Audio559171_PlaylistManager.getActionPrefix() );
						if ( title != null && !title.isEmpty() )
						{
							requestIntent.putExtra( "com.mivomex.laguthomasarya.extra.TITLE", title );
						}
						Intent loadIntent = Audio559171_PlaylistManager.createLoadIntent( this, "Audio559171_playlist.json" );
						// A PendingIntent to reload the saved playlist file travels with the play
						// request.
						requestIntent.putExtra( "com.mivomex.laguthomasarya.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 ) );
						PendingIntent serviceIntent = PendingIntent.getService( this, intentRequestCode, requestIntent, 0 );
						if ( serviceIntent == null )
						{
							Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
							return true;
						}

						// A bound cache service is called directly; otherwise the DOWNLOAD action
						// carries the uri, the autoplay flag and the play PendingIntent.
						if ( audioCacheService != null )
						{
							audioCacheService.download( item1.uri, false, true, serviceIntent );
						}
						else
						{
							Intent audioServiceIntent = new Intent( "com.mivomex.laguthomasarya.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class );
							audioServiceIntent.putExtra( "com.mivomex.laguthomasarya.extra.FROM_URI", item1.uri );
							audioServiceIntent.putExtra( "com.mivomex.laguthomasarya.extra.AUTOPLAY", true );
							audioServiceIntent.putExtra( "com.mivomex.laguthomasarya.extra.AUTOPLAY_INTENT", serviceIntent );
							startService( audioServiceIntent );
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}

			// Download
			case 12:
			{
				// Plain download: same checks as above but with no play request afterwards.
				if ( playlist != null )
				{
					AudioItem item1 = playlist.getItem( position );
					if ( item1 != null && item1.isCacheable() && !item1.source.isLiveStream() )
					{
						if ( audioCacheService != null )
						{
							audioCacheService.downloadFile( item1.uri );
						}
						else
						{
							Intent intent = new Intent( "com.mivomex.laguthomasarya.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "com.mivomex.laguthomasarya.extra.FROM_URI", item1.uri );
							intent.putExtra( "com.mivomex.laguthomasarya.extra.AUTOPLAY", false );
							startService( intent );
						}
					}
				}
				break;
			}

			// Cancel download
			case 13:
			{
				// Cancelling needs the bound cache service; there is no intent path for it.
				if ( playlist != null && audioCacheService != null )
				{
					AudioItem item1 = playlist.getItem( position );
					if ( item1 != null )
					{
						audioCacheService.cancelDownload( item1.uri );
					}
				}
				break;
			}

			// Play
			case 14:
			// Groups 14 and 15 both start the row through playTrack.
			case 15:
				playTrack( position );
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause
			case 16:
			{
				// Pause applies only when the row is the current track of the service's playlist,
				// which must be this one.
				if ( audioService != null && playlist != null )
				{
					if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) )
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay( false );
						Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
						startService( intent );
					}
				}
				break;
			}

			// Stop
			case 17:
			{
				if ( audioService != null && playlist != null )
				{
					if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) )
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay( false );
						Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
						startService( intent );
					}
				}
				break;
			}

			// Mark as unplayed
			case 18:
			{
				if ( audioService != null && playlist != null )
				{
					// For the playing row the service seeks to 0 and the stored progress is reset;
					// for any other row only the stored progress is reset, and that needs the
					// cache service.
					boolean changed = false;
					if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) )
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay( false );
						audioService.seekTo( 0 );
						if ( audioCacheService != null )
						{
							audioCacheService.setProgress2( playlist.getItemUri( position ), 0 );
						}
						changed = true;
					}
					else if ( audioCacheService != null )
					{
						// getItemUri is the key under which the cache keeps progress.
						audioCacheService.setProgress2( playlist.getItemUri( position ), 0 );
						changed = true;
					}
					if ( changed )
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Delete cached file
			case 19:
			{
				if ( playlist != null )
				{
					AudioItem item1 = playlist.getItem( position );
					if ( item1 != null )
					{
						if ( audioCacheService != null )
						{
							audioCacheService.deleteFile( item1.uri );
						}
						else
						{
							Intent intent = new Intent( "com.mivomex.laguthomasarya.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "com.mivomex.laguthomasarya.extra.FROM_URI", item1.uri );
							startService( intent );
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected( item );
		}

		return true;
	}

	/**
	 * Delegates to the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable( this, "material" );
	}

	/**
	 * The parent candidates come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	/**
	 * Builds "title (artist, album, year)" with only the parts present, adds the uri when
	 * shareable, and wraps the result in the "listening to" string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if ( item != null )
		{
			String title = item.title;
			if ( title != null && title.length() > 0 )
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)"; only album
				// "B" gives "T (B)".
				if ( hasArtist || hasAlbum || hasYear )
				{
					title += " (";
					if ( hasArtist )
					{
						title += artist;
						if ( hasAlbum )
						{
							title += ", " + album;
						}
						if ( hasYear )
						{
							title += ", " + year;
						}
					}
					else
					{
						if ( hasAlbum )
						{
							title += album;
							if ( hasYear )
							{
								title += ", " + year;
							}
						}
						else
						{
							if ( hasYear )
							{
								title += year;
							}
						}
					}
					title += ")";
				}

				// Shareable items get a space and their uri after the title.
				if ( item.isShareable() )
				{
					if ( title.length() > 0 )
					{
						title += " ";
					}
					title += item.uri;
				}

				text = title;
			}
			else
			{
				// Without a title the uri alone is used; without either the text stays empty.
				String path = item.uri;
				if ( path != null && path.length() > 0 )
				{
					text = item.uri;
				}
			}
		}
		return getString( R.string.listening_to, text );
	}

	/**
	 * Sets the mode on both this playlist and the service's, stores it under PLAYLIST_MODE and
	 * shows the message if one is given; menu choices pass null, the button passes a toast text.
	 */
	private void setShuffleMode(Playlist.ShuffleMode playOrder, String message)
	{
		if ( playlist != null )
		{
			playlist.shuffleMode = playOrder;
			if ( playOrder == Playlist.ShuffleMode.SHUFFLE )
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if ( audioService != null )
		{
			servicePlaylist = audioService.getPlaylist();
		}
		// The service's list is shuffled again unless hasSameOrder reports it already matches
		// ours, so the same list stays in one order across both copies.
		if ( servicePlaylist != null )
		{
			servicePlaylist.shuffleMode = playOrder;
			if ( playOrder == Playlist.ShuffleMode.SHUFFLE )
			{
				boolean regenerate = true;
				if ( playlist != null )
				{
					// This check runs after our own playlist was shuffled above.
					if ( servicePlaylist.hasSameOrder( playlist ) )
					{
						regenerate = false;
					}
				}
				if ( regenerate )
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator( playOrder );

		// The stored value wins over playlist fields when getShuffleMode reads it back.
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor ed = prefs.edit();
			if ( ed != null )
			{
				ed.putString( "PLAYLIST_MODE", playOrder.name() );
				ed.commit();
			}
		}

		if ( message != null && message.length() > 0 )
		{
			showToast( message );
		}
	}

	/**
	 * Pushes the mode to the service and this playlist, stores it under REPEAT_MODE and shows the
	 * message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if ( audioService != null )
		{
			audioService.setRepeatMode( repeatMode );
		}

		if ( playlist != null )
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator( repeatMode );

		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor ed = prefs.edit();
			if ( ed != null )
			{
				ed.putString( "REPEAT_MODE", repeatMode.name() );
				ed.commit();
			}
		}

		if ( message != null && message.length() > 0 )
		{
			showToast( message );
		}
	}

	/**
	 * SEQUENTIAL gets the shuffle icon in the muted tint; SHUFFLE keeps the current icon in the
	 * selected tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton img = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( img != null )
		{
			int color;
			switch ( shuffleMode )
			{
				case SEQUENTIAL:
					img.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					color = this.unselectedTint;
					break;

				// Only the tint changes for SHUFFLE.
				case SHUFFLE:
					color = this.selectedTint;
					break;

				default:
					img.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					img.setColorFilter( this.unselectedTint, PorterDuff.Mode.SRC_IN );
					return;
			}
			img.setColorFilter( color, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * OFF is muted, ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both
	 * in the selected tint applied after the switch.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView img = (ImageView) findViewById( R.id.indicator_repeat );
		if ( img != null )
		{
			int color;
			switch ( repeatMode )
			{
				case OFF:
					img.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					color = this.unselectedTint;
					break;

				case ONE_TRACK:
					img.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					color = this.selectedTint;
					break;

				// The final setColorFilter after the switch sets the selected tint on this icon.
				case ALL_TRACKS:
					img.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					img.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
					color = this.selectedTint;
					break;

				default:
					img.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					img.setColorFilter( this.unselectedTint, PorterDuff.Mode.SRC_IN );
					return;
			}
			img.setColorFilter( color, PorterDuff.Mode.SRC_IN );
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator( getShuffleMode() );
		updateRepeatIndicator( getRepeatMode() );
	}

	/**
	 * Reads REPEAT_MODE with OFF as default; the fallbacks to the playlist, the service and then
	 * OFF only run when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			// valueOf throws IllegalArgumentException if the stored name matches no constant.
			repeatMode = Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
		}
		if ( repeatMode == null )
		{
			if ( playlist != null )
			{
				repeatMode = playlist.repeatMode;
			}
			else if ( audioService != null )
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			shuffleMode = Playlist.ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );
		}
		if ( shuffleMode == null )
		{
			if ( playlist != null )
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if ( audioService != null )
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Blinking marks a paused track whose time is shown.
	 */
	private void startBlink()
	{
		if ( blinkTimer != null )
		{
			blinkTimer.start();
		}
	}

	/**
	 * Leaves the time label visible so it is not stuck hidden mid-blink; nothing happens before
	 * the label is known.
	 */
	private void stopBlink()
	{
		if ( blinkTimer != null )
		{
			if ( currentTimeView != null )
			{
				blinkTimer.stop();
				currentTimeView.setVisibility( View.VISIBLE );
			}
		}
	}

	/**
	 * Shows the start of a track without touching the service.
	 */
	private void resetSeekBar()
	{
		if ( seekBar == null )
		{
			seekBar = (SeekBar) findViewById( R.id.seekbar );
		}
		if ( seekBar != null )
		{
			seekBar.setProgress( 0 );
		}
		setCurrentTimeText( "0:00" );
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise the
	 * service resolves the path and the file is checked on disk.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File( audioCacheService.getFilePath( fileName ) ).exists();
	}

	// Hands the given playlist to the audio service, keeping the current track selected when the service already plays it
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Without a service or a new playlist nothing happens; with no service playlist the new
		// one is simply handed over.
		if ( audioService != null && newPlaylist != null )
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null )
			{
				// Playlist.reset() is static and runs before the comparison below.
				Playlist.reset();

				// If the service list differs from our current list but is the same playlist as
				// the new one, the service's current track is located in the new list; a different
				// playlist stops here and the service keeps its own.
				if ( !servicePlaylist.matches( (Object) playlist ) )
				{
					if ( !servicePlaylist.isSamePlaylist( newPlaylist ) )
					{
						return;
					}
					// The service's index is trusted only when it points at the item the service
					// reports as current.
					int position = servicePlaylist.getCurrentIndex();
					if ( position == -1 || !AudioItem.areSame( servicePlaylist.getItem( position ), audioService.getCurrentItem() ) )
					{
						AudioItem songAudioItem = audioService.getCurrentItem();
						if ( songAudioItem != null )
						{
							// Example: the service reports item X at index 3 but its list holds
							// something else there; X is searched by item, then by uri, and -1
							// leaves the new list's index unchanged.
							position = newPlaylist.indexOf( songAudioItem );
							if ( position == -1 )
							{
								position = newPlaylist.indexOfUri( songAudioItem.uri );
							}
						}
						else
						{
							position = -1;
						}
					}
					if ( newPlaylist.isValidIndex( position ) )
					{
						newPlaylist.setCurrentIndex( position );
					}
				}
				// The new list inherits the service's playback state.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist( newPlaylist );
			audioService.startPosition = 0;
		}
	}

	/**
	 * Makes the row current, hands the playlist to the service and sends the play action for that
	 * row, binding first if needed.
	 */
	private void playTrack(int position)
	{
		if ( playlist != null )
		{
			playlist.setCurrentIndex( position );
		}

		// The item is taken from the adapter; an empty row or an unbound service means nothing is
		// sent.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem trackAudioItem = null;
		if ( adapter != null )
		{
			trackAudioItem = adapter.getItem( position );
		}

		if ( trackAudioItem != null && audioService != null )
		{
			audioService.setPlaylist( playlist );
			audioService.startPosition = 0;
			audioService.setAutoPlay( false );

			Intent request = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			request.putExtra( "com.mivomex.laguthomasarya.extra.TRACK_INDEX", position );
			startService( request );

			// Nulling the title view lets refreshPlayerUi take the new track's title.
			this.titleView = null;

			// Binding with the same play request makes onServiceConnected redraw the player; when
			// already bound the redraw happens now.
			if ( !playerBound )
			{
				playerBindRequested = true;
				bindService( request, playerConnection, Context.BIND_AUTO_CREATE );
			}
			else
			{
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Gives "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * statusText is recorded even when the view cannot be found yet.
	 */
	private void setTrackTitle(String s)
	{
		statusText = s;
		if ( titleView == null )
		{
			titleView = (TextView) findViewById( R.id.track_title );
		}
		if ( titleView != null )
		{
			titleView.setText( s );
		}
	}

	/**
	 * The total time view is looked up once and then reused.
	 */
	private void setTotalTimeText(String s)
	{
		if ( totalTimeView == null )
		{
			totalTimeView = (TextView) findViewById( R.id.time_total );
		}
		if ( totalTimeView != null )
		{
			totalTimeView.setText( s );
		}
	}

	private void setCurrentTimeText(String s)
	{
		if ( currentTimeView == null )
		{
			currentTimeView = (TextView) findViewById( R.id.time_current );
		}
		if ( currentTimeView != null )
		{
			currentTimeView.setText( s );
		}
	}

	/**
	 * Registers a freshly built playlist with the manager, then asks it to expand the four
	 * resource arrays into it and save the result, and shows refresh progress.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent( "com.mivomex.laguthomasarya.Audio559171.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio559171_PlaylistManager.class );

		// This expander gets no resource arrays; the resource ids travel in the intent instead.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		expander.key = "Audio559171/playlist_1000738_622418_559171";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist expandedPlaylist = expander.build();

		// The manager reads the playlist from this static slot, so it is set before the intent is
		// sent.
		Audio559171_PlaylistManager.setCurrentPlaylist( expandedPlaylist );

		intent.putExtra( "com.mivomex.laguthomasarya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio559171_track_files );
		intent.putExtra( "com.mivomex.laguthomasarya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio559171_track_titles );
		intent.putExtra( "com.mivomex.laguthomasarya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio559171_track_descriptions );
		intent.putExtra( "com.mivomex.laguthomasarya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio559171_track_types );
		intent.putExtra( "com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", "Audio559171_playlist.json" );
		// Saving after expansion is why PLAYLIST_EXPANDED does not save again.
		intent.putExtra( "com.mivomex.laguthomasarya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );

		this.showRefreshProgress();
	}

	/**
	 * Hands the current playlist through the manager's static slot, then sends SAVE with the file
	 * name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent( "com.mivomex.laguthomasarya.Audio559171.PlaylistManager.action.SAVE", null, this, Audio559171_PlaylistManager.class );
		intent.putExtra( "com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", "Audio559171_playlist.json" );
		Audio559171_PlaylistManager.setCurrentPlaylist( playlist );
		this.startService( intent );
	}

	/**
	 * Routes player button clicks by view id; every button except shuffle and repeat acts through
	 * the service.
	 */
	@Override
	public void onClick(View v)
	{
		if ( v == null )
		{
			return;
		}

		Intent request;

		int id = v.getId();
		// Play hands this playlist to the service and plays its current index.
		if ( id == R.id.play )
		{
			if ( audioService != null )
			{
				audioService.setPlaylist( playlist );
				audioService.startPosition = 0;
				request = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );

				// Without a playlist the play request names row 0.
				int position = 0;
				if ( playlist != null )
				{
					position = playlist.getCurrentIndex();
				}

				request.putExtra( "com.mivomex.laguthomasarya.extra.TRACK_INDEX", position );
				request.putExtra( "com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0 );
				startService( request );

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if ( id == R.id.pause )
		{
			if ( audioService != null )
			{
				request = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
				startService( request );
			}
		}
		else if ( id == R.id.stop )
		{
			if ( audioService != null )
			{
				request = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
				startService( request );
			}
		}
		else if ( id == R.id.prev )
		{
			// When the service plays another list or none, prev and next only move this list's
			// selection and redraw the rows.
			if ( isPlayingCurrentPlaylist() )
			{
				request = new Intent( audioService.getPrevAction(), null, this, audioService.getClass() );
				startService( request );
			}
			else
			{
				if ( playlist != null )
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
		}
		else if ( id == R.id.next )
		{
			if ( isPlayingCurrentPlaylist() )
			{
				request = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
				startService( request );
			}
			else
			{
				// MANUAL tells the playlist the move came from the user.
				if ( playlist != null )
				{
					playlist.advance( Playlist.AdvanceReason.MANUAL );
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
		}
		else if ( id == R.id.indicator_shuffle )
		{
			// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
			if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
			{
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
			}
			else
			{
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
			}
		}
		else if ( id == R.id.indicator_repeat )
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch ( repeatMode )
			{
				case OFF:
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
					break;

				case ONE_TRACK:
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
					break;

				case ALL_TRACKS:
					setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
					break;
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if ( position < 0 )
		{
			return;
		}

		this.playTrack( position );

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * One listener serves both buttons and reads which one through the which argument; dismissing
	 * without a button calls the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, clickListener ).setNegativeButton( android.R.string.cancel, clickListener ).setOnCancelListener( cancelListener ).create().show();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Updates the player from service broadcasts, but only while the service is playing this
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about another list are dropped before the action is even checked.
			if ( !isPlayingCurrentPlaylist() )
			{
				return;
			}

			if ( "com.mivomex.laguthomasarya.broadcast.STATE_CHANGED".equals( action ) )
			{
				String stateText = intent.getStringExtra( "com.mivomex.laguthomasarya.extra.STATE" );
				intent.getIntExtra( "com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0 );
				// valueOf throws IllegalArgumentException on a null or unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateText );

				switch ( state )
				{
					case Preparing:
						if ( audioService != null )
						{
							setTrackTitle( audioService.getNowPlayingText() );
						}

						updatePlayPauseButtons( true );

						stopBlink();

						if ( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}
						setCurrentTimeText( "0:00" );
						break;

					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons( true );
						stopBlink();
						break;

					// Paused keeps the position on screen and blinks it.
					case Paused:
						updatePlayPauseButtons( false );
						startBlink();
						break;

					// Stopped rewinds the bar and clears the title unless it already reads "no
					// track".
					case Stopped:
						resetSeekBar();

						updatePlayPauseButtons( false );
						stopBlink();

						if ( statusText != null )
						{
							if ( !statusText.equals( getString( R.string.no_track ) ) )
							{
								setTrackTitle( "" );
							}
						}

						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ( "com.mivomex.laguthomasarya.broadcast.POSITION_CHANGED".equals( action ) )
			{
				// The position comes from the broadcast, in the same units as getCurrentPosition.
				if ( seekBar != null )
				{
					int position = intent.getIntExtra( "com.mivomex.laguthomasarya.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( position );
					setCurrentTimeText( TimeFormatter.format( position ) );
				}
			}
			else if ( "com.mivomex.laguthomasarya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				// An empty text shows "no track".
				String text = intent.getStringExtra( "com.mivomex.laguthomasarya.extra.NOW_PLAYING_TEXT" );
				if ( text == null || text.length() == 0 )
				{
					text = getString( R.string.no_track );
				}
				else
				{
					// After a stop, a non-empty text is blanked unless the title already reads "no
					// track", matching the Stopped case above.
					if ( audioService != null )
					{
						if ( audioService.getState() == AudioService.PlaybackState.Stopped )
						{
							if ( statusText != null )
							{
								if ( !statusText.equals( getString( R.string.no_track ) ) )
								{
									text = "";
								}
							}
						}
					}
				}

				setTrackTitle( text );
			}
			else if ( "com.mivomex.laguthomasarya.broadcast.TRACK_CHANGED".equals( action ) )
			{
			}
			else if ( "com.mivomex.laguthomasarya.broadcast.ERROR".equals( action ) )
			{
				// Errors show in the title line; a null message leaves the title as it is.
				String msg = intent.getStringExtra( "com.mivomex.laguthomasarya.extra.ERROR_MESSAGE" );
				if ( msg != null )
				{
					setTrackTitle( msg );
				}
			}
		}
	}

	/**
	 * Both ringtone results are received but nothing is done with them.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ( "com.mivomex.laguthomasarya.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
			}
			else if ( "com.mivomex.laguthomasarya.SetRingtoneService.ERROR".equals( action ) )
			{
			}
		}
	}

	/**
	 * Applies playlists delivered by the manager and reacts to its failures.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ( "com.mivomex.laguthomasarya.Audio559171.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Worked out before the swap, since afterwards playlist points at the new list; a
				// service with no playlist counts as playing ours.
				boolean wasPlayingCurrentPlaylist = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode sortMode = getShuffleMode();

				Playlist loadedPlaylist = Audio559171_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = sortMode;

					// The stored modes are applied first so the service gets the list with them.
					syncServicePlaylist( playlist );

					refreshPlaylistAdapter();

					updateModeIndicators();
					savePlaylist();

					// A service that followed the old list now follows the new one, without
					// starting playback.
					if ( wasPlayingCurrentPlaylist )
					{
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}

					refreshPlayerUi();

					if ( audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused )
					{
						startBlink();
					}
				}
			}
			else if ( "com.mivomex.laguthomasarya.Audio559171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// With no saved list to load, the list is rebuilt from resources.
				expandPlaylist();
			}
			else if ( "com.mivomex.laguthomasarya.Audio559171.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				// Same as PLAYLIST_LOADED except that saving was already requested with the
				// expansion, and the spinner is hidden even when no playlist came back.
				boolean wasPlayingCurrentPlaylist = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode sortMode = getShuffleMode();

				Playlist expandedPlaylist = Audio559171_PlaylistManager.getCurrentPlaylist();
				if ( expandedPlaylist != null )
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = sortMode;

					syncServicePlaylist( playlist );

					refreshPlaylistAdapter();

					updateModeIndicators();

					if ( wasPlayingCurrentPlaylist )
					{
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}
				}

				// Runs whether or not a playlist was delivered.
				hideRefreshProgress();
			}
			else if ( "com.mivomex.laguthomasarya.Audio559171.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
			}
			else if ( "com.mivomex.laguthomasarya.Audio559171.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				// Only an expansion error needs action here, because it leaves the refresh spinner
				// showing.
				String statusName = intent.getStringExtra( "com.mivomex.laguthomasarya.PlaylistManager.extra.STATUS" );
				if ( statusName != null )
				{
					PlaylistStatus status = PlaylistStatus.valueOf( statusName );
					switch ( status )
					{
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records with the files on disk and the service's playback
	 * state, on a background thread, and redraws the list afterwards when something changed.
	 */
	final class CacheStateTask extends AsyncTask
	{
		/**
		 * Set by startCacheSync before execute.
		 */
		Audio559171 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean needsUpdate = false;

			// Re-checked on the worker thread because the fields may have changed since the task
			// was created.
			if ( activity.playlist != null && activity.audioCacheService != null )
			{
				final boolean allowCaching = CacheSettings.isEnabled();
				final boolean allowDownload = CacheSettings.isDownloadEnabled();

				if ( activity.audioService != null )
				{
					// When the service plays another list, AudioItem.empty() is compared instead
					// of a real current item.
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int trackCount = activity.playlist.size();

					// isCancelled is tested on each pass, so cancelling from onStop ends the loop
					// at the next item.
					for ( int i = 0; i < trackCount && !isCancelled(); i++ )
					{
						AudioItem item = activity.playlist.getItem( i );
						if ( item != null )
						{
							String path = item.uri;
							boolean isCurrentItem = item.isSameAs( currentItem );

							if ( activity.audioCacheService.hasEntry( path ) )
							{
								CacheItem cacheItem = activity.audioCacheService.getItem( path );

								// A downloaded flag is dropped when caching is off or the file is
								// gone.
								if ( cacheItem.downloaded )
								{
									if ( !( allowCaching && activity.cachedFileExists( cacheItem.fileName ) ) )
									{
										activity.audioCacheService.setDownloaded( path, false );
										needsUpdate = true;
									}
								}
								else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									// A DOWNLOADED state without the flag gets the flag when the
									// file exists, otherwise the state returns to NONE.
									if ( allowCaching && activity.cachedFileExists( cacheItem.fileName ) )
									{
										activity.audioCacheService.setDownloaded( path, true );
									}
									else
									{
										activity.audioCacheService.setStatus( path, CacheItem.CacheState.NONE );
									}
									needsUpdate = true;
								}

								CacheItem.CacheState status = cacheItem.state;

								// Queued entries are downloaded when downloads are allowed and the
								// item is cacheable and not live.
								if ( allowDownload && status == CacheItem.CacheState.QUEUED )
								{
									if ( item.isCacheable() && !item.source.isLiveStream() )
									{
										activity.audioCacheService.downloadFile( item.uri );
									}
								}
								else if ( ( status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING ) && ( !isCurrentPlaylist || !isCurrentItem ) )
								{
									// A PLAYING or STREAMING mark on anything but the service's
									// current item of this list becomes STOPPED.
									activity.audioCacheService.setStatus( path, CacheItem.CacheState.STOPPED );
									needsUpdate = true;
								}
							}

							// The service's current item is then marked STREAMING, PLAYING or
							// PAUSED from the live service state.
							if ( isCurrentPlaylist && isCurrentItem )
							{
								if ( activity.audioService.isPlaying() )
								{
									if ( activity.audioService.isStreaming() )
									{
										activity.audioCacheService.setStatus( path, CacheItem.CacheState.STREAMING );
									}
									else
									{
										activity.audioCacheService.setStatus( path, CacheItem.CacheState.PLAYING );
									}
									needsUpdate = true;
								}
								else if ( activity.audioService.isPaused() )
								{
									activity.audioCacheService.setStatus( path, CacheItem.CacheState.PAUSED );
									needsUpdate = true;
								}
							}
						}
					}
				}
				else
				{
					// With no service only the file checks run, and no playback marks change.
					final int trackCount = activity.playlist.size();

					for ( int i = 0; i < trackCount && !isCancelled(); i++ )
					{
						AudioItem item = activity.playlist.getItem( i );
						if ( item != null )
						{
							String path = item.uri;

							if ( activity.audioCacheService.hasEntry( path ) )
							{
								CacheItem cacheItem = activity.audioCacheService.getItem( path );

								if ( cacheItem.downloaded )
								{
									if ( !( allowCaching && activity.cachedFileExists( cacheItem.fileName ) ) )
									{
										activity.audioCacheService.setDownloaded( path, false );
										needsUpdate = true;
									}
								}
								else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									if ( allowCaching && activity.cachedFileExists( cacheItem.fileName ) )
									{
										activity.audioCacheService.setDownloaded( path, true );
									}
									else
									{
										activity.audioCacheService.setStatus( path, CacheItem.CacheState.NONE );
									}
									needsUpdate = true;
								}
							}
						}
					}
				}
			}

			// The flag returns as a Boolean object for onPostExecute.
			return new Boolean( needsUpdate );
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the main thread and redraws the rows only when the task was not cancelled and
		 * something changed.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean updateListView = (Boolean) result;
			if ( !isCancelled() && updateListView && activity.recyclerView != null )
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Fills the info dialog from the track* fields, or starts the fetch when the progress dialog
	 * is prepared.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog( id, dialog );

		switch ( id )
		{
			// Each section below has a heading, a divider and a text view, all shown when its
			// value is non-empty and all hidden otherwise.
			case DLG_TRACK_INFO:
				if ( showingTrackInfo )
				{
					if ( trackInfoView != null )
					{
						TextView title = (TextView) trackInfoView.findViewById( R.id.title_text );
						if ( title != null )
						{
							// An empty title falls back to the "no title" string.
							title.setText( ( trackTitle != null && trackTitle.length() > 0 ) ? trackTitle : getString( R.string.track_has_no_title ) );
						}

						View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
						View artistLine = trackInfoView.findViewById( R.id.artist_line );
						TextView artistName = (TextView) trackInfoView.findViewById( R.id.artist_text );
						if ( trackArtist != null && trackArtist.length() > 0 )
						{
							if ( artistHeading != null )
							{
								artistHeading.setVisibility( View.VISIBLE );
							}
							if ( artistLine != null )
							{
								artistLine.setVisibility( View.VISIBLE );
							}
							if ( artistName != null )
							{
								artistName.setText( trackArtist );
								artistName.setVisibility( View.VISIBLE );
							}
						}
						else
						{
							if ( artistHeading != null )
							{
								artistHeading.setVisibility( View.GONE );
							}
							if ( artistLine != null )
							{
								artistLine.setVisibility( View.GONE );
							}
							if ( artistName != null )
							{
								artistName.setVisibility( View.GONE );
							}
						}

						View albumHeading = trackInfoView.findViewById( R.id.album_heading );
						View albumLine = trackInfoView.findViewById( R.id.album_line );
						TextView albumName = (TextView) trackInfoView.findViewById( R.id.album_text );
						if ( trackAlbum != null && trackAlbum.length() > 0 )
						{
							if ( albumHeading != null )
							{
								albumHeading.setVisibility( View.VISIBLE );
							}
							if ( albumLine != null )
							{
								albumLine.setVisibility( View.VISIBLE );
							}
							if ( albumName != null )
							{
								albumName.setText( trackAlbum );
								albumName.setVisibility( View.VISIBLE );
							}
						}
						else
						{
							if ( albumHeading != null )
							{
								albumHeading.setVisibility( View.GONE );
							}
							if ( albumLine != null )
							{
								albumLine.setVisibility( View.GONE );
							}
							if ( albumName != null )
							{
								albumName.setVisibility( View.GONE );
							}
						}

						View yearHeading = trackInfoView.findViewById( R.id.year_heading );
						View yearLine = trackInfoView.findViewById( R.id.year_line );
						TextView yearText = (TextView) trackInfoView.findViewById( R.id.year_text );
						if ( trackYear != null && trackYear.length() > 0 )
						{
							if ( yearHeading != null )
							{
								yearHeading.setVisibility( View.VISIBLE );
							}
							if ( yearLine != null )
							{
								yearLine.setVisibility( View.VISIBLE );
							}
							if ( yearText != null )
							{
								yearText.setText( trackYear );
								yearText.setVisibility( View.VISIBLE );
							}
						}
						else
						{
							if ( yearHeading != null )
							{
								yearHeading.setVisibility( View.GONE );
							}
							if ( yearLine != null )
							{
								yearLine.setVisibility( View.GONE );
							}
							if ( yearText != null )
							{
								yearText.setVisibility( View.GONE );
							}
						}

						View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
						View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
						TextView shoutcastText = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
						if ( trackShoutcast != null && trackShoutcast.length() > 0 )
						{
							if ( shoutcastHeading != null )
							{
								shoutcastHeading.setVisibility( View.VISIBLE );
							}
							if ( shoutcastLine != null )
							{
								shoutcastLine.setVisibility( View.VISIBLE );
							}
							if ( shoutcastText != null )
							{
								shoutcastText.setText( trackShoutcast );
								shoutcastText.setVisibility( View.VISIBLE );
							}
						}
						else
						{
							if ( shoutcastHeading != null )
							{
								shoutcastHeading.setVisibility( View.GONE );
							}
							if ( shoutcastLine != null )
							{
								shoutcastLine.setVisibility( View.GONE );
							}
							if ( shoutcastText != null )
							{
								shoutcastText.setVisibility( View.GONE );
							}
						}

						View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
						View descriptionLine = trackInfoView.findViewById( R.id.description_line );
						TextView descriptionText = (TextView) trackInfoView.findViewById( R.id.description_text );
						if ( trackDescription != null && trackDescription.length() > 0 )
						{
							if ( descriptionHeading != null )
							{
								descriptionHeading.setVisibility( View.VISIBLE );
							}
							if ( descriptionLine != null )
							{
								descriptionLine.setVisibility( View.VISIBLE );
							}
							if ( descriptionText != null )
							{
								descriptionText.setText( trackDescription );
								descriptionText.setVisibility( View.VISIBLE );
								// The saved offset is applied in a posted runnable so the scroll
								// happens after the text is laid out.
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
								if ( scrollView != null )
								{
									scrollView.post( new Runnable()
									{
										@Override
										public void run()
										{
											scrollView.scrollTo( 0, Audio559171.this.trackInfoScrollY );
										}
									} );
								}
							}
						}
						else
						{
							if ( descriptionHeading != null )
							{
								descriptionHeading.setVisibility( View.GONE );
							}
							if ( descriptionLine != null )
							{
								descriptionLine.setVisibility( View.GONE );
							}
							if ( descriptionText != null )
							{
								descriptionText.setVisibility( View.GONE );
							}
						}
					}
				}
				break;

			// Each preparation of the progress dialog starts a fetch for pendingItem, which lets a
			// restored dialog resume the work.
			case DLG_GETTING_TRACK_INFO:
				final AudioItem item = pendingItem;
				if ( item != null )
				{
					// Live streams go to MetadataFetchTask, unless their uri equals lastHtml, in
					// which case the dialog is shown with an empty result.
					if ( item.source.isLiveStream() )
					{
						final String html = item.uri;
						if ( isDifferentFromLastHtml( html ) )
						{
							pendingItem = item;
							Dialogs.AudioCallback taskListener = new Audio559171$16( this, item );
							MetadataFetchTask task = new MetadataFetchTask( taskListener );
							infoTask = task;
							task.execute( new String[] { item.uri } );
						}
						else
						{
							showTrackInfo( item, AudioResult.empty() );
						}
					}
					else
					{
						pendingItem = item;
						TrackInfoCallback taskListener = new Audio559171$17( this, item );
						// Assets are read through an AssetFileDescriptor; other items go to
						// StreamInfoFetchTask with their uri.
						if ( item.isAsset() )
						{
							AssetMetadataTask task = new AssetMetadataTask( taskListener );
							infoTask = task;
							try
							{
								String path = item.uri;
								// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a
								// null or empty folder uses the uri alone.
								String folder = playlist != null ? playlist.folder : null;
								if ( folder != null && !"".equals( folder ) )
								{
									path = folder + "/" + path;
								}
								task.execute( new AssetFileDescriptor[] { getAssets().openFd( path ) } );
							}
							catch ( IOException e )
							{
								// When the asset cannot be opened, the fetch state is cleared and
								// a runnable for the item is posted to the handler.
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if ( handler != null )
								{
									handler.post( new Audio559171$18( this, item ) );
								}
							}
						}
						else
						{
							StreamInfoFetchTask task = new StreamInfoFetchTask( taskListener );
							infoTask = task;
							task.execute( new String[] { item.uri } );
						}
					}
				}
				else
				{
					// No pending item, for example after a restore that lost it, so the progress
					// dialog is closed at once and the user told there is no info.
					if ( handler != null )
					{
						handler.post( new Audio559171$19( this ) );
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Null counts as not different, so a stream without a uri is never fetched.
	 */
	private boolean isDifferentFromLastHtml(String html)
	{
		return html != null && !html.equals( lastHtml );
	}

	/**
	 * Clears the fetch state, then posts the dialog swap to the handler: the progress dialog is
	 * removed and the info dialog shown with fields built from the item and result.
	 */
	void showTrackInfo(final AudioItem item, final AudioResult result)
	{
		infoTask = null;
		pendingItem = null;

		if ( handler != null )
		{
			handler.post( new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog( DLG_GETTING_TRACK_INFO );

					String titleText = "";
					// The result is compared by reference with AudioResult.empty(); only a real
					// result adds the song title and the status block.
					if ( result != null && result != AudioResult.empty() )
					{
						String newline = System.getProperty( "line.separator" );
						trackTitle = item.title;
						if ( result.getSongTitle().length() > 0 )
						{
							// The song title sits two line separators below the item title.
							trackTitle += newline + newline + result.getSongTitle();
						}

						// A non-zero online value selects the online status text, followed by
						// current, peak and maximum listeners and bitrate lines.
						titleText = getString( result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + newline;
						titleText += getString( R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners ) + newline;
						titleText += getString( R.string.metadata_peak_listeners, result.peakListeners ) + newline;
						titleText += getString( R.string.metadata_max_listeners, result.maxListeners ) + newline;
						titleText += getString( R.string.metadata_bitrate, result.bitrate );
					}
					else
					{
						trackTitle = item.title;
					}
					trackShoutcast = titleText;

					// Artist, album and year are blanked, so onPrepareDialog hides those sections.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";

					trackDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog( DLG_TRACK_INFO );
					isDifferentFromLastHtml( item.uri );
				}
			} );
		}
	}

	/**
	 * Builds the two dialogs; onPrepareDialog fills them each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch ( id )
		{
			case DLG_TRACK_INFO:
				// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
				// reach its children.
				this.trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
				return new android.support.v7.app.AlertDialog.Builder( this ).setCancelable( true ).setView( this.trackInfoView ).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				} ).setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				} ).create();

			// An indeterminate progress dialog whose cancel stops the fetch.
			case DLG_GETTING_TRACK_INFO:
				ProgressDialog dialog = new ProgressDialog( this );
				dialog.setMessage( getString( R.string.getting_track_info ) );
				dialog.setIndeterminate( true );
				dialog.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface arg0)
					{
						// removeDialog drops the cached dialog, so the next showDialog creates a
						// new one and prepares it again.
						if ( infoTask != null )
						{
							infoTask.cancel( true );
							infoTask = null;
							pendingItem = null;
							removeDialog( DLG_GETTING_TRACK_INFO );
						}
					}
				} );
				return dialog;
		}

		return super.onCreateDialog( id );
	}

	/**
	 * Loads the ad into the same layout that onCreate used.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById( R.id.contentAdLayout );
		AdLoader.loadAd( this, layout );
	}

}
