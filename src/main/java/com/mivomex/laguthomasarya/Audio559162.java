/*
 * Drives a screen that lists a playlist of audio tracks, controls playback through a bound
 * AudioService, and keeps the per-track cache records of a bound AudioCacheService in step with
 * that list. onCreate either builds the playlist from resource arrays or asks
 * Audio559162_PlaylistManager to load or expand it. The manager's broadcasts then reach
 * PlaylistManagerReceiver, which adopts the result and passes it to g() to fill the RecyclerView.
 * onStart binds both services and registers the local broadcast receivers, and onStop unbinds and
 * unregisters them, so the receivers are registered only between those two calls. Playback state
 * comes back from the service as broadcasts and through a one-second polling runnable, while
 * shuffle and repeat modes live in shared preferences and are pushed into both the local and the
 * service playlist.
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
import android.content.res.Resources;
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
 * The activity is also the click listener for the control-bar buttons and the item-click and
 * context-menu listener handed to PlaylistAdapter, so row taps and row menus arrive as
 * onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio559162
        extends AndromoActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent screen is
     * reachable under the material key.
     */
    private static AndromoActivity.ParentHelper compatChecker = new AndromoActivity.ParentHelper();
    /**
     * -1 means no colour has been chosen yet. onCreate replaces it with
     * AppNameResolver.getDefault, and the share fallbacks pass it to AppNameResolver.getAppName.
     */
    int themeColor = -1;
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track index to start once both the playlist and the service exist. It is read from the
     * AutoPlayTrack extra in onCreate, and -1 means no request. onServiceConnected or g() consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Overwritten by applyToolbarTheme, which onCreate calls at its end and onToolbarSwatchReady
     * calls again, so this starting value only matters before the first of those calls.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop;
     * playTrackAt and onStop both read it to decide whether to bind or unbind.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is issued and before the connection callback runs, so onStart does not
     * send a second bindService for the same connection. onStop clears it together with
     * serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * Whether the options menu keeps its refresh item. It is true only for expandable playlists
     * and is saved as NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * Remembers that refresh progress was asked for before the menu item existed.
     * onCreateOptionsMenu replays it, and it is saved as StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Whether the track list comes through the playlist manager's expand step rather than straight
     * from resources. It gates saving in onStop and the refresh in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True while the track-info dialog (id 2) is meant to be visible. It is saved so that a
     * recreated activity asks for a maximum age of 0 when loading.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It may be replaced by the service's copy in onServiceConnected
     * or by the manager's result in PlaylistManagerReceiver, so other objects should not hold on
     * to an old reference.
     */
    private Playlist playlist;
    private CacheBinding pendingPlaylistLoad;
    /**
     * Asks for track 0 to be played once the list and the service are both ready. It is handled
     * the same way as autoPlayTrack, and onCreate sets it to false.
     */
    private boolean autoRefreshPending;
    /**
     * Looked up again by every updateControls call and cleared in onStop, so it can be null until
     * the layout has been queried.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The refresh item found in onCreateOptionsMenu, or null when the menu has not been built or
     * has no refresh item. showRefreshProgress and hideRefreshProgress only touch the action view
     * when it is set.
     */
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Last text passed to setTitleText. Broadcast handlers and updateControls compare it with the
     * no-track string, and it is saved as StatusText.
     */
    private String statusText;
    /**
     * Switches for the context-menu and share features. They are checked both when the menu is
     * built and when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the blink. Each titleBlinker tick shows the time when this is true and hides it
     * when false, then flips it.
     */
    private boolean titleBlinkVisible = false;
    private boolean cacheServiceBound = false;
    /**
     * Created with no Looper argument while the activity is constructed, so its posts run on the
     * main thread. showTrackInfo and the dialog-3 error paths use it to get there from task
     * callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * The set-as action (1 ringtone, 2 notification, 3 alarm) and the row it applies to, held
     * while a permission request is in progress. -1 in both fields means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService audioCacheService;
    /**
     * Runs when the bindService call from onStart or playTrackAt succeeds. It reconciles this
     * screen's playlist with whatever the service already holds and then consumes any pending
     * auto-play request, so a track starts only once both the list and the service exist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder hands over the service through serviceRef; the null checks below cover a
            // get() that yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar, times, title and buttons now that the service can be
            // queried.
            updateControls();
            isSeekTraceEnabled();

            // When reattaching to a paused service that plays this playlist, start the blinker so
            // the time text blinks while paused.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (titleBlinker != null)
                    {
                        titleBlinker.start();
                    }
                }
            }
            // There are three outcomes. If the service holds a non-empty playlist that
            // isSamePlaylist matches, that object replaces the local one and the adapter. If it
            // holds nothing or an empty list, it receives the local playlist. If it holds a
            // different non-empty playlist, it keeps playing that list untouched.
            if (playlist != null && audioService != null)
            {
                Playlist temp = audioService.getPlaylist();
                if (temp != null && temp.size() != 0)
                {
                    if (playlist.isSamePlaylist(temp))
                    {
                        playlist = temp;
                        // startPosition 0 and auto-play off are set each time this activity hands
                        // a playlist to the service or adopts the service's playlist, here and in
                        // playTrackAt.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        isCacheTraceEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(temp);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                isCacheTraceEnabled();
                // Example: AutoPlayTrack 3 in the launch intent plays index 3 here and resets the
                // field to -1, so a later reconnect does not replay it. Without a track request, a
                // pending auto-refresh plays index 0.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoRefreshPending = false;
                }
                else if (autoRefreshPending)
                {
                    playTrackAt(0);
                    autoRefreshPending = false;
                }
            }
            // The indicators show the stored preference rather than the service's own modes,
            // because getShuffleMode and getRepeatMode read preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared. audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };
    /**
     * Bound in onStart whenever it is not already bound. On connection it sets up the cache store
     * and starts a sync, which does nothing until the playlist also exists. Because g() starts
     * another sync once the list is bound, whichever of the two arrives last produces a full run.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // switchTo and mergeAndDelete run before the first startCacheSync, so the sync only
            // queries the cache service after both have returned.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio559162_cache.dat");
            isCacheTraceEnabled();
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            pendingPlaylistLoad = null;
            isCacheTraceEnabled();
        }
    };
    /**
     * Registered in onStart for the service's state, position, now-playing, track and error
     * broadcasts, and unregistered in onStop. Each broadcast is dropped unless the service is
     * playing this screen's playlist, so playback started from another list never changes these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
            {
                return;
            }
            else if ("com.mivomex.laguthomasarya.broadcast.STATE_CHANGED".equals(action))
            {
                // The state arrives as an enum name. valueOf throws when the extra is missing or
                // is not a PlaybackState name.
                String stateName = intent.getStringExtra("com.mivomex.laguthomasarya.extra.STATE");
                intent.getIntExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the pause button and sets the bar and time back to zero
                    // before the new track has a position.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped can arrive before updateControls has found the seek bar, so it
                        // is looked up here.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();

                        // After a stop the title is blanked unless it already shows the no-track
                        // text. For example, a title of Song becomes empty, while the no-track
                        // text is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        // Playing runs updateControls again, which also restarts the one-second
                        // progress poll.
                        isPlaybackTraceEnabled();
                        updateControls();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    case Paused:
                        // Paused keeps the last time on screen and starts titleBlinker, so the
                        // time view flashes until another state stops it.
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The rows are rebound after every state broadcast, whatever the new state is.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivomex.laguthomasarya.broadcast.POSITION_CHANGED".equals(action))
            {
                // POSITION_CHANGED writes the position directly into the bar and the time text,
                // without waiting for progressRunnable. When there is no seek bar, the broadcast
                // is ignored.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivomex.laguthomasarya.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    isSeekTraceEnabled();
                }
            }
            else if ("com.mivomex.laguthomasarya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingTraceEnabled();
                String text = intent.getStringExtra("com.mivomex.laguthomasarya.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes the no-track string. A non-empty text that
                // arrives while the service is stopped is blanked unless the title already shows
                // no-track, in line with the Stopped case above.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                             audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTitleText(text);
            }
            else if ("com.mivomex.laguthomasarya.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivomex.laguthomasarya.extra.ERROR_MESSAGE");

                // A null message leaves the title as it was.
                if (errorMessage != null)
                {
                    setTitleText(errorMessage);
                }
            }
        }
    }
    /**
     * Handles the playlist manager's replies to the LOAD, EXPAND and SAVE requests this activity
     * sends. LOADED and EXPANDED both adopt the manager's current playlist, and NOT_LOADED starts
     * an expand instead, so the list is then built through the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivomex.laguthomasarya.Audio559162.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is evaluated before playlist is replaced. It is true when the service
                // exists and either has no playlist or holds one that isSamePlaylist matches
                // against the old local playlist. Example: a service playing another screen's list
                // gives false, so that playback keeps its own list.
                boolean isServicePlaylist = !(audioService == null ||
                    (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes are read from preferences before the swap and written into the loaded
                // playlist, so modes stored in the file never override the user's current choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist storedTracks = Audio559162_PlaylistManager.getCurrentPlaylist();

                if (storedTracks != null)
                {
                    playlist = storedTracks;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Hands the new list to the service while keeping the service's current track,
                    // then g() binds the list, restores the scroll position and may start
                    // auto-play.
                    syncServicePlaylist(playlist);
                    g();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only this LOADED path saves at once; the EXPAND request asks the manager to
                    // save through SAVE_AFTER_EXPANDING instead.
                    savePlaylist();

                    if (isServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isPlaybackTraceEnabled();
                    updateControls();
                    isSeekTraceEnabled();

                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (titleBlinker != null)
                            {
                                titleBlinker.start();
                            }
                        }
                    }
                    isCacheTraceEnabled();
                }
            }
            else if ("com.mivomex.laguthomasarya.Audio559162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The load did not produce a list, so one is built through the manager's expand
                // step, which also shows refresh progress.
                expandPlaylist();
            }
            else if ("com.mivomex.laguthomasarya.Audio559162.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption steps as PLAYLIST_LOADED, without the immediate save. The refresh
                // progress is hidden afterwards whether or not a playlist came back.
                boolean isServicePlaylist = !(audioService == null ||
                    (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist storedTracks = Audio559162_PlaylistManager.getCurrentPlaylist();

                if (storedTracks != null)
                {
                    playlist = storedTracks;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    g();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCacheTraceEnabled();
                }
                hideRefreshProgress();
            }
            else if (!"com.mivomex.laguthomasarya.Audio559162.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivomex.laguthomasarya.Audio559162.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Reached for the ERROR action. Only ERROR_EXPANDING changes the screen, by ending
                // the refresh progress that expandPlaylist started, and valueOf throws on a status
                // name it does not know.
                String statusName = intent.getStringExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
            isCacheTraceEnabled();
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!"com.mivomex.laguthomasarya.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivomex.laguthomasarya.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * Each tick toggles currentTimeView between visible and hidden using titleBlinkVisible. It is
     * started for the Paused state and when the activity reattaches to a paused service, and it is
     * stopped in onDestroy.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(
            new Runnable()
            {
                @Override
                public final void run()
                {
                    if (currentTimeView != null)
                    {
                        if (titleBlinkVisible)
                        {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        titleBlinkVisible = !titleBlinkVisible;
                    }
                }
            });
    /**
     * Polls the service while it plays. Each run copies the current position into the bar and the
     * time text, then schedules the next run only while isPlaying is still true, so the chain ends
     * on its own after a pause or stop; updateControls starts it again.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
            {
                return;
            }
            if (seekBar != null)
            {
                int position = audioService.getCurrentPosition();

                // A position of -1 is passed to the bar unchanged but shown as 0:00 in the text.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    // Posting through the seek bar schedules the next run on the main thread 1000
                    // ms later.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                isSeekTraceEnabled();
            }
        }
    };
    /**
     * Content of the track-info dialog (id 2). showTrackInfo writes these fields, onPrepareDialog
     * reads them, and they are saved and restored with the instance state so the dialog can be
     * rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched while the progress dialog (id 3) is up, or null when
     * no fetch is pending. It is saved as GettingTrackInfo, and a restored non-null value makes
     * onCreate load the playlist with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Compared with a live stream's uri in onPrepareDialog. When the two are equal, no metadata
     * fetch is started and the dialog gets an empty result. It is saved under LastBad7Html.
     */
    volatile String lastBadHtml;

    // Trace switches; calling them has no effect.
    private static boolean isPlaybackTraceEnabled()
    {
        return true;
    }
    private static boolean isNowPlayingTraceEnabled()
    {
        return true;
    }
    private static boolean isSeekTraceEnabled()
    {
        return false;
    }
    private static boolean isCacheTraceEnabled()
    {
        return false;
    }

    /**
     * Returns true when no TelephonyManager is available, or when the device reports any phone
     * type other than PHONE_TYPE_NONE. It returns false only when there is a TelephonyManager that
     * reports no phone, and it gates both the ringtone menu entry and the ringtone action.
     */
    private boolean isNotGsmPhone()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null
            ? true
            : tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Asks the playlist manager service to read Audio559162_playlist.json, passing maxAge in
     * milliseconds. PlaylistManagerReceiver is registered for the LOADED and NOT_LOADED replies.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.mivomex.laguthomasarya.Audio559162.PlaylistManager.action.LOAD", null, this, Audio559162_PlaylistManager.class);

        loadIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", "Audio559162_playlist.json");
        loadIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }
    /**
     * Publishes a playlist built with this screen's key, modes and owner class through
     * setCurrentPlaylist, then asks the manager to expand it using the four resource arrays and to
     * save the result to the same JSON file. Progress is shown at once, and the EXPANDED broadcast
     * or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivomex.laguthomasarya.Audio559162.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio559162_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.key = "Audio559162/playlist_1000738_622418_559162";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio559162_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio559162_track_files);
        intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio559162_track_titles);
        intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio559162_track_descriptions);
        intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio559162_track_types);
        intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", "Audio559162_playlist.json");
        intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }
    /**
     * Binds playlist to the RecyclerView, creating the PlaylistAdapter on first use and swapping
     * its data after that, then starts a cache sync and scrolls to the listIndex stored by
     * savePlaybackState. Finally it consumes a pending auto-play request if the service is already
     * bound; when it is not, onServiceConnected handles the request later.
     */
    private void g()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio559162
            );
            recyclerView.setAdapter(playlistAdapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            // The default of 0 puts a list with no saved position at the top.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean servicePlaylistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or when it is paused on a
                // playlist other than this one. Otherwise the request is dropped but still
                // consumed.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && servicePlaylistChanged))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoRefreshPending)
            {
                boolean servicePlaylistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && servicePlaylistChanged))
                {
                    playTrackAt(0);
                }
            }
            else
            {
                return;
            }
            // Both kinds of request are cleared once either has been handled, even when it was
            // dropped.
            autoRefreshPending = false;
        }
    }
    /**
     * Brings the playlist's cache records into line once both the list and the cache service are
     * there.
     */
    private void startCacheSync()
    {
        if (playlist != null && audioCacheService != null)
        {
            // A new task is made on each call and replaces the reference to the previous one.
            // owner is set before execute because doInBackground reads everything through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }
    /**
     * Hands a loaded playlist to the service while keeping its place. If the service holds a
     * playlist that neither matches nor isSamePlaylist the loaded one, the method returns and the
     * service keeps its own list. Example: the service is at index 4 and its item 4 is the current
     * item, so the loaded list gets index 4. If the index is -1, the current item is looked up in
     * the loaded list, first by item and then by uri, and an item found at 2 gives index 2.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.reset();
                // Callers assign the loaded playlist to the playlist field before calling, so this
                // compares the service's playlist with the loaded one. When matches holds, the
                // index carry-over is skipped and only playerState is copied.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                    {
                        return;
                    }
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();

                    if (currentTrackIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem curTrack = audioService.getCurrentItem();

                        if (curTrack != null)
                        {
                            currentTrackIndex = loadedPlaylist.indexOf(curTrack);
                            if (currentTrackIndex == -1)
                            {
                                currentTrackIndex = loadedPlaylist.indexOfUri(curTrack.uri);
                            }
                        }
                        else
                        {
                            currentTrackIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentTrackIndex))
                    {
                        loadedPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The loaded list takes on the service's playback state whenever the service
                // already had a playlist.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }
    /**
     * Starts the track at position through the service. The local index is set first, and the item
     * is fetched through the adapter, so if there is no adapter, no item or no service, only the
     * index changes and nothing is sent.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
            ? adapter.getItem(position)
            : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // The play action and the target class come from the service instance, and TRACK_INDEX
            // repeats the position.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivomex.laguthomasarya.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing the cached title view makes the next setTitleText look it up again.
            titleView = null;

            // A service reference can remain while serviceBound is false, for example after
            // onServiceDisconnected, so binding again here reattaches it. serviceBindRequested
            // keeps onStart from binding a second time in the meantime.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }
    /**
     * Runs the set-as action for request code 1 (ringtone), 2 (notification) or 3 (alarm) once
     * WRITE_EXTERNAL_STORAGE is granted. The code and track are stored first so that the rationale
     * dialog and onRequestPermissionsResult can finish or clear the request. With the permission
     * already held, the action runs at once and the stored pair goes back to -1.
     */
    private void checkStoragePermissionAndSetAs(int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // When a rationale is due, the request waits for the user to press OK in the
                // dialog; any other choice or a cancel clears the pending pair.
                showConfirmDialog
                (
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // The user did not select OK.
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The user selected OK.
                                    ActivityCompat.requestPermissions
                                    (
                                        Audio559162.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode
                                    );
                                    break;
                                default:
                                    // The user did not select OK.
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            // The user cancelled the dialog.
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else
            {
                // No rationale is needed, so the permission is requested directly with
                // requestCode, and onRequestPermissionsResult maps the answer back to the action.
                ActivityCompat.requestPermissions
                (
                    this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode
                );
            }
        }
        else
        {
            // An unknown request code runs nothing but still clears the pending pair.
            switch (requestCode)
            {
                case 1:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * statusText is updated even when the view cannot be found, so the text still reaches
     * onSaveInstanceState and the no-track comparisons elsewhere.
     */
    private void setTitleText(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }
    /**
     * Ends the blinking of a paused time and leaves the time view visible.
     */
    private void startTitleBlink()
    {
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Shows pause and hides play only when status is true and the service holds this playlist; in
     * every other case play is shown and pause is hidden. Example: status true while the service
     * plays another screen's list still shows play.
     */
    private void updatePlayPauseButtons(boolean status)
    {
        boolean isPlaying = status && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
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
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    private void setCurrentTimeText(String timeText)
    {
        // The view is looked up once and cached. onStop clears titleView and seekBar but not this
        // reference.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }
    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }
    /**
     * Builds the share sentence for one item. A non-empty title gets any album, artist and year in
     * brackets, comma-separated in that order, and the uri is appended when isShareable. An
     * untitled item uses its uri alone. Example: title Song, album A, empty artist, year 1999 and
     * shareable uri u give Song (A, 1999) u, which is then formatted into listening_to.
     */
    private String buildShareText(AudioItem item)
    {
        String listeningTo = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    title = title + " (";
                    if (hasAlbum)
                    {
                        title = title + album;
                        if (hasArtist)
                        {
                            title = title + ", " + artist;
                        }
                        if (hasYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title = title + artist;
                        if (hasYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title = title + year;
                    }
                    title = title + ")";
                }
                listeningTo = title;

                if (item.isShareable())
                {
                    if (listeningTo.length() > 0)
                    {
                        listeningTo = listeningTo + " ";
                    }
                    listeningTo = listeningTo + item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                listeningTo = item.uri;
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }
    /**
     * Sets up the controls and the list and restores the saved dialog and refresh state, then
     * starts getting the playlist. Expandable lists go through the playlist manager unless a load
     * is already running, and other lists are built from the resource arrays right away and bound
     * with g().
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio559162_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            // Inflating with NO_ID lets the inflated layout keep its own root id.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Listeners are attached only to buttons the layout provides; a missing button is skipped.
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

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // recyclerView is used here and throughout without a null check, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
        {
            themeColor = AppNameResolver.getDefault(this);
        }
        boolean loadingExtra = false;

        if (savedInstanceState != null)
        {
            // These keys must match the ones written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a track-info fetch was under way before recreation, and
            // loadingExtra then forces a maximum age of 0 below.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                loadingExtra = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTitleText(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();

        if (intent != null)
        {
            // -1 when the launch intent carries no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoRefreshPending = false;
        if (!Audio559162_PlaylistManager.isLoading(this))
        {
            // The playlist is not currently loading.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio559162_track_types, R.array.Audio559162_track_files);
            if (playlistExpandable)
            {
                // Normally one day (86400000 ms). It is 0 when the track-info dialog was showing
                // or its info was being fetched before recreation.
                long maxAge = !showingTrackInfo && !loadingExtra
                    ? 86400000L
                    : 0L;
                // Load the playlist that's saved in the file.
                needRefreshAction = true;
                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable list is built from the four arrays and bound straight away,
                // with no manager broadcast involved.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.key = "Audio559162/playlist_1000738_622418_559162";
                builder = builder.fromResources
                (
                    this,
                    R.array.Audio559162_track_files,
                    R.array.Audio559162_track_titles,
                    R.array.Audio559162_track_descriptions,
                    R.array.Audio559162_track_types
                );
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                g();
            }
        }
        else
        {
            // A load is already running, so no second one is started. On a fresh start only the
            // refresh flags are recomputed, and progress is shown if the manager is expanding.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable
                (
                    this,
                    R.array.Audio559162_track_types,
                    R.array.Audio559162_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            if (Audio559162_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }
        // The hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(
            this,
            (LinearLayout)findViewById(R.id.contentAdLayout)
        );

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme take its colours from the toolbar theme. onToolbarSwatchReady
        // may repaint later with a swatch colour.
        applyToolbarTheme(-1);
    }
    @Override
    protected void onUserLeaveHint()
    {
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
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable()
    {
        return compatChecker.isReachable(this, "material");
    }
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio559162_activity_title);
    }
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    /**
     * Request codes 1 to 3 are the storage requests from checkStoragePermissionAndSetAs, and they
     * use the same numbers as the ringtone, notification and alarm actions. The action runs on the
     * stored track only if the first result is GRANTED, and other codes go to the superclass. The
     * pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult
    (
        int requestCode,
        String[] permissions,
        int[] grantResults
    )
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    /**
     * A named preferences file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences, which savePlaybackState and g() use for the scroll position and player
     * state.
     */
    private SharedPreferences getPreferences3()
    {
        return getSharedPreferences("com.mivomex.laguthomasarya.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * Reads the stored repeat mode, with OFF as the default when nothing is stored. valueOf never
     * returns null, so the fallback to the playlist's or the service's mode is reached only when
     * prefs is null; an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPreferences3();

        Playlist.RepeatMode result = prefs != null
            ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
            : null;

        if (result == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    /**
     * Applies the mode to the service and the local playlist, repaints the indicator and stores
     * the mode with a synchronous commit. It shows whyChanged as a toast only when that text is
     * non-empty, so menu choices, which pass null, change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String whyChanged)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPreferences3();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (whyChanged != null && whyChanged.length() > 0)
        {
            showToast(whyChanged);
        }
    }
    /**
     * For OFF, ONE_TRACK and ALL_TRACKS, the filter set after the switch is the one that stays,
     * giving inactiveColor for OFF and activeColor for the other two. Only the default branch
     * returns early with its own filter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        Resources resources = getResources();
        int colorId = 0;

        if (button != null)
        {
            switch (mode)
            {
                case OFF:
                    button.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = inactiveColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = activeColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorId = activeColor;
                    break;
                default:
                    button.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Shuffles the local playlist when switching to SHUFFLE. The service's playlist is shuffled
     * too, unless hasSameOrder reports it holds the same tracks as the local one. Switching to
     * SEQUENTIAL only changes the mode. The mode is persisted under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String whyChanged)
    {
        Playlist servicePlaylist = null;

        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null ||
                    !(servicePlaylist.hasSameOrder(playlist)))
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPreferences3();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (whyChanged != null && whyChanged.length() > 0)
        {
            showToast(whyChanged);
        }
    }
    /**
     * SEQUENTIAL and any unlisted mode reset the icon and use inactiveColor. SHUFFLE keeps the
     * current icon and only switches the tint to activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        Resources resources = getResources();
        int colorId = 0;

        if (button != null)
        {
            switch (mode)
            {
                default:
                case SEQUENTIAL:
                    button.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorId = inactiveColor;
                    break;
                case SHUFFLE:
                    colorId = activeColor;
                    break;
            }
            button.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * The same lookup as getRepeatMode, under PLAYLIST_MODE and with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPreferences3();

        Playlist.ShuffleMode result = prefs != null
            ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;

        if (result == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }
    /**
     * One Toast is created on first use and reused for every message; null or empty messages show
     * nothing.
     */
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
     * Chooses activeColor either from colorStateId or, for -1, as the contrast colour of the
     * toolbar theme's background. inactiveColor is then derived by muting activeColor against that
     * background. Play, pause, prev, next, the title and both times get activeColor, and the
     * shuffle and repeat indicators get inactiveColor until their update methods tint them again.
     */
    private void applyToolbarTheme(int colorStateId)
    {
        if (colorStateId == -1)
        {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // If the theme attribute does not resolve, activeColor keeps whatever value it already
            // had.
            int toolbarThemeColor = toolbarThemeResId != 0
                ? ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, toolbarThemeResId))
                : activeColor;

            activeColor = toolbarThemeColor;
        }
        else
        {
            activeColor = colorStateId;
        }
        // With no toolbar theme, the inactive colour stays equal to the active one.
        inactiveColor = activeColor;

        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeResId != 0)
        {
            int styleId = ThemeUtils.getBackgroundColor(this, toolbarThemeResId);

            inactiveColor = ThemeUtils.getMutedColor(styleId, activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }
    /**
     * A background of -1 means no swatch colour, so the control bar keeps its background while the
     * foreground colours are still applied again.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColorStateId, int colorStateId)
    {
        if (bgColorStateId != -1)
        {
            toolbarColor = bgColorStateId;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(colorStateId);
    }
    @Override
    public void onDelayedAdLoad()
    {
        // Loads the content ad again after the superclass's delayed-load step.
        super.onDelayedAdLoad();

        AdLoader.loadAd(
            this,
            (LinearLayout)findViewById(R.id.contentAdLayout)
        );
    }
    /**
     * Each entry's group id selects the action and its item id carries the row position, which
     * onContextItemSelected reads back. The ringtone, notification, alarm and share groups depend
     * on their enable flags, and ringtone also on isNotGsmPhone. Track info (group 6) is offered
     * only for a real item, and addItemActions is told whether this row is the current track of
     * the playlist the service is playing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);

        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && isNotGsmPhone())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        PlaylistAdapter.addItemActions(menu, position, audioItem, isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position));
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        // Add items from this page's menu resource file.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Modify menu items such as Share, which appears as a
        // button in the action bar or as a menu item in the
        // overflow menu, depending on device configuration.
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

        // Get a reference to the Refresh menu item
        // so that we can change its behavior.
        if (needRefreshAction)
        {
            // The refresh item is kept only when needRefreshAction is set. A refresh started
            // before the menu existed is recorded in refreshInProgress and shown now.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshInProgress)
            {
                showRefreshProgress();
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
     * Checks the submenu entries that match the stored modes each time the menu is prepared. The
     * repeat submenu falls back to the off entry for OFF and for any unlisted value.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem targetItem = menu.findItem(R.id.shuffle_mode);

        if (targetItem != null)
        {
            SubMenu subMenu = targetItem.getSubMenu();

            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;

                targetItem = subMenu.findItem(menuItemId);
                if (targetItem != null)
                {
                    targetItem.setChecked(true);
                }
            }
        }

        targetItem = menu.findItem(R.id.repeat_mode);
        if (targetItem != null)
        {
            SubMenu subMenu = targetItem.getSubMenu();

            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                targetItem = subMenu.findItem(menuItemId);
                if (targetItem != null)
                {
                    targetItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean menuItemHandled = true;
        String whyChanged;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position and player state are saved first, then the list is rebuilt
                // through the manager.
                savePlaybackState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                // The repeat entries do nothing and fall through to the superclass while there is
                // no playlist.
                if (playlist != null)
                {
                    whyChanged = null;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, whyChanged);
                }
                else
                {
                    menuItemHandled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    whyChanged = null;
                    setRepeatMode(Playlist.RepeatMode.OFF, whyChanged);
                }
                else
                {
                    menuItemHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    whyChanged = null;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, whyChanged);
                }
                else
                {
                    menuItemHandled = false;
                }
                break;
            case R.id.share:
                // Uses the service's now-playing text when the service is prepared, adding the
                // track uri when it is shareable; otherwise it describes the local playlist's
                // current item. Example: now-playing Song with shareable uri u gives
                // listening_to(Song), a space, then u. An empty result falls back to the app name.
                whyChanged = "";

                if (audioService != null && audioService.isPrepared())
                {
                    String trackName = audioService.getNowPlayingText();

                    if (trackName != null &&
                            trackName.length() > 0 &&
                                !trackName.equals(getString(R.string.no_track)))
                    {
                        whyChanged = getString(R.string.listening_to, trackName);
                    }
                    AudioItem playingTrack = audioService.getCurrentItem();

                    if (playingTrack != null && playingTrack.isShareable())
                    {
                        if (whyChanged.length() > 0)
                        {
                            whyChanged += " ";
                        }
                        whyChanged += playingTrack.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem playlistItem = playlist.getCurrentItem();

                    whyChanged = buildShareText(playlistItem);
                }
                if (whyChanged.length() == 0)
                {
                    whyChanged = getString(R.string.listening_to, AppNameResolver.getAppName(this, themeColor));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, whyChanged);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                whyChanged = null;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, whyChanged);
                menuItemHandled = false;
                break;
            case R.id.shuffle_mode_on:
                whyChanged = null;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, whyChanged);
                menuItemHandled = false;
                break;
            case R.id.stop:
                // Sends the stop action whenever a service reference exists, whichever playlist it
                // is playing.
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                menuItemHandled = false;
                break;
        }
        boolean result = menuItemHandled
            ? true
            : super.onOptionsItemSelected(item);

        return result;
    }
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The scroll offset of the track-info text is read from the view only while that dialog is
        // showing. Otherwise TrackInfoScrollY is not written at all and is restored as 0.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    protected void onStart()
    {
        super.onStart();

        // BIND_AUTO_CREATE creates AudioService if needed, and the START action and player type
        // travel with the bind intent. The bind is issued at most once until onStop clears both
        // flags.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            Intent startIntent = new Intent("com.mivomex.laguthomasarya.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            // The cache service is bound again after each onStop, because onStop clears
            // cacheServiceBound.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Register to receive broadcasts from the media service.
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivomex.laguthomasarya.Audio559162.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivomex.laguthomasarya.Audio559162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivomex.laguthomasarya.Audio559162.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivomex.laguthomasarya.Audio559162.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivomex.laguthomasarya.Audio559162.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // On a first start audioService is still null, so this shows the no-track state until
        // onServiceConnected refreshes the controls.
        updateControls();
    }
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll position and player state are saved on every pause, so g() can restore the
        // list position when the activity comes back.
        savePlaybackState();
        retainingInstance = false;
    }
    @Override
    protected void onDestroy()
    {
        // Cancels any running track-info fetch and stops the blinker, then drops the service
        // reference before the superclass tears the activity down.
        if (pendingInfoTask != null)
        {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingItem = null;
        titleBlinker.stop();
        audioService = null;
        super.onDestroy();
    }
    /**
     * Stores the first fully visible row in this activity's own preferences, along with the
     * playlist's player state and current index. findFirstCompletelyVisibleItemPosition reports -1
     * when no row is fully visible, and that case is stored as 0. Nothing is written while
     * layoutManager is null.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1)
            {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", position);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * True when both a service reference and a local playlist exist and isSamePlaylist matches the
     * service's list. Most control updates and broadcast handlers are gated on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null &&
                   playlist != null &&
                       playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * Undoes onStart. It saves the playlist when it is expandable and the manager is not already
     * saving, cancels the cache sync, unbinds both services, unregisters the three receivers, and
     * drops the cached title and seek-bar views so they are looked up again later.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio559162_PlaylistManager.isSaving(this))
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
            serviceBindRequested = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }
    /**
     * The intent carries only the file name. The playlist itself is published through
     * setCurrentPlaylist just before the service is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent
        (
            "com.mivomex.laguthomasarya.Audio559162.PlaylistManager.action.SAVE",
            null,
            this,
            Audio559162_PlaylistManager.class
        );

        intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", "Audio559162_playlist.json");
        Audio559162_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Checks run in order: external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and for ringtones isNotGsmPhone holds. The first failure shows a
     * toast. Passing all checks hands the item, the playlist folder and the type to
     * SetRingtoneService.
     */
    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackIndex)
                    ? playlist.getItem(trackIndex)
                    : null;

                if (item != null)
                {
                    if (item.source.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isNotGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.mivomex.laguthomasarya.SetRingtoneService.AUDIO_ITEM", item);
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
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String result = null;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    @Override
    public final void onItemClick(int trackIndex)
    {
        // Negative indexes are ignored.
        if (trackIndex < 0)
        {
            return;
        }
        playTrackAt(trackIndex);
        getEventKey();
        getActivityTitleForAnalytics();
    }
    /**
     * The item id is the row position set in onCreateItemContextMenu, and the group id picks the
     * action. An id of View.NO_ID goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();

        if (trackIndex == View.NO_ID)
        {
            return super.onContextItemSelected(item);
        }
        boolean contextItemHandled = true;

        switch (item.getGroupId())
        {
            case 1: // Ringtone
                // From API 23 on, setting a sound first needs the write-settings grant. Without
                // it, the user is sent to the system screen, and onActivityResult continues with
                // the stored code and track.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        // Set up the request code and track index
                        // in case the user has to give permission
                        // and the permission request returns here.
                        checkStoragePermissionAndSetAs(1, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2: // Notification sound
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermissionAndSetAs(2, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3: // Alarm sound
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermissionAndSetAs(3, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4: // Share
                if (shareEnabled)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            String whyChanged = buildShareText(audioItem);

                            if (whyChanged.length() == 0)
                            {
                                whyChanged = getString(R.string.listening_to, AppNameResolver.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, whyChanged);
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
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6: // Track info
                // Stores the item and opens the progress dialog. onPrepareDialog for id 3 then
                // starts the matching fetch task.
                if (playlist != null)
                {
                    final AudioItem foundItem = playlist.getItem(trackIndex);

                    if (foundItem != null)
                    {
                        foundItem.source.isLiveStream();
                        pendingItem = foundItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: // Download and play
                // Downloads the track and asks for it to be played afterwards. The play request
                // targets AudioService with the track index, playlist id and manager prefix, and
                // it carries a second PendingIntent that loads Audio559162_playlist.json.
                if (playlist != null)
                {
                    final AudioItem foundItem = playlist.getItem(trackIndex);

                    if (foundItem != null && foundItem.isCacheable() &&
                            !foundItem.source.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator. Android
                        // treats PendingIntents with filter-equal intents and the same request
                        // code as one, so sharing a code would mix different downloads.
                        final int requestCode = IdGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String itemTitle = foundItem.title;

                        Intent intent = new Intent
                        (
                            "com.mivomex.laguthomasarya.audio.action.PLAY",
                            null,
                            Audio559162.this,
                            AudioService.class
                        );
                        intent.putExtra("com.mivomex.laguthomasarya.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                        {
                            intent.putExtra("com.mivomex.laguthomasarya.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.mivomex.laguthomasarya.extra.PLAYLIST_MANAGER_PREFIX", Audio559162_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty())
                        {
                            intent.putExtra("com.mivomex.laguthomasarya.extra.TITLE", itemTitle);
                        }
                        final Intent loadPlaylistIntent = Audio559162_PlaylistManager.createLoadIntent
                        (
                            Audio559162.this,
                            "Audio559162_playlist.json"
                        );

                        intent.putExtra
                        (
                            "com.mivomex.laguthomasarya.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService
                                (
                                    Audio559162.this,
                                    IdGenerator.next(),
                                    loadPlaylistIntent,
                                    0
                                )
                        );
                        final PendingIntent playIntent = PendingIntent.getService
                        (
                            Audio559162.this,
                            requestCode,
                            intent,
                            0
                        );

                        if (playIntent != null)
                        {
                            // With the cache service bound the download is requested directly;
                            // otherwise the same request goes out as a DOWNLOAD intent with
                            // AUTOPLAY set.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(foundItem.uri, false, true, playIntent);
                            }
                            else
                            {
                                Intent audioCacheIntent = new Intent
                                (
                                    "com.mivomex.laguthomasarya.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                audioCacheIntent.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI", foundItem.uri);
                                audioCacheIntent.putExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY", true);
                                audioCacheIntent.putExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY_INTENT", playIntent);
                                startService(audioCacheIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // Download
                // Plain download of a cacheable, non-live track, either directly or through a
                // DOWNLOAD intent with AUTOPLAY false.
                if (playlist != null)
                {
                    AudioItem foundItem = playlist.getItem(trackIndex);

                    if (foundItem != null && foundItem.isCacheable()
                        && !foundItem.source.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(foundItem.uri);
                        }
                        else
                        {
                            Intent audioCacheIntent = new Intent("com.mivomex.laguthomasarya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            audioCacheIntent.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI", foundItem.uri);
                            audioCacheIntent.putExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY", false);
                            startService(audioCacheIntent);
                        }
                    }
                }
                break;
            case 13: // Delete
                // Works only while the cache service is bound, and cancels the download for the
                // row's uri.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem foundItem = playlist.getItem(trackIndex);

                    if (foundItem != null)
                    {
                        audioCacheService.cancelDownload(foundItem.uri);
                    }
                }
                break;
            case 14: // Play
            // Both groups play the row, just like a tap on it.
            case 15:
                playTrackAt(trackIndex);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause
                // Pause and stop act only on the current track of the playlist the service holds;
                // for any other row they do nothing.
                if (audioService != null)
                {
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null)
                {
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18: // Reset
                // Sets a track's saved progress back to 0. For the service's current track it also
                // seeks to 0; for other rows it needs the cache service. The list is redrawn only
                // when something was reset.
                if (audioService != null && playlist != null)
                {
                    boolean reset = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getItemUri(trackIndex), 0);
                        }
                        reset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getItemUri(trackIndex), 0);
                        reset = true;
                    }
                    if (reset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Clear downloaded file
                // Deletes the downloaded file for the row's uri, either directly or through a
                // DELETE intent to AudioCacheService.
                if (playlist != null)
                {
                    AudioItem foundItem = playlist.getItem(trackIndex);

                    if (foundItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFile(foundItem.uri);
                        }
                        else
                        {
                            Intent audioCacheIntent = new Intent("com.mivomex.laguthomasarya.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            audioCacheIntent.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI", foundItem.uri);
                            startService(audioCacheIntent);
                        }
                    }
                }
                break;
            default:
                contextItemHandled = false;
                break;
        }
        return contextItemHandled
            ? true
            : super.onContextItemSelected(item);
    }
    /**
     * Below API 23 (M) there is no write-settings grant to check, so the method returns true.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? Settings.System.canWrite(this)
            : true;
    }
    /**
     * Stores the pending action, then asks the user to open the system write-settings screen for
     * this package. OK starts that screen with request code 50, which onActivityResult handles,
     * and any other outcome clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog
        (
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivomex.laguthomasarya"));
                                startActivityForResult(intent, 50);
                            }
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }
    /**
     * OK and Cancel share clickListener, which tells them apart by its which argument. Dismissing
     * the dialog without a button goes to cancelListener.
     */
    private void showConfirmDialog
    (
        String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener
    )
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            ;

            builder.create().show();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the return from the write-settings screen. If the grant is now present and an
        // action is pending, the flow continues to the storage-permission step; otherwise the
        // pending action is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                checkStoragePermissionAndSetAs(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * When the activity comes back from being stopped, an expandable list is refreshed according
     * to the manager's stored status. EXPANDED triggers another expand and SAVED a load that
     * accepts a file up to one day old; any other status leaves the list alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.refresh();
            PlaylistStatus status = Audio559162_PlaylistManager.readStatus(Audio559162.this);

            if (status == PlaylistStatus.EXPANDED)
            {
                // The record doesn't yet have the proper
                // metadata and duration.
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }
    /**
     * Expands the refresh item's action view when the menu exists. Before that, it only sets
     * refreshInProgress so onCreateOptionsMenu starts the progress later. Example: the call from
     * onCreate while an expand is running comes before the menu exists, so only the flag is set.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        else
        {
            refreshInProgress = true;
        }
    }
    /**
     * The flag is cleared even when there is no menu item, so a pending start is cancelled too.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }
    /**
     * Aligns the seek bar, times, title and buttons with the service. When the service plays this
     * playlist and is prepared, the bar's maximum becomes the duration, the position and total are
     * shown, and polling restarts if it is playing. Otherwise everything goes back to 0:00 and the
     * no-track title.
     */
    private void updateControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refilled only when no title view is cached, no text has been
                    // set, or it still reads no-track, so texts set by broadcasts stay while
                    // titleView is cached.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();

                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call. Only drags by the user seek, and only
                // while the service still holds this playlist; the time text follows the thumb in
                // either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                startTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Returns audio_event.
     */
    private static String getEventKey()
    {
        return ("Audio".toLowerCase() + "_event");
    }
    /**
     * Id 2 is the track-info dialog built around trackInfoView, which onPrepareDialog fills and
     * from which onSaveInstanceState reads the scroll offset; closing it by OK or by cancel clears
     * showingTrackInfo. Id 3 is the indeterminate progress dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        switch (dialogId)
        {
            case 2:
                {
                    LayoutInflater factory = LayoutInflater.from(Audio559162.this);

                    trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                    AlertDialog.Builder builder = new AlertDialog.Builder(Audio559162.this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // The user cancelled the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        ;

                    return builder.create();
                }
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(Audio559162.this);

                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            // The user cancelled the dialog.
                            if (pendingInfoTask != null)
                            {
                                // The dialog is removed only when a task was running. With no
                                // task, the cancel leaves pendingItem as it was.
                                pendingInfoTask.cancel(true);
                                pendingInfoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return progressDialog;
                }
            default:
                break;
        }
        return super.onCreateDialog(dialogId);
    }
    /**
     * For id 2 it fills the info view: the title falls back to the no-title string, and the
     * artist, album, year, server and description sections are each shown only when their text is
     * non-empty. For id 3 it starts the fetch for pendingItem, and the chosen task reports back
     * through a callback built from this activity and the item.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        View dialogView;
        TextView textView;

        if (dialogId == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                dialogView = trackInfoView;
                textView = (TextView) dialogView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    textView.setText
                    (
                        trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title)
                    );
                }
                // Every optional section follows the same pattern: its heading, separator line and
                // text are shown or hidden together.
                View headingView = null;
                View lineView = null;

                headingView = dialogView.findViewById(R.id.artist_heading);
                lineView = dialogView.findViewById(R.id.artist_line);
                textView = (TextView) dialogView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = dialogView.findViewById(R.id.album_heading);
                lineView = dialogView.findViewById(R.id.album_line);
                textView = (TextView) dialogView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = dialogView.findViewById(R.id.year_heading);
                lineView = dialogView.findViewById(R.id.year_line);
                textView = (TextView) dialogView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = dialogView.findViewById(R.id.shoutcast_heading);
                lineView = dialogView.findViewById(R.id.shoutcast_line);
                textView = (TextView) dialogView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
               headingView = dialogView.findViewById(R.id.description_heading);
               lineView = dialogView.findViewById(R.id.description_line);
               textView = (TextView) dialogView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0)
               {
                   if (headingView != null)
                   {
                       headingView.setVisibility(View.VISIBLE);
                   }
                   if (lineView != null)
                   {
                       lineView.setVisibility(View.VISIBLE);
                   }
                   if (textView != null)
                   {
                       textView.setText(trackInfoDescription);
                       textView.setVisibility(View.VISIBLE);

                       // The saved scroll offset is restored in a posted runnable, so it runs
                       // after the new text has been set and the pending layout work has been
                       // queued.
                       final ScrollView scrollView = (ScrollView) dialogView.findViewById(R.id.scrollview);
                       if (scrollView != null)
                       {
                           scrollView.post(new Runnable()
                           {
                               @Override
                               public final void run()
                               {
                                   scrollView.scrollTo(0, trackInfoScrollY);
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
                   if (lineView != null)
                   {
                       lineView.setVisibility(View.GONE);
                   }
                   if (textView != null)
                   {
                       textView.setVisibility(View.GONE);
                   }
               }
            }
        }
        else if (dialogId == 3)
        {
            final AudioItem audioItem = pendingItem;

            if (audioItem != null)
            {
                // Live streams use MetadataFetchTask on their uri, unless the uri equals
                // lastBadHtml, in which case the dialog gets an empty result at once.
                if (audioItem.source.isLiveStream())
                {
                    if (isDifferentFromLastBad(audioItem.uri))
                    {
                        pendingItem = audioItem;
                        Dialogs.AudioCallback listener = new Audio559162$16(this, audioItem);

                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);

                        pendingInfoTask = metadataTask;
                        metadataTask.execute(new String[] {audioItem.uri});
                    }
                    else
                    {
                        showTrackInfo(audioItem, AudioResult.empty());
                    }
                }
                else
                {
                    pendingItem = audioItem;

                    TrackInfoCallback listener = new Audio559162$17(this, audioItem);

                    // Assets are opened relative to the playlist folder. Folder music and uri
                    // a.mp3 give music/a.mp3, while a null or empty folder uses a.mp3 alone.
                    if (audioItem.isAsset())
                    {
                        AssetMetadataTask metadataTask = new AssetMetadataTask(listener);

                        pendingInfoTask = metadataTask;

                        try
                        {
                            String trackUri = audioItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            String assetPath = folder != null && !"".equals(folder)
                                ? folder + "/" + trackUri
                                : trackUri;

                            metadataTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the pending state is cleared and the
                            // failure is reported through a posted callback instead of a fetch.
                            e.printStackTrace();
                            pendingInfoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio559162$18(this, audioItem));
                            }
                        }
                    }
                    else
                    {
                        // All other tracks have their info read from the uri by
                        // StreamInfoFetchTask.
                        StreamInfoFetchTask streamInfoFetchTask = new StreamInfoFetchTask(listener);

                        pendingInfoTask = streamInfoFetchTask;
                        streamInfoFetchTask.execute(new String[] {audioItem.uri});
                    }
                }
            }
            else
            {
                // Dialog 3 was shown with no pending item, so close it and tell the user there is
                // no track info.
                if (handler != null)
                {
                    handler.post(new Audio559162$19(this));
                }
            }
        }
    }
    /**
     * True for a non-null value that differs from lastBadHtml; null always gives false.
     */
    private boolean isDifferentFromLastBad(String html)
    {
        return html != null &&
                   !html.equals(lastBadHtml);
    }
    /**
     * True only when the cache service is bound, the path is non-empty, and a file exists at the
     * path getFilePath maps it to. CacheSyncTask calls it from its background thread.
     */
    private boolean isAudioFilePresent(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getFilePath(path)).exists();
    }
    /**
     * Called by the fetch callbacks. The pending fields are cleared on the calling thread, while
     * the dialog work is posted through handler so it runs on the main thread, with the progress
     * dialog removed before the info dialog is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final AudioResult metadata)
    {
        pendingInfoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    String trackInfo;

                    removeDialog(3);
                    // Metadata other than AudioResult.empty() adds the now-playing text to the
                    // title and fills the server section. For "Song" with now-playing "Live set",
                    // the title is "Song", two line separators, then "Live set".
                    if (metadata != null && metadata != AudioResult.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        trackInfoTitle = metadata.getSongTitle().length() > 0
                            ? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                            : audioItem.title;
                        // The server section holds the online status, current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        trackInfo = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        trackInfo += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator;
                        trackInfo += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator;
                        trackInfo += getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator;
                        trackInfo += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfo = "";
                    }
                    trackInfoShoutcast = trackInfo;
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those sections for these results.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }
    /**
     * Runs off the main thread and brings the cache service's record for each track in owner's
     * playlist in line with the files on disk and with what the service is playing. onPostExecute
     * redraws the list when any record changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio559162 owner;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean dataChanged = false;
            Playlist playlist = owner.playlist;

            if (playlist != null && owner.audioCacheService != null)
            {
                boolean filesEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isDownloadEnabled();

                // With a service reference, playback state is reconciled as well; without one,
                // only the download flags are.
                if (owner.audioService != null)
                {
                    // When the service holds another playlist, currentItem is AudioItem.empty(),
                    // and isCurrentTrack for each row is decided against that.
                    boolean isServicePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = isServicePlaylist
                        ? owner.audioService.getCurrentItem()
                        : AudioItem.empty();
                    int count = owner.playlist.size();

                    // The loop stops early once the task is cancelled, for example by onStop.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = owner.playlist.getItem(i);

                        if (track != null)
                        {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentItem);

                            if (owner.audioCacheService.hasEntry(uri))
                            {
                                // The track is known by the cache DB.
                                CacheItem item = owner.audioCacheService.getItem(uri);

                                // A record marked downloaded loses the flag when file caching is
                                // disabled or its file is missing.
                                if (item.downloaded)
                                {
                                    if (!(filesEnabled && owner.isAudioFilePresent(item.fileName)))
                                    {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        dataChanged = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (filesEnabled && owner.isAudioFilePresent(item.fileName))
                                    {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        // There is no downloaded file.
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }

                                CacheItem.CacheState state = item.state;

                                // Queued tracks are downloaded when automatic download is on and
                                // the track is cacheable and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isCacheable() && !track.source.isLiveStream())
                                    {
                                        owner.audioCacheService.downloadFile(track.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isCurrentTrack))
                                {
                                    // A playing state left over from an earlier session.
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The service's current track takes PLAYING, STREAMING or PAUSED from
                            // the service. When the service is neither playing nor paused, that
                            // record is left as it is.
                            if (isServicePlaylist && isCurrentTrack)
                            {
                                CacheItem.CacheState newState;

                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!owner.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setStatus(uri, newState);
                                dataChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the download flag and the DOWNLOADED state are
                    // settled, by the same rules as above.
                    int count = owner.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = owner.playlist.getItem(i);

                        if (track != null)
                        {
                            String uri = track.uri;

                            if (owner.audioCacheService.hasEntry(uri))
                            {
                                // The track is known by the cache DB.
                                CacheItem item = owner.audioCacheService.getItem(uri);

                                if (item.downloaded)
                                {
                                    if (filesEnabled && owner.isAudioFilePresent(item.fileName))
                                    {
                                        continue;
                                    }
                                    owner.audioCacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (filesEnabled && owner.isAudioFilePresent(item.fileName))
                                    {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        // There is no downloaded file.
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService audioCacheService = owner.audioCacheService;
            }
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updateReceived = (Boolean) result;

            // A cancelled task, or one that changed nothing, leaves the list untouched.
            if (!isCancelled() && updateReceived && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }
        int viewId = v.getId();

        // Play hands the local playlist to the service and starts its current index, or index 0
        // when there is no playlist.
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                playIntent.putExtra("com.mivomex.laguthomasarya.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventKey();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // With the service on this playlist, prev and next are sent to the service. Otherwise
            // they only move the local current index and redraw the list, without starting
            // playback.
            if (isPlayingCurrentPlaylist())
            {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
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
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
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
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            String whyChanged;

            // Toggles between SEQUENTIAL and SHUFFLE and announces the new mode in a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                whyChanged = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, whyChanged);
            }
            else
            {
                whyChanged = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, whyChanged);
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            String whyChanged;
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
            // announcing the new mode in a toast.
            switch (repeatMode)
            {
                case OFF:
                    whyChanged = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, whyChanged);
                    break;
                case ONE_TRACK:
                    whyChanged = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, whyChanged);
                    break;
                case ALL_TRACKS:
                    whyChanged = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, whyChanged);
                    break;
                default:
                    break;
            }
        }
    }
}
