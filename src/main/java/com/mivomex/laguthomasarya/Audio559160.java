/*
 * An activity that lists a track playlist, drives a bound playback service and a bound cache
 * service, and mirrors their state in a control bar with a seek bar, a title and shuffle and
 * repeat indicators. The playlist is built at once from resource arrays, or, when expandable, it
 * is loaded or expanded by a separate playlist manager service that answers through local
 * broadcasts. onStart binds both services and registers three receivers, and onStop saves, unbinds
 * and unregisters them again, so all service callbacks arrive only while the activity is started.
 * Shuffle and repeat modes live in shared preferences and are pushed to both the activity's
 * playlist and the service's copy. Per-track context menu entries set ringtones after settings and
 * storage permission steps, share, download, play, pause, stop, restart, delete cached files or
 * open a track info dialog.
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
 * Acts as its own click, row click and row context menu listener, so the buttons and the
 * PlaylistAdapter all report back into the methods below.
 */
public class Audio559160 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Toolbar color
	private int toolbarColor;
	// Current player type
	private PlayerType playerType = PlayerType.STREAM;
	// Status message
	private String statusText;
	// Current playlist
	private Playlist playlist;
	// Audio service binding
	private AudioService audioService;
	// CacheService binding
	private boolean cacheBound;
	/**
	 * Set only in cacheConnection; while it is null, the download and delete actions fall back to
	 * sending intents to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	private CacheBinding cacheBinding;
	// Receiver for AudioService broadcast intents
	private AudioServiceReceiver audioReceiver;
	// Receiver for SetRingtoneService broadcast intents
	private SetRingtoneReceiver ringtoneReceiver;
	// Receiver for PlaylistManager broadcast intents
	private PlaylistManagerReceiver playlistReceiver;
	// Broadcast manager
	private LocalBroadcastManager broadcastManager;
	// Track info getter task
	TrackInfoTask infoTask;
	// AudioService and AudioCacheService sync task
	private Audio559160.CacheSyncTask cacheTask;
	// Track info dialog view
	private View trackInfoView;
	// Track info dialog properties
	int trackInfoScrollY;
	/**
	 * The trackInfo fields below are filled by fillTrackInfo, read by onPrepareDialog for dialog
	 * 2, and written to and read back from the saved-instance bundle so the dialog can be rebuilt
	 * after a rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it is non-null only while a fetch is pending, and its
	 * presence in the saved bundle makes onCreate treat the track info as being restored.
	 */
	AudioItem trackInfoItem;
	/**
	 * A stream URI equal to this value skips the metadata fetch in onPrepareDialog and shows empty
	 * info; volatile because it may be read and written on different threads. It is saved under
	 * the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	// Refresh action item
	private MenuItem refreshItem;
	// Whether to show the refresh action
	private boolean refreshNeeded;
	// Whether the playlist can be expanded
	private boolean playlistExpandable;
	// Whether the first track should play automatically once the playlist is ready
	private boolean autoPlayPending;
	// Pending actions for Android 6 permission handling
	private int pendingRequestCode = -1;
	/**
	 * pendingRequestCode and pendingTrackIndex carry a ringtone request across the settings screen
	 * and the permission dialogs; -1 in either means nothing is pending, and every outcome resets
	 * both.
	 */
	private int pendingTrackIndex = -1;
	// Show status in a reused toast
	private Toast toast = null;
	// Active toolbar tint
	private int activeTint = 0xdfffffff;
	// Inactive toolbar tint
	private int inactiveTint = 0xdfffffff;
	// Whether we've bound to the player service
	private boolean playerBound = false;
	// Options menu action button display management
	private boolean startProgressWhenReady;
	// Library parent reachability cache
	private static AndromoActivity.ParentHelper libraryHelper = new AndromoActivity.ParentHelper();
	private static boolean initialized = true;
	// Schedule what track to play after binding, if playing from a notification
	private int autoPlayTrack = -1;
	// Whether to display setting ringtone, etc.
	private boolean showRingtoneOption = true;
	/**
	 * Each of these flags gates both adding a context menu entry and acting on it in
	 * onContextItemSelected; all start as true here.
	 */
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	// Whether to display share action
	private boolean showShareAction = true;
	// Whether we're showing the track information dialog
	boolean showingTrackInfo;
	// Whether time text is currently visible in blink mode
	private boolean blinkVisible = false;
	// Handler for posting UI work
	private final Handler handler = new Handler();
	// Display rotation at creation time
	private int displayRotation = -1;
	// Application name resource used in share text
	int styleId = -1;
	// Playlist view
	protected RecyclerView recyclerView;
	// Layout manager
	protected LinearLayoutManager layoutManager;

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio559160_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity classes come from a resource string array rather than code.
		String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
		return parentClassNames;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The helper is static, so its reachability cache is shared by every instance of this
		// activity.
		return libraryHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int toolbarTextColor)
	{
		// A color of -1 means no swatch was produced; the control bar keeps its background, but
		// the text tint is still applied below.
		if (color != -1)
		{
			// Set color of the music controls
			toolbarColor = color;
			// The control bar is a LinearLayout with the music_controls id; if it is absent, only
			// the tint is updated.
			LinearLayout topContainer = (LinearLayout)findViewById(R.id.music_controls);
			if (topContainer != null)
				topContainer.setBackgroundColor(toolbarColor);
		}

		// Set text color of the controls
		applyThemeColors(toolbarTextColor);
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The order matters here: the stub is inflated before any control is looked up, saved
		// state is restored before the playlist source is chosen, and the playlist choice depends
		// on whether the manager service is already busy.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio559160_activity_title);

		// The control bar layout is inflated into the stub; with NO_ID as the inflated id, the
		// inflated root keeps the id from its own layout. If inflation yields nothing, the stub is
		// hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// their visibility on every state change.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton ib = (ImageButton)findViewById(R.id.prev);
		if (ib != null)
			ib.setOnClickListener(this);
		ib = (ImageButton)findViewById(R.id.next);
		if (ib != null)
			ib.setOnClickListener(this);
		ib = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (ib != null)
			ib.setOnClickListener(this);
		ib = (ImageButton)findViewById(R.id.indicator_repeat);
		if (ib != null)
			ib.setOnClickListener(this);

		// The recycler is assumed to be in audio_main; several later methods call getAdapter on it
		// without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once; later it supplies the app name for the fallback share text built through
		// AppNameResolver.getAppName.
		if (styleId == -1)
			styleId = AppNameResolver.getDefault(this);

		// True when the info dialog was showing or a fetch was pending at save time; that case
		// makes the playlist load below use a max age of 0 instead of a day.
		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored status text is pushed straight into the title view so it shows before
			// the service reconnects.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			restoringTrackInfo = false;

		Intent i = getIntent();
		if (i != null)
		{
			// Track to start once the service connects, or -1 for none; consumed by
			// onServiceConnected or refreshPlaylistView, whichever first has both service and
			// playlist.
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager service is not already loading or expanding, this activity chooses the
		// source; otherwise it waits for the manager's broadcast to deliver the playlist.
		if (!Audio559160_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio559160_track_types, R.array.Audio559160_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// The argument is the maximum age of the saved playlist file: 86400000 ms is 24
				// hours on a normal start, and 0 when track info is showing or being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// A non-expandable playlist is built synchronously from four parallel resource
				// arrays, with the same key as expandPlaylist and with modes from preferences,
				// then shown at once; refreshPlaylistView also starts the cache sync.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Audio559160/playlist_1000738_622418_559160";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio559160_track_files,
						R.array.Audio559160_track_titles,
						R.array.Audio559160_track_descriptions,
						R.array.Audio559160_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// The manager is busy, for example when the activity is recreated mid-load; on a fresh
			// start the flags are recomputed, and on a restore they already came from the bundle.
			if (savedInstanceState == null)
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio559160_track_types, R.array.Audio559160_track_files);
			// If the menu does not exist yet, startRefreshProgress only sets
			// startProgressWhenReady, and onCreateOptionsMenu starts the progress later.
			if (Audio559160_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
			displayRotation = defaultDisplay.getRotation();

		// -1 tells applyThemeColors to derive the tints from the toolbar theme, since no swatch
		// color is known yet.
		applyThemeColors(-1);
	}

	/***
	 * Custom click handler
	 *
	 * @param view View
	 */
	@Override
	public void onClick(View view)
	{
		Intent intent = null;
		Uri data = null;
		// A null view is ignored, and unbound services make most buttons do nothing.
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play)
		{
			// Play needs the bound service; it is handed this playlist, starts from position 0 and
			// plays the playlist's current index, or index 0 when there is no playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				// Play item
				int index = 0;
				if (playlist != null)
					index = playlist.getCurrentIndex();
				intent = new Intent(audioService.getPlayAction(), data, this, audioService.getClass());
				intent.putExtra("com.mivomex.laguthomasarya.extra.TRACK_INDEX", index);
				intent.putExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				intent = new Intent(audioService.getPauseAction(), data, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				intent = new Intent(audioService.getStopAction(), data, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// Prev and next go to the service only when it is playing this activity's playlist;
			// otherwise they just move the activity playlist's selection and redraw the rows, or
			// show an error toast if there is no playlist.
			if (isPlaybackActive())
			{
				intent = new Intent(audioService.getPrevAction(), data, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlaybackActive())
			{
				intent = new Intent(audioService.getNextAction(), data, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles: SEQUENTIAL turns into SHUFFLE, and any other mode turns into
			// SEQUENTIAL, each with a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example, two taps
			// starting from OFF end on ALL_TRACKS.
			final Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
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

	/***
	 * {@inheritDoc}
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy()
	{
		// Cancels any running track info task and drops the pending item before the activity goes
		// away; the blink timer is stopped so it no longer toggles the time view.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		blinkTimer.stop();
		audioService = null;
		super.onDestroy();
	}

	/***
	 * Controller callbacks
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder exposes the service through serviceRef; from here on audioService is
			// non-null unless that reference was cleared.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			playerBound = true;

			// The UI is refreshed first so the seek bar, title and buttons match the service
			// before the playlist reconciliation below.
			refreshPlayerUi();

			// Reset blink timer if paused
			if (audioService != null && isPlaybackActive() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlink();
			}

			if (playlist != null && audioService != null)
			{
				Playlist p = audioService.getPlaylist();
				// If the service already has a non-empty playlist that is the same as this one,
				// its instance is adopted so both share one current index and state; if it has
				// none, it receives this playlist; a different playlist in the service is left
				// alone.
				if (p != null && p.size() != 0)
				{
					if (playlist.isSamePlaylist(p))
					{
						// Replace current playlist with service playlist
						playlist = p;
						// Start position 0 and autoplay off are set on each hand-over so the
						// service does not resume or start on its own.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(p);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// A track requested through the launch intent wins over the generic first-track
				// autoplay; both are cleared once used so reconnects do not replay.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The indicators are drawn from the saved preference modes, not from whichever
			// playlist ended up shared.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference, so isPlaybackActive can
			// still see the old service.
			playerBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The cache service switches to the shared audio_cache.dat file and merges in this
			// activity's own cache file, which is then deleted, before the first sync reads any
			// entries.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

			cacheBound = true;
			cacheService.switchTo("audio_cache.dat");
			cacheService.mergeAndDelete("Audio559160_cache.dat");
			// Sync needs both playlist and cacheService, so it is started both here and from
			// refreshPlaylistView, and whichever arrives second actually runs it.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/***
	 * Time display blink timer
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick flips the time view between visible and invisible; stopBlink forces it
			// back to visible.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/***
	 * Handles broadcasts sent by AudioService
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Check if this is for us
			if (!isPlaybackActive())
				return;

			if ("com.mivomex.laguthomasarya.broadcast.STATE_CHANGED".equals(action))
			{
				final String s = intent.getStringExtra("com.mivomex.laguthomasarya.extra.STATE");
				intent.getIntExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws for a null or unknown state string, so the STATE extra must
				// hold an exact PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
				switch (state)
				{
					// Preparing shows the pause button, resets the counter to 0:00 and takes the
					// title from the service.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// On Stopped the title is blanked, unless it is null or already shows the
					// no-track text, which then stays.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					// Playing goes through refreshPlayerUi, which re-reads the duration and
					// restarts the one-second progress polling.
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					default:
						break;
				}
				// Each state change redraws the rows so per-row play state stays current.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivomex.laguthomasarya.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position extra defaults to 0 when missing, and the same value drives
					// both the bar and the counter text.
					int position = intent.getIntExtra("com.mivomex.laguthomasarya.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivomex.laguthomasarya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes the no-track string; while the service is stopped, any other
				// title is blanked, which keeps the stopped state consistent with the
				// STATE_CHANGED handling above.
				String text = intent.getStringExtra("com.mivomex.laguthomasarya.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.mivomex.laguthomasarya.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivomex.laguthomasarya.broadcast.ERROR".equals(action))
			{
				// Errors reuse the title line as a status line; a missing message leaves the title
				// unchanged.
				String error = intent.getStringExtra("com.mivomex.laguthomasarya.extra.ERROR_MESSAGE");
				if (error != null)
					setTrackTitle(error);
			}
		}
	}

	/***
	 * Handles broadcasts sent by SetRingtoneService
	 */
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

	/***
	 * Handles broadcasts sent by AudioCacheService
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/***
	 * Handles broadcasts sent by PlaylistManager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivomex.laguthomasarya.Audio559160.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This is computed before playlist is replaced because it compares against the old
				// one: true when the service exists and has either no playlist or one that is the
				// same as this activity's.
				boolean isCurrentPlaylist = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
					isCurrentPlaylist = false;

				// Modes come from preferences and overwrite the ones stored in the loaded file, so
				// the user's last choice wins.
				Playlist.RepeatMode rm = getRepeatMode();
				Playlist.ShuffleMode sm = getShuffleMode();

				Playlist p = Audio559160_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;
					// The service copy is reconciled first, then the view, indicators and saved
					// file are updated; a loaded playlist is saved again here, while an expanded
					// one is already saved by the manager because SAVE_AFTER_EXPANDING is set.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateModeIndicators();
					savePlaylist();

					// When this was the service's playlist, the service gets the new instance even
					// if syncServicePlaylist already returned early.
					if (isCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlayerUi();

					// Reset blink timer if paused
					if (audioService != null && isPlaybackActive() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlink();
					}
				}
			}
			else if ("com.mivomex.laguthomasarya.Audio559160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				expandPlaylist();
			else if ("com.mivomex.laguthomasarya.Audio559160.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The expanded case mirrors the loaded one, but skips saving and always ends the
				// refresh progress, even if the manager has no playlist.
				boolean isCurrentPlaylist = true;
				if (audioService == null || (audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					isCurrentPlaylist = false;
				}

				Playlist.RepeatMode rm = getRepeatMode();
				Playlist.ShuffleMode sm = getShuffleMode();

				Playlist p = Audio559160_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateModeIndicators();

					if (isCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshProgress();
			}
			else if ("com.mivomex.laguthomasarya.Audio559160.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivomex.laguthomasarya.Audio559160.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String s = intent.getStringExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.STATUS");
				if (s != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					// Only expansion errors stop the refresh spinner; load and save errors are
					// ignored here.
					if (status == PlaylistStatus.ERROR_LOADING || status == PlaylistStatus.ERROR_SAVING)
					{
					}
					else if (status == PlaylistStatus.ERROR_EXPANDING)
					{
						stopRefreshProgress();
					}
				}
			}
		}
	}

	/***
	 * Hands the given playlist to the player service, keeping the service's current track selected.
	 *
	 * @param loadedPlaylist newly loaded playlist
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		// Nothing happens without a bound service or a playlist to hand over.
		if (audioService == null || loadedPlaylist == null)
			return;
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.reset();
			// The callers have already assigned the loaded list to playlist, so this test compares
			// the service copy with that new list; when they match, only the state is copied.
			if (!servicePlaylist.matches((Object) playlist))
			{
				// A service playing a different playlist keeps it, and the method returns before
				// the hand-over.
				if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
					return;
				// The service's own index is trusted if its item equals the service's current
				// item; otherwise the current item is looked up in the new list by item, then by
				// URI. For example, a track at index 3 that moved to 5 gives indexOf 5, and the
				// new list is pointed there.
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem current = audioService.getCurrentItem();
					if (current != null)
					{
						index = loadedPlaylist.indexOf(current);
						if (index == -1)
							index = loadedPlaylist.indexOfUri(current.uri);
					}
					else
						index = -1;
				}
				if (loadedPlaylist.isValidIndex(index))
					loadedPlaylist.setCurrentIndex(index);
			}
			// The loaded list takes over the service's playback state so the row display and
			// savePlaybackState see the real state.
			loadedPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(loadedPlaylist);
		audioService.startPosition = 0;
	}

	/***
	 * Brings the playlist's cache records into line once both the list and the cache service are
	 * there.
	 */
	private void startCacheSync()
	{
		// A new task is created on every call; the task reads the activity's fields from its
		// background thread.
		if (playlist != null && cacheService != null)
		{
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	/***
	 * Whether the cached file for the given path exists.
	 *
	 * @param path cached file name
	 * @return true if the file exists
	 */
	private boolean isCachedFileAvailable(String path)
	{
		// Returns false for a missing service or a null or empty name, and otherwise checks the
		// file at the path that the cache service maps the name to.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	/***
	 * AsyncTask to synchronize database status with Audio service and the playlist
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; doInBackground reads playlist, audioService and cacheService
		 * through it.
		 */
		Audio559160 activity;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			// Brings each playlist entry's cache record into line with the files on disk and the
			// player's state, and reports whether anything changed.
			Playlist p = activity.playlist;
			boolean changed = false;

			if (p != null && activity.cacheService != null)
			{
				// Both settings are read once per run, so changes made during the run take effect
				// on the next sync.
				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isDownloadEnabled();
				if (activity.audioService != null)
				{
					// When this playlist is not the service's, a placeholder from
					// AudioItem.empty() is compared instead, so no entry is treated as the current
					// item.
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem ai = activity.playlist.getItem(i);
						if (ai == null)
							continue;
						String uri = ai.uri;
						boolean isCurrentItem = ai.isSameAs(currentItem);
						// A downloaded flag without a readable file, or with caching off, is
						// cleared; a DOWNLOADED state without the flag becomes downloaded if the
						// file exists, and NONE otherwise.
						if (activity.cacheService.hasEntry(uri))
						{
							CacheItem ci = activity.cacheService.getItem(uri);
							if (ci.downloaded)
							{
								if (!(cacheEnabled && activity.isCachedFileAvailable(ci.fileName)))
								{
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
							else if (ci.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (cacheEnabled && activity.isCachedFileAvailable(ci.fileName))
									activity.cacheService.setDownloaded(uri, true);
								else
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								changed = true;
							}
							CacheItem.CacheState status = ci.state;
							// QUEUED entries start downloading only with auto download on and only
							// for cacheable, non-live items; stale PLAYING or STREAMING entries on
							// a track other than the current one are reset to STOPPED.
							if (autoDownload && status == CacheItem.CacheState.QUEUED)
							{
								if (ai.isCacheable() && !ai.source.isLiveStream())
									activity.cacheService.downloadFile(ai.uri);
							}
							else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem))
							{
								activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current item's state follows the service: STREAMING or PLAYING while
						// it plays, PAUSED while paused; in any other state its record is left
						// untouched.
						if (isCurrentPlaylist && isCurrentItem)
						{
							CacheItem.CacheState status;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									status = CacheItem.CacheState.STREAMING;
								else
									status = CacheItem.CacheState.PLAYING;
							}
							else
							{
								if (!activity.audioService.isPaused())
									continue;
								status = CacheItem.CacheState.PAUSED;
							}
							activity.cacheService.setStatus(uri, status);
							changed = true;
						}
					}
				}
				else
				{
					// Without the player service, only the downloaded flag and the file on disk
					// are reconciled, and playback states are not touched.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem ai = activity.playlist.getItem(i);
						if (ai == null)
							continue;
						String uri = ai.uri;
						if (activity.cacheService.hasEntry(uri))
						{
							CacheItem ci = activity.cacheService.getItem(uri);
							if (ci.downloaded)
							{
								if (cacheEnabled && activity.isCachedFileAvailable(ci.fileName))
									continue;
								activity.cacheService.setDownloaded(uri, false);
							}
							else
							{
								if (ci.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (cacheEnabled && activity.isCachedFileAvailable(ci.fileName))
									activity.cacheService.setDownloaded(uri, true);
								else
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService svc = activity.cacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// The rows are redrawn only when a record changed and the task was not cancelled, for
			// example by onStop.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog ids are 2 for the track info dialog and 3 for the indeterminate fetch progress
		// dialog; other ids go to the superclass.
		switch(id)
		{
			case 2:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling progress stops the fetch task and removes dialog 3, so the next
				// showDialog(3) builds a new one and onPrepareDialog starts a new fetch.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								if (infoTask != null)
								{
									infoTask.cancel(true);
									infoTask = null;
									trackInfoItem = null;
									removeDialog(3);
								}
							}
						});
				return pd;
		}
		return super.onCreateDialog(id);
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id)
		{
			case 2:
				// Filled only while showingTrackInfo is set; each of the five sections below shows
				// its heading, divider and text only when its string is non-empty, and hides all
				// three otherwise.
				if (showingTrackInfo && trackInfoView != null)
				{
					// An empty or missing title falls back to the no-title string instead of
					// hiding the line.
					TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (title != null)
						title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Restore scroll position on or after orientation change
							final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (sv != null)
							{
								// The scroll is posted so it runs after the dialog's layout;
								// trackInfoScrollY comes from the saved bundle, and showTrackInfo
								// resets it to 0 for new info.
								sv.post(new Runnable()
								{
									@Override
									public final void run()
									{
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				break;
			// Preparing the progress dialog starts the fetch chosen by the item type: stream
			// metadata for live streams, asset metadata for bundled files, and remote stream info
			// for any other item.
			case 3:
			{
				final AudioItem item = trackInfoItem;
				if (item != null)
				{
					if (item.source.isLiveStream()) // Fetch and show stream info
					{
						// A stream whose URI equals lastBadHtml skips the network fetch and goes
						// straight to the dialog with empty metadata; a null URI also takes that
						// path.
						if (isDifferentFromLastBad(item.uri))
						{
							// Every branch stores its task in infoTask so the cancel listener and
							// onDestroy can stop it.
							trackInfoItem = item;
							Dialogs.AudioCallback shoutcastListener = new Audio559160$16(this, item);
							MetadataFetchTask shoutcastTask = new MetadataFetchTask(shoutcastListener);
							infoTask = shoutcastTask;
							shoutcastTask.execute(new String[]{item.uri});
							return;
						}
						showTrackInfo(item, AudioResult.empty());
						return;
					}

					trackInfoItem = item;
					TrackInfoCallback metadataListener = new Audio559160$17(this, item);

					if (item.isAsset()) // Extract track info from the bundled file
					{
						AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
						infoTask = assetTask;
						try
						{
							String url = item.uri;
							// The asset path is prefixed by the playlist folder: folder "music"
							// and URI "a.mp3" give "music/a.mp3", while a null or empty folder
							// leaves "a.mp3".
							String folder = (playlist != null) ? playlist.folder : null;
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							return;
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the pending task and item are cleared
							// and a runnable built with the item is posted to the main thread.
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Audio559160$18(this, item));
							}
							return;
						}
					}
					// Fetch remote track info
					StreamInfoFetchTask remoteTask = new StreamInfoFetchTask(metadataListener);
					infoTask = remoteTask;
					remoteTask.execute(new String[]{item.uri});
					return;
				}
				// With no item, the progress dialog is removed after this prepare call returns and the
				// user told there is no info.
				if (handler != null)
				{
					handler.post(new Audio559160$19(this));
				}
				break;
			}
		}
	}

	/***
	 * Asks the playlist manager to expand the playlist.
	 */
	private void expandPlaylist()
	{
		// Expansion runs in the manager service; the playlist shell with this activity's key,
		// source and modes is registered with the manager before the request is sent, and the
		// resource array ids travel as extras.
		Intent intent = new Intent("com.mivomex.laguthomasarya.Audio559160.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio559160_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio559160/playlist_1000738_622418_559160";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio559160_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio559160_track_files);
		intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio559160_track_titles);
		intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio559160_track_descriptions);
		intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio559160_track_types);
		// The expanded list is saved to the same file name that loadPlaylist and savePlaylist use,
		// because SAVE_AFTER_EXPANDING is true.
		intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", "Audio559160_playlist.json");
		intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists react on restart: status EXPANDED expands again, SAVED reloads
		// with the 24-hour max age, and any other status does nothing.
		if (playlistExpandable)
		{
			AdLoader.refresh();
			PlaylistStatus status = Audio559160_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		// The playlist is saved unless the manager is already saving or expanding, so this request
		// does not race a write already under way.
		if (playlistExpandable && ! Audio559160_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// bindRequested is reset together with the unbind so the next onStart binds again.
		if (playerBound)
		{
			unbindService(playerConnection);
			playerBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// All three receivers are unregistered and nulled, so nothing is delivered while stopped
		// and onStart registers fresh ones.
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are cleared so the next setTrackTitle and refreshPlayerUi look them up
		// again.
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the system write-settings screen opened by
		// requestWriteSettingsPermission; if the permission is now granted, the stored request
		// continues into the storage permission step, and otherwise it is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// The list position and playback state go to this activity's own preferences each time it
		// loses focus.
		savePlaybackState();

		// retainedInstance is true only from onRetainCustomNonConfigurationInstance during a
		// configuration change until the next onPause.
		retainedInstance = false;
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The item is stored only when non-null, so its presence on restore signals that a fetch
		// was pending.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);

		// Track info data
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise the key is
		// absent and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			final View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// The refresh flags and status text are kept so the menu and title look the same after a
		// rotation.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean itemHandled = false;
		Playlist.RepeatMode rm;
		switch (item.getItemId()) {
			// The shuffle entries leave itemHandled false, so the call also reaches the superclass
			// below; the repeat entries act only when a playlist exists.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					rm = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(rm, null);
					itemHandled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					rm = Playlist.RepeatMode.OFF;
					setRepeatMode(rm, null);
					itemHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					rm = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(rm, null);
					itemHandled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				itemHandled = true;
				break;
			case R.id.share:
				String action = "";
				// With a prepared service, the share text is built from the now-playing text plus
				// the item URI when it is shareable; otherwise the playlist's current item is
				// used; when nothing is produced, it falls back to listening to the app name.
				if (audioService != null && audioService.isPrepared())
				{
					String text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
						action = getString(R.string.listening_to, text);

					AudioItem ai = audioService.getCurrentItem();
					if (ai != null && ai.isShareable())
					{
						if (action.length() > 0)
							action += " ";
						action += ai.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					action = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (action.length() == 0)
					action = getString(R.string.listening_to, AppNameResolver.getAppName(this, styleId));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, action);
				startActivity(shareIntent);
				itemHandled = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				itemHandled = true;
				break;

			// The list position is saved before the playlist is rebuilt, so refreshPlaylistView
			// can scroll back to it.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				itemHandled = true;
				break;
		}
		// Unhandled items are passed to the superclass, and its answer is returned.
		if (!itemHandled)
		{
			if (super.onOptionsItemSelected(item))
				return true;
			return false;
		}
		return true;
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AudioItem ai = null;
		Intent intent = null;
		// Entries from onCreateItemContextMenu use the track index as item id and the action as
		// group. -1 is left to the superclass.
		int index = item.getItemId();
		// An item id of -1 does not come from a track row, so it goes to the superclass.
		if (index == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		// Group 6 stores the item and shows progress dialog 3, whose onPrepareDialog starts the
		// actual fetch.
		if (groupId == 6)
		{
			// Show track info
			if (playlist != null)
			{
				ai = playlist.getItem(index);
				if (ai != null)
				{
					ai.source.isLiveStream();
					trackInfoItem = ai;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId)
		{
			case 1:
				if (showRingtoneOption)
				{
					// The request code equals the group, 1 to 3, and later selects the ringtone,
					// notification or alarm type; on API 23 and later, write-settings access is
					// requested first.
					int requestCode = 1;
					if (canWriteSettings())
						requestRingtonePermission(requestCode, index);
					else
						requestWriteSettingsPermission(requestCode, index);
				}
				return true;
			case 2:
				if (showNotificationOption)
				{
					int requestCode = 2;
					if (canWriteSettings())
						requestRingtonePermission(requestCode, index);
					else
						requestWriteSettingsPermission(requestCode, index);
				}
				return true;
			case 3:
				if (showAlarmOption)
				{
					int requestCode = 3;
					if (canWriteSettings())
						requestRingtonePermission(requestCode, index);
					else
						requestWriteSettingsPermission(requestCode, index);
				}
				return true;
			case 4:
				if (showShareOption)
				{
					if (playlist != null)
					{
						ai = playlist.getItem(index);
						if (ai != null)
						{
							// The shared text comes from buildNowPlayingText, and a missing item
							// or playlist gives an error toast instead.
							String action = buildNowPlayingText(ai);
							if (action.length() == 0)
								action = getString(R.string.listening_to, AppNameResolver.getAppName(this, styleId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, action);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null)
						startActivity(intent);
				}
				return true;
			default:
				break;
		}

		switch (groupId)
		{
			// Groups 11 to 19 are row actions for download, playback and cache; 11 downloads the
			// track and passes along a pending play intent, with the track index, playlist id and
			// manager prefix, to be used once the download finishes.
			case 11:
			{
				// Download and play
				if (playlist == null)
					return true;
				ai = playlist.getItem(index);
				if (ai == null || !ai.isCacheable() || ai.source.isLiveStream())
					return true;
				// Each PendingIntent gets its own code from IdGenerator.next(). Otherwise a
				// PendingIntent with the same code and an equal intent would be reused with its
				// old extras.
				int requestCode = IdGenerator.next();
				Playlist p = playlist;
				String title = ai.title;
				Intent playIntent = new Intent("com.mivomex.laguthomasarya.audio.action.PLAY", null, this, AudioService.class);
				playIntent.putExtra("com.mivomex.laguthomasarya.extra.TRACK_INDEX", index);
				playIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
				if (p != null)
					playIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYLIST_ID", p.id);
				playIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYLIST_MANAGER_PREFIX", Audio559160_PlaylistManager.getPrefix());
				if (title != null && !title.isEmpty())
					playIntent.putExtra("com.mivomex.laguthomasarya.extra.TITLE", title);
				Intent loadIntent = Audio559160_PlaylistManager.createLoadIntent(this, "Audio559160_playlist.json");
				playIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
				PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
				if (pendingPlay == null)
				{
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
				// A bound cache service takes the request directly; otherwise a DOWNLOAD intent
				// with AUTOPLAY set carries the same pending play intent.
				if (cacheService != null)
					cacheService.download(ai.uri, false, true, pendingPlay);
				else
				{
					Intent downloadIntent = new Intent("com.mivomex.laguthomasarya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI", ai.uri);
					downloadIntent.putExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY", true);
					downloadIntent.putExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY_INTENT", pendingPlay);
					startService(downloadIntent);
				}
				break;
			}
			case 12:
			{
				// Download
				if (playlist != null)
				{
					ai = playlist.getItem(index);
					// A plain download needs a cacheable, non-live item and carries no autoplay
					// intent.
					if (ai != null && ai.isCacheable() && !ai.source.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.downloadFile(ai.uri);
							return true;
						}
						Intent result = new Intent("com.mivomex.laguthomasarya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						result.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI", ai.uri);
						result.putExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY", false);
						startService(result);
						return true;
					}
				}
				return true;
			}
			case 13:
			{
				// Cancel download
				if (playlist != null && cacheService != null)
				{
					ai = playlist.getItem(index);
					if (ai != null)
						cacheService.cancelDownload(ai.uri);
				}
				return true;
			}

			// Groups 14 and 15 both play the row, then break out to the analytics calls at the
			// end.
			case 14:
			case 15:
			{
				playTrack(index);
				break;
			}
			// Pause and stop act only when the row is the current index of the playlist the
			// service is playing; otherwise they are ignored.
			case 16:
				if (audioService != null && playlist != null &&
					(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			case 17:
				if (audioService != null && playlist != null &&
					(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			case 18:
			{
				// Play from the beginning
				if (audioService != null && playlist != null)
				{
					boolean handled = false;
					// If the row is the service's current track, the player seeks to 0 and its
					// stored progress is reset; for any other row only the stored progress is
					// reset, which needs the cache service.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress2(playlist.getItemUri(index), 0);
						handled = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress2(playlist.getItemUri(index), 0);
						handled = true;
					}
					if (handled)
					{
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null)
							a.notifyDataSetChanged();
					}
				}
				return true;
			}
			// The cached file is deleted through the bound service, or through a DELETE intent
			// when it is unbound.
			case 19:
			{
				// Delete cached file
				if (playlist != null)
				{
					ai = playlist.getItem(index);
					if (ai != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteFile(ai.uri);
							return true;
						}
						Intent result = new Intent("com.mivomex.laguthomasarya.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						result.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI", ai.uri);
						startService(result);
					}
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}

		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		// Options menu
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item appears as a toolbar icon when enabled and is removed otherwise.
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(2);
				if (item != null)
				{
					item.setShowAsAction(2);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh action exists only for expandable playlists; a progress request made before
		// the menu existed is started now.
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshProgress();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null)
		{
			SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeMenu != null)
			{
				// The checked submenu entries follow the preference modes, with repeat defaulting
				// to the off entry.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = R.id.shuffle_mode_on;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					id = R.id.shuffle_mode_off;
				MenuItem item = shuffleModeMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null)
		{
			SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				MenuItem item = repeatModeMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults)
	{
		// Codes 1 to 3 map to the ringtone, notification and alarm types; a grant applies the
		// stored track index, and the pending values are cleared on every path, including codes
		// passed to the superclass.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Check preference
		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested stops a second bind while the first connection is still pending; playTrack
		// can also bind, with its play intent.
		if (!playerBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.mivomex.laguthomasarya.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound when it is not bound yet; its connection then runs the merge
		// and the first sync.
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// The receivers use LocalBroadcastManager, so they get only in-process broadcasts, and
		// each is created only when onStop has nulled it.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivomex.laguthomasarya.broadcast.STATE_CHANGED");
			filter.addAction("com.mivomex.laguthomasarya.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivomex.laguthomasarya.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivomex.laguthomasarya.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivomex.laguthomasarya.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivomex.laguthomasarya.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivomex.laguthomasarya.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivomex.laguthomasarya.Audio559160.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivomex.laguthomasarya.Audio559160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivomex.laguthomasarya.Audio559160.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivomex.laguthomasarya.Audio559160.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivomex.laguthomasarya.Audio559160.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Before the service connects, this shows a disabled seek bar, 0:00 times and the no-track
		// title.
		refreshPlayerUi();
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/***
	 * Shuffle and repeat indicators
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode)
	{
		ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (ib != null)
		{
			// SHUFFLE keeps the current icon and applies the active tint; any other mode restores
			// the shuffle icon with the muted tint.
			switch (playlistMode)
			{
				case SEQUENTIAL:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					ib.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/***
	 * Updates both shuffle and repeat indicators from the saved modes.
	 */
	private void updateModeIndicators()
	{
		// Both indicators read the preference modes, not the playlist fields.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/***
	 * Sets the shuffle mode on the playlists and remembers it.
	 *
	 * @param playlistMode playlistMode
	 * @param text text
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String text)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = playlistMode;
			// Turning shuffle on reorders the activity playlist right away; turning it off only
			// changes the mode.
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist p = null;
		if (audioService != null)
			p = audioService.getPlaylist();
		// The service copy gets the same mode; when this activity has no playlist, the service
		// copy is shuffled unconditionally.
		if (p != null)
		{
			p.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null)
				{
					// The service copy is shuffled too, unless hasSameOrder reports that it matches
					// the activity playlist just shuffled.
					if (p.hasSameOrder(playlist) == false)
						p.shuffle();
				}
				else
					p.shuffle();
			}
		}

		updateShuffleIndicator(playlistMode);

		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor ed = null;
		if (prefs != null)
		{
			ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("PLAYLIST_MODE", playlistMode.name());
				// The commit is synchronous, so getShuffleMode sees the new value as soon as this
				// returns.
				ed.commit();
			}
		}

		// The menu passes null text, so menu changes are silent while button taps show a toast.
		if (text != null && text.length() > 0)
			showToast(text);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			// ONE_TRACK gets its own icon; ALL_TRACKS and ONE_TRACK use the active tint, and OFF
			// and any other value use the muted tint.
			switch (repeatMode)
			{
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/***
	 * Sets the repeat mode on the service and playlist and remembers it.
	 *
	 * @param mode mode
	 * @param text text
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String text)
	{
		// The service is told through setRepeatMode, while the activity playlist field is set
		// directly.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor ed = null;
		if (prefs != null)
		{
			ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if (text != null && text.length() > 0)
			showToast(text);
	}

	/***
	 * Returns the audio activity preferences.
	 *
	 * @return SharedPreferences object for the audio activity
	 */
	private SharedPreferences getPrefs()
	{
		// This named file holds the modes for every instance, unlike getPreferences in
		// savePlaybackState, which is per activity.
		return getSharedPreferences("com.mivomex.laguthomasarya.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		// Enum.valueOf never returns null, so the fallback below runs only without preferences; a
		// stored name that is not a constant would throw.
		if (prefs != null)
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (result == null)
		{
			if (playlist != null)
				result = playlist.repeatMode;
			else if (audioService != null)
				result = audioService.getRepeatMode();
			else
				result = Playlist.RepeatMode.OFF;
		}
		return result;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (result == null)
		{
			if (playlist != null)
				result = playlist.shuffleMode;
			else if (audioService != null)
				result = audioService.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

	/***
	 * Saves the list position and playback state.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is stored, and -1, for example with an empty or unlaid
			// list, becomes 0; refreshPlaylistView scrolls back to it.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", index);
					// The player state and current track are stored only when there is a playlist.
					if (playlist != null)
					{
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/***
	 * Whether the player service is using our playlist.
	 */
	private boolean isPlaybackActive()
	{
		// True only with a bound service, a playlist, and the service's playlist being the same as
		// this one.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/***
	 * Whether the app may change system settings.
	 */
	private boolean canWriteSettings()
	{
		// Before API 23, write-settings access is granted at install, so it is reported as
		// allowed.
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		return true;
	}

	/***
	 * Shows a short-time Toast message.
	 *
	 * @param text message to display
	 */
	private void showToast(String text)
	{
		if (text != null)
		{
			if (text.length() > 0)
			{
				// One Toast is reused, so quick mode changes update its text rather than creating
				// new toasts.
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null)
				{
					toast.setText(text);
					toast.show();
				}
			}
		}
	}

	/***
	 * Whether the url differs from the last one that failed.
	 *
	 * @param url url
	 * @return true or false
	 */
	private boolean isDifferentFromLastBad(String url)
	{
		// A null URL returns false, so it takes the same empty-info path as a known bad URL.
		return url != null && ! url.equals(lastBadHtml);
	}

	/***
	 * Applies color tinting to various widgets.
	 *
	 * @param toolbarTextColor Toolbar text color
	 */
	private void applyThemeColors(int toolbarTextColor)
	{
		// With -1, the active tint is the contrast color of the toolbar theme background; if the
		// theme attribute does not resolve, the current tint is kept.
		if (toolbarTextColor == -1)
		{
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0)
				activeTint = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, resId));
		}
		else
			activeTint = toolbarTextColor;
		// The inactive tint is a muted color made from the background and the active tint, or
		// equals the active tint when there is no theme.
		inactiveTint = activeTint;
		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0)
			inactiveTint = ThemeUtils.getMutedColor(ThemeUtils.getBackgroundColor(this, resId), activeTint);

		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(activeTint);
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(activeTint);
		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null)
			iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.next);
		if (iv != null)
			iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		// The shuffle and repeat buttons start muted; the update methods retint them for the
		// active mode.
		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null)
			iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null)
			iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(activeTint);
	}

	/***
	 * Refresh seek bar, etc.
	 */
	private void refreshPlayerUi()
	{
		// The seek bar is looked up on each call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlaybackActive())
			{
				seekBar.setEnabled(true);
				// Before the service is prepared, only the progress is reset and the duration is
				// not read.
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The service's text is applied only when no title is shown yet, so an error
					// or status line is not overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					// A position of -1 shows 0:00 with progress 0; the same -1 check applies to
					// the duration.
					int position = audioService.getCurrentPosition();
					String ntt = "0:00";
					if (position != -1)
					{
						seekBar.setProgress(position);
						ntt = TimeFormatter.format(position);
					}
					else
						seekBar.setProgress(0);
					setCurrentTimeText(ntt);
					position = audioService.getDuration();
					ntt = "0:00";
					if (position != -1)
						ntt = TimeFormatter.format(position);
					setTotalTimeText(ntt);
					// While playing, progressRunnable polls every 1000 ms and reschedules itself
					// until playback stops.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
					seekBar.setProgress(0);

				// A new listener is set on each refresh; only user drags seek, and only when the
				// service plays this playlist, while the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean touch)
					{
						if (!touch || audioService == null)
							return;

						if (isPlaybackActive())
							audioService.seekTo(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Without active playback, the controls are reset to an idle state and the rows
				// are redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/***
	 * Shows play or pause button depending on playback state.
	 *
	 * @param playing whether playback is running
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only while playing this activity's playlist, and exactly one of the two
		// buttons is visible.
		boolean showPause = playing && isPlaybackActive();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	/***
	 * Resets the seek bar and current time display.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/***
	 * Starts blinking the current time.
	 */
	private void startBlink()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/***
	 * Stops blinking and shows the current time.
	 */
	private void stopBlink()
	{
		// Nothing happens until the time view has been found; after stopping, the time is always
		// visible.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/***
	 * Shows the refresh action as in progress, or remembers to do it once the menu exists.
	 */
	private void startRefreshProgress()
	{
		// With the refresh item present, its action view is expanded as the progress display;
		// otherwise the request is stored in startProgressWhenReady, which is saved across
		// rotations.
		boolean pending;
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		}
		else
			pending = true;
		startProgressWhenReady = pending;
	}

	/***
	 * Ends the refresh action progress.
	 */
	private void stopRefreshProgress()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}

	/***
	 * Clear and repopulate the playlist.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		// The adapter is created once with this activity as both listeners; later calls only swap
		// its playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio559160));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// A new playlist needs its cache records reconciled, so the sync restarts.
		startCacheSync();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		if (playlist != null)
		{
			if (audioService != null)
			{
				// With a bound service, a requested track plays only if the service is stopped or
				// paused on another playlist, and the request is then cleared either way; without
				// the service, onServiceConnected handles it.
				if (autoPlayTrack >= 0)
				{
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() == true && ! isCurrentPlaylist))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
				}
				else if (autoPlayPending)
				{
					// The first-track autoplay follows the same rule, and the early return leaves
					// autoPlayPending unchanged when neither request is set.
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() == true && ! isCurrentPlaylist))
						playTrack(0);
				}
				else
					return;

				autoPlayPending = false;
			}
		}
	}

	/***
	 * Call the service for playback and supply it with settings from the UI.
	 *
	 * @param index index
	 */
	private void playTrack(int index)
	{
		// The index is set before the hand-over so the service gets a playlist already pointing at
		// the track.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem ai = null;
		if (adapter != null)
			ai = adapter.getItem(index);
		// Nothing plays without both an adapter item at that index and a bound service.
		if (ai != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivomex.laguthomasarya.extra.TRACK_INDEX", index);

			startService(intent);

			// The cached title view is cleared so setTrackTitle looks it up again.
			titleView = null;
			// When still unbound, the play intent itself is used to bind.
			if (!playerBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlayerUi();
			}
		}
	}

	/***
	 * Saves the playlist in the background.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivomex.laguthomasarya.Audio559160.PlaylistManager.action.SAVE", null, this, Audio559160_PlaylistManager.class);
		intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", "Audio559160_playlist.json");
		// The playlist is registered with the manager before the SAVE request is started.
		Audio559160_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/***
	 * Progress bar management
	 */
	private SeekBar seekBar;
	/**
	 * Runs on the seek bar's thread through postDelayed, and reschedules only while the service
	 * reports playing.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/***
	 * Displays the status above the progress bar.
	 */
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private void setTrackTitle(String text) {
		// statusText is updated even without a view, so the text is saved and restored.
		statusText = text;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	private String buildNowPlayingText(AudioItem ai) {
		// The title gets the non-empty artist, album and year in brackets, joined by commas; for
		// example, title "Song", artist "A" and album "B" give "Song (A, B)". A shareable item
		// gets its URI after a space.
		String s = "";
		if (ai != null) {
			String title = ai.title;
			if (title != null && title.length() > 0) {
				String artist = ai.artist;
				String album = ai.album;
				String year = ai.year;

				boolean haveArtist = false;
				boolean haveAlbum = false;
				boolean haveYear = false;
				if (artist != null && artist.length() > 0)
					haveArtist = true;
				if (album != null && album.length() > 0)
					haveAlbum = true;
				if (year != null && year.length() > 0)
					haveYear = true;
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";

					if (haveArtist) {
						title += artist;
						if (haveAlbum)
							title += ", " + album;
						if (haveYear)
							title += ", " + year;
					} else if (haveAlbum) {
						title += album;
						if (haveYear)
							title += ", " + year;
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				}
				if (ai.isShareable()) {
					s = (title.length() > 0 ? title + " " : title) + ai.uri;
				} else {
					s = title;
				}
			} else {
				// Without a title, only the URI is used, or an empty string when it is missing
				// too.
				String url = ai.uri;
				if (url != null && url.length() > 0) {
					s = ai.uri;
				}
			}
		}
		// The result is always wrapped in the listening_to format string.
		return getString(R.string.listening_to, s);
	}

	/***
	 * Shows the total duration of the playing track.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/***
	 * Updates the current time counter as playback progresses.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/***
	 * Get a display string for the specified ringtone type.
	 *
	 * @param ringtoneType ringtone type
	 * @return String name of the specified ringtone type
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int rid;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				rid = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				rid = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				rid = R.string.alarm_sound;
				break;
			// Only the three RingtoneManager types are mapped; any other value throws.
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(rid);
	}

	/***
	 * Returns the analytics event name
	 * @return event name
	 */
	private static String getEventName()
	{
		String str = "Audio";
		return str.toLowerCase() + "_event";
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	public void onItemClick(int index)
	{
		// Negative indexes are ignored.
		if (index < 0)
			return;

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		AudioItem ai = null;
		// Rows with an invalid index get no menu; the item id carries the track index and the
		// group carries the action read in onContextItemSelected.
		if (playlist != null && playlist.isValidIndex(index))
		{
	        ai = playlist.getItem(index);
	        if (ai != null)
			{
				menu.setHeaderTitle(ai.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// Hide Android ringtone option on devices without a telephone radio
			if (showRingtoneOption && hasTelephony())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (showNotificationOption)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (showAlarmOption)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (showShareOption)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			// Further row actions are added by the adapter, which is told whether this row is the
			// service's current track.
			PlaylistAdapter.addItemActions(menu, index, ai, isPlaybackActive() && playlist.isCurrentIndex(index));
		}
	}

	/***
	 * Whether the device has telephony hardware
	 *
	 * @return boolean whether device has telephony hardware
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// Without a TelephonyManager, telephony is assumed present; PHONE_TYPE_NONE means absent.
		if (tm == null)
			return true;

		return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/***
	 * Fills the track info dialog fields from an item and its stream metadata.
	 *
	 * @param ai AudioItem
	 * @param metadata metadata
	 */
	private void fillTrackInfo(AudioItem ai, AudioResult metadata)
	{
		String s;
		// AudioResult.empty() means no stream data, so the title and description come from the
		// item alone.
		if (metadata != null && metadata != AudioResult.empty())
		{
			// With stream data, the title gets the song title after a blank line, and the status
			// text is one line each for online state, listener counts, peak, maximum and bitrate.
			String separator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
				trackInfoTitle = ai.title + separator + separator + metadata.getSongTitle();
			else
				trackInfoTitle = ai.title;
			s = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + separator
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + separator
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + separator
					+ getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		}
		else
		{
			trackInfoTitle = ai.title;
			s = "";
		}

		trackInfoShoutcast = s;
		// Artist, album and year are set to empty so onPrepareDialog hides those sections; the
		// description comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = ai.description;
	}

	/***
	 * Initializes and displays track info dialog
	 *
	 * @param ai AudioItem
	 * @param metadata metadata
	 */
	void showTrackInfo(final AudioItem ai, final AudioResult metadata)
	{
		// The task and pending item are cleared at once; the rest is posted because this can run
		// from a task callback, and the handler belongs to the thread that built the activity.
		infoTask = null;
		trackInfoItem = null;
		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed first, then the fields are filled and dialog
					// 2 is shown at the top.
					removeDialog(3);
					fillTrackInfo(ai, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(ai.uri);
				}
			});
	}

	/***
	 * Asks the user to allow writing system settings
	 */
	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		// The pending request is kept until onActivityResult with code 50, while Cancel, any other
		// button or dismissing the dialog clears it.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		String s = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The system settings screen opens for this app's package, and its result
						// comes back with request code 50.
						intent.setData(Uri.parse("package:com.mivomex.laguthomasarya"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(s, okListener, cancelListener);
	}

	/***
	 * Sets up to save ringtone, notification, or alarm sound using Android 6 permissions
	 *
	 * @param requestCode requestCode
	 * @param index index
	 */
	private void requestRingtonePermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		// Without storage permission, a rationale dialog or a direct request follows, and its
		// result arrives in onRequestPermissionsResult with the same request code.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			int rid = R.string.file_save_permission_request;
			boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldProvideRationale)
			{
				String s = getString(rid);
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio559160.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(s, okListener, cancelListener);
			}
			else
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		}
		else
		{
			// With permission already granted, the code selects the ringtone type, and the pending
			// values are cleared right away.
			switch (requestCode)
			{
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/***
	 * Shows a confirmation dialog
	 *
	 * @param message message
	 * @param okListener okListener
	 * @param cancelListener cancelListener
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by the button value.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/***
	 * Sets the specified track as the specified type of ringtone.
	 *
	 * @param index index
	 * @param ringtoneType ringtoneType
	 */
	private void setRingtone(int index, int ringtoneType)
	{
		// Setting a sound needs mounted external storage, a valid item, a non-live source, and
		// telephony for the ringtone type.
		String state = Environment.getExternalStorageState();
		boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(state);
		if (externalStorageMounted)
		{
			AudioItem ai = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(index))
					ai = playlist.getItem(index);

				if (ai != null)
				{
					// Limit operation to local files
					if (ai.source.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Don't allow setting ringtone on a device without a telephony radio
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// The item, playlist folder and type go to SetRingtoneService, which reports
					// back through SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivomex.laguthomasarya.SetRingtoneService.AUDIO_ITEM", ai);
					intent.putExtra("com.mivomex.laguthomasarya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivomex.laguthomasarya.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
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
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	// Whether a bind to the player service has been requested
	private boolean bindRequested;
	// Whether the activity is being kept across a configuration change
	private boolean retainedInstance;

	/*** Load playlist in another thread */
	private void loadPlaylist(long maxAgeMilliSeconds)
	{
		// The manager answers a LOAD request with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the
		// second makes the receiver expand from resources.
		Intent intent = new Intent("com.mivomex.laguthomasarya.Audio559160.PlaylistManager.action.LOAD", null, this, Audio559160_PlaylistManager.class);
		intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", "Audio559160_playlist.json");
		intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
		startService(intent);
	}
}
