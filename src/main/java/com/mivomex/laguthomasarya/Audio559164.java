/*
 * Runs a playlist screen for an audio player: it gets a playlist, shows it in a RecyclerView, and
 * controls playback through a bound AudioService while a bound AudioCacheService keeps track of
 * downloaded copies. Loading, expanding and saving the playlist are handed to
 * Audio559164_PlaylistManager through startService intents, and the results come back as local
 * broadcasts to PlaylistManagerReceiver, which swaps in the new list and passes it to the service.
 * Player events come back through AudioServiceReceiver and drive the seek bar, time labels, title
 * and play/pause buttons. The fields playlist, audioService and cacheService are filled
 * asynchronously by broadcasts and service connections, so most methods check them for null first.
 * Bindings and receivers are set up in onStart and torn down in onStop, and the shuffle and repeat
 * choices are kept in SharedPreferences and pushed to both the activity's list and the service's
 * list.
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
import android.graphics.drawable.Drawable;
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
 * The activity is the click listener for the player buttons and also the adapter's item-click and
 * context-menu listener, so taps and long presses on playlist rows come back to onItemClick,
 * onCreateItemContextMenu and onContextItemSelected here.
 */
public class Audio559164 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Lower-cased by getEventName, so "Audio" becomes the event name "audio_event".
     */
    private static final String MODULE_NAME = "Audio";
    private static boolean flag = true;
    /**
     * The one file name given to the playlist manager for every load, save and expand request, so
     * all three act on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio559164_playlist.json";
    /**
     * When the cache service connects, it switches to CACHE_QUEUE_FILENAME and then merges in and
     * deletes this file, so entries kept under this name are moved into the shared queue file.
     */
    private static final String CACHE_FILENAME = "Audio559164_cache.dat";
    private static final String CACHE_QUEUE_FILENAME = "audio_cache.dat";
    /**
     * The four track arrays below are read together as one description of the built-in tracks;
     * their resource ids go to Playlist.isExpandable, to fromResources and to the expand intent.
     */
    private static final int TRACK_TYPES_ARRAY_RES_ID = R.array.Audio559164_track_types;
    private static final int TRACK_FILES_ARRAY_RES_ID = R.array.Audio559164_track_files;
    private static final int TRACK_DESCRIPTIONS_ARRAY_RES_ID = R.array.Audio559164_track_descriptions;
    private static final int TRACK_TITLES_ARRAY_RES_ID = R.array.Audio559164_track_titles;
    private static final int PARENT_NAMES_ARRAY_RES_ID = R.array.activity_000_classes;
    private static final int TITLE_RESOURCE_ID = R.string.Audio559164_activity_title;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, well inside int range; passed to loadPlaylist on a
     * normal start and on restart, so a saved playlist up to one day old is accepted.
     */
    private static final int MAX_REFRESH_AGE_ON_START_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours
    /**
     * A zero maximum age is used at creation when track info was showing or being fetched before
     * the activity was recreated.
     */
    private static final int MAX_REFRESH_AGE_ON_USER_REQUEST_MILLISECS = 0;

    /**
     * Static, so it is shared by every instance of this activity; isParentReachable asks it
     * whether the "material" parent can be reached.
     */
    private static AndromoActivity.ParentHelper libraryHelper = new AndromoActivity.ParentHelper();

    /**
     * Asks the playlist manager service to load the saved playlist file if it is no older than the
     * given age. The answer comes back as PLAYLIST_LOADED, which installs the list, or
     * PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivomex.laguthomasarya.Audio559164.PlaylistManager.action.LOAD", null,
                this, Audio559164_PlaylistManager.class);
        intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the list to save is handed over through the
     * manager's static setCurrentPlaylist first; this must happen before startService so the
     * manager sees the current list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivomex.laguthomasarya.Audio559164.PlaylistManager.action.SAVE", null,
                this, Audio559164_PlaylistManager.class);
        intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio559164_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Utility method for the event name used by analytics calls.
     * It combines the module name and the string _event.
     *
     * @return Event name for current module.
     */
    private static String getEventName() {
        // The event name is built by lower-casing the module name and adding "_event", so "Audio"
        // gives "audio_event".
        return MODULE_NAME.toLowerCase() + "_event";
    }

    /**
     * Set the content view layout for this activity
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Access method for whether this is a top-level activity (false) or a detail activity (true).
     *
     * @return False for this activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Access method for whether this activity enables the toolbar.
     *
     * @return True if this activity enables the toolbar, false otherwise.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Access method for the activity title intended for analytics purposes.
     *
     * @return Activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(TITLE_RESOURCE_ID);
    }

    /**
     * Access method for the activity type text intended for analytics purposes.
     *
     * @return Activity type.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * All possible parent class names of this activity.
     *
     * @return The static array of parent class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Reads the candidate parent activity class names from a string-array resource on each
        // call.
        return getResources().getStringArray(PARENT_NAMES_ARRAY_RES_ID);
    }

    /**
     * Return true if the parent activity of this one can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return libraryHelper.isReachable(this, "material");
    }

    // ========================================================
    // Start instance code
    // ========================================================
    private int toolbarColor;
    /**
     * Set when a refresh animation is requested before the options menu has created
     * refreshMenuItem; onCreateOptionsMenu replays the animation, and it is saved across
     * recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item; it is set to true when the playlist
     * is expandable, and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; the dialog's OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed; start and stop of the refresh animation check it.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean playlistIsExpandable;
    /**
     * When set, the next refreshList or service connection starts track 0 and then clears it;
     * onCreate resets it to false.
     */
    private boolean needsRefresh;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * -1 means not yet resolved; onCreate fills it from AppNameResolver.getDefault, and the share
     * fallbacks use it to get the app name.
     */
    int appIconId = -1;
    /**
     * The last title text given to setTrackTitle; several handlers compare it with the no_track
     * string to decide whether to overwrite it. It is saved across recreation.
     */
    private String statusText;

    /**
     * Both pending fields are -1 when no ringtone, notification or alarm request is waiting for a
     * permission step. The request code is 1, 2 or 3.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position of the chosen track, because callers pass the position in the
     * soundType argument; it is later given to setAsSound as its position argument.
     */
    private int pendingSoundType = -1;

    /**
     * The list shown in the RecyclerView. After a service connection it may be the same instance
     * as the service's playlist, so changes to it can affect the service directly.
     */
    private Playlist playlist;
    private CacheBinding playlistSource;
    /**
     * The track info fields are filled by showTrackInfo, saved and restored across recreation, and
     * read by onPrepareDialog to fill the info dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's description, captured in onSaveInstanceState and
     * restored by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It is saved to the bundle, so a recreated activity
     * treats the fetch as still in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch; it is cancelled by the progress dialog's cancel handler and by
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Live-stream URI for which metadata fetching is skipped; isNewHtml compares against it. Being
     * volatile, a write from another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * These view references are looked up lazily; titleView and seekBar are cleared in onStop, and
     * titleView also in playTrack, so the next use looks them up again.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * A single Toast is reused by showToast, so a new message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;

    private boolean textBlinking = false;
    /**
     * Created on the main thread in the field initializer, so runnables posted to it from fetch
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Both colors start with the same ARGB value until applyToolbarColors works out active and
     * muted colors from the toolbar theme.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;


    /**
     * onStart binds only when both flags are false, which keeps it from issuing a second
     * bindService while a bind is still in progress; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;    // true if we are bound to the service, false otherwise.
    private boolean serviceBinding = false;  // true if we are binding, but have not received the callback yet.
    /**
     * Taken from the binder's serviceRef on connect; it stays null until the connection callback
     * runs and is set to null in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The receivers are created and registered in onStart only when null, and unregistered and
     * nulled in onStop, so each start registers exactly one of each.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Holds only the most recently started sync task; onStop cancels that one.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    /**
     * The feature switches below control which entries the track context menu offers and whether
     * the share action is in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Screen rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is used
     * once, by refreshList or by the service connection, whichever runs with both a playlist and a
     * service, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run flips the current-time label: with textBlinking false it becomes invisible
            // and the flag turns true, so the next run shows it again, giving a blink.
            if (currentTimeView != null) {
                if (textBlinking) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                textBlinking = !textBlinking;
            }
        }
    });

    /**
     * Reads REPEAT_MODE from the activity preferences with OFF as default. Since valueOf returns a
     * constant or throws IllegalArgumentException for an unknown name, the fallback to the
     * playlist, the service and OFF runs only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(mode);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Applies the mode to both the service and the local playlist, because they can be different
     * instances, then updates the icon, stores the mode and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String fromText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously on the calling thread, so the new mode is on disk
                // before the toast is shown.
                editor.commit();
            }
        }

        if (fromText != null && fromText.length() > 0) {
            showToast(fromText);
        }
    }

    /**
     * Maps a RingtoneManager type to its display label for error messages; any other value throws
     * IllegalArgumentException, so callers must pass one of the three ringtone constants.
     */
    private String getSoundTypeName(int soundType) {
        int stringId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(stringId);
    }

    /**
     * Same lookup as getRepeatMode under the PLAYLIST_MODE key with SEQUENTIAL as default; the
     * fallback chain again runs only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(mode);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * The local list is shuffled every time SHUFFLE is chosen, and the service's list only when
     * its order differs from the local one. When the two are the same instance, the first shuffle
     * already changed both, hasSameOrder is true and no second shuffle happens.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String fromText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p2 = audioService != null ? audioService.getPlaylist() : null;
        if (p2 != null) {
            p2.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // With no local list there is nothing to compare, so the service's list is
                // shuffled on its own.
                if (playlist != null ? !p2.hasSameOrder(playlist) : true) {
                    // Only shuffle if the items differ.
                    p2.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (fromText != null && fromText.length() > 0) {
            showToast(fromText);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the active color; SEQUENTIAL resets the
     * drawable and uses the muted color; any other mode resets and tints directly and returns
     * before the shared tint call.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    Drawable dr = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    view.setImageDrawable(dr);
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    Drawable dr1 = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    view.setImageDrawable(dr1);
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon and the other modes the plain repeat icon; OFF is tinted
     * with the muted color and the two repeating modes with the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    Drawable dr = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    view.setImageDrawable(dr);
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    Drawable dr1 = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    view.setImageDrawable(dr1);
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    Drawable dr2 = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    view.setImageDrawable(dr2);
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    Drawable dr3 = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    view.setImageDrawable(dr3);
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The pause button is shown only when the service reports playing and its playlist is this
     * activity's; otherwise the play button is shown. For example, if the service is playing
     * another screen's list, this screen still shows play. The buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = false;
        if (playing && isPlayingPlaylist()) {
            isPlaying = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or empty messages are ignored; the Toast is created once with empty text and reused.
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

    /**
     * The same click listener handles OK and Cancel, so it must tell them apart by the which
     * argument; the cancel listener covers back-press and outside taps, which call neither button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls the service once a second and reschedules itself only while the service
            // reports playing, so it stops after a pause or stop and is restarted by
            // refreshPlayerUi. A position of -1 from the service shows "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * On connect, the service is stored, the UI refreshed, blinking started if the service is
     * paused on this list, the two playlists reconciled, a pending auto-play honoured, and the
     * shuffle and repeat icons refreshed from the stored modes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            // Blinking is started only when the service is paused on this activity's own playlist,
            // matching the Paused branch of the broadcast receiver.
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Blink
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist p2 = audioService.getPlaylist();

                // A service with no playlist or an empty one is given this activity's list without
                // starting playback.
                if (p2 == null || p2.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(p2)) {
                        // The loaded playlist is the same as the active one,
                        // so keep using the service's instance.
                        playlist = p2;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // The adapter exists only after refreshList has run, so it is checked
                        // before switching it to the service's instance.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p2);
                        }
                    }
                }

                // A track requested by the launching intent takes priority over needsRefresh; both
                // are cleared once acted on, so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsRefresh = false;
                } else if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }

            // The icons are refreshed after the service is known, so they reflect the stored modes
            // even when no playlist is loaded yet.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * The cache service is moved to the shared queue file, the per-activity file is merged in and
     * deleted, and a sync starts. startCacheSync needs the playlist too, so whichever of playlist
     * arrival and cache connection comes last starts the sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.switchTo(CACHE_QUEUE_FILENAME);
            cacheService.mergeAndDelete(CACHE_FILENAME);
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Losing the cache service also drops playlistSource; cacheService keeps its
            // reference.
            cacheBound = false;
            playlistSource = null;
        }
    };

    /**
     * Builds the share text from the item's title plus any artist, album and year, and appends the
     * URI for shareable items. For example, title "Song", artist "A", no album, year "2001" gives
     * "Song (A, 2001)". Without a title the URI alone is used, and the result is passed into the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String formatString = "";
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Details are comma-separated and appended in the order artist, album, year, with
                // the parenthesis only when at least one of them is present.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details += artist;

                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    text = details + ")";
                }

                // Shareable items get a space and then the URI after the text.
                if (item.isShareable()) {
                    formatString = (text.length() > 0 ? text + " " : text) + item.uri;
                } else {
                    formatString = text;
                }
            } else {
                // Otherwise, display the track name
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    formatString = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, formatString);
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as the adapter's no-position value, is ignored rather than
        // starting playback.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu entry uses the row position as its item id and the action as its group id: 6 track
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share, plus the adapter's own actions.
     * onContextItemSelected decodes them the same way.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry is added only when the row's item exists; otherwise only a
                // generic header is shown.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs the feature switch and a device with telephony.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // The adapter adds its actions, with a flag saying whether this row is the current
            // track of the list the service is playing; item may be null here.
            PlaylistAdapter.addItemActions(menu, position, item, isPlayingPlaylist() && playlist.isCurrentIndex(position));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // The scroll position and playback state are saved each time the activity leaves the
        // foreground, so refreshList can scroll back to the saved row.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * If the refresh menu item exists, its action view is expanded now; otherwise the request is
     * remembered in progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean progress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progress = false;
        }

        progressWhenReady = progress;
    }

    /**
     * Collapses the refresh action view if present and clears any remembered request, so a later
     * menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Sends an expand request for the built-in track arrays. An empty playlist with this screen's
     * key, modes and owner class is given to the manager through its static setter before the
     * service starts. The answer is PLAYLIST_EXPANDED or an ERROR broadcast, and both stop the
     * refresh animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivomex.laguthomasarya.Audio559164.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio559164_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio559164/playlist_1000738_622418_559164";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio559164_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILES_RES_ID", TRACK_FILES_ARRAY_RES_ID);
        intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.TITLES_RES_ID", TRACK_TITLES_ARRAY_RES_ID);
        intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                TRACK_DESCRIPTIONS_ARRAY_RES_ID);
        intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                TRACK_TYPES_ARRAY_RES_ID);
        intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager is asked to save the list after expanding, so the next start can load it
        // from the file.
        intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the adapter, creating the adapter the first time. It then
     * starts a cache sync, scrolls to the saved row, and, when the service is present, handles a
     * pending auto-play or refresh.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio559164));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();

        // Mode 0 is the private mode; this is the same activity preferences file that
        // savePlaybackState writes "listIndex" to, separate from the named file that holds the
        // shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean differentList = !playlist.isSamePlaylist(audioService.getPlaylist());

                    // Playback starts only if the service is stopped, or paused on a different
                    // list, so a list the service is already playing or pausing is not restarted.
                    if (audioService.isStopped() || (audioService.isPaused() && differentList)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if (needsRefresh) {
                    boolean differentList = !playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && differentList)) {
                        playTrack(0);
                    }
                } else {
                    // Returning here skips clearing needsRefresh, which only happens after one of
                    // the two play branches above.
                    return;
                }

                needsRefresh = false;
            }
        }
    }


    /**
     * Brings the playlist's cache records into line once both the list and the cache service are
     * there.
     */
    private void startCacheSync() {
        // A new task is created on each call with both the playlist and the cache service present;
        // it gets its activity reference before execute because doInBackground reads everything
        // through it.
        if (playlist != null && cacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * The current-time label is looked up once and reused; it is set to null only when the
     * activity is recreated.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing, so it can still be saved and compared
        // later.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The seek bar is looked up again on every call. When the service is on this list, it is
     * enabled and filled from the service; otherwise everything is reset to "0:00", the no_track
     * title and idle buttons. In both cases the adapter rows are refreshed in the reset branch.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when none is showing or it shows
                    // no_track, so an error or now-playing text already on screen is kept.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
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
                        // Starts the once-a-second poller that keeps the seek bar and time label
                        // moving during playback.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only when the service is playing this list; the time
                // label follows the drag whenever the service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                // Stops any pause blink so the time label ends up visible.
                stopTitleBlink();

                // recyclerView is assigned in onCreate before any call path can reach here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The blink is stopped only once the time label is known; the label is then forced visible,
     * because the blink could have left it hidden.
     */
    private void stopTitleBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True whenever the service's list matches this one by isSamePlaylist, whether the service is
     * playing, paused or stopped.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private SharedPreferences getActivityPreferences() {
        // A fixed named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
        // activity preferences used for the list scroll and track state.
        return getSharedPreferences("com.mivomex.laguthomasarya.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * -1 means "derive": the active color becomes the contrast of the toolbar theme's background,
     * and the inactive color a muted mix of that background and the active color. If the theme
     * attribute resolves to 0, both colors keep the active value. The controls are then tinted.
     */
    private void applyToolbarColors(int activeColor) {
        if (activeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, toolbarTheme));
                this.activeColor = activeColor;
            }
        } else {
            this.activeColor = activeColor;
        }

        inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getMutedColor(
                    ThemeUtils.getBackgroundColor(this, toolbarTheme),
                    this.activeColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int poletteColor, int customToolbarColor) {
        // -1 means no palette color; otherwise the music controls strip takes it as background
        // before the control colors are applied.
        if (poletteColor != -1) {
            toolbarColor = poletteColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(customToolbarColor);
    }

    /**
     * The pending fields are stored first because the rationale dialog and the permission callback
     * read them later. With storage permission already granted, the request runs at once and the
     * pending state is cleared; otherwise a rationale dialog or a direct permission request
     * follows, and onRequestPermissionsResult finishes the work.
     */
    private void requestSoundPermission(int requestCode, int soundType) {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // Execute action immediately
            switch (requestCode) {
                case 1:
                    // soundType here holds the track position, and it is passed as setAsSound's
                    // position argument.
                    setAsSound(soundType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(soundType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear state
            pendingRequestCode = -1;
            pendingSoundType = -1;
        } else {
            // Check if we need to show a rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a message and try again
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio559164.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        });
            } else {
                // Request permission immediately
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * Asks the user first, then opens the system write-settings screen with request code 50;
     * onActivityResult picks up from the pending fields and moves on to the storage permission
     * step.
     */
    private void requestWriteSettingsThenSet(int requestCode, int soundType) {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The URI names this app's package so the settings screen opens on
                                // this app's entry.
                                i.setData(Uri.parse("package:com.mivomex.laguthomasarya"));
                                startActivityForResult(i, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean result = true;

        // Before API level 23 there is no runtime write-settings permission, so the result stays
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean isPhoneCapable() {
        // A missing TelephonyManager counts as capable; only a reported PHONE_TYPE_NONE makes this
        // false.
        boolean result = true;
        final TelephonyManager telManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            if (telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Each failed check (storage not mounted, no playlist, invalid or missing item, live stream,
     * ringtone on a device without telephony) shows its own long toast. Only when all pass is
     * SetRingtoneService started with the item, the playlist folder and the sound type.
     */
    private void setAsSound(int position, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        // Cannot set a live stream as a sound
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneCapable() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                            // Cannot set ringtone on a device without telephony
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivomex.laguthomasarya.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivomex.laguthomasarya.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivomex.laguthomasarya.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(intent);
                        }
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private boolean isNewHtml(String html) {
        // True for any non-null string other than lastBadHtml; while lastBadHtml is null, every
        // non-null URI counts as new.
        return html != null && !html.equals(lastBadHtml);
    }

    // Passes the loaded playlist to the audio service, keeping the current track.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist does not match this one and is a different list altogether,
        // the method returns and the service keeps its own list. If it is the same list, the
        // current track is carried over before the new list is handed to the service.
        if (audioService != null && newPlaylist != null) {
            // Get the current playlist
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.reset();
                // Both callers assign the playlist field just before the call, so this compares
                // the service's list with the newly loaded one.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Put the current playlist track index back.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's index is trusted only if its item is the service's
                    // current item. For example, if index 3 holds another track, the current item
                    // is looked up in the new list, first as an item and then by URI.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // A track that cannot be found leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied so the new list reports the same player
                // state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    void showTrackInfo(AudioItem item, AudioResult metadata) {
        // The task and pending item are cleared first, so a later dialog cancel or recreation does
        // not try to restart this fetch.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            // The dialog work is posted to the main-thread handler because this method can be
            // called from a fetch callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String info;
                    // Metadata is used only when non-null and not the same object as
                    // AudioResult.empty(); otherwise only the item's title and description are
                    // shown.
                    if (metadata != null && metadata != AudioResult.empty()) {
                        String eol = System.getProperty("line.separator");
                        // A non-empty song title is put under the item title with a blank line
                        // between them, for example "Radio X", blank line, "Track".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The stream section is built as status, current and unique listeners,
                        // peak, maximum and bitrate lines, joined by the platform line separator.
                        info = getString(metadata.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + eol;
                        info += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners) + eol;
                        info += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + eol;
                        info += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + eol;
                        info += getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        info = "";
                    }

                    trackInfoShoutcast = info;
                    // Artist, album and year are cleared so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // onPrepareDialog fills the dialog from the fields set above, so they must all
                    // be assigned before this call.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The index is stored on the playlist, but the item is looked up through the adapter, so
     * nothing plays until refreshList has created it. With a service and an item, the playlist is
     * handed over, a play intent with the track index is sent, and the UI is refreshed or a bind
     * started.
     */
    private void playTrack(int position) {
        // Store the index
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Find the audio playlist item
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null) {
            // Start the service
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivomex.laguthomasarya.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached title view makes the next refresh look it up again.
                titleView = null;

                // If not bound yet, the bind's connection callback refreshes the UI; otherwise it
                // is refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Ids used with showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
     * them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog's inflated view is kept in trackInfoView so onPrepareDialog and
        // onSaveInstanceState can reach its child views; OK and cancel both clear
        // showingTrackInfo.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // An indeterminate progress dialog shown while metadata is fetched; cancelling it
                // aborts the running fetch.
                ProgressDialog dialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                dialog.setMessage(message);
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel the request for track info
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;
                            // removeDialog drops the cached dialog, so the next showDialog builds
                            // a new one.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    // Shows a section of the track info dialog if it has text, hides it otherwise.
    private void bindTrackInfoSection(int headingId, int lineId, int textId, String text) {
        // trackInfoView must already be inflated; the only caller checks this. Heading, divider
        // and text are shown or hidden together, and any of them missing from the layout is
        // skipped.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        if (text != null && text.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // This runs on every showDialog, so the dialog content is refilled from the fields each
        // time rather than only when it is first created.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Fields are copied into the views only while showingTrackInfo is set and the view has
            // been inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title is replaced by the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                bindTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                bindTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                bindTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                bindTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                        trackInfoShoutcast);

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the previous scroll position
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the fetch for the item stored by the context menu or restored from the saved
            // state. Without an item the progress dialog is dismissed and the user told there is no info.
            final AudioItem item = pendingTrackInfoItem;
            // Live streams fetch their metadata unless their URI equals lastBadHtml, in which case
            // the info dialog opens with empty stream data. Other items use AssetMetadataTask for
            // assets and StreamInfoFetchTask otherwise, each reporting through its callback.
            if (item != null) {
                if (item.source.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        Dialogs.AudioCallback processor = new Audio559164$16(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(processor);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, AudioResult.empty());
                    return;
                }

                pendingTrackInfoItem = item;
                TrackInfoCallback processor = new Audio559164$17(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(processor);
                    trackInfoTask = task;
                    try {
                        String location = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // The asset path is the playlist folder joined with the item URI when a
                        // folder is set; for example, folder "audio" and URI "a.mp3" give
                        // "audio/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + location : location;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio559164$18(this, item));
                        }
                    }
                    return;
                }

                StreamInfoFetchTask task = new StreamInfoFetchTask(processor);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            if (handler != null) {
                handler.post(new Audio559164$19(this));
            }
        }
    }

    /**
     * Runs only once the layout manager exists. A missing fully visible row (-1) is stored as row
     * 0, and the player state name and current track index are stored with it.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", position);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Brings the cache service's entries in line with the files on disk and with the player state
     * for each playlist item. When a service exists, it also marks the active item as streaming,
     * playing or paused, stops stale playing entries and starts queued downloads. The activity
     * field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio559164 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // The file check below counts a file as present only when cleanup is enabled, the
                // entry has a file name, and the file exists at the cache service's path.
                final boolean cleanupEnabled = CacheSettings.isEnabled();
                final boolean queueEnabled = CacheSettings.isDownloadEnabled();

                if (activity.audioService != null) {
                    boolean provideAudioInfo = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead
                    // of the current item.
                    AudioItem audioItem = provideAudioInfo ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; ++i) {
                        // The cancel flag is checked for each item, so the cancel from onStop ends
                        // the loop early.
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String key = playlistItem.uri;

                            // If the cache item says the file was saved, but it
                            // no longer exists, update the cache to match the
                            // file system state.
                            boolean isActive = playlistItem.isSameAs(audioItem);
                            if (activity.cacheService.hasEntry(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                // An entry flagged as downloaded whose file is missing has that
                                // flag cleared.
                                if (cacheItem.downloaded) {
                                    boolean exists = cleanupEnabled && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!exists) {
                                        // The file no longer exists
                                        activity.cacheService.setDownloaded(key, false);
                                        cacheChanged = true;
                                    }
                                } else {
                                    // An entry with DOWNLOADED state but no downloaded flag is
                                    // reset to NONE when its file is missing, or given the flag
                                    // when the file is there.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = cleanupEnabled && activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                        if (!exists) {
                                            // The file no longer exists
                                            activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                        } else {
                                            // It was downloaded
                                            activity.cacheService.setDownloaded(key, true);
                                        }
                                        cacheChanged = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // A QUEUED entry starts a download when downloads are enabled and
                                // the item is cacheable and not a live stream.
                                if (queueEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.source.isLiveStream()) {
                                        // Download this file
                                        activity.cacheService.downloadFile(playlistItem.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current item is set to STOPPED.
                                    if (!provideAudioInfo || !isActive) {
                                        // The file is not playing any more
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // For the active item, the service state decides the entry state; when
                            // it is neither playing nor paused, the entry is left unchanged and
                            // the loop moves on.
                            if (provideAudioInfo && isActive) {
                                CacheItem.CacheState status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.cacheService.setStatus(key, status);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Detect situations where we have downloaded the file,
                    // but there is no file
                    int playlistSize = activity.playlist.size();

                    for (int i = 0; i < playlistSize; ++i) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = activity.playlist.getItem(i);

                        if (playlistItem != null) {
                            String key = playlistItem.uri;

                            if (activity.cacheService.hasEntry(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    boolean exists = cleanupEnabled && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!exists) {
                                        // The file no longer exists
                                        activity.cacheService.setDownloaded(key, false);
                                        cacheChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = cleanupEnabled && activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                        if (!exists) {
                                            // The file no longer exists
                                            activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                        } else {
                                            // It was downloaded
                                            activity.cacheService.setDownloaded(key, true);
                                        }
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The flag is boxed so it can be passed through the untyped AsyncTask result to
            // onPostExecute.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread; rows are redrawn only when the sync changed
            // something and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!this.isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service's playlist is this activity's, so events
            // from another screen's playback do not change this UI.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivomex.laguthomasarya.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivomex.laguthomasarya.extra.STATE");
                intent.getIntExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name, so the sender must supply a
                // valid PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing counts as playing for the buttons, shows the now-playing text and
                    // rewinds the position display.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is blanked only when it shows something other than no_track,
                        // so that placeholder stays in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Pausing shows the play button and starts the current-time blink, which
                    // Playing and Stopped cancel through stopTitleBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows, so each row's playing indicator follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivomex.laguthomasarya.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the service's units, which are the same units as the seek
                    // bar maximum set from getDuration.
                    int position = intent.getIntExtra("com.mivomex.laguthomasarya.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivomex.laguthomasarya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivomex.laguthomasarya.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. When the service is stopped and a real title is
                // showing, the title is blanked instead of replaced.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivomex.laguthomasarya.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivomex.laguthomasarya.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivomex.laguthomasarya.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivomex.laguthomasarya.Audio559164.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the field is replaced: the service counts as playing this
                // screen's list if it has no list or has the previous one, so it is given the new
                // list afterwards.
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio559164_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved back right away through the static handoff.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();
                    // Blinking is restarted if the service is paused on this list, as the
                    // connection callback does.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.mivomex.laguthomasarya.Audio559164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so one is built again from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivomex.laguthomasarya.Audio559164.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Retrieve the new playlist from the PlaylistManager
                Playlist expandedPlaylist = Audio559164_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh animation stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.mivomex.laguthomasarya.Audio559164.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.mivomex.laguthomasarya.Audio559164.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // This local shadows the statusText field; it holds the name of a PlaylistStatus
                // constant.
                String statusText = intent.getStringExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        // Only an expansion error needs UI work, namely stopping the refresh
                        // animation.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen. If permission was granted and a
        // request is pending, the storage permission step runs next; otherwise the pending request
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    requestSoundPermission(pendingRequestCode, pendingSoundType);
                }
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {

        if (v != null) {
            int id = v.getId();

            // Play hands this screen's list to the service and plays its current index, or index 0
            // when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivomex.laguthomasarya.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it is on this list; otherwise only the
                // local selection moves and the rows are redrawn, without starting playback.
                boolean playing = isPlayingPlaylist();
                if (playing) {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                boolean playing = isPlayingPlaylist();
                if (playing) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast with
                // the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu, and the group id selects
        // the action.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        // With write-settings permission available, the flow goes straight to the
                        // storage permission step; otherwise the user is first sent to the
                        // write-settings screen. A disabled feature falls through to break and the
                        // method still returns true.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestSoundPermission(1, position);
                            } else {
                                requestWriteSettingsThenSet(1, position);
                            }
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                requestSoundPermission(2, position);
                            } else {
                                requestWriteSettingsThenSet(2, position);
                            }
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                requestSoundPermission(3, position);
                            } else {
                                requestWriteSettingsThenSet(3, position);
                            }
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    // The share text comes from buildNowPlayingText; the app-name
                                    // fallback is used when it is empty.
                                    String text = buildNowPlayingText(audioItem);
                                    String message = text.length() == 0
                                            ? getString(R.string.listening_to, AppNameResolver.getAppName(this, appIconId))
                                            : text;
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    // Download-and-play wraps an AudioService play intent (track index, playlist
                    // id, manager prefix, optional title and a nested playlist-load PendingIntent)
                    // in a PendingIntent that fires after the download, then downloads through the
                    // bound cache service or a DOWNLOAD intent.
                    case 11:
                        // Download and play
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                // PendingIntents whose intents differ only in extras are treated
                                // as the same, so fresh request codes from IdGenerator keep each
                                // download's intents separate.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.mivomex.laguthomasarya.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.mivomex.laguthomasarya.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio559164_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivomex.laguthomasarya.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio559164_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                playIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                // A null PendingIntent means playback cannot be scheduled, so the
                                // user gets an error toast.
                                if (autoplayIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true, autoplayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.mivomex.laguthomasarya.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY_INTENT",
                                                autoplayIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;
                    case 12:
                        // Download
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            // A plain download uses the bound cache service when available and
                            // falls back to a DOWNLOAD intent with auto-play off.
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri);
                                    return true;
                                }
                                Intent downloadIntent = new Intent(
                                        "com.mivomex.laguthomasarya.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        break;
                    case 13:
                        // Cancelling a download needs the bound cache service; without it the
                        // selection is not handled here.
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        // Both adapter play actions start the chosen row.
                        playTrack(position);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    case 16:
                        // Pause
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break;
                    case 17:
                        // Stop
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break;
                    case 18:
                        // Restart from the beginning
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            // For the current track the service seeks to 0 and the stored progress
                            // is reset; for any other row only the stored progress is reset. Rows
                            // are then redrawn to show the change.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress2(playlist.getItemUri(position), 0);
                                }
                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress2(playlist.getItemUri(position), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    case 19:
                        // Delete the downloaded file
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // Deleting the downloaded file uses the bound cache service when
                                // available and a DELETE intent otherwise.
                                if (cacheService != null) {
                                    cacheService.deleteFile(audioItem.uri);
                                    return true;
                                }
                                Intent deleteIntent = new Intent(
                                        "com.mivomex.laguthomasarya.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI",
                                        audioItem.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // Group 6 stores the item and shows the progress dialog; onPrepareDialog then
                // picks up pendingTrackInfoItem and starts the fetch.
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.source.isLiveStream();
                    pendingTrackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(TITLE_RESOURCE_ID);

        // The controls stub is inflated before the buttons are looked up, because they come from
        // that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // Passing -1, the no-id value, lets the inflated view keep the id from its own layout
            // instead of taking a new one.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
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

        // The recycler and its layout manager are set up before any path that can call refreshList
        // below.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIconId == -1) {
            appIconId = AppNameResolver.getDefault(this);
        }

        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was in progress, which counts as getting track
            // info and forces a zero maximum age below.
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsRefresh = false;

        // If the manager is not busy, an expandable playlist is loaded from its file
        // asynchronously; otherwise the playlist is built at once from the resource arrays and
        // shown.
        if (!Audio559164_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, TRACK_TYPES_ARRAY_RES_ID, TRACK_FILES_ARRAY_RES_ID);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // For example, a fresh start with no dialog uses the 24-hour limit, while a
                // recreation during a track info fetch uses 0.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo
                        ? MAX_REFRESH_AGE_ON_START_MILLISECS : MAX_REFRESH_AGE_ON_USER_REQUEST_MILLISECS);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio559164/playlist_1000738_622418_559164";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, TRACK_FILES_ARRAY_RES_ID,
                        TRACK_TITLES_ARRAY_RES_ID, TRACK_DESCRIPTIONS_ARRAY_RES_ID, TRACK_TYPES_ARRAY_RES_ID);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is busy no new request is sent; the refresh flags are still worked
            // out on a fresh start, and the animation is shown if an expand is running.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, TRACK_TYPES_ARRAY_RES_ID,
                        TRACK_FILES_ARRAY_RES_ID);
            }
            if (Audio559164_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(3);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors derive its colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with the share icon, or removed when sharing
        // is off.
        if (shareMenuEnabled) {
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

        // The refresh item is kept only for expandable playlists, and a refresh requested before
        // the menu existed starts its animation now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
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
        // A running fetch is cancelled and the pending item dropped so no callback acts on a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        blinkHelper.stop();
        // The service reference is dropped without unbinding, since onStop already unbinds.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // restore it afterwards.
                savePlaybackState();

                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String message = "";
                // With a prepared service, the message is the now-playing text plus the URI of a
                // shareable current item; otherwise the playlist's current item is described; with
                // neither, the app-name message is used.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (!(title == null || title.length() <= 0 ||
                            title.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        if (currentTrack.isShareable()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += currentTrack.uri;
                        }
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppNameResolver.getAppName(this, appIconId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked submenu entries follow the stored shuffle and repeat modes each time the
        // menu is shown.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from requestSoundPermission, and pendingSoundType holds the track
        // position. The pending state is cleared for every code, whether or not permission was
        // granted.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, an EXPANDED status triggers a new expand, and a SAVED status
        // reloads the file with the 24-hour limit.
        if (playlistIsExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio559164_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_REFRESH_AGE_ON_START_MILLISECS);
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
        // Records that the instance is being kept across a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate, and the key names must stay the same in
        // both places.
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog view, so a recreated dialog can scroll
        // back to it.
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);

        // Binding uses the START action; the connection callback fills audioService and reconciles
        // playlists.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivomex.laguthomasarya.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null, and onStop nulls them, so
        // restarts do not register duplicates.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivomex.laguthomasarya.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivomex.laguthomasarya.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivomex.laguthomasarya.Audio559164.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivomex.laguthomasarya.Audio559164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivomex.laguthomasarya.Audio559164.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivomex.laguthomasarya.Audio559164.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivomex.laguthomasarya.Audio559164.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the idle player state until the service connects and the UI is refreshed again.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding, to
        // avoid overlapping writes to the same file.
        if (playlistIsExpandable && !Audio559164_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling the sync makes its loop stop and its result be ignored.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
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

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title and seek bar are dropped so the next start looks them up again, and the
        // refresh animation is stopped.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
