/*
 * Drives a playlist screen for audio tracks. It builds or loads a Playlist from resource arrays
 * through Audio559166_PlaylistManager, shows it in a RecyclerView through PlaylistAdapter, and
 * hands it to a bound AudioService for playback. Playback state comes back as local broadcasts,
 * which AudioServiceReceiver turns into seek bar, time, title and play/pause updates, while
 * PlaylistManagerReceiver swaps in newly loaded or expanded lists. A second bound
 * AudioCacheService keeps download records, and CacheSyncTask reconciles them with the list off
 * the main thread. Sound-setting requests pass through write-settings and storage permission
 * checks, with the request kept in pendingPermissionRequest and pendingItemIndex across the
 * asynchronous callbacks.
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

import com.mivomex.laguthomasarya.CacheItem.CacheState;
import com.mivomex.laguthomasarya.Playlist.RepeatMode;
import com.mivomex.laguthomasarya.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control strip and as the adapter's item-click and
 * context-menu listener, so the adapter reports taps and long presses back here by row index.
 */
public class Audio559166 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Each context-menu entry carries one of these group ids to name its action, and its item id
     * is the playlist index of the row; onContextItemSelected switches on the group and reads the
     * index back from the item id.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_DETAIL = 6;
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_UNCACHE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_STREAM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_REMOVE_CACHE = 19;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent activity can be
     * reached under the "material" name.
     */
    private static AndromoActivity.ParentHelper themeHelper = new AndromoActivity.ParentHelper();
    private static boolean enabled = true;

    // Playlist state
    int listeningAppId = -1;
    /**
     * Last text passed to setTrackTitle. The receiver and updatePlaybackUi compare it with the
     * no_track string to decide whether a stop should blank the title or whether the title must be
     * taken from the service again.
     */
    private String statusText;
    /**
     * The list the adapter shows. It is replaced whole when the manager broadcasts a loaded or
     * expanded list, and by the service's own object when onServiceConnected finds both are the
     * same playlist.
     */
    private Playlist playlist;
    /**
     * Request type 1, 2 or 3 (ringtone, notification, alarm) waiting on a permission answer, with
     * pendingItemIndex holding the row; both go back to -1 once the request is served, refused or
     * cancelled.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;
    /**
     * True when the resource arrays describe a list the manager must expand; it decides whether
     * onStop saves the list and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;

    // Podcasts
    private PlayerType playerType = PlayerType.STREAM;

    // Context menu and share options
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    // Audio service state
    private AudioService audioService;
    /**
     * Set by onServiceConnected; together with playerConnectionBinding it keeps onStart and
     * playTrackAt from issuing a second bind for the player.
     */
    private boolean serviceBound = false;
    /**
     * Set when a player bind is requested and cleared only in onStop, so a bind still in progress
     * is not requested again.
     */
    private boolean playerConnectionBinding = false;
    /**
     * Tracks the cache service binding; onStart binds only while this is false.
     */
    private boolean cacheBound;
    private CacheBinding pendingConnection;
    private AudioCacheService audioCacheService;
    /**
     * Asks for playback from index 0 once the list and service are both ready; onCreate sets it
     * false, so only an explicit autoPlayTrack starts playback from a launch.
     */
    private boolean autoPlayPending;
    /**
     * Row index from the launching intent's AutoPlayTrack extra. It is served by
     * onServiceConnected or refreshAdapter, whichever finds the list and service together, and
     * then goes back to -1 so it doesn't replay.
     */
    private int autoPlayTrack = -1;
    private int lastRotation = -1;

    // User-interface widgets
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshSpinner runs before the menu exists; onCreateOptionsMenu replays the
     * spinner from it, and onSaveInstanceState carries it across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh menu item is kept; onCreate sets it only for expandable playlists.
     */
    private boolean needRefreshAction;
    // Toolbar color handling
    private int toolbarColor;
    /**
     * Default tint used until applyThemeColors picks colors from the toolbar theme or the swatch.
     */
    private int iconColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    // Toast
    private Toast toast = null;
    // Content view elements
    private View trackInfoView;
    /**
     * True while the track info dialog (id 2) is meant to be showing; its OK button and cancel
     * clear it, and it survives recreation through the saved state.
     */
    boolean showingTrackInfo;

    /**
     * Scroll offset of the track info text, captured in onSaveInstanceState and reapplied when
     * dialog 2 is prepared.
     */
    int trackInfoScrollY;
    /**
     * These fields hold the contents of the track info dialog; setTrackInfo fills them and
     * onPrepareDialog copies them into the view, hiding every row whose field is empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Background tasks
    AudioItem pendingTrackItem;
    /**
     * The running metadata lookup, kept so the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewBadHtml compares a live stream's uri with this value to decide whether to fetch
     * metadata; it is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Latest cache reconciliation task; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Local broadcast manager through which the three receivers are registered in onStart and
     * removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    // Broadcast receivers
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates, but only while the service is playing this
     * activity's playlist; every broadcast about another list is dropped at the top of onReceive.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction ();

            // Without this guard the state of another list would drive these controls.
            if (isPlayingCurrentPlaylist () == false)
                return;

            if ("com.mivomex.laguthomasarya.broadcast.STATE_CHANGED".equals (action) == true)
            {
                String name = intent.getStringExtra ("com.mivomex.laguthomasarya.extra.STATE");
                intent.getIntExtra ("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException if the STATE extra names no
                // PlaybackState constant, and NullPointerException if the extra is missing.
                switch (AudioService.PlaybackState.valueOf (name))
                {
                    case Preparing:
                    {
                        // Put up a temporary message until we get a now-playing message
                        if (audioService != null)
                            setTrackTitle (audioService.getNowPlayingText ());

                        // Passing true shows the pause button, since updatePlayPauseButtons shows
                        // pause whenever playing is true and this list is the service's.
                        updatePlayPauseButtons (true);
                        stopBlinking ();

                        if (seekBar != null)
                            seekBar.setProgress (0);
                        setCurrentTimeText ("0:00");

                        break;
                    }

                    case Playing:
                    {
                        updatePlaybackUi ();
                        updatePlayPauseButtons (true);
                        stopBlinking ();
                        break;
                    }

                    // Starts flashing the current time; the blink runnable toggles the time view
                    // each time BlinkTimer fires until stopBlinking runs.
                    case Paused:
                    {
                        updatePlayPauseButtons (false);

                        if (blinkTask != null)
                            blinkTask.start ();

                        break;
                    }
                    case Stopped:
                    {
                        // onStop clears seekBar, so it is looked up again before being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById (R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress (0);
                        setCurrentTimeText ("0:00");
                        updatePlayPauseButtons (false);
                        stopBlinking ();

                        // The title is blanked only when it shows something other than no_track,
                        // so a null title or the no_track placeholder is left as it is.
                        if (statusText != null && statusText.equals (getString (R.string.no_track)) == false)
                            setTrackTitle ("");

                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                // recyclerView is used without a null check; onCreate assigns it before onStart
                // registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter ();

                if (adapter != null)
                {
                    // Refresh UI: Make sure the play/stop buttons are shown in the correct state
                    adapter.notifyDataSetChanged ();
                }
            }
            else if ("com.mivomex.laguthomasarya.broadcast.POSITION_CHANGED".equals (action) == true)
            {
                if (seekBar != null)
                {
                    // The position uses the same units as the bar's maximum, which
                    // updatePlaybackUi takes from getDuration; TimeFormatter turns it into the
                    // clock text.
                    int seekPosition = intent.getIntExtra ("com.mivomex.laguthomasarya.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format (seekPosition));
                }
            }
            else if ("com.mivomex.laguthomasarya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action) == true)
            {
                String text = intent.getStringExtra ("com.mivomex.laguthomasarya.extra.NOW_PLAYING_TEXT");

                // Empty or missing text falls back to no_track. Non-empty text is blanked when the
                // service is stopped and the title shows something other than no_track, matching
                // the Stopped branch above.
                if (text == null || text.length () == 0)
                    text = getString (R.string.no_track);
                else if (audioService != null &&
                        audioService.getState () == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        statusText.equals (getString (R.string.no_track)) == false)
                {
                    text = "";
                }

                setTrackTitle (text);
            }
            else if ("com.mivomex.laguthomasarya.broadcast.TRACK_CHANGED".equals (action) == true)
            {
            }
            else if ("com.mivomex.laguthomasarya.broadcast.ERROR".equals (action) == true)
            {
                String error = intent.getStringExtra ("com.mivomex.laguthomasarya.extra.ERROR_MESSAGE");

                // Only a present error message replaces the title; a missing extra leaves the
                // title alone.
                if (error != null)
                    setTrackTitle (error);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action;

            action = intent.getAction ();

            if ("com.mivomex.laguthomasarya.SetRingtoneService.RINGTONE_SET".equals (action))
            {
            }
            else if ("com.mivomex.laguthomasarya.SetRingtoneService.ERROR".equals (action))
            {
            }

            return;
        }
    }

    /**
     * Reacts to Audio559166_PlaylistManager broadcasts: it adopts a freshly loaded or expanded
     * list, falls back to expansion when loading fails, and stops the refresh spinner when
     * expansion ends or reports an error. The new list is read from the manager's static
     * getLoadedPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            boolean oldPlaylistPlaying;
            String action;
            Playlist newPlaylist;
            RepeatMode repeatMode;
            ShuffleMode shuffleMode;

            action = intent.getAction ();

            if ("com.mivomex.laguthomasarya.Audio559166.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action))
            {
                // This is computed before the playlist field is replaced, because isSamePlaylist
                // compares against the old list. It is also true when the service holds no
                // playlist at all, so the first loaded list is handed to it.
                oldPlaylistPlaying = audioService != null && (audioService.getPlaylist () == null || audioService.getPlaylist ().isSamePlaylist (playlist));

                // The stored modes are copied onto the new list below, overriding the modes it was
                // built or loaded with.
                repeatMode = getRepeatMode ();
                shuffleMode = getShuffleMode ();
                newPlaylist = Audio559166_PlaylistManager.getLoadedPlaylist ();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist carries the service's current track over to the new list
                    // before handing it to the service. The playlist field is assigned first, so
                    // inside that call playlist and newPlaylist are the same object.
                    syncServicePlaylist (playlist);

                    refreshAdapter ();

                    updateModeIndicators ();

                    // Writes the adopted list back through the manager; savePlaylist also
                    // publishes it as the manager's loaded playlist.
                    savePlaylist ();

                    // oldPlaylistPlaying can only be true when audioService is non-null. The new
                    // list is pushed again here, and startPosition is reset, even if
                    // syncServicePlaylist returned early.
                    if (oldPlaylistPlaying == true)
                    {
                        audioService.setPlaylist (playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // Same paused check as onServiceConnected: a list adopted while the service is
                    // paused on it gets the blinking time.
                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState () == AudioService.PlaybackState.Paused) {
                                if (blinkTask != null) {
                                    blinkTask.start ();
                                }
                            }
                        }
                    }
                }

                return;
            }
            else if ("com.mivomex.laguthomasarya.Audio559166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action))
            {
                // A failed load falls back to a full expansion from the resource arrays, which
                // answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist ();
                return;
            }
            else if ("com.mivomex.laguthomasarya.Audio559166.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action))
            {
                // Same adoption as PLAYLIST_LOADED, but with no savePlaylist and no playback UI
                // refresh; the expand intent already asked the manager to save after expanding.
                oldPlaylistPlaying = audioService != null && (audioService.getPlaylist () == null || audioService.getPlaylist ().isSamePlaylist (playlist));

                repeatMode = getRepeatMode ();
                shuffleMode = getShuffleMode ();
                newPlaylist = Audio559166_PlaylistManager.getLoadedPlaylist ();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist (playlist);

                    refreshAdapter ();

                    updateModeIndicators ();

                    if (oldPlaylistPlaying == true)
                    {
                        audioService.setPlaylist (playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when getLoadedPlaylist returned null, so the spinner stops whenever
                // expansion reports completion.
                stopRefreshSpinner ();
                return;
            }
            else if ("com.mivomex.laguthomasarya.Audio559166.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action))
            {
            }
            else if ("com.mivomex.laguthomasarya.Audio559166.PlaylistManager.broadcast.ERROR".equals (action))
            {
                String error;

                error = intent.getStringExtra ("com.mivomex.laguthomasarya.PlaylistManager.extra.STATUS");

                if (error != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    // Only ERROR_EXPANDING needs work here, because the spinner tracks expansion.
                    switch (PlaylistStatus.valueOf (error))
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshSpinner ();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }

            return;
        }
    }


    // Constants
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    /**
     * The two mode keys live in the shared file from getPreferences4, the other three in this
     * activity's own getPreferences file. Changing a key string loses the values already saved
     * under it.
     */
    private static final String SHUFFLE_MODE_PREF = "PLAYLIST_MODE";
    private static final String CURRENT_TRACK_PREF = "currentTrack";
    private static final String PLAYER_STATE_PREF = "playerState";
    private static final String LIST_INDEX_PREF = "listIndex";

    /**
     * Binding callback for AudioService. The binder is a ServiceBinder whose serviceRef yields the
     * service. On connection it refreshes the UI, reconciles the local and service lists and
     * starts any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection ()
    {
        @Override
        public void onServiceConnected (ComponentName name, IBinder service)
        {
            // audioService can still be null after this, so each following step checks it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get ();
            serviceBound = true;

            updatePlaybackUi();
            if(audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState () == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start ();
                        }
                    }
                }
            }

            // If the service already holds the same non-empty list, the activity adopts the
            // service's object so both share one Playlist and its current index; otherwise the
            // service is given this activity's list.
            if (playlist != null && audioService != null)
            {
                Playlist newPlaylist;
                newPlaylist = audioService.getPlaylist ();

                if (newPlaylist != null && newPlaylist.size () != 0)
                {
                    if (playlist.isSamePlaylist (newPlaylist) == true)
                    {
                        playlist = newPlaylist;

                        // Keep whatever the service is playing
                        audioService.startPosition = 0;
                        audioService.setAutoPlay (false);

                        // The new shared object must reach the adapter too, or the rows would show
                        // the old object's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();

                        if (adapter != null)
                            adapter.setPlaylist (newPlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist (playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay (false);
                }

                // An explicit AutoPlayTrack index wins over autoPlayPending, which plays from
                // index 0. Example: launched with AutoPlayTrack 3, the service gets the list and
                // track 3 starts, then autoPlayTrack returns to -1 so a later rebind won't replay
                // it.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt (autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending == true)
                {
                    playTrackAt (0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators ();
        }

        @Override
        public void onServiceDisconnected (ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }

    };

    /**
     * Binding callback for AudioCacheService: it points the service at audio_cache.dat, passes
     * Audio559166_cache.dat to mergeAndDelete, and starts a cache sync now that the service is
     * available.
     */
    private ServiceConnection cacheConnection = new ServiceConnection ()
    {
        @Override
        public void onServiceConnected (ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get ();
            cacheBound = true;

            audioCacheService.switchTo ("audio_cache.dat");
            audioCacheService.mergeAndDelete ("Audio559166_cache.dat");
            startCacheSync ();
        }

        @Override
        public void onServiceDisconnected (ComponentName name)
        {
            cacheBound = false;
            pendingConnection = null;
        }
    };

    /**
     * Stores the first fully visible row, plus the list's player state and current index, in this
     * activity's private preferences; refreshAdapter reads the row back to restore scrolling. It
     * runs from onPause and before a manual refresh, and commit writes synchronously.
     */
    private void savePlaybackState ()
    {
        int firstVisiblePosition;
        SharedPreferences preferences;

        if (layoutManager == null)
            return;

        // Only a completely visible row counts, so a row half cut off at the top is skipped in
        // favour of the next one.
        firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition ();

        // Fall back to the top of the list
        if (firstVisiblePosition == RecyclerView.NO_POSITION)
            firstVisiblePosition = 0;

        preferences = getPreferences (MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit ();

            if (editor != null)
            {
                editor.putInt (LIST_INDEX_PREF, firstVisiblePosition);

                if (playlist != null)
                {
                    // playerState is stored by enum name; a current index of -1 is stored as it is
                    // when the list has no current track.
                    editor.putString (PLAYER_STATE_PREF, playlist.playerState.name ());
                    editor.putInt (CURRENT_TRACK_PREF, playlist.getCurrentIndex ());
                }

                editor.commit ();
            }
        }
    }

    /**
     * Flashes the current time while paused: each run shows or hides currentTimeView according to
     * blinkVisible and then flips the flag. The Paused paths start it, and stopBlinking and
     * onDestroy stop it.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if(currentTimeView == null)
                return;

            if(blinkVisible)
                currentTimeView.setVisibility(View.VISIBLE);
            else
                currentTimeView.setVisibility(View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Leaves the time visible after stopping, since the last tick may have hidden it. Nothing
     * happens while currentTimeView has not been found yet.
     */
    private void stopBlinking()
    {
        if(blinkTask != null && currentTimeView != null)
        {
            blinkTask.stop ();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean blinkVisible = false;
    /**
     * Created while the activity is built on the main thread, so runnables posted to it run there;
     * showTrackInfo and the asset error path use it to touch dialogs from task callbacks.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Polls the service once a second while it plays and reschedules itself through the seek bar;
     * once the service stops playing, the chain ends until updatePlaybackUi posts it again. A
     * position of -1 is passed to the bar as it is and shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            int position;

            if (audioService != null)
            {
                if (seekBar != null)
                {
                    position = audioService.getCurrentPosition ();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format (position));
                    }
                    else
                    {
                        seekBar.setProgress(position);

                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying ())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName ()
    {
        return ("Audio".toLowerCase () + "_event");
    }

    /**
     * Second step of setting a sound. It records the request, then either asks for
     * WRITE_EXTERNAL_STORAGE and returns, leaving onRequestPermissionsResult to finish, or, if
     * storage access is already granted, calls setRingtoneFromItem at once. A rationale dialog
     * comes first when the platform says one should be shown. Types 1, 2 and 3 mean ringtone,
     * notification and alarm, and the same number is used as the request code.
     */
    private void checkRingtonePermission (int requestType, int index)
    {
        this.pendingPermissionRequest = requestType;
        this.pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission (this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale (this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog (getString (R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener ()
                        {
                            @Override
                            public void onClick (DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The stored type is the request code, so
                                        // onRequestPermissionsResult can dispatch on it.
                                        ActivityCompat.requestPermissions (Audio559166.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        // Declining drops the request, so a later permission
                                        // result finds no pending row.
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener ()
                        {
                            @Override
                            public void onCancel (DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions (this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }

            return;
        }

        switch (requestType)
        {
            case 1:
            {
                // pendingItemIndex was just set from index, so this is the caller's row.
                setRingtoneFromItem (pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2:
            {
                setRingtoneFromItem (pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3:
            {
                setRingtoneFromItem (pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
            {
                break;
            }
        }

        // Reached only when storage access was already granted; the asynchronous paths clear these
        // fields in their own callbacks.
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }


    /**
     * Worked example: title "Song", album "A", artist "B" and year "C" give "Song (A, B, C)".
     * With only a year it is "Song (C)". A shareable item adds a space and the uri.
     */
    private String nowPlayingText (AudioItem audioItem)
    {
        String album;
        String artists;
        String description;
        boolean hasAlbum;
        boolean hasArtists;
        boolean hasDetails;
        String nowPlaying;
        String title;

        title = "";

        if (audioItem != null)
        {
            // A titled item lists album, artist and year in that order, each only if non-empty,
            // separated by ", ". An untitled item falls back to its uri alone.
            nowPlaying = audioItem.title;

            if (nowPlaying != null && nowPlaying.length () > 0)
            {
                album = audioItem.album;
                artists = audioItem.artist;
                description = audioItem.year;

                hasAlbum = (album != null && album.length () > 0);
                hasArtists = (artists != null && artists.length () > 0);
                hasDetails = (description != null && description.length () > 0);

                title = nowPlaying;

                if (hasAlbum == true || hasArtists == true || hasDetails == true)
                {
                    title += " (";

                    if (hasAlbum == true)
                    {
                        title += album;

                        if (hasArtists == true)
                            title += ", " + artists;

                        if (hasDetails == true)
                            title += ", " + description;
                    }
                    else if (hasArtists == true)
                    {
                        title += artists;

                        if (hasDetails == true)
                            title += ", " + description;
                    }
                    else if (hasDetails == true)
                        title += description;

                    title += ")";
                }

                if (audioItem.isShareable () == true)
                {
                    if (title.length () > 0)
                        title += " ";

                    title += audioItem.uri;
                }
            }
            else
            {
                // An untitled item shows just its uri, and shareability is not checked on this
                // path, so the uri never appears twice.
                nowPlaying = audioItem.uri;

                if (nowPlaying != null && nowPlaying.length () > 0)
                    title = audioItem.uri;
            }
        }

        // The text is wrapped in listening_to even when it is empty, so the share handler's empty
        // check looks at the formatted string.
        title = getString(R.string.listening_to, title);

        return (title);
    }

    /**
     * A named preferences file, unlike getPreferences, which is private to one activity; it holds
     * the shuffle and repeat modes.
     */
    private SharedPreferences getPreferences4 ()
    {
        return (getSharedPreferences ("com.mivomex.laguthomasarya.AudioActivity", MODE_PRIVATE));
    }

    /**
     * Reads the stored mode, defaulting to SEQUENTIAL when nothing is stored. valueOf never
     * returns null, so the fallback chain below runs only if getSharedPreferences returns null; a
     * stored name that matches no constant makes valueOf throw instead.
     */
    private ShuffleMode getShuffleMode ()
    {
        ShuffleMode shuffleMode;
        SharedPreferences preferences;

        preferences = getPreferences4 ();

        shuffleMode = null;

        if (preferences != null)
            shuffleMode = ShuffleMode.valueOf (preferences.getString (SHUFFLE_MODE_PREF, ShuffleMode.SEQUENTIAL.name ()));

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode ();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }

        return (shuffleMode);
    }

    /**
     * Same scheme as getShuffleMode, with OFF as the default.
     */
    private RepeatMode getRepeatMode ()
    {
        RepeatMode repeatMode;
        SharedPreferences preferences;

        preferences = getPreferences4 ();

        repeatMode = null;

        if (preferences != null)
            repeatMode = RepeatMode.valueOf (preferences.getString (REPEAT_MODE_PREF, RepeatMode.OFF.name ()));

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode ();
            else
                repeatMode = RepeatMode.OFF;
        }

        return (repeatMode);
    }

    /**
     * The playlist is rebuilt from the resource arrays, under the same path and id that onCreate
     * uses, so isSamePlaylist can match it with the service's copy.
     */
    private void expandPlaylist ()
    {
        Intent expandIntent;

        // The manager service receives the resource array ids and rebuilds the tracks itself; the
        // list object travels by setLoadedPlaylist, not in the intent.
        expandIntent = new Intent ("com.mivomex.laguthomasarya.Audio559166.PlaylistManager.action.EXPAND", null, getApplicationContext (), Audio559166_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander (this);
        builder.key = "Audio559166" + "/" + "playlist_1000738_622418_559166";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode ();
        builder.repeatMode = getRepeatMode ();
        builder.ownerClassName = getClass ().getName ();

        // This builder is published without a fromResources call, unlike the one in onCreate; the
        // four array ids reach the manager through the extras below.
        Audio559166_PlaylistManager.setLoadedPlaylist (builder.build ());

        expandIntent.putExtra ("com.mivomex.laguthomasarya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio559166_track_files);
        expandIntent.putExtra ("com.mivomex.laguthomasarya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio559166_track_titles);
        expandIntent.putExtra ("com.mivomex.laguthomasarya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio559166_track_descriptions);
        expandIntent.putExtra ("com.mivomex.laguthomasarya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio559166_track_types);
        expandIntent.putExtra ("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", "Audio559166_playlist.json");
        expandIntent.putExtra ("com.mivomex.laguthomasarya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService (expandIntent);

        // Starts the spinner, or marks it pending when the menu has not been built yet.
        startRefreshSpinner ();
    }

    /**
     * Brings the control strip into line with the service. When the service plays this list, the
     * bar is enabled, sized to the duration and filled from the position, the title is taken from
     * the service if unset or showing no_track, and a seek listener is attached. Otherwise every
     * control drops to the idle state and the list is redrawn. The bar is looked up fresh each
     * call because onStop clears it.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        if (audioService != null && isPlayingCurrentPlaylist() == true) {
            int duration;
            int position;

            seekBar.setEnabled(true);

            // Duration and position are read only once the service is prepared; before that the
            // bar stays at 0.
            if (audioService.isPrepared ()) {
                seekBar.setMax(audioService.getDuration ());

                // A null titleView means the view was not yet found or playTrackAt has just
                // cleared it, so the new track's title is taken from the service.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) == true)
                    setTrackTitle(audioService.getNowPlayingText ());

                position = audioService.getCurrentPosition ();
                if (position != -1) {
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format (position));
                } else {
                    seekBar.setProgress(0);

                    setCurrentTimeText("0:00");
                }

                duration = audioService.getDuration ();
                // A duration of -1 is shown as 0:00.
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format (duration));
                } else {
                    setTotalTimeText("0:00");
                }

                // Starts the once-a-second progressUpdater chain while playing.
                if (audioService.isPlaying ())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else
                seekBar.setProgress(0);

            // A new listener replaces the previous one on every call. Only user drags seek, and
            // only while this list is the one playing; the time text follows the drag even when it
            // is not.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekbar, int i, boolean byUser) {
                    if (byUser == true && audioService != null) {
                        if (isPlayingCurrentPlaylist() == true)
                            audioService.seekTo (i);

                        setCurrentTimeText(TimeFormatter.format (i));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekbar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekbar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying ());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Refresh UI: Make sure the play/stop buttons are shown in the correct state
            RecyclerView.Adapter adapter;

            adapter = recyclerView.getAdapter ();

            if (adapter != null)
                adapter.notifyDataSetChanged ();
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is true and this list is the
     * service's. Example: the service plays another list and playing is true, so play is shown.
     * Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons (boolean playing)
    {
        boolean showPause;

        showPause = playing && isPlayingCurrentPlaylist ();

        if (playButton == null)
            playButton = (ImageButton) findViewById (R.id.play);

        if (playButton != null)
        {
            if (showPause == true)
                playButton.setVisibility (View.GONE);
            else
                playButton.setVisibility (View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById (R.id.pause);

        if (pauseButton != null)
        {
            if (showPause == true)
                pauseButton.setVisibility (View.VISIBLE);
            else
                pauseButton.setVisibility (View.GONE);
        }
    }

    /**
     * True only with a service reference, a loaded list, and isSamePlaylist matching the service's
     * list; most UI updates depend on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist (audioService.getPlaylist ()) == true);
    }

    /**
     * Below API 23 write-settings access comes with the install, so this returns true; from 23 the
     * user grants it in system settings, and Settings.System.canWrite reports it.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings;

        canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= 23)
            canWriteSettings = Settings.System.canWrite (this);

        return (canWriteSettings);
    }

    /**
     * First step of a sound request when settings can't be written. It records the request and, on
     * OK, opens the system write-settings screen for this package with request code 50;
     * onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int requestType, int index)
    {
        this.pendingPermissionRequest = requestType;
        this.pendingItemIndex = index;

        showConfirmDialog (getString (R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener ()
                {
                    @Override
                    public void onClick (DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent;

                                intent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivomex.laguthomasarya"));
                                startActivityForResult (intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener ()
                {
                    @Override
                    public void onCancel (DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private void showConfirmDialog (String message, DialogInterface.OnClickListener buttonListener,
                                    DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one listener, which tells them apart by its which argument; back or
        // a tap outside goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder (this).setMessage (message).setPositiveButton (android.R.string.ok, buttonListener).setNegativeButton (android.R.string.cancel, buttonListener).setOnCancelListener (cancelListener).create ().show ();
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none. This
     * decides whether the ringtone entry and ringtone requests are offered.
     */
    private boolean hasTelephony ()
    {
        TelephonyManager telephonyManager;
        boolean telephony;

        telephony = true;
        telephonyManager = (TelephonyManager) getSystemService (TELEPHONY_SERVICE);

        if (telephonyManager != null)
        {
            if (telephonyManager.getPhoneType () == TelephonyManager.PHONE_TYPE_NONE)
                telephony = false;
        }

        return (telephony);
    }

    private void setTotalTimeText(String timeText)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(timeText);
    }
    private void setCurrentTimeText(String timeText)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(timeText);
    }
    /**
     * statusText is updated even when the view can't be found, so later comparisons with no_track
     * see the intended text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if(titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setText(title);
    }

    /**
     * Asks the manager to load the saved JSON file, passing the age limit as MAX_AGE_MILLISECS;
     * one day is 24*60*60*1000 = 86,400,000 ms. The receiver handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED answers.
     */
    private void startPlaylistLoad (long maximumAgeInMilliseconds)
    {
        Intent loadIntent;

        loadIntent = new Intent ("com.mivomex.laguthomasarya.Audio559166.PlaylistManager.action.LOAD", null, this, Audio559166_PlaylistManager.class);
        loadIntent.putExtra ("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", "Audio559166_playlist.json");
        loadIntent.putExtra ("com.mivomex.laguthomasarya.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAgeInMilliseconds);

        startService (loadIntent);

        return;
    }

    /**
     * Last step of a sound request, after the permissions. It checks storage, the index,
     * live-stream status and telephony, then hands the item, the playlist folder and the type to
     * SetRingtoneService. Each failed check shows a long toast and returns.
     */
    private void setRingtoneFromItem(int pos, int ringtoneType)
    {
        Intent intent;
        AudioItem item;

        // External storage must be mounted; any other state gets the no-external-storage toast
        // naming the sound type.
        if (Environment.MEDIA_MOUNTED.equals (Environment.getExternalStorageState ()))
        {
            if (playlist != null)
            {
                // An out-of-range index, including the -1 left by a cleared request, gives null
                // and the could-not-get toast.
                if (playlist.isValidIndex (pos) == true)
                    item = playlist.getItem (pos);
                else
                    item = null;

                if (item != null)
                {
                    if (item.source.isLiveStream () == true)
                    {
                        // Live streams can't be set
                        Toast.makeText (this, getString (R.string.unable_to_set_live_stream, getRingtoneTypeName (ringtoneType)), Toast.LENGTH_LONG).show ();
                        return;
                    }

                    // Only the ringtone type needs telephony; notification and alarm sounds still
                    // go ahead on devices without a phone.
                    if (hasTelephony () == false && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show ();
                        return;
                    }

                    intent = new Intent (this, SetRingtoneService.class);
                    intent.putExtra ("com.mivomex.laguthomasarya.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra ("com.mivomex.laguthomasarya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra ("com.mivomex.laguthomasarya.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService (intent);

                    return;
                }

                Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show ();
            }
            else
                Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
        }
        else
            Toast.makeText (this, getString (R.string.unable_to_set_no_external_storage, getRingtoneTypeName (ringtoneType)), Toast.LENGTH_LONG).show ();

        return;
    }

    /**
     * Maps a RingtoneManager type to its display string; any other value throws, so every caller
     * must pass one of the three types.
     */
    private String getRingtoneTypeName (int ringtoneType)
    {
        int resource;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
            {
                resource = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE:
            {
                resource = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resource = R.string.notification_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException ("Invalid type: " + ringtoneType);
            }
        }

        return (getString (resource));
    }

    /**
     * Runs when expansion finishes and in onStop. It clears refreshSpinning, so no deferred
     * startRefreshSpinner call is replayed later.
     */
    private void stopRefreshSpinner()
    {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        refreshSpinning = false;
    }

    /**
     * With the menu built, it expands the refresh action view and clears the pending flag; without
     * it, it only sets refreshSpinning so onCreateOptionsMenu can start it later.
     */
    private void startRefreshSpinner()
    {
        boolean fakeAnimation;

        fakeAnimation = true;

        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            fakeAnimation = false;
        }

        refreshSpinning = fakeAnimation;
    }

    /**
     * Takes iconColor from the argument or, when -1 is passed, from the contrast of the toolbar
     * theme background. It then derives accentColor as a muted blend of that background and the
     * icon color, and tints every control. The shuffle and repeat indicators get accentColor here;
     * the indicator updaters switch them to iconColor when their mode is active.
     */
    private void applyThemeColors(int normalColor)
    {
        int toolbarThemeResourceId;
        ImageView controlView;
        TextView timeText;

        if (normalColor != -1)
        {
            iconColor = normalColor;
        }
        else
        {
            // Try the toolbar theme color
            toolbarThemeResourceId = ThemeUtils.resolveResourceId (this, R.attr.toolbar_theme);

            if (toolbarThemeResourceId != 0)
                iconColor = ThemeUtils.getContrastColor (ThemeUtils.getBackgroundColor (this, toolbarThemeResourceId));
        }

        // accentColor starts equal to iconColor and changes only when a toolbar theme resolves.
        accentColor = iconColor;

        // See if there's a separate accent color for the toolbar
        toolbarThemeResourceId = ThemeUtils.resolveResourceId (this, R.attr.toolbar_theme);

        if (toolbarThemeResourceId != 0)
            accentColor = ThemeUtils.getMutedColor (ThemeUtils.getBackgroundColor (this, toolbarThemeResourceId), iconColor);

        controlView = (ImageView) findViewById (R.id.play);
        if (controlView != null)
            controlView.setColorFilter (iconColor, PorterDuff.Mode.SRC_IN);

        controlView = (ImageView) findViewById (R.id.pause);
        if (controlView != null)
            controlView.setColorFilter (iconColor, PorterDuff.Mode.SRC_IN);

        timeText = (TextView) findViewById (R.id.track_title);
        if (timeText != null)
            timeText.setTextColor (iconColor);

        timeText = (TextView) findViewById (R.id.time_current);
        if (timeText != null)
            timeText.setTextColor (iconColor);

        controlView = (ImageView) findViewById (R.id.prev);
        if (controlView != null)
            controlView.setColorFilter (iconColor, PorterDuff.Mode.SRC_IN);

        controlView = (ImageView) findViewById (R.id.next);
        if (controlView != null)
            controlView.setColorFilter (iconColor, PorterDuff.Mode.SRC_IN);

        controlView = (ImageView) findViewById (R.id.indicator_shuffle);
        if (controlView != null)
            controlView.setColorFilter (accentColor, PorterDuff.Mode.SRC_IN);

        controlView = (ImageView) findViewById (R.id.indicator_repeat);
        if (controlView != null)
            controlView.setColorFilter (accentColor, PorterDuff.Mode.SRC_IN);

        timeText = (TextView) findViewById (R.id.time_total);
        if (timeText != null)
            timeText.setTextColor (iconColor);
    }

    /**
     * Reuses one Toast, so repeated mode changes replace its text instead of creating a new toast
     * each time; null or empty text is ignored.
     */
    private void showToast (String string)
    {
        if (string == null || string.length () <= 0)
            return;

        if (toast == null)
            toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);

        if (toast != null)
        {
            toast.setText (string);
            toast.show ();
        }
    }

    /**
     * Puts the list into the RecyclerView, creating the adapter on first use, starts a cache sync,
     * restores the saved scroll row, and then serves a pending auto-play. Auto-play starts only
     * when the service is stopped, or paused on a different list, so playback of this list is not
     * interrupted; either way the pending request is used up.
     */
    private void refreshAdapter ()
    {
        int scrollPosition;

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter (new PlaylistAdapter (this, this, this, playlist, R.layout.audio_list_row_audio559166));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter ();

            if (adapter != null)
                adapter.setPlaylist (playlist);
        }

        startCacheSync ();

        SharedPreferences preferences = getPreferences (MODE_PRIVATE);

        if (preferences != null)
        {
            // The row saved by savePlaybackState, or 0 when nothing is saved.
            scrollPosition = preferences.getInt (LIST_INDEX_PREF, 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition (scrollPosition);
        }

        // Without a list or a service reference, a pending auto-play waits for onServiceConnected.
        if (playlist == null || audioService == null)
            return;

        if (autoPlayTrack >= 0)
        {
            boolean playlistChanged;

            // Example: the service is paused on another list and AutoPlayTrack is 2, so
            // playlistChanged is true and track 2 plays; if it is paused on this list, nothing
            // starts but the request is still cleared.
            playlistChanged = playlist.isSamePlaylist (audioService.getPlaylist ()) == false;

            if (audioService.isStopped () == true ||
                    (audioService.isPaused () == true && playlistChanged == true))
                playTrackAt (autoPlayTrack);

            autoPlayTrack = -1;
        }
        else if (autoPlayPending == true)
        {
            boolean playlistChanged;

            playlistChanged = playlist.isSamePlaylist (audioService.getPlaylist ()) == false;

            if (audioService.isStopped () == true ||
                    (audioService.isPaused () == true && playlistChanged == true))
                playTrackAt (0);
        }
        else
            return;

        autoPlayPending = false;
        return;
    }

    /**
     * Brings the playlist's cache records into line once both the list and the cache service are
     * there.
     */
    private void startCacheSync ()
    {
        if (playlist != null && audioCacheService != null)
        {
            // The task reads the list and both services through this activity reference.
            cacheSyncTask = new CacheSyncTask ();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute ();
        }
    }

    /**
     * Makes index current, gives the list to the service and starts playback with a play intent
     * carrying TRACK_INDEX. It returns silently when the adapter has no item at index or no
     * service reference exists, after the list's current index has already moved. If the player
     * isn't bound yet, it binds with the same intent and leaves the UI refresh to
     * onServiceConnected.
     */
    private void playTrackAt (int index)
    {
        PlaylistAdapter adapter;
        Intent intent;

        if (playlist != null)
            playlist.setCurrentIndex (index);

        adapter = (PlaylistAdapter) recyclerView.getAdapter ();

        if ((adapter != null ? (AudioItem) adapter.getItem (index) : null) == null || audioService == null)
            return;

        audioService.setPlaylist (playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay (false);

        intent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());
        intent.putExtra ("com.mivomex.laguthomasarya.extra.TRACK_INDEX", index);
        startService (intent);

        // Clearing titleView makes updatePlaybackUi take the new track's title from the service.
        titleView = null;

        if (serviceBound == false)
        {
            playerConnectionBinding = true;
            bindService (intent, playerConnection, BIND_AUTO_CREATE);
            return;
        }

        updatePlaybackUi ();
    }

    // Adopts the new playlist in the audio service, keeping the current track where possible
    private void syncServicePlaylist (Playlist newPlaylist)
    {
        Playlist audioPlaylist;
        int index;
        AudioItem currentItem;

        if (audioService == null || newPlaylist == null)
            return;

        audioPlaylist = audioService.getPlaylist ();

        if (audioPlaylist != null)
        {
            Playlist.reset ();

            // matches compares the service list with the activity's list. When they differ, the
            // new list must be the same playlist as the service's, or nothing is handed over.
            if (audioPlaylist.matches (playlist) == false)
            {
                if (audioPlaylist.isSamePlaylist (newPlaylist) == false)
                    return;

                // The service list's current index is trusted only if its item is the one the
                // service is playing; otherwise the playing item is looked up in the new list,
                // first as an item and then by uri. Example: the service plays X, which sits at 6
                // in the new list, so the new current index is 6.
                index = audioPlaylist.getCurrentIndex ();

                if (index == -1 || AudioItem.areSame (audioPlaylist.getItem (index), audioService.getCurrentItem ()) == false)
                {
                    currentItem = audioService.getCurrentItem ();

                    if (currentItem != null)
                    {
                        index = newPlaylist.indexOf (currentItem);

                        if (index == -1)
                            index = newPlaylist.indexOfUri (currentItem.uri);
                    }
                    else
                        index = -1;
                }

                // An index of -1 or past the end of the new list leaves that list's current index
                // as it is.
                if (newPlaylist.isValidIndex (index) == true)
                    newPlaylist.setCurrentIndex (index);
            }

            // The service's state is copied onto the list, so savePlaybackState records it.
            newPlaylist.playerState = audioService.getState ();
        }

        audioService.setPlaylist (newPlaylist);
        audioService.startPosition = 0;
    }

    // PlaylistAdapter interfaces
    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes are ignored; any other tap starts that track through playTrackAt.
        if (index < 0)
            return;

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        AudioItem audioItem;

        if (playlist != null && playlist.isValidIndex (index) == true)
        {
            audioItem = playlist.getItem (index);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_DETAIL, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneAllowed == true && hasTelephony () == true)
                menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed == true)
                menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed == true)
                menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed == true)
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);

            // isCurrentIndex is evaluated only when isPlayingCurrentPlaylist is true, so the flag
            // means this row is current in the list the service is playing.
            PlaylistAdapter.addItemActions(menu, index, audioItem, isPlayingCurrentPlaylist () && playlist.isCurrentIndex (index));
        }

        return;
    }

    // Context menu and actions - clicking on items in the list the user sees
    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        AudioItem audioItem;
        Intent intent;
        boolean playlistChanged;
        int position;

        position = item.getItemId ();

        // An item id of -1 carries no row and goes to the superclass.
        if (position == -1)
            return (super.onContextItemSelected (item));

        switch (item.getGroupId ())
        {
            case MENU_GROUP_RINGTONE:
            {
                if (ringtoneAllowed == true)
                {
                    // Each sound type takes the same two steps, write-settings access first and
                    // storage permission second; types 1, 2 and 3 travel through the pending
                    // fields.
                    if (canWriteSettings() == true)
                        checkRingtonePermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }

                return (true);
            }
            case MENU_GROUP_NOTIFICATION:
            {
                if (notificationAllowed == true)
                {
                    if (canWriteSettings() == true)
                        checkRingtonePermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }

                return (true);
            }
            case MENU_GROUP_ALARM:
            {
                if (alarmAllowed == true)
                {
                    if (canWriteSettings() == true)
                        checkRingtonePermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }

                return (true);
            }
            case MENU_GROUP_SHARE:
            {
                String nowPlaying;

                if (shareAllowed == false)
                    return (true);

                intent = null;

                if (playlist != null)
                {
                    audioItem = playlist.getItem (position);

                    if (audioItem != null)
                    {
                        nowPlaying = nowPlayingText (audioItem);

                        // Guards an empty result by falling back to the app name from
                        // AppNameResolver.
                        if (nowPlaying.length () == 0)
                            nowPlaying = getString (R.string.listening_to, AppNameResolver.getAppName (this, listeningAppId));

                        // A plain-text ACTION_SEND lets the user pick any app that accepts shared
                        // text.
                        intent = new Intent (Intent.ACTION_SEND);
                        intent.setType ("text/plain");
                        intent.putExtra (Intent.EXTRA_TEXT, nowPlaying);
                    }
                    else
                        Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show ();
                }
                else
                    Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();

                if (intent != null)
                    startActivity (intent);

                return (true);
            }

            case MENU_GROUP_DETAIL:
            {
                if (playlist != null)
                {
                    audioItem = playlist.getItem (position);

                    if (audioItem != null)
                    {
                        audioItem.source.isLiveStream ();
                        pendingTrackItem = audioItem;
                        // Dialog 3 is the progress dialog; onPrepareDialog starts the metadata
                        // task for pendingTrackItem, and showTrackInfo later swaps it for dialog
                        // 2.
                        showDialog(3);
                    }
                }
                return (true);
            }

            case MENU_GROUP_PLAY:
            case MENU_GROUP_STREAM:
            {
                // Both entries play the row through the same path as a tap.
                playTrackAt (position);
                break;
            }

            case MENU_GROUP_CACHE_AND_PLAY:
            {
                if (playlist != null)
                {
                    int requestCode;
                    String title;
                    Intent autoPlayIntent;
                    PendingIntent autoPlayPendingIntent;
                    Intent downloadIntent;

                    audioItem = playlist.getItem (position);

                    // Only cacheable, non-live items qualify. The download gets a PendingIntent
                    // that plays this index of this playlist once the file is ready, and that
                    // intent carries a second PendingIntent for the manager's load of the saved
                    // JSON file.
                    if (audioItem != null && audioItem.isCacheable () == true && audioItem.source.isLiveStream () == false)
                    {
                        // Each PendingIntent gets its own IdGenerator request code; with equal
                        // codes and matching intents, getService with flags 0 would return the
                        // earlier PendingIntent with its old extras.
                        requestCode = IdGenerator.next ();
                        title = audioItem.title;

                        autoPlayIntent = new Intent ("com.mivomex.laguthomasarya.audio.action.PLAY", null, this, AudioService.class);

                        autoPlayIntent.putExtra ("com.mivomex.laguthomasarya.extra.TRACK_INDEX", position);

                        autoPlayIntent.putExtra ("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                            autoPlayIntent.putExtra ("com.mivomex.laguthomasarya.extra.PLAYLIST_ID", playlist.id);

                        autoPlayIntent.putExtra ("com.mivomex.laguthomasarya.extra.PLAYLIST_MANAGER_PREFIX", Audio559166_PlaylistManager.getPackagePrefix ());

                        if(title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivomex.laguthomasarya.extra.TITLE", title);
                        }

                        intent = Audio559166_PlaylistManager.createLoadIntent (this, "Audio559166_playlist.json");

                        autoPlayIntent.putExtra ("com.mivomex.laguthomasarya.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService (this, IdGenerator.next (), intent, 0));

                        autoPlayPendingIntent = PendingIntent.getService (this, requestCode, autoPlayIntent, 0);

                        if (autoPlayPendingIntent != null)
                        {
                            // With the cache service bound, the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the service with the same uri and
                            // auto-play intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download (audioItem.uri, false, true, autoPlayPendingIntent);
                            } else {
                                downloadIntent = new Intent("com.mivomex.laguthomasarya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(downloadIntent);
                            }

                            break;
                        }

                        // Reached only when getService returned null for the auto-play intent.
                        Toast.makeText (this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show ();
                        return (true);
                    }
                }

                return (true);
            }

            case MENU_GROUP_CACHE:
            {
                if (playlist != null)
                {
                    audioItem = playlist.getItem (position);

                    // Caching without playback: the same eligibility test, and the intent fallback
                    // sends AUTOPLAY false.
                    if (audioItem != null && audioItem.isCacheable () == true && audioItem.source.isLiveStream () == false)
                    {
                        if (audioCacheService != null)
                            audioCacheService.downloadFile (audioItem.uri);
                        else
                        {
                            Intent downloadIntent;

                            downloadIntent = new Intent("com.mivomex.laguthomasarya.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);

                            downloadIntent.putExtra ("com.mivomex.laguthomasarya.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra ("com.mivomex.laguthomasarya.extra.AUTOPLAY", false);
                            startService (downloadIntent);
                        }
                    }
                }

                return (true);
            }

            case MENU_GROUP_UNCACHE:
            {
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (playlist != null && audioCacheService != null)
                {
                    audioItem = playlist.getItem (position);

                    if (audioItem != null)
                        audioCacheService.cancelDownload (audioItem.uri);
                }

                return (true);
            }

            case MENU_GROUP_REMOVE_CACHE:
            {
                if (playlist != null)
                {
                    audioItem = playlist.getItem (position);

                    if (audioItem != null)
                    {
                        // Deletion goes to the bound service when there is one, otherwise through
                        // a DELETE intent with the item's uri.
                        if (audioCacheService != null)
                            audioCacheService.deleteFile (audioItem.uri);
                        else
                        {
                            Intent deleteIntent;

                            deleteIntent = new Intent("com.mivomex.laguthomasarya.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }

                return (true);
            }

            case MENU_GROUP_PAUSE:
            {
                if (audioService != null && playlist != null)
                {
                    // Here playlistChanged is true when the lists match; pause is sent only for
                    // the row that is current in the list being played.
                    playlistChanged = playlist.isSamePlaylist (audioService.getPlaylist ());

                    if (playlistChanged == true && playlist.isCurrentIndex (position) == true)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay (false);

                        intent = new Intent(audioService.getPauseAction (), null, this, audioService.getClass ());
                        startService (intent);
                    }
                }

                return (true);
            }

            case MENU_GROUP_STOP:
            {
                if (audioService != null && playlist != null)
                {
                    // Same test as pause: stop is sent only for the current row of the list being
                    // played.
                    playlistChanged = playlist.isSamePlaylist (audioService.getPlaylist ());

                    if (playlistChanged == true && playlist.isCurrentIndex (position) == true)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay (false);

                        intent = new Intent(audioService.getStopAction (), null, this, audioService.getClass ());
                        startService (intent);
                    }
                }

                return (true);
            }

            case MENU_GROUP_RESTART:
            {
                if (audioService != null && playlist != null)
                {
                    playlistChanged = false;

                    // For the row now playing, it seeks to 0 and zeroes the cached progress; for
                    // any other row only the cached progress is zeroed, and only with the cache
                    // service bound. Either way the list is redrawn.
                    if (playlist.isSamePlaylist (audioService.getPlaylist ()) && playlist.isCurrentIndex (position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay (false);
                        audioService.seekTo (0);

                        if (audioCacheService != null)
                            audioCacheService.setProgress2 (playlist.getItemUri (position), 0);

                        playlistChanged = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2 (playlist.getItemUri (position), 0);
                        playlistChanged = true;
                    }

                    if (playlistChanged == true)
                    {
                        RecyclerView.Adapter adapter;

                        adapter = recyclerView.getAdapter ();

                        if (adapter != null)
                            adapter.notifyDataSetChanged ();
                    }
                }

                return (true);
            }

            default:
            {
                return (super.onContextItemSelected (item));
            }
        }

        getEventName();
        getActivityTitleForAnalytics();

        return (true);
    }

    /**
     * Reconciles cache records with the list on a background thread and returns whether any record
     * changed; onPostExecute then redraws the rows. It reads the activity's fields directly and
     * checks isCancelled before each item, so onStop's cancel(true) ends the loop early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio559166 activity;

        @Override
        protected final void onPostExecute (Object objectChanged)
        {
            Boolean changed;

            changed = (Boolean) objectChanged;

            // changed is unboxed here; doInBackground returns a non-null Boolean on every path.
            if (isCancelled () == false && changed == true && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter;

                // Tell the list adapter it needs to update the item views
                adapter = activity.recyclerView.getAdapter ();

                if (adapter != null)
                    adapter.notifyDataSetChanged ();
            }
        }

        @Override
        protected final void onCancelled ()
        {
            return;
        }

        @Override
        protected final Object doInBackground (Object[] unused)
        {
            boolean allowStopped;
            boolean allowDownload;
            AudioItem audioItem;
            boolean cachePlaying;
            boolean changed;
            int count;
            AudioItem currentItem;
            int index;
            boolean playlistPlaying;
            String uri;

            changed = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // allowStopped holds CacheSettings.isEnabled and allowDownload holds
                // isDownloadEnabled, both read once for the whole pass.
                allowStopped = CacheSettings.isEnabled ();
                allowDownload = CacheSettings.isDownloadEnabled ();

                if (activity.audioService != null)
                {
                    // playlistPlaying decides every play-state update below, so currentItem only
                    // matters when it is the service's item.
                    playlistPlaying = activity.playlist.isSamePlaylist (activity.audioService.getPlaylist ());

                    if (playlistPlaying == true)
                        currentItem = activity.audioService.getCurrentItem ();
                    else
                        currentItem = AudioItem.empty ();

                    count = activity.playlist.size ();

                    for (index = 0; index < count && isCancelled () == false; index++)
                    {
                        audioItem = activity.playlist.getItem (index);

                        if (audioItem != null)
                        {
                            uri = audioItem.uri;
                            cachePlaying = audioItem.isSameAs (currentItem);

                            if (activity.audioCacheService.hasEntry (uri) == true)
                            {
                                CacheItem cacheItem;

                                cacheItem = activity.audioCacheService.getItem (uri);

                                // A downloaded flag is dropped when caching is off, the file name
                                // is empty, or the file is missing. An entry in state DOWNLOADED
                                // without the flag is reset to NONE or has its flag set, by the
                                // same test. Example: the file was deleted, so the flag is cleared
                                // and the rows are redrawn.
                                if (cacheItem.downloaded)
                                {
                                    // If not caching any more, or if the file is gone, drop the cached flag
                                    if (allowStopped == false || activity.audioCacheService == null || cacheItem.fileName == null
                                            || cacheItem.fileName.length () <= 0 ||
                                            new File (activity.audioCacheService.getFilePath (cacheItem.fileName)).exists () == false)
                                    {
                                        activity.audioCacheService.setDownloaded (uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    if (allowStopped == false || activity.audioCacheService == null || cacheItem.fileName == null
                                            || cacheItem.fileName.length () <= 0 ||
                                            new File (activity.audioCacheService.getFilePath (cacheItem.fileName)).exists () == false)
                                        activity.audioCacheService.setStatus (uri, CacheState.NONE);
                                    else
                                        activity.audioCacheService.setDownloaded (uri, true);

                                    changed = true;
                                }

                                CacheState cacheState;

                                cacheState = cacheItem.state;

                                // Queued downloads resume only when downloading is allowed and the
                                // item is cacheable and not live.
                                if (allowDownload == true && cacheState == CacheState.QUEUED)
                                {
                                    // Resume queued downloads
                                    if (audioItem.isCacheable () == true && audioItem.source.isLiveStream () == false)
                                        activity.audioCacheService.downloadFile (audioItem.uri);
                                }
                                else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING record for anything but the service's
                                    // current item is set back to STOPPED.
                                    if (playlistPlaying == false || cachePlaying == false)
                                    {
                                        activity.audioCacheService.setStatus (uri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's record then takes the service's state, STREAMING
                            // or PLAYING while playing and PAUSED while paused; a stopped service
                            // leaves it alone.
                            if (playlistPlaying == true && cachePlaying == true)
                            {
                                if (activity.audioService.isPlaying () == true)
                                {
                                    activity.audioCacheService.setStatus (uri, activity.audioService.isStreaming () == true ? CacheState.STREAMING : CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused () == true)
                                {
                                    activity.audioCacheService.setStatus (uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no player service there is no current item, so only the file checks run
                    // and play states are left as they are.
                    count = activity.playlist.size ();

                    for (index = 0; index < count && isCancelled () == false; index++)
                    {
                        audioItem = activity.playlist.getItem (index);

                        if (audioItem != null)
                        {
                            uri = audioItem.uri;

                            if (activity.audioCacheService.hasEntry (uri) == true)
                            {
                                CacheItem cacheItem;

                                cacheItem = activity.audioCacheService.getItem (uri);

                                if (cacheItem.downloaded == true)
                                {
                                    // If not caching any more, or if the file is gone, drop the cached flag
                                    if (allowStopped == false || activity.audioCacheService == null || cacheItem.fileName == null
                                            || cacheItem.fileName.length () <= 0 ||
                                            new File (activity.audioCacheService.getFilePath (cacheItem.fileName)).exists () == false)
                                    {
                                        activity.audioCacheService.setDownloaded (uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    if (allowStopped == false || activity.audioCacheService == null || cacheItem.fileName == null
                                            || cacheItem.fileName.length () <= 0 ||
                                            new File (activity.audioCacheService.getFilePath (cacheItem.fileName)).exists () == false)
                                        activity.audioCacheService.setStatus (uri, CacheState.NONE);
                                    else
                                        activity.audioCacheService.setDownloaded (uri, true);

                                    changed = true;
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

            return (new Boolean (changed));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles the control strip. Play, pause and stop go to the service as intents. Prev and next
     * go to the service only while it plays this list; otherwise they only move the local list's
     * current index. Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each change with a toast.
     */
    @Override
    public void onClick (View view)
    {
        int id;
        Intent intent;
        ShuffleMode currentShuffleMode;
        RepeatMode currentRepeatMode;

        if(view == null)
            return;

        id = view.getId ();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Set it in the service object, since we might not be running
                audioService.setPlaylist (playlist);
                audioService.startPosition = 0;

                intent = new Intent(audioService.getPlayAction (), null, this, audioService.getClass ());
                // Plays from the list's current index, which prev and next may have moved while
                // the service was on another list; with no list, index 0.
                intent.putExtra("com.mivomex.laguthomasarya.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex () : 0);

                intent.putExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();

                return;
            }
        }

        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getPauseAction (), null, this, audioService.getClass ());
                startService(intent);
            }
        }

        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction (), null, this, audioService.getClass ());
                startService(intent);
            }
        }

        else if (id == R.id.prev)
        {
            // Browsing without playback: only the highlighted row changes.
            if (isPlayingCurrentPlaylist () == false)
            {
                if (playlist != null)
                {
                    playlist.previous ();

                    // Refresh UI: Make sure the play/stop buttons are shown in the correct state
                    RecyclerView.Adapter adapter;

                    adapter = recyclerView.getAdapter ();

                    if (adapter != null)
                        adapter.notifyDataSetChanged ();
                }
                else
                    Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
            }
            else
            {
                intent = new Intent(audioService.getPrevAction (), null, this, audioService.getClass ());
                startService(intent);
            }
        }

        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist () == false)
            {
                if (playlist != null)
                {
                    playlist.advance (Playlist.AdvanceReason.MANUAL);

                    // Refresh UI: Make sure the play/stop buttons are shown in the correct state
                    RecyclerView.Adapter adapter;

                    adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else
            {
                intent = new Intent(audioService.getNextAction (), null, this, audioService.getClass ());
                startService(intent);
            }
        }

        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle is a two-way toggle on the stored mode; any mode other than SEQUENTIAL turns
            // it off.
            currentShuffleMode = getShuffleMode();

            if (currentShuffleMode == ShuffleMode.SEQUENTIAL)
                setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            currentRepeatMode = getRepeatMode();

            switch (currentRepeatMode)
            {
                case OFF:
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK:
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS:
                {
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                default:
                {
                    break;
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics ()
    {
        return ("Audio");
    }

    @Override
    protected String getActivityTitleForAnalytics ()
    {
        return (getString (R.string.Audio559166_activity_title));
    }

    /**
     * Handles the toolbar menu. A case that ends with ret false also hands the item to the
     * superclass; the shuffle cases do so after applying the mode, and the repeat cases do when no
     * list is loaded.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        Intent intent;
        boolean ret;
        String nowPlaying;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;

        nowPlaying = "";
        ret = true;

        switch (item.getItemId ())
        {
            case R.id.goto_current_track:
            {
                // Always shows the no_current_track toast, whatever the list state.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.repeat_mode_off:   // repeat is OFF
            {
                if (playlist != null)
                {
                    repeatMode = RepeatMode.OFF;

                    setRepeatMode(repeatMode, null);
                }
                else
                    ret = false;

                break;
            }

            case R.id.repeat_mode_single:   // repeat current track
            {
                if (playlist != null)
                {
                    repeatMode = RepeatMode.ONE_TRACK;

                    setRepeatMode(repeatMode, null);
                }
                else
                    ret = false;

                break;
            }

            case R.id.repeat_mode_all:  // repeat all tracks
            {
                if (playlist != null)
                {
                    repeatMode = RepeatMode.ALL_TRACKS;

                    setRepeatMode(repeatMode, null);
                }
                else
                    ret = false;

                break;
            }

            case R.id.shuffle_mode_on:
            {
                shuffleMode = ShuffleMode.SHUFFLE;

                setPlaylistMode(shuffleMode, null);

                // false passes the item to the superclass as well, after the mode has been
                // applied.
                ret = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                ret = false;
                break;
            }

            case R.id.refresh:
            {
                // The scroll row is saved first, because expansion replaces the list and
                // refreshAdapter then scrolls back to the saved row.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction (), null, this, audioService.getClass ());
                    startService(intent);
                }

                break;
            }

            case R.id.share:
            {
                AudioItem audioItem;

                // While the service is prepared, the text is built from its now-playing text and
                // the current item's uri; otherwise from the list's current item through
                // nowPlayingText. Example: service text T and a shareable item at uri U give
                // listening_to filled with T, then a space and U.
                if (audioService != null && audioService.isPrepared () == true)
                {
                    String text;

                    text = audioService.getNowPlayingText ();

                    if (text != null && text.length () > 0 && text.equals (getString (R.string.no_track)) == false)
                        nowPlaying = getString (R.string.listening_to, text);

                    audioItem = audioService.getCurrentItem ();

                    if (audioItem != null && audioItem.isShareable () == true)
                    {
                        if (nowPlaying.length () > 0)
                            nowPlaying += " ";

                        nowPlaying += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex () != -1)
                {
                    audioItem = playlist.getCurrentItem ();
                    nowPlaying = nowPlayingText (audioItem);
                }

                // With nothing to describe, the share text names the app from AppNameResolver
                // instead.
                if (nowPlaying.length () == 0)
                    nowPlaying = getString (R.string.listening_to, AppNameResolver.getAppName (this, listeningAppId));

                intent = new Intent (Intent.ACTION_SEND);
                intent.setType ("text/plain");
                intent.putExtra (Intent.EXTRA_TEXT, nowPlaying);
                startActivity (intent);

                break;
            }

            default:
            {
                ret = false;
                break;
            }
        }

        if (ret == false)
            ret = super.onOptionsItemSelected(item);

        return (ret);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored modes; an
     * unrecognised repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        ShuffleMode currentShuffleMode;
        MenuItem menuItem;
        RepeatMode currentRepeatMode;
        SubMenu subMenu;

        menuItem = menu.findItem (R.id.shuffle_mode);

        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu ();

            if (subMenu != null)
            {
                currentShuffleMode = getShuffleMode();

                if (currentShuffleMode == ShuffleMode.SEQUENTIAL)
                    menuItem = subMenu.findItem (R.id.shuffle_mode_off);
                else
                    menuItem = subMenu.findItem (R.id.shuffle_mode_on);

                if (menuItem != null)
                    menuItem.setChecked (true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu ();

            if (subMenu != null)
            {
                currentRepeatMode = getRepeatMode();

                switch (currentRepeatMode)
                {
                    case ONE_TRACK:
                    {
                        menuItem = subMenu.findItem (R.id.repeat_mode_single);
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        menuItem = subMenu.findItem (R.id.repeat_mode_all);
                        break;
                    }

                    case OFF:
                    default:
                    {
                        menuItem = subMenu.findItem (R.id.repeat_mode_off);
                        break;
                    }
                }

                if (menuItem != null)
                    menuItem.setChecked (true);
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * Inflates the menu, pins share as an always-visible action with its icon when enabled, and
     * keeps the refresh action only for expandable lists, storing it in refreshMenuItem for the
     * spinner methods.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        MenuInflater menuInflater;
        MenuItem shareMenuItem;

        menuInflater = getMenuInflater();
        menuInflater.inflate (R.menu.audio_list_options_menu, menu);

        if(shareMenuEnabled)
        {
            // Turn on share
            shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem (R.id.share);

        if (needRefreshAction == true)
        {
            refreshMenuItem = menu.findItem (R.id.refresh);

            // This replays a startRefreshSpinner call that arrived before the menu was built.
            if (refreshSpinning == true)
                startRefreshSpinner ();
        }
        else
        {
            // Without the refresh action, the spinner methods see a null item and only set
            // refreshSpinning.
            refreshMenuItem = null;
            menu.removeItem (R.id.refresh);
        }

        return (super.onCreateOptionsMenu(menuInflater, menu, false));
    }

    /**
     * Builds the control strip from a ViewStub, wires the buttons, restores the saved dialog and
     * title state, then gets a playlist in one of three ways: start a load when the list is
     * expandable, build it from resources when it isn't, or, when the manager is already loading,
     * wait for its broadcast and only restore the spinner.
     */
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance (this);

        setToolbarTitle(R.string.Audio559166_activity_title);

        ViewStub stub = (ViewStub) findViewById (R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource (R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id it declares in music_controls.
            stub.setInflatedId (-1);

            if (stub.inflate () == null)
                stub.setVisibility (View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button;

        button = (ImageButton) findViewById (R.id.prev);

        if (button != null)
            button.setOnClickListener (this);

        button = (ImageButton) findViewById (R.id.next);

        if (button != null)
            button.setOnClickListener (this);

        button = (ImageButton) findViewById (R.id.indicator_shuffle);

        if (button != null)
            button.setOnClickListener (this);

        button = (ImageButton) findViewById (R.id.indicator_repeat);

        if (button != null)
            button.setOnClickListener (this);

        // recyclerView is used without null checks in many methods, so the layout must provide
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager (this);
        recyclerView.setLayoutManager (layoutManager);

        if (listeningAppId == -1)
            listeningAppId = AppNameResolver.getDefault (this);

        boolean refreshingTrackInfo;

        refreshingTrackInfo = false;

        // Restore saved state if we have it
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean ("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString ("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable ("GettingTrackInfo");

            // A saved pending item means a metadata lookup was under way; it makes the playlist
            // load below use a zero age limit.
            if (pendingTrackItem != null)
                refreshingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString ("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString ("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString ("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString ("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString ("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString ("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt ("TrackInfoScrollY", 0);

            // The restored title is pushed into the view at once, so the strip isn't blank before
            // the service connects.
            statusText = savedInstanceState.getString("StatusText");

            if(statusText != null)
                setTrackTitle(statusText);

            // Remember if spinner is spinning
            refreshSpinning = savedInstanceState.getBoolean ("StartProgressWhenActionReady");

            // Is the action visible?
            needRefreshAction = savedInstanceState.getBoolean ("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean ("PlaylistIsExpandable");
        }

        // Grab auto-play info from the intent, if present
        Intent intent;

        intent = getIntent ();

        if (intent != null)
        {
            // -1 when the launching intent asks for no track.
            autoPlayTrack = intent.getIntExtra ("AutoPlayTrack", -1);
            intent.getBooleanExtra ("fromNotification", false);
        }

        autoPlayPending = false;

        // Skipped while the manager is mid-load; its broadcast will deliver the list to
        // PlaylistManagerReceiver.
        if (Audio559166_PlaylistManager.isLoading (this) == false)
        {
            playlistExpandable = Playlist.isExpandable (this, R.array.Audio559166_track_types, R.array.Audio559166_track_files);

            // See if we need to expand the playlist
            if (playlistExpandable == true)
            {
                needRefreshAction = true;

                long expandInterval;

                // A zero age limit is passed while track info is shown or pending; otherwise the
                // limit is one day, 86,400,000 ms.
                if (showingTrackInfo == true || refreshingTrackInfo == true)
                    expandInterval = 0L;
                else
                {
                    // Refresh playlist if it's older than a day.
                    expandInterval = 24 * 60 * 60 * 1000;
                }

                startPlaylistLoad (expandInterval);
            }
            else
            {
                // Built synchronously, so refreshAdapter shows it at once; auto-play still waits,
                // because no service is bound this early.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander (this);
                builder.key = "Audio559166" + "/" + "playlist_1000738_622418_559166";
                builder = builder.fromResources (this, R.array.Audio559166_track_files, R.array.Audio559166_track_titles,
                        R.array.Audio559166_track_descriptions, R.array.Audio559166_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode ();
                builder.repeatMode = getRepeatMode ();
                builder.ownerClassName = getClass ().getName ();
                playlist = builder.build ();

                refreshAdapter ();
            }
        }
        else
        {
            // Only a fresh start recomputes these; after recreation the restored values stay.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable (this, R.array.Audio559166_track_types, R.array.Audio559166_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio559166_PlaylistManager.isExpanding (this) == true)
                startRefreshSpinner ();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById (R.id.contentAdLayout));

        Display display;

        display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay ();

        if(display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors use the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyThemeColors(-1);
    }

    /**
     * Request code 50 comes back from the write-settings screen. If access is now granted and a
     * request is pending, the storage check resumes with the saved type and index; otherwise the
     * request is dropped.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings() == true)
            {
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1)
                    checkRingtonePermission(pendingPermissionRequest, pendingItemIndex);
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }


    /**
     * Binds both services and registers the three local receivers, each guarded by a flag or null
     * check so a repeated onStart doesn't do it twice; onStop undoes all of it. The player bind
     * uses the START action with player type 0.
     */
    @Override
    protected void onStart ()
    {
        super.onStart ();

        // Podcast
        playerType = PodcastPreferences.getPlayerType (this);

        if (serviceBound == false && playerConnectionBinding == false)
        {
            Intent intent;

            playerConnectionBinding = true;
            // Connect to audio service and update UI
            intent = new Intent ("com.mivomex.laguthomasarya.audio.action.START", null, this, AudioService.class);

            intent.putExtra ("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);

            bindService (intent, playerConnection, BIND_AUTO_CREATE);
        }

        // The cache bind is guarded only by cacheBound, which is set when the connection arrives.
        if (cacheBound == false)
            bindService (new Intent (this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        IntentFilter intentFilter;

        if (audioReceiver == null)
        {
            intentFilter = new IntentFilter ("com.mivomex.laguthomasarya.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivomex.laguthomasarya.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivomex.laguthomasarya.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivomex.laguthomasarya.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivomex.laguthomasarya.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            intentFilter = new IntentFilter ("com.mivomex.laguthomasarya.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction ("com.mivomex.laguthomasarya.SetRingtoneService.ERROR");
            intentFilter.addCategory (Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver ();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver (ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null)
        {
            intentFilter = new IntentFilter ("com.mivomex.laguthomasarya.Audio559166.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction ("com.mivomex.laguthomasarya.Audio559166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction ("com.mivomex.laguthomasarya.Audio559166.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction ("com.mivomex.laguthomasarya.Audio559166.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction ("com.mivomex.laguthomasarya.Audio559166.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory (Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver ();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver (playlistReceiver, intentFilter);
        }

        // Runs before the new binding completes, using whatever audioService reference is left
        // from an earlier bind; onServiceConnected refreshes again.
        updatePlaybackUi ();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters the receivers, and drops cached views so they are found
     * again later. audioService itself is kept until onDestroy.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable == true && Audio559166_PlaylistManager.isSaving (this) == false)
            savePlaylist ();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel (true);
            cacheSyncTask = null;
        }

        if (serviceBound == true)
        {
            unbindService(playerConnection);
            serviceBound = false;
            playerConnectionBinding = false;
        }

        if (cacheBound == true)
        {
            unbindService (cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver (audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver (ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver (playlistReceiver);
            playlistReceiver = null;
        }

        // The setters and updatePlaybackUi find these views again lazily.
        titleView = null;
        seekBar = null;

        // Finish progress
        stopRefreshSpinner ();
    }

    /**
     * Colors the control strip with the swatch background and tints the controls again; -1 for
     * either color keeps the current or theme-derived value.
     */
    @Override
    protected void onToolbarSwatchReady (int backgroundColor, int normalColor)
    {
        LinearLayout topLevel;

        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            topLevel = (LinearLayout) findViewById (R.id.music_controls);

            if (topLevel != null)
                topLevel.setBackgroundColor (toolbarColor);
        }

        applyThemeColors (normalColor);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a retained instance is being handed over; onPause clears the mark.
        retainingInstance = true;
        return(super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected boolean isParentReachable ()
    {
        return (themeHelper.isReachable (this, "material"));
    }

    @Override
    public String[] getParentClassNamesArray ()
    {
        return (getResources ().getStringArray (R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity ()
    {
        return (false);
    }

    @Override
    protected boolean isToolbarEnabled ()
    {
        return (true);
    }

    @Override
    protected boolean getHandleCustomWindowColor ()
    {
        return (false);
    }

    @Override
    protected void setContentView ()
    {
        setContentView (R.layout.audio_main);
    }

    /**
     * Saves the track info dialog contents and scroll offset, the pending lookup item, the spinner
     * and refresh-action flags, expandability and the title, matching the restore block in
     * onCreate. The keys are plain strings shared with onCreate, so both sides must change
     * together.
     */
    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState(outState);

        int scrollY;
        View scrollView;

        if (pendingTrackItem != null)
            outState.putParcelable ("GettingTrackInfo", pendingTrackItem);

        outState.putString ("LastBad7Html", lastBadHtml);
        outState.putBoolean ("ShowingTrackInfo", showingTrackInfo);

        // The offset is written only while the dialog shows; otherwise onCreate reads the default
        // 0.
        if(showingTrackInfo == true && trackInfoView != null)
        {
            scrollView = trackInfoView.findViewById (R.id.scrollview);

            if (scrollView != null)
            {
                scrollY = scrollView.getScrollY ();

                trackInfoScrollY = scrollY;
                outState.putInt ("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString ("TrackInfoTitle", trackInfoTitle);
        outState.putString ("TrackInfoAlbum", trackInfoAlbum);
        outState.putString ("TrackInfoArtist", trackInfoArtist);
        outState.putString ("TrackInfoYear", trackInfoYear);
        outState.putString ("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString ("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean ("StartProgressWhenActionReady", refreshSpinning);

        outState.putBoolean ("NeedRefreshAction", needRefreshAction);

        outState.putBoolean ("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

        return;
    }

    // Dialogs and related event handling
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                if (showingTrackInfo == false || trackInfoView == null)
                    break;

                TextView textView;

                textView = (TextView) trackInfoView.findViewById (R.id.title_text);

                if (textView != null)
                {
                    boolean hasTitle;
                    String title;

                    hasTitle = trackInfoTitle != null && trackInfoTitle.length () > 0;

                    // Replace a completely empty title with a non-blank string
                    if (hasTitle == true)
                        title = trackInfoTitle;
                    else
                        title = getString (R.string.track_has_no_title);

                    textView.setText (title);
                }

                View view;
                View separatorView;
                TextView titleView;

                view = trackInfoView.findViewById (R.id.artist_heading);
                separatorView = trackInfoView.findViewById (R.id.artist_line);
                titleView = (TextView) trackInfoView.findViewById (R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length () > 0)
                {
                    if (view != null)
                        view.setVisibility (View.VISIBLE);

                    if (separatorView != null)
                        separatorView.setVisibility (View.VISIBLE);

                    if (titleView != null)
                    {
                        titleView.setText (trackInfoArtist);
                        titleView.setVisibility (View.VISIBLE);
                    }
                }
                else
                {
                    // Hide it
                    if (view != null)
                        view.setVisibility (View.GONE);

                    if (separatorView != null)
                        separatorView.setVisibility (View.GONE);

                    if (titleView != null)
                        titleView.setVisibility (View.GONE);
                }

                view = trackInfoView.findViewById (R.id.album_heading);
                separatorView = trackInfoView.findViewById (R.id.album_line);
                titleView = (TextView) trackInfoView.findViewById (R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length () > 0)
                {
                    if (view != null)
                        view.setVisibility (View.VISIBLE);

                    if (separatorView != null)
                        separatorView.setVisibility (View.VISIBLE);

                    if (titleView != null)
                    {
                        titleView.setText (trackInfoAlbum);
                        titleView.setVisibility (View.VISIBLE);
                    }
                }
                else
                {
                    // Hide it
                    if (view != null)
                        view.setVisibility (View.GONE);

                    if (separatorView != null)
                        separatorView.setVisibility (View.GONE);

                    if (titleView != null)
                        titleView.setVisibility (View.GONE);
                }

                view = trackInfoView.findViewById (R.id.year_heading);
                separatorView = trackInfoView.findViewById (R.id.year_line);
                titleView = (TextView) trackInfoView.findViewById (R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length () > 0)
                {
                    if (view != null)
                        view.setVisibility (View.VISIBLE);

                    if (separatorView != null)
                        separatorView.setVisibility (View.VISIBLE);

                    if (titleView != null)
                    {
                        titleView.setText (trackInfoYear);
                        titleView.setVisibility (View.VISIBLE);
                    }
                }
                else
                {
                    // Hide it
                    if (view != null)
                        view.setVisibility (View.GONE);

                    if (separatorView != null)
                        separatorView.setVisibility (View.GONE);

                    if (titleView != null)
                        titleView.setVisibility (View.GONE);
                }

                view = trackInfoView.findViewById (R.id.shoutcast_heading);
                separatorView = trackInfoView.findViewById (R.id.shoutcast_line);
                titleView = (TextView) trackInfoView.findViewById (R.id.shoutcast_text);
                // Show Shoutcast metadata
                if (trackInfoShoutcast != null && trackInfoShoutcast.length () > 0)
                {
                    if (view != null)
                        view.setVisibility (View.VISIBLE);

                    if (separatorView != null)
                        separatorView.setVisibility (View.VISIBLE);

                    if (titleView != null)
                    {
                        titleView.setText (trackInfoShoutcast);
                        titleView.setVisibility (View.VISIBLE);
                    }
                }
                else
                {
                    // Hide it
                    if (view != null)
                        view.setVisibility (View.GONE);

                    if (separatorView != null)
                        separatorView.setVisibility (View.GONE);

                    if (titleView != null)
                        titleView.setVisibility (View.GONE);
                }

                view = trackInfoView.findViewById (R.id.description_heading);
                separatorView = trackInfoView.findViewById (R.id.description_line);
                titleView = (TextView) trackInfoView.findViewById (R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length () > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null)
                    {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (titleView != null)
                    {
                        titleView.setText(trackInfoDescription);
                        titleView.setVisibility (View.VISIBLE);

                        // Scroll down to the last known position
                        final ScrollView scrollView;

                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after layout, once the description's
                            // height is known.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (view != null)
                        view.setVisibility (View.GONE);

                    if (separatorView != null)
                        separatorView.setVisibility (View.GONE);

                    if (titleView != null)
                        titleView.setVisibility (View.GONE);
                }

                break;

            case 3:

                AudioItem trackItem;

                trackItem = pendingTrackItem;

                if (trackItem != null)
                {
                    if (trackItem.source.isLiveStream () == true)
                    {
                        // A live stream whose uri equals lastBadHtml skips the fetch and shows the
                        // dialog with empty metadata.
                        if (isNewBadHtml (trackItem.uri) == true)
                        {
                            pendingTrackItem = trackItem;

                            Dialogs.AudioCallback resultHandler = new Audio559166$16 (this, trackItem);
                            MetadataFetchTask metadataTask = new MetadataFetchTask (resultHandler);

                            trackInfoTask = metadataTask;

                            metadataTask.execute (new String[]{trackItem.uri});
                        }
                        else
                        {
                            showTrackInfo(trackItem, AudioResult.empty ());
                        }

                        break;
                    }

                    pendingTrackItem = trackItem;

                    TrackInfoCallback streamResultHandler = new Audio559166$17 (this, trackItem);

                    if (trackItem.isAsset () == true)
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask (streamResultHandler);
                        trackInfoTask = assetTask;

                        try
                        {
                            String fileName = trackItem.uri;
                            // Assets inside a playlist folder are opened as folder/uri; with no
                            // folder, or an empty one, the uri alone is the asset path.
                            String path = (playlist != null) ? playlist.folder : null;

                            if(path != null && !"".equals(path))
                                fileName = path + "/" + fileName;

                            // openFd throws IOException when the asset can't be opened; the catch
                            // clears the task state and posts a handler to the main thread.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException ex)
                        {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (mainHandler != null)
                                mainHandler.post(new Audio559166$18(this, trackItem));
                        }
                    }
                    else
                    {
                        StreamInfoFetchTask streamTask = new StreamInfoFetchTask (streamResultHandler);
                        trackInfoTask = streamTask;

                        streamTask.execute(new String[]{trackItem.uri});
                    }
                }
                else if (mainHandler != null)
                {
                    // With no item to look up, a handler built with this activity is posted
                    // instead.
                    mainHandler.post(new Audio559166$19(this));
                }

                break;
        }

        return;
    }

    /**
     * Compares a string, a stream uri at each call here, with lastBadHtml: true for any non-null
     * value that differs, false for null. Example: lastBadHtml is null and the uri is set, so the
     * result is true.
     */
    private boolean isNewBadHtml (String html)
    {
        boolean isNew;

        if (html != null)
        {
            // Check whether this differs from the last bad one
            isNew = html.equals (lastBadHtml) == false;
        }
        else
            isNew = false;

        return (isNew);
    }

    /**
     * Dialog 2 inflates the track info layout once and keeps it in trackInfoView for
     * onPrepareDialog, and both ways of closing it clear showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops the metadata task and removes the dialog,
     * so the next showDialog(3) builds it fresh.
     */
    @Override
    protected Dialog onCreateDialog (int id)
    {
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id)
        {
            case 2:
                LayoutInflater inflater;

                inflater = LayoutInflater.from (this);
                trackInfoView = inflater.inflate (R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder (this).setCancelable (true).setView (trackInfoView).setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener ()
                {
                    @Override
                    public void onClick (DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener (new DialogInterface.OnCancelListener ()
                {
                    @Override
                    public void onCancel (DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create ();

                break;

            case 3:

                progressDialog = new ProgressDialog (this);
                progressDialog.setMessage (getString (R.string.getting_track_info));
                progressDialog.setIndeterminate (true);
                progressDialog.setOnCancelListener (new DialogInterface.OnCancelListener ()
                {
                    @Override
                    public void onCancel (DialogInterface di)
                    {
                        // Cancel does nothing once the task has finished and showTrackInfo has
                        // cleared trackInfoTask.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel (true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog (3);
                        }
                    }
                });

                dialog = progressDialog;

                break;

            default:
            {
                dialog = super.onCreateDialog (id);
                break;
            }
        }

        return (dialog);
    }

    /**
     * Called with a fetched or empty result. It clears the task state at once, then, on the main
     * thread, replaces the progress dialog with the track info dialog, starting scrolled to the
     * top.
     */
    void showTrackInfo(final AudioItem trackItem, final AudioResult trackMetadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (mainHandler != null)
        {
            mainHandler.post (new Runnable ()
            {
                @Override
                public void run ()
                {
                    removeDialog(3);
                    setTrackInfo(trackItem, trackMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * With real metadata, the title gains the stream's song title after a blank line, and
     * trackInfoShoutcast gets five lines: status, current and unique listeners, peak, maximum and
     * bitrate. Otherwise only the item title is used. Artist, album and year are always emptied
     * and the description comes from the item, so those dialog rows stay hidden.
     */
    private void setTrackInfo(AudioItem trackItem, AudioResult trackMetadata)
    {
        // Compared by reference with AudioResult.empty().
        if (trackMetadata != null && trackMetadata != AudioResult.empty ())
        {
            String detailLines;
            String newLine;

            newLine = System.getProperty ("line.separator");

            if (trackMetadata.getSongTitle ().length () > 0)
                trackInfoTitle = trackItem.title + newLine + newLine + trackMetadata.getSongTitle ();
            else
                trackInfoTitle = trackItem.title;

            detailLines = "";
            // online is treated as a flag: any non-zero value shows the online status string.
            detailLines += getString(trackMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            detailLines += newLine;
            detailLines += getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners);
            detailLines += newLine;
            detailLines += getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners);
            detailLines += newLine;
            detailLines += getString(R.string.metadata_max_listeners, trackMetadata.maxListeners);
            detailLines += newLine;
            detailLines += getString(R.string.metadata_bitrate, trackMetadata.bitrate);
            trackInfoShoutcast = detailLines;
        }
        else
        {
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * Publishes the current list as the manager's loaded playlist, then asks the manager to write
     * it to Audio559166_playlist.json; the list travels through the static setter, not the intent.
     */
    private void savePlaylist ()
    {
        Intent saveIntent;

        saveIntent = new Intent ("com.mivomex.laguthomasarya.Audio559166.PlaylistManager.action.SAVE", null, this, Audio559166_PlaylistManager.class);
        saveIntent.putExtra ("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", "Audio559166_playlist.json");
        Audio559166_PlaylistManager.setLoadedPlaylist (playlist);

        startService (saveIntent);

        return;
    }

    @Override
    protected  void onRestoreInstanceState (Bundle savedInstanceState)
    {
        super.onRestoreInstanceState (savedInstanceState);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll row and playback state each time the screen leaves the foreground.
        savePlaybackState ();
        retainingInstance = false;
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any metadata lookup, stops the blinking and drops the service reference before
        // the superclass tears down.
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        if (blinkTask != null)
            blinkTask.stop ();

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById (R.id.contentAdLayout));
    }

    /**
     * Back on an expandable list: an EXPANDED status runs expansion again and a SAVED status
     * reloads the file with a one-day age limit; any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        PlaylistStatus playlistStatus;

        super.onRestart ();

        if (playlistExpandable == true)
        {
            AdLoader.refresh();
            playlistStatus = Audio559166_PlaylistManager.readStatus (this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist ();
            else if (playlistStatus == PlaylistStatus.SAVED)
                startPlaylistLoad (24 * 60 * 60 * 1000);
        }

        return;
    }

    private void updateModeIndicators ()
    {
        updateShuffleIndicator (getShuffleMode ());
        updateRepeatIndicator (getRepeatMode ());
    }

    /**
     * SEQUENTIAL draws the shuffle icon in the muted accentColor and SHUFFLE in full iconColor.
     * The drawable is set only for SEQUENTIAL and the default case, so SHUFFLE keeps the icon
     * already there.
     */
    private void updateShuffleIndicator (ShuffleMode shuffleMode)
    {
        ImageButton shuffleView;
        int color;

        shuffleView = (ImageButton) findViewById (R.id.indicator_shuffle);

        if (shuffleView == null)
            return;

        switch (shuffleMode)
        {
            case SEQUENTIAL:
                shuffleView.setImageDrawable (getResources ().getDrawable (R.drawable.ic_shuffle_black_24dp));
                color = accentColor;
                break;
            case SHUFFLE:
                color = iconColor;
                break;
            default:
                shuffleView.setImageDrawable (getResources ().getDrawable (R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter (accentColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        shuffleView.setColorFilter (color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * OFF shows the plain repeat icon muted; ONE_TRACK shows the repeat-one icon and ALL_TRACKS
     * the plain icon, both in iconColor. In the ALL_TRACKS case the primary-color filter set there
     * is replaced by the iconColor filter at the end.
     */
    private void updateRepeatIndicator (RepeatMode repeatMode)
    {
        ImageView repeatView;
        int color;

        repeatView = (ImageView) findViewById (R.id.indicator_repeat);

        if (repeatView == null)
            return;

        switch (repeatMode)
        {
            case OFF:
                repeatView.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_black_24dp));
                color = accentColor;
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_one_black_24dp));
                color = iconColor;
                break;
            case ALL_TRACKS:
                repeatView.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter (ThemeUtils.resolveColor (this, R.attr.colorPrimary));
                color = iconColor;
                break;
            default:
                repeatView.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter (accentColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        repeatView.setColorFilter (color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the service and the local list, updates the indicator, stores it under
     * REPEAT_MODE_PREF and toasts when a message is given. The stored value is what getRepeatMode,
     * the menus and newly loaded lists read.
     */
    private void setRepeatMode (RepeatMode repeatMode, String message)
    {
        SharedPreferences preferences;

        if (audioService != null)
            audioService.setRepeatMode (repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        preferences = getPreferences4 ();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit ();

            if (editor != null)
            {
                editor.putString (REPEAT_MODE_PREF, repeatMode.name ());
                editor.commit ();
            }
        }

        if (message != null && message.length () > 0)
            showToast(message);

        return;
    }

    /**
     * Applies shuffle to the local list, shuffling it when turned on, and to the service's list,
     * which is shuffled only when its order differs from the local one or no local list exists.
     * The mode is then stored under SHUFFLE_MODE_PREF. Turning shuffle off only changes the mode
     * fields; neither list is reordered here.
     */
    private void setPlaylistMode (ShuffleMode shuffleMode, String message)
    {
        SharedPreferences preferences;
        Playlist audioPlaylist;

        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle ();
        }

        if (audioService != null)
            audioPlaylist = audioService.getPlaylist ();
        else
            audioPlaylist = null;

        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist != null ? !audioPlaylist.hasSameOrder (playlist) : true))
                audioPlaylist.shuffle ();
        }

        updateShuffleIndicator(shuffleMode);

        preferences = getPreferences4 ();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit ();

            if (editor != null)
            {
                editor.putString (SHUFFLE_MODE_PREF, shuffleMode.name ());
                editor.commit ();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);

        return;
    }

    /**
     * Finishes a storage permission request: codes 1, 2 and 3 set the ringtone, notification or
     * alarm sound for pendingItemIndex when the first result is granted. An empty grantResults,
     * which the platform sends when the request is interrupted, counts as denied. The pending
     * fields are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String permissions [], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
            {
                super.onRequestPermissionsResult (requestCode, permissions, grantResults);
            }
        }

        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

}
