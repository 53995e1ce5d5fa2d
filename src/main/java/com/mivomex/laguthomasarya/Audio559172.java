/*
 * Shows a playlist of audio tracks with transport controls and keeps that screen in step with a
 * bound playback service and a bound cache service. The playlist is either built directly from
 * resource arrays or obtained from a playlist manager service, which loads or expands it in the
 * background and reports back through local broadcasts handled by PlaylistManagerReceiver.
 * Playback changes reach the screen through AudioServiceReceiver broadcasts and through a runnable
 * that reposts itself each second while audio plays. onStart binds both services and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters; the bind callbacks decide
 * whether this playlist or the service's copy wins. Shuffle and repeat modes live in shared
 * preferences and are copied into both playlist instances, while row context menus drive track
 * info dialogs, sharing, cache downloads and a two-step permission flow for setting ringtones.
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
 * Acts as the listener for the transport buttons and as both callback interfaces of
 * PlaylistAdapter, so taps on rows and row context menus come straight back into onItemClick and
 * onCreateItemContextMenu here.
 */
public class Audio559172 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean retainOnRotate = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * with the "material" argument.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    // last text shown as track title
    private String statusText;

    // widgets
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * titleView and seekBar are set back to null in onStop, and titleView also in playTrack; a
     * null titleView makes refreshPlaybackUi take the title from the service again, and every
     * lookup goes through findViewById when the field is null.
     */
    private TextView titleView;
    private SeekBar seekBar;

    // playlist view
    protected LinearLayoutManager layoutManager;
    protected RecyclerView playlistView;

    // refresh action
    private MenuItem refreshItem;
    /**
     * Records that showRefreshSpinner ran before the options menu existed, so onCreateOptionsMenu
     * can start the spinner once refreshItem is found; it is saved and restored across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True only when the playlist comes from the manager service; onCreateOptionsMenu removes the
     * refresh item when this is false.
     */
    private boolean needRefreshAction;

    // broadcast receivers
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private CacheBinding contentLoader;

    // parameters
    private Playlist playlist;
    /**
     * -1 means not yet chosen; onCreate replaces it with AppNameResolver.getDefault, and the value
     * feeds the app name used in the fallback share text.
     */
    int stationId = -1;

    /**
     * The trackInfo fields below hold what the track info dialog shows, written by showTrackInfo
     * and read by onPrepareDialog; they are all written to the saved state bundle so the dialog
     * can be rebuilt after recreation.
     */
    boolean showingTrackInfo;   // used by track info dialog
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog is up; it is stored as a
     * parcelable in onSaveInstanceState and its presence after recreation makes onCreate load the
     * playlist with no age limit.
     */
    AudioItem pendingItem;  // used by track info dialog
    /**
     * The running fetch task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * isNewHtml compares a live stream address against this value, and a match skips the network
     * fetch; volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Which context action (GROUP_RINGTONE, GROUP_NOTIFICATION or GROUP_ALARM) and which track
     * index are waiting on a permission dialog or the system settings screen; -1 in either means
     * nothing is pending, and every path that finishes or abandons the request resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Replaced in onStart by the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private View trackInfoView;
    /**
     * One Toast is created lazily and reused by showToast, so a quick run of shuffle or repeat
     * toggles replaces the text rather than queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Set from Playlist.isExpandable over the track type and file arrays, or restored from the
     * bundle; when true the playlist comes from the manager service, is saved in onStop and is
     * reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts once the service and playlist meet; onCreate sets it
     * false, and onServiceConnected and refreshAdapter clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * consumed once by whichever of onServiceConnected or refreshAdapter handles it first.
     */
    private int autoPlayTrack = -1;

    /**
     * ARGB defaults with a partly transparent alpha; applyColors overwrites playColor and
     * accentColor from the theme or the toolbar swatch.
     */
    private int playColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * Set in onToolbarSwatchReady when a swatch color arrives and used as the controls background.
     */
    private int toolbarColor;

    // context menu and share options
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls whether the share item stays in the toolbar menu and is pinned as an action.
     */
    private boolean shareMenuEnabled = true;

    // local broadcast manager
    private LocalBroadcastManager broadcastManager;

    // are we bound to the service?
    private boolean serviceBound = false;
    /**
     * Set just before bindService so a second onStart before the connection arrives does not bind
     * again; playTrack also sets it, and onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * Receives the playback service binder; on connect it refreshes the controls, starts the pause
     * blink if needed, reconciles this playlist with the service's copy and runs any pending
     * autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // callback for connect to service
            ServiceBinder binder = (ServiceBinder) service;
            // The binder only holds a reference to the service, so get() may return null, which is
            // why the steps below check audioService again.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // refresh buttons
            refreshPlaybackUi();

            // blink the time if the current playlist is paused
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Resumes the blinking time display when the service is already paused on this
                // playlist, since onStop stopped the blinker.
                if (blinker != null) {
                    blinker.start();
                }
            }

            // if playlist differs from the service playlist, and the service playlist has content update us
            if (playlist != null && audioService != null) {
                // Three cases: the service has no tracks, so it takes this playlist without
                // starting; it holds the same playlist, so this screen adopts the service's
                // instance; or it holds another playlist, which is left alone so whatever it is
                // playing continues.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // new playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's instance makes both sides share the current index and
                    // shuffle order, and the adapter is switched over so rows show the same state
                    // the service uses.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A specific track from the intent wins over autoPlayPending; both are cleared
                // afterwards so the autoplay happens only on this first connection.
                if (autoPlayTrack >= 0) {
                    // play the designated track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // play the first track
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // update the shuffle and repeat mode indicators
            updateShuffleIcon(getShuffleMode());
            // Icons are redrawn after reconciliation, using the modes read from preferences.
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared here; the audioService reference and serviceBinding keep
        // their values.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // called if we disconnect from the service
            serviceBound = false;
        }
    };

    // audio cache service
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Receives the cache service binder, points the service at the shared cache data file, merges
     * this screen's own cache file into it, then starts the cache status sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // callback for connect to service
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // These two calls run in this order before the sync starts, so the sync reads cache
            // entries only after both have finished.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio559172_cache.dat");
            // The sync needs both the playlist and the cache service; whichever of this callback
            // or refreshAdapter runs after the other one has its piece in place actually starts
            // it.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The loader reference is dropped along with the binding flag.
            contentLoader = null;
        }
    };

    private AudioService audioService;
    /**
     * Background sync of cache states; onStop cancels it and clears the field.
     */
    CacheSyncTask statusTask;
    /**
     * Flips on every blinker tick, so the current time alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Drives the blinking time shown while paused; AudioServiceReceiver starts it on Paused, and
     * stopBlink and onStop stop it and force the time visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and time text and posts itself again after 1000 ms only while the
     * service reports playing, so the loop ends on its own at pause or stop; a position of -1
     * means the service has no position, shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Created with the no-argument constructor while the activity is constructed on the main
     * thread, so runnables posted here from fetch callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Inflates the toolbar menu, pins share as an action or removes it, and keeps the refresh item
     * only when the playlist can be refreshed from the manager service.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept so showRefreshSpinner and stopRefreshSpinner can expand and collapse
        // its action view; a spinner requested earlier, while the menu did not yet exist, is
        // started here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens and checks the submenu entry that matches the shuffle and
     * repeat modes stored in preferences, so the radio state follows changes made with the
     * indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int id;
        MenuItem item     = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL maps to the off entry and any other mode to the on entry.
                id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    // An unexpected repeat mode is shown as off.
                    default:
                        id = R.id.repeat_mode_off;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar actions; cases that leave handled false fall through to the superclass, and
     * the method returns whatever the superclass returns for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the list scroll position and asks the manager service to rebuild the
            // playlist from resources; expandPlaylist also shows the spinner.
            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop:
                // The stop request is sent as an intent to the service's own class rather than as
                // a direct call on the bound instance.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio559172.this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                // share button
                String text = "";
                // Share text is chosen in order: the service's now-playing text (unless it is the
                // no-track placeholder) plus the item link if shareable, then the current playlist
                // item's text when the service has nothing prepared, then a fallback naming the
                // app; for now-playing text X and link L the result is listening_to(X) followed by
                // a space and L.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    // add the link of the current item
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else {
                    // get the current playlist listening to text + selected track
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // if we have no text to share use a default
                if (text.length() == 0) {
                    // Reached when neither the service nor the playlist produced any text.
                    text = getString(R.string.listening_to, AppNameResolver.getAppName(this, stationId));
                }

                // Sent as plain text with ACTION_SEND and started directly, without wrapping it in
                // a chooser.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            // repeat mode
            case R.id.repeat_mode_off:
                // Repeat changes are marked handled only when a playlist exists; otherwise the
                // item goes on to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // shuffle mode
            case R.id.shuffle_mode_off:
                // Shuffle entries change the mode without a toast, since the checked menu entry
                // already shows the choice.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
        }

        // Items not consumed above are offered to the superclass, whose result is returned
        // unchanged.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up the screen: inflates the controls stub, wires buttons and the list, restores dialog
     * and refresh state from the bundle, reads the autoplay track from the intent, and either
     * builds the playlist from resources or asks the manager service for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set the title
        setToolbarTitle(R.string.Audio559172_activity_title);

        // add playback buttons
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the controls layout; with NO_ID as the inflated id, the inflated
        // root keeps whatever id its own layout gives it.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // set up buttons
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // set up playlist view
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Row size does not depend on content, so the list can skip relayout when items change.
        playlistView.setHasFixedSize(true);   // improve performance if size does not change
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // figure out which station this is
        if (stationId == -1) {
            stationId = AppNameResolver.getDefault(this);
        }

        // recreating from previous state?
        boolean startPlaying = false;
        // A restored track info dialog or a pending fetch sets startPlaying, which makes the
        // playlist load below accept a saved file of any age.
        if (savedInstanceState != null) {
            if ((showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"))) {
                startPlaying = true;
            }
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            if ((pendingItem = savedInstanceState.getParcelable("GettingTrackInfo")) != null) {
                startPlaying = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once so the controls are not blank until the service
            // connects.
            if (statusText != null) {
                // set the track title
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // process intent
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent carries no track to start.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // create the playlist
        if (!Audio559172_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is neither loading nor expanding, this screen decides where the
            // playlist comes from; if it is already busy, its broadcast will deliver the playlist
            // instead.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio559172_track_types,
                    R.array.Audio559172_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 0 when dialog state is being restored, otherwise 1000 * 60 * 60 *
                // 24 = 86,400,000 ms, so a saved playlist file up to one day old is accepted.
                loadPlaylist(showingTrackInfo || startPlaying ?  0 : (1000 * 60 * 60 * 24));
            } else {
                // build the playlist from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Static playlist: built from the file, title, description and type arrays under
                // the same key expandPlaylist uses, with the modes from preferences;
                // refreshAdapter then attaches it to the list and starts the cache sync.
                builder.key = "Audio559172/playlist_1000738_622418_559172";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audio559172_track_files, R.array.Audio559172_track_titles,
                        R.array.Audio559172_track_descriptions, R.array.Audio559172_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start the expandable flag is computed here, because the bundle restore
            // above did not run; after recreation the restored value stands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio559172_track_types,
                        R.array.Audio559172_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner while the manager is expanding; the PLAYLIST_EXPANDED broadcast
            // will stop it.
            if (Audio559172_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // set the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads go into the content ad container; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // save the display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay is checked for null before reading the rotation.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // set defaults for colors
        applyColors(-1);
    }

    /**
     * Saves the list scroll position and player state on every pause, since the activity may not
     * come back to onStop.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // save preferences
        savePosition();

        // clear the retaining instance flag
        retainingInstance = false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds the playback and cache services and registers the three local receivers; null checks
     * on each receiver mean a second onStart without an onStop does not register it twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // get the player type from preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // connect to service
        if (!serviceBound && !serviceBinding) {
            // The START action and a player type of 0 travel with the bind intent;
            // BIND_AUTO_CREATE creates the service if it is not running.
            serviceBinding = true;
            Intent intent = new Intent("com.mivomex.laguthomasarya.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding flag is only set in the connection callback.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // register for Audio broadcasts
        if (audioReceiver == null) {
            // Local broadcasts only reach receivers in this process; these five actions come from
            // the playback service.
            IntentFilter intentFilter = new IntentFilter("com.mivomex.laguthomasarya.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivomex.laguthomasarya.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivomex.laguthomasarya.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivomex.laguthomasarya.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivomex.laguthomasarya.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // register for SetRingtone broadcasts
        if (ringtoneReceiver == null) {
            // Results of the ringtone service, both of which SetRingtoneReceiver receives.
            IntentFilter intentFilter = new IntentFilter("com.mivomex.laguthomasarya.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivomex.laguthomasarya.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // register for playlist manager broadcasts
        if (playlistReceiver == null) {
            // Results of the playlist manager service for load, save and expand requests.
            IntentFilter intentFilter = new IntentFilter("com.mivomex.laguthomasarya.Audio559172.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivomex.laguthomasarya.Audio559172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivomex.laguthomasarya.Audio559172.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivomex.laguthomasarya.Audio559172.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivomex.laguthomasarya.Audio559172.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // refresh playback UI
        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is busy, cancels the cache
     * sync, unbinds both services, unregisters the receivers, stops the blink and drops cached
     * widgets.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // update the playlist
        if (playlistExpandable && !Audio559172_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is saving or expanding, so this screen does not start
            // another save over its work.
            savePlaylist();
        }

        // cancel the status task
        if (statusTask != null) {
            // Cancellation with interrupt; the task checks isCancelled between tracks and skips
            // the list refresh once cancelled.
            statusTask.cancel(true);
            statusTask = null;
        }

        // check for playback service
        if (serviceBound) {
            // Both flags are cleared so the next onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // unregister audio receiver
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // unregister SetRingtone receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // unregister playlist manager receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // stop blinking the time, onServiceConnected starts it again if still paused
        if (blinker != null) {
            // The blinker is stopped and the time forced visible so it is not left hidden;
            // onServiceConnected restarts it if the service is still paused.
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // reset widget references
        titleView = null;
        // With these null, the next refreshPlaybackUi finds the seek bar again and takes the title
        // from the service.
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Cancels any track info fetch and drops the pending item and service reference before the
     * activity goes away; onSaveInstanceState has already stored the pending item if recreation
     * follows.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * The flag notes that a configuration change is replacing this instance; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // save the retaining instance flag in case this activity is being paused before the new one is created
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, title and refresh state under the same keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // save state
        if (pendingItem != null) {
            // Stored only when a fetch is in progress; onCreate treats a restored item as a reason
            // to load the playlist without an age limit.
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's current scroll offset is read live from its scroll view, so the reopened
        // dialog returns to the same spot.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Repeats the ad load into the content container when the superclass signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * -1 means no swatch color is available, so the controls background is left as it is;
     * applyColors then treats a textColor of -1 the same way and falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    /**
     * Fills the track info dialog from the trackInfo fields, or starts the fetch that feeds it
     * when the progress dialog is being prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Only filled while showingTrackInfo is set and the dialog view exists.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // Null or empty titles show the no-title string instead.
                    textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // show artist, album, year, shoutcast status and description
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                // Artist, album, year, status and description each follow the same rule: with a
                // non-empty value the heading, divider line and text are shown, otherwise all
                // three are set to GONE so no blank section remains.
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling before that would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the fetch that matches the item's source: live streams read stream metadata
            // from the address, asset items read tags from an asset file descriptor, and any other
            // item is read from its address by StreamInfoFetchTask; each completion path ends in
            // showTrackInfo.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // get it from the Internet
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        Dialogs.AudioCallback onComplete = new Audio559172$16(this, item);
                        MetadataFetchTask streamTask = new MetadataFetchTask(onComplete);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, AudioResult.empty());
                    }
                    return;
                }
                pendingItem = item;
                TrackInfoCallback onComplete = new Audio559172$17(this, item);
                if (item.isAsset()) {
                    // get it from an asset file descriptor
                    AssetMetadataTask assetTask = new AssetMetadataTask(onComplete);
                    metadataTask = assetTask;
                    try {
                        // Assets live under the playlist folder when one is set: folder "music"
                        // and item "a.mp3" open "music/a.mp3"; an empty folder leaves the name as
                        // it is.
                        String fromUrl = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        if ((folder != null) && !"".equals(folder)) {
                            fromUrl = folder + "/" + fromUrl;
                        }
                        AssetFileDescriptor fd = getAssets().openFd(fromUrl);
                        assetTask.execute(new AssetFileDescriptor[]{fd});
                    } catch (IOException ex) {
                        // On failure to open the asset the pending state is cleared before posting
                        // the handler runnable, so no later result refers to this item.
                        ex.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio559172$18(this, item));
                        }
                    }
                    return;
                }
                // get it from the file system
                StreamInfoFetchTask fileTask = new StreamInfoFetchTask(onComplete);
                metadataTask = fileTask;
                fileTask.execute(new String[]{item.uri});
            } else {
                // No pending item remains, for example after recreation dropped it, so a runnable
                // is posted to the handler instead of starting a fetch.
                if (handler != null) {
                    handler.post(new Audio559172$19(this));
                }
            }
        }
    }

    /**
     * Builds the two dialogs: an indeterminate progress dialog shown while track info is fetched,
     * and the track info dialog whose contents onPrepareDialog fills.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancel the display task
                        if (metadataTask != null) {
                            // Cancelling the progress dialog stops the fetch, clears the pending
                            // item and removes the dialog so it is built fresh next time; this
                            // happens only while a fetch task exists.
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFO: {
                // set our layout
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // create the dialog builder and set its view
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Dispatches the control buttons by view id.
     */
    @Override
    public void onClick(View view) {
        Intent intent;

        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service with start position 0 and asks it, by
                // intent, to play the playlist's current index, or index 0 when there is no
                // playlist.
                if (audioService != null) {
                    // start playback
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, Audio559172.this, audioService.getClass());
                    intent.putExtra("com.mivomex.laguthomasarya.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio559172.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, previous and next go to the service;
                // otherwise only the selection in this playlist moves and the rows are redrawn,
                // without starting playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, Audio559172.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio559172.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and confirms the new state with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();
                if (mode == Playlist.RepeatMode.OFF) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                } else if (mode == Playlist.RepeatMode.ONE_TRACK) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                } else if (mode == Playlist.RepeatMode.ALL_TRACKS) {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
            }
        }
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the action as its group id and the track position as its item id;
     * onContextItemSelected reads both back, so these ids must stay in step with the GROUP
     * constants.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone entry is only offered when hasPhoneService reports telephony.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // The adapter adds the playback and download entries, told whether this row is the
            // current track of the playlist the service is playing.
            PlaylistAdapter.addItemActions(menu, position, item, isPlayingPlaylist() && playlist.isCurrentIndex(position));
        }
    }

    /**
     * The item id carries the track position; -1 marks entries that do not belong to a track and
     * are passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        AudioItem audioItem;

        switch (item.getGroupId()) {
            // Setting pendingItem before showDialog matters: onPrepareDialog reads it to start the
            // fetch.
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // Setting a sound needs the write-settings permission first and storage
                    // permission second; when settings are already writable the flow skips
                    // straight to the storage step.
                    if (canWriteSettings()) {
                        requestStoragePermission(GROUP_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(GROUP_RINGTONE, position);
                    }
                    return true;
                }
                break;
            case GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(GROUP_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(GROUP_NOTIFICATION, position);
                    }
                    return true;
                }
                break;
            case GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(GROUP_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(GROUP_ALARM, position);
                    }
                    return true;
                }
                break;
            // Shares the chosen track's text rather than whatever is currently playing.
            case GROUP_SHARE:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppNameResolver.getAppName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Queues a download whose completion fires a pending intent that plays this track, and
            // for downloadable, non-streamed items only.
            case GROUP_ADD_TO_PLAYLIST:
                if (playlist != null) {
                    // get the selected item
                    audioItem = playlist.getItem(position);

                    // only create a download event for downloadable items that are not live streams
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        // generate a unique id to create a pending intent for this item
                        int id = IdGenerator.next();

                        Playlist p = this.playlist;
                        String previousTitle = audioItem.title;

                        // create an intent to play this item
                        Intent playIntent = new Intent("com.mivomex.laguthomasarya.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivomex.laguthomasarya.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            playIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio559172_PlaylistManager.getPackagePrefix());
                        if (previousTitle != null && !previousTitle.isEmpty()) {
                            playIntent.putExtra("com.mivomex.laguthomasarya.extra.TITLE", previousTitle);
                        }

                        // create an intent to call the playlist manager
                        Intent managerIntent = Audio559172_PlaylistManager.createLoadIntent(this,
                                "Audio559172_playlist.json");
                        playIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0));

                        // create a pending intent to play the selected track when the download is complete
                        PendingIntent onComplete = PendingIntent.getService(this, id, playIntent, 0);

                        // A bound cache service is asked directly; otherwise the cache service is
                        // started with a DOWNLOAD intent carrying the address and the autoplay
                        // pending intent, and a null pending intent ends in the error toast.
                        if (onComplete != null) {
                            if (audioCacheService != null) {
                                audioCacheService
                                        .download(audioItem.uri, false, true, onComplete);
                            } else {
                                // start the service
                                intent = new Intent("com.mivomex.laguthomasarya.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY_INTENT", onComplete);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case GROUP_DOWNLOAD:
                // Download Now
                if (playlist != null) {
                    // get the selected item
                    audioItem = playlist.getItem(position);

                    // only download items that are not live streams
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        // Downloads without autoplay, directly through the bound service or by
                        // starting it.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        // start the service
                        intent = new Intent("com.mivomex.laguthomasarya.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            case GROUP_REMOVE_FROM_PLAYLIST:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    // get the selected item
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Both entries start the track from the beginning through playTrack.
            case GROUP_PLAY_NOW:
            case GROUP_PLAY_RESTART:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case GROUP_PLAY_PAUSE:
                // pause the currently playing track
                if ((audioService != null) && (playlist != null)
                        && (playlist.isSamePlaylist(audioService.getPlaylist()))
                        && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, Audio559172.this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case GROUP_PLAY_STOP:
                // stop the currently playing track
                if ((audioService != null) && (playlist != null)
                        && (playlist.isSamePlaylist(audioService.getPlaylist()))
                        && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, Audio559172.this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // Resets the stored progress for the track; when it is the current track of the
            // playing playlist, playback is also sought back to 0.
            case GROUP_DELETE_FROM_PLAYLIST:
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playing && playlist.isCurrentIndex(position)) {
                        // rewind the current track
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getItemUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case GROUP_DOWNLOAD_CANCEL:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                            return true;
                        }
                        // start delete action
                        intent = new Intent("com.mivomex.laguthomasarya.AudioCache.action.DELETE",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Cases that break rather than return also end here, so every known group reports the item
        // as handled.
        return true;
    }

    /**
     * The request code is the GROUP constant passed to requestPermissions, and it picks the
     * ringtone type for the remembered track; the pending fields are cleared afterwards whatever
     * the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case GROUP_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GROUP_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GROUP_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Returning from the system write-settings screen: if permission was granted, the pending
     * action goes on to the storage step; if not, it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * For manager playlists, the status the manager last recorded decides the reload: EXPANDED
     * asks for a new expansion, SAVED loads the saved file if it is at most one day (86,400,000
     * ms) old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // reset the ad
            AdLoader.refresh();

            // see if we should use the current playlist
            PlaylistStatus status = Audio559172_PlaylistManager.readStatus(Audio559172.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio559172_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /*
     * Menu item IDs for context menu
     */
    static final int GROUP_TRACK_INFO = 6;
    static final int GROUP_RINGTONE = 1;
    static final int GROUP_NOTIFICATION = 2;
    static final int GROUP_ALARM = 3;
    static final int GROUP_SHARE = 4;
    static final int GROUP_PLAY_NOW = 14;
    static final int GROUP_PLAY_RESTART = 15;
    static final int GROUP_PLAY_PAUSE = 16;
    static final int GROUP_PLAY_STOP = 17;
    static final int GROUP_REMOVE_FROM_PLAYLIST = 13;
    static final int GROUP_ADD_TO_PLAYLIST = 11;
    static final int GROUP_DELETE_FROM_PLAYLIST = 18;
    static final int GROUP_DOWNLOAD = 12;
    static final int GROUP_DOWNLOAD_CANCEL = 19;

    /*
     * Dialog IDs and request codes
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /*
     * Private Methods
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * False for null or for the address recorded in lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Redraws the controls: when the service is on this playlist it sets the seek range, times,
     * title and button state, starts the progress loop if playing and installs the seek listener;
     * otherwise it disables the seek bar, shows zeros and the no-track title, stops the blink and
     * redraws the rows.
     */
    private void refreshPlaybackUi() {
        // see if we have a seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                // update seek bar
                seekBar.setEnabled(true);
                String text;
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached, no title was recorded, or
                    // the placeholder is showing, so an error or status message already on screen
                    // stays.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        text = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);

                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and is shown as "0:00".
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    } else {
                        text = "0:00";
                    }
                    setTotalTime(text);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // stopped, clear seek bar
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out progress set by the updater and by broadcasts, so
                        // only drags seek; seeking also requires the service to be on this
                        // playlist.
                        if (fromUser && (audioService != null)) {
                            // from input, control Audio
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // nothing to do
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // nothing to do
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // deselect
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // clear track info
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Does nothing until the time view has been found.
     */
    private void stopBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible; pause shows only while playing and the service
     * holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Chooses playColor from the given color or, for -1, from a contrast color against the toolbar
     * theme background; if no theme resolves, the previous playColor stays. accentColor is a muted
     * version against the same background, used for the shuffle and repeat indicators.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, themeId));
                playColor = color;
            }
        } else {
            playColor = color;
        }
        accentColor = playColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getMutedColor(ThemeUtils.getBackgroundColor(this, toolbarTheme),
                    playColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(playColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(playColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(playColor);
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION saved as 0, plus the player state name
     * and current track, in this activity's own preferences; commit writes synchronously.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // remember the scroll position
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == RecyclerView.NO_POSITION) {
                i = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
                    if (playlist != null) {
                        // save player state and track
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager reads the playlist from its static current-playlist slot, so that slot must be
     * set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivomex.laguthomasarya.Audio559172.PlaylistManager.action.SAVE",
                null, Audio559172.this, Audio559172_PlaylistManager.class);
        intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME",
                "Audio559172_playlist.json");
        Audio559172_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The temporary playlist carries only key, source, modes and owner class, and the intent
     * passes the resource array ids; SAVE_AFTER_EXPANDING asks the manager to save the result,
     * which returns as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivomex.laguthomasarya.Audio559172.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio559172_PlaylistManager.class);

        // create a temporary playlist to hold the intent parameters
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio559172/playlist_1000738_622418_559172";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio559172_PlaylistManager.setCurrentPlaylist(builder.build());

        // set parameters
        intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio559172_track_files);
        intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio559172_track_titles);
        intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio559172_track_descriptions);
        intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio559172_track_types);
        intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME",
                "Audio559172_playlist.json");
        intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver turns the
     * second into an expansion; a max age of 0 is used when dialog state is restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivomex.laguthomasarya.Audio559172.PlaylistManager.action.LOAD",
                null, Audio559172.this, Audio559172_PlaylistManager.class);
        intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME",
                "Audio559172_playlist.json");
        intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Brings the playlist's cache records into line once both the list and the cache service are
     * there.
     */
    private void startCacheSync() {
        if (playlist != null && audioCacheService != null) {
            statusTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field on its background
            // thread.
            statusTask.activity = this;
            statusTask.execute();
        }
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, starts the cache sync,
     * restores the saved scroll row, and then runs any pending autoplay.
     */
    private void refreshAdapter() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio559172));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();

        // restore listIndex
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // The requested track starts only when the service is stopped or paused on another
            // playlist, so a service already playing this playlist is not restarted; the request
            // is consumed either way.
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingPlaylist)) {
                    // play the requested track
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay pending nothing remains to do, and autoPlayPending is left as
                // it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Makes the track current in this playlist, looks it up through the adapter and, when both
     * item and service exist, sends the service a play intent for that index; without an adapter
     * nothing plays.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        // get the selected item
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(track) : null;
        // play selected track
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivomex.laguthomasarya.extra.TRACK_INDEX", track);
            startService(intent);

            // Clearing titleView makes the next refreshPlaybackUi take the title from the service.
            titleView = null;

            // if we weren't already connected to the service, go ahead and bind to it
            if (!serviceBound) {
                // When not yet bound, the same play intent is used for binding and
                // onServiceConnected redraws the controls; otherwise they are redrawn now.
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * True when the service's playlist is the same playlist as this screen's, whether playing,
     * paused or stopped.
     */
    private boolean isPlayingPlaylist() {
        // is the service playing the active playlist?
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android M writing system settings needs no runtime grant, so the check only applies
     * from M on.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports no
     * telephony.
     */
    private boolean hasPhoneService() {
        // see if we have telephony
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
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
     * The text is recorded even when the view cannot be found, so it is still saved and compared
     * in the refresh logic.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * With no menu item yet, the request is remembered so onCreateOptionsMenu can start the
     * spinner later.
     */
    private void showRefreshSpinner() {
        startProgressWhenReady = (refreshItem == null);
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Reads the mode from preferences with SEQUENTIAL as the default; the playlist, service and
     * hard default are consulted only when no preferences object is returned, and an unknown
     * stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        // get shuffle from preferences
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Same lookup as getShuffleMode, for the repeat mode with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        // get repeat configuration from preferences
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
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
     * A named preferences file for the modes, separate from the activity-private preferences
     * savePosition writes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivomex.laguthomasarya.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Builds "title (album, artist, year)" using only the parts present, appends the link for
     * shareable items, falls back to the address when there is no title, and wraps it all in the
     * listening_to string; title "T" with album "A" and year "Y" gives "T (A, Y)".
     */
    private String buildNowPlayingText(AudioItem item) {
        StringBuilder buffer = new StringBuilder("");

        boolean haveAlbum = false;
        boolean haveArtist = false;
        boolean haveYear = false;
        boolean haveTrackInfo;
        if (item != null) {
            String text = item.title;
            if ((text != null) && (text.length() > 0)) {
                // check for extra track info
                String tmp = item.album;
                if ((tmp != null) && (tmp.length() > 0)) {
                    haveAlbum = true;
                }
                tmp = item.artist;
                if ((tmp != null) && (tmp.length() > 0)) {
                    haveArtist = true;
                }
                tmp = item.year;
                if ((tmp != null) && (tmp.length() > 0)) {
                    haveYear = true;
                }
                haveTrackInfo = (haveAlbum || haveArtist || haveYear);
                // build the now playing text
                buffer.append(text);    // title
                if (haveTrackInfo) {
                    buffer.append(" (");
                    if (haveAlbum) {
                        buffer.append(item.album);
                        if (haveArtist) {
                            buffer.append(", ").append(item.artist);
                        }
                        if (haveYear) {
                            buffer.append(", ").append(item.year);
                        }
                    } else if (haveArtist) {
                        buffer.append(item.artist);
                        if (haveYear) {
                            buffer.append(", ").append(item.year);
                        }
                    } else if (haveYear) {
                        buffer.append(item.year);
                    }
                    buffer.append(")");
                }
                // append the link if the item has one to share
                if (item.isShareable()) {
                    if (buffer.length() > 0) {
                        buffer.append(" ");
                    }
                    buffer.append(item.uri);
                }
            } else {
                // no title, use the address
                text = item.uri;
                if ((text != null) && (text.length() > 0)) {
                    buffer.append(item.uri);
                }
            }
        }

        return getString(R.string.listening_to, buffer.toString());
    }

    /**
     * Called when a fetch finishes: the task and pending item are released at once, and the dialog
     * work is posted to the handler so it runs on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final AudioResult result) {
        // track info received, release the pending item
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // An empty result is recognised by comparing the reference with
                    // AudioResult.empty().
                    if ((result == null) || (result == AudioResult.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // Stream results put the current song title under the track title
                            // after a blank line, and the status block lists online state, current
                            // and unique listeners, peak and maximum listeners, and bitrate, one
                            // per line.
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(
                                (result.online != 0)
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) +
                                newLine +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // These fields are blanked so nothing from an earlier track shows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Hands a freshly loaded playlist to the service. If the service holds an unrelated playlist
     * it is left untouched; if it holds an earlier copy of the same one, the new copy takes over
     * the service's current track, found by index or else by item or address, and the playback
     * state.
     */
    private void attachPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // keep the track the service is on
                    int index = servicePlaylist.getCurrentIndex();
                    // When the stored index no longer points at the item the service is playing,
                    // the item is looked up in the new playlist, first by equality and then by
                    // address; -1 means not found and leaves the index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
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
                // Copying the state lets the rows show the service's playback state on the new
                // instance.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Shuffle on is tinted with playColor and keeps the current drawable; off, and any other mode,
     * uses the plain shuffle icon tinted with accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SHUFFLE:
                    color = playColor;
                    break;
                case SEQUENTIAL:
                    color = accentColor;
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                default:
                    color = accentColor;
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat one shows the repeat-one icon and repeat all the repeat icon, both tinted with
     * playColor; off and any other mode use the repeat icon with accentColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case ONE_TRACK:
                    color = playColor;
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    color = playColor;
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                case OFF:
                    color = accentColor;
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                default:
                    color = accentColor;
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, then updates the icon,
     * saves the mode in preferences and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // set shuffle for the current playlist instance
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // set shuffle on the service's playlist instance
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is reshuffled only when its order differs from this playlist's;
                // when both are the same instance it was already shuffled above.
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // display an icon to let the user know which state they selected
        updateShuffleIcon(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Pushes the repeat mode to the service and the playlist, updates the icon, stores it in
     * preferences and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // set repeat mode in playback service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // set repeat mode in playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // display an icon to let the user know which state they selected
        updateRepeatIcon(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneLabel(int type) {
        String label;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    /**
     * Checks in turn for mounted external storage, a playlist, a valid index, a non-streamed item,
     * and telephony when setting a ringtone, and toasts at the first check that fails; otherwise
     * the SetRingtoneService is started with the item, folder and type.
     */
    private void startSetRingtone(int track, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem;
            Intent intent;
            if (playlist != null) {
                audioItem = (playlist.isValidIndex(track)) ? playlist.getItem(track) : null;
                if (audioItem != null) {
                    if (!audioItem.source.isLiveStream()) {
                        if (hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            // start the SetRingtone service
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivomex.laguthomasarya.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra("com.mivomex.laguthomasarya.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivomex.laguthomasarya.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // live streams cannot be used as ringtones
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the pending action and track; if storage permission is missing, it shows a rationale
     * dialog or requests it directly using the type as request code, and if already granted it
     * starts the action at once and clears the pending fields.
     */
    private void requestStoragePermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The listener requests with pendingPermissionType, which
                                        // still holds the type recorded above while the dialog is
                                        // open.
                                        ActivityCompat.requestPermissions(Audio559172.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case GROUP_RINGTONE:
                    startSetRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_NOTIFICATION:
                    startSetRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_ALARM:
                    startSetRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Records the pending action and asks to open the system screen for granting write-settings to
     * this package; onActivityResult continues the flow with REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivomex.laguthomasarya"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Ignores null or empty messages.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Audio559172.this,
                        "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Reconciles cache entries for every track with the files on disk and the service's playback,
     * on a background thread, and redraws the rows afterwards if any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio559172 activity;

        @Override
        protected void onCancelled() {
            // nothing to do
        }

        @Override
        protected Object doInBackground(Object[] args) {
            boolean cacheChanged = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // sync the cache status for each track in the playlist
                boolean storageReady = CacheSettings.isEnabled();
                boolean downloadAllowed = CacheSettings.isDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is compared
                    // against each track as the current item.
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int j = 0; (j < count) && !isCancelled(); j++) {
                        AudioItem audioItem = activity.playlist.getItem(j);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean playingTrack = audioItem.isSameAs(currentItem);

                            // get the cache state
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A track marked downloaded whose file is gone, or whose storage
                                // is not ready, loses the downloaded mark.
                                if (cacheItem.downloaded) {
                                    // the cache file may have been deleted
                                    if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the downloaded mark is resolved
                                    // either way: mark it when the file exists, otherwise reset
                                    // the state to NONE.
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        // reset the state
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                // save the state to a local variable so it doesn't change underneath us
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads restart for downloadable, non-streamed items,
                                // and a PLAYING or STREAMING state on a track that is not the
                                // current one of this playlist becomes STOPPED.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    // restart queued downloads of items that are not live streams
                                    if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING))
                                        && (!playingPlaylist || !playingTrack)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playingPlaylist && playingTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded marks are reconciled, and
                    // tracks already in the right state are skipped with continue.
                    int count = activity.playlist.size();
                    for (int j = 0; (j < count) && !isCancelled(); j++) {
                        AudioItem audioItem = activity.playlist.getItem(j);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(cacheChanged);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from playback broadcasts, ignoring all of them while the service is on
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // don't change ui if playing a different playlist
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivomex.laguthomasarya.broadcast.STATE_CHANGED".equals(action)) {
                // update the panel state (text and buttons)
                String value = intent.getStringExtra("com.mivomex.laguthomasarya.extra.STATE");
                intent.getIntExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(value)) {
                    // Stopped resets the position and buttons and clears the title unless the
                    // no-track placeholder is showing.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    // Preparing already shows the pause button and the title the service is
                    // loading.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();

                        break;
                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                }

                // update the images on the list elements
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                // Rows are redrawn after every state change so their play indicators follow.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivomex.laguthomasarya.broadcast.POSITION_CHANGED".equals(action)) {
                // update the track position text
                if (seekBar != null) {
                    // Position updates are skipped while no seek bar is cached, for example after
                    // onStop.
                    int position = intent.getIntExtra("com.mivomex.laguthomasarya.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    // update the position
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivomex.laguthomasarya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // update the track title text
                String text = intent.getStringExtra("com.mivomex.laguthomasarya.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the placeholder, and a real title arriving while the service
                // is stopped is cleared rather than shown.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && (statusText != null)
                        && !statusText.equals(getString(R.string.no_track))) {
                    // clear the text when stopped
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivomex.laguthomasarya.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.mivomex.laguthomasarya.broadcast.ERROR".equals(action)) {
                // update the error text
                String text = intent.getStringExtra("com.mivomex.laguthomasarya.extra.ERROR_MESSAGE");
                // Error messages replace the title.
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Applies playlists delivered by the manager service; a failed load triggers an expansion, and
     * an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivomex.laguthomasarya.Audio559172.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // should the service get the new playlist?
                boolean wasPlaying
                        = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist)));

                // get the requested order and repeat modes
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                // The modes and wasPlaying are read before the playlist field is replaced, since
                // wasPlaying compares the service's playlist with the old instance.
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                // get the freshly-loaded playlist
                Playlist loadedPlaylist = Audio559172_PlaylistManager.getCurrentPlaylist();
                // The loaded playlist takes this screen's preference modes, goes to the service
                // and the adapter, is saved back through the manager and, if the service was on
                // the old copy, becomes the service's playlist.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // apply the saved shuffle and repeat modes
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // hand the new playlist to the service
                    attachPlaylist(playlist);

                    // update the ui
                    refreshAdapter();

                    // update the shuffle and repeat icons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();

                    // blink the time if the current playlist is paused
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivomex.laguthomasarya.Audio559172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivomex.laguthomasarya.Audio559172.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // should the service get the new playlist?
                boolean wasPlaying
                        = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist)));

                // get the requested order and repeat modes
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                // Same handling as a load, but without saving, since the expand request asked the
                // manager to save, and without redrawing the controls; the spinner is stopped even
                // when no playlist arrived.
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                // get the freshly expanded playlist
                Playlist loadedPlaylist = Audio559172_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // apply the saved shuffle and repeat modes
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // hand the new playlist to the service
                    attachPlaylist(playlist);

                    // update the ui
                    refreshAdapter();

                    // update the shuffle and repeat icons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // hide progress bar
                stopRefreshSpinner();
            } else if ("com.mivomex.laguthomasarya.Audio559172.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do
            } else if ("com.mivomex.laguthomasarya.Audio559172.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only an expansion error affects the screen, by stopping the spinner.
                String value = intent.getStringExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for both ringtone service results; neither changes anything here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // both results are currently ignored
            if ("com.mivomex.laguthomasarya.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.mivomex.laguthomasarya.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Has an empty onReceive, and this class never creates or registers an instance.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
