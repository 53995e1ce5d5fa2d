/*
 * Shows one fixed audio playlist as a scrollable list with play, pause, skip, seek, shuffle and
 * repeat controls, and drives playback through a bound AudioService while a bound
 * AudioCacheService keeps track of downloaded copies. The list is either built at once from
 * resource arrays or requested from the Audio559169_PlaylistManager service, which answers through
 * local broadcasts caught by PlaylistManagerReceiver, while AudioServiceReceiver keeps the
 * controls in step with playback. onStart binds both services and registers the receivers and
 * onStop undoes all of it, so service fields may be null whenever code runs outside that window.
 * Row context menus lead to ringtone, notification and alarm assignment behind a two-stage
 * permission flow, to sharing, to a track info dialog fed by background fetch tasks, and to cache
 * actions. Shuffle and repeat choices are stored in shared preferences and copied onto both the
 * screen's list and the service's list.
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
import android.graphics.Color;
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

public class Audio559169 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;

    // Top level parent
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    /**
     * Request code for the system write-settings screen; onActivityResult recognises the return by
     * this value alone.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. The first three are also passed as runtime permission request codes
     * in applySoundWithStorage, so onRequestPermissionsResult switches on the same numbers to know
     * which sound type to apply.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;

    /**
     * Groups for cache and playback row actions, dispatched in onContextItemSelected; that switch
     * also treats group 15 exactly like GROUP_PLAY.
     */
    private static final int GROUP_DOWNLOAD = 11;
    private static final int GROUP_DOWNLOAD_QUEUE = 12;
    private static final int GROUP_CANCEL = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_CLEAR_POSITION = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     * DIALOG_GETTING_TRACK_INFO is the progress dialog shown while a fetch runs, and
     * DIALOG_TRACK_INFO replaces it with the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Stays -1 until onCreate resolves a default through AppNameResolver; the app name it leads to
     * is the fallback text for shares.
     */
    int appNameRes = -1;
    private int swatchColor;
    /**
     * Sound type and row remembered while the user is away in a permission dialog or the settings
     * screen. -1 in both means nothing is pending, and every decline, cancel or completion puts
     * them back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    /**
     * Copy of the last title text, kept even when the title view can't be found. It is compared
     * with the no_track string to tell whether a real title is showing, and it is saved across
     * recreation.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Color.WHITE is 0xFFFFFFFF, so masking with 0xDFFFFFFF leaves white with alpha 0xDF. Both
     * colors keep that value until applyThemeColors sets them from the theme or the toolbar
     * swatch.
     */
    private int activeColor = Color.WHITE & 0xDFFFFFFF;
    private int inactiveColor = Color.WHITE & 0xDFFFFFFF;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBound is true only between onServiceConnected and an unbind or disconnect, while
     * bindRequested is set as soon as bindService is called, so onStart doesn't issue a second
     * bind while the first is still pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private ServiceConnection audioConnection;
    /**
     * Set by cacheConnection and cleared by onStop or a disconnect; onStart binds only while it is
     * false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheBinding cacheBinding;
    private ServiceConnection cacheConnection;
    /**
     * Toggles for the row menu entries: onCreateItemContextMenu adds an entry, and
     * onContextItemSelected acts on it, only while its flag is set.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share item is pinned to the toolbar with its icon; otherwise it is removed
     * from the menu.
     */
    private boolean shareInActionBar = true;
    /**
     * Created in the constructor with no looper argument, so it posts to the looper of the thread
     * building the activity. showTrackInfo and the dialog error paths use it to move work onto
     * that thread.
     */
    private final Handler handler;
    /**
     * Repeats blinkRunner to flash the current time while playback of this list is paused;
     * stopBlink ends it and forces the text visible again.
     */
    private BlinkTimer blinkTimer;
    private boolean blinkVisible = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist currentPlaylist;
    /**
     * playFirstPending asks for track 0 to start once both a list and a service exist, and
     * autoPlayTrack asks for a given row, with -1 meaning none. autoPlayTrack wins when both are
     * set, and each is cleared once used.
     */
    private boolean playFirstPending;
    /**
     * True when the track resources call for expansion by the playlist manager rather than a
     * direct build; it decides whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    private int autoPlayTrack;
    private int displayRotation = -1;
    private View infoView;
    /**
     * Refresh menu item; null until the menu exists, and also null when the list isn't expandable.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation request made before refreshItem existed, so onCreateOptionsMenu
     * can replay it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the menu. It is set for expandable lists and saved across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * Track whose info is wanted. Non-null means a fetch is requested or running, and
     * onSaveInstanceState stores it so that onCreate knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * True while the info dialog is meant to be visible; its OK button and cancel clear it.
     * Together with the trackInfo strings below, it lets the dialog be refilled after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Set when the instance is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog. onSaveInstanceState captures it, onPrepareDialog reapplies
     * it, and showTrackInfo resets it to 0 for each new track.
     */
    int infoScrollY;
    /**
     * The running metadata task, kept so that dialog cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile, so a write from any thread is seen by others. differsFromLastBad compares
     * stream URLs with it to skip the metadata fetch, and it is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * The latest cache sync task, kept so that onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Each run flips the current time view between visible and invisible, and BlinkTimer decides
     * how often that happens. Nothing happens until the view has been looked up.
     */
    private Runnable blinkRunner = new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    };
    /**
     * Moves the seek bar and elapsed time to the service's position, then reposts itself on the
     * seek bar one second later for as long as the service reports playing. Once playback stops
     * the chain ends, so refreshPlaybackState has to post it again when playing resumes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // onStop nulls seekBar, so a run already queued returns here and the chain ends.
            if (audioService == null || seekBar == null) {
                return;
            }

            int position = audioService.getCurrentPosition();
            // -1 from getCurrentPosition means there is no position, and the label then shows
            // 0:00.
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
    };

    /**
     * Both ServiceConnections and the blink timer are built here, before onCreate, so onStart can
     * bind at once. autoPlayTrack starts at -1, meaning no row is waiting to auto-play.
     */
    public Audio559169() {
        super();
        handler = new Handler();
        autoPlayTrack = -1;
        audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The binder hands the service out through serviceRef, and get() may give null.
                // That is why the checks below test audioService for null rather than relying on
                // serviceBound.
                ServiceBinder binder = (ServiceBinder) service;
                audioService = (AudioService) binder.serviceRef.get();
                serviceBound = true;
                // The controls are redrawn first, so they match the service before any list
                // handover.
                refreshPlaybackState();
                // A service that is already paused on this list restarts the blinking time
                // display, which a fresh activity would otherwise not show.
                if (audioService != null && isPlayingThisList() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
                // Three cases. A service with no tracks is handed this screen's list without
                // auto-play. A service holding an equivalent list keeps its own instance, which
                // this screen and its adapter adopt so that both show the service's current index
                // and state. A service on some other list is left alone.
                if (currentPlaylist != null && audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.size() == 0) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else if (currentPlaylist.isSamePlaylist(serviceList)) {
                        currentPlaylist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                    // A row requested by the launching intent wins over playFirstPending. Both are
                    // cleared after one attempt, so a reconnection won't restart playback.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstPending = false;
                    } else {
                        if (playFirstPending) {
                            playTrack(0);
                            playFirstPending = false;
                        }
                    }
                }
                // The indicators are read back from preferences, not from the service, so the
                // stored choice is what shows.
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                updateShuffleIndicator(shuffleMode);
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                updateRepeatIndicator(repeatMode);
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                // switchTo selects the shared cache file before mergeAndDelete folds in this
                // screen's own file, and the sync is started only after both calls.
                cacheService = (AudioCacheService) binder.serviceRef.get();
                cacheBound = true;
                cacheService.switchTo("audio_cache.dat");
                cacheService.mergeAndDelete("Audio559169_cache.dat");
                startCacheSync();
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // cacheBinding is dropped along with the flag, while cacheService keeps its
                // reference.
                cacheBound = false;
                cacheBinding = null;
            }
        };
        blinkTimer = new BlinkTimer(blinkRunner);
    }

    /**
     * Builds the share line for one track. With a title, any present fields follow in brackets in
     * album, artist, year order, and the URI follows after a space if the track is shareable:
     * title Song with artist A and year 1999 but no album gives Song (A, 1999). Without a title
     * only the URI is used. The result is always wrapped in listening_to, even for a null item,
     * where the argument is empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Each part gets a comma only when a part comes before it, so missing fields never
                // leave stray commas or empty brackets.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                String url = "";
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        url = " ";
                    }
                    url += item.uri;
                }
                nowPlaying = title + url;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Used when this app can't write system settings. The pending type and row are stored first;
     * OK then opens the system write-settings screen for this package, and the answer returns
     * through onActivityResult with REQUEST_WRITE_SETTINGS. Cancel, the back key or a tap outside
     * drop the request.
     */
    private void setSoundWithSettings(int type, int index) {
        pendingPermissionType = type;
        pendingItemIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonId) {
                switch (buttonId) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: scheme points the settings screen at this application's own
                        // entry.
                        intent.setData(Uri.parse("package:com.mivomex.laguthomasarya"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(message, buttonListener, cancelListener);
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so only newer versions
     * need the runtime check.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Second stage of setting a sound, which needs permission to write to external storage.
     * Without it, the pending GROUP_ value becomes the request code and the method returns with
     * the pending fields still set for onRequestPermissionsResult; the positive button on the
     * explanation dialog makes the same request. With the permission already granted, the group is
     * mapped to a RingtoneManager type and applied at once, and the pending state is cleared.
     */
    private void applySoundWithStorage(int type, int index) {
        pendingPermissionType = type;
        pendingItemIndex = index;
        boolean readPermission = true;
        // Start by requesting storage permission if needed
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            readPermission = false;
        }
        if (!readPermission) {
            // shouldShowRequestPermissionRationale is true after an earlier plain denial, so the
            // user sees the explanation first; otherwise the system prompt appears directly.
            boolean alreadyAsked = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (alreadyAsked) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio559169.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(message, buttonListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
            }
            return;
        }
        // Groups other than the three sound types do nothing here.
        switch (type) {
            case GROUP_ALARM:
                applySound(index, RingtoneManager.TYPE_ALARM);
                break;
            case GROUP_NOTIFICATION:
                applySound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case GROUP_RINGTONE:
                applySound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * statusText is updated even if the view lookup fails, so the text still reaches
     * onSaveInstanceState. The view is cached after the first lookup, and both playTrack and
     * onStop clear that cache.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Looked up on first use and then cached. A failed lookup leaves the text unset and is retried
     * on the next call.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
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
     * The blink may have stopped during the invisible phase, so the view is forced visible after
     * the timer stops. Before the view is first looked up there is nothing to restore.
     */
    private void stopBlink() {
        if (blinkTimer == null || currentTimeView == null) {
            return;
        }
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Only one of play and pause shows. Pause appears only when playing is true and the service is
     * on this list, so a service playing another list leaves this screen showing play.
     */
    private void updateControls(boolean playing) {
        boolean showPause = playing && isPlayingThisList();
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise it checks for
     * the file at the path the cache service maps the name to. CacheSyncTask calls this from its
     * background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Brings the list's cache records into line once both the list and the cache service are
     * there.
     */
    private void startCacheSync() {
        // Called both from refreshAdapter and from the cache service connection, so whichever
        // comes last actually starts the task. owner is set before execute because doInBackground
        // reads every field through it.
        if (currentPlaylist != null && cacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Prepares a newly loaded list to replace the one the service holds. When the service's list
     * doesn't match the screen's list but is the same playlist as the new one, the current track
     * is carried over. If the service holds an unrelated list, the method returns without touching
     * the service. Otherwise the service's player state is copied onto the new list, and the list
     * is handed over with startPosition 0.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches((Object) currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service list's index is 3, but the item there is no longer the
                    // service's current item. The current item is then searched for in the new
                    // list, first as an item and then by URI; if it is found at 5, 5 becomes the
                    // new list's current index. A null current item gives -1, which isValidIndex
                    // rejects.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Whenever the service already has a list and the method hasn't returned early,
                // its playback state is copied onto the new list.
                playlist.playerState = audioService.getState();
            }
            // Also reached when the service had no list at all, so an empty service simply takes
            // the new one.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Runs each time a managed dialog is about to show. For the info dialog it fills the inflated
     * infoView from the trackInfo fields; for the progress dialog it starts the fetch that will
     * later fill those fields. Because the fetch starts here, every showDialog of the progress
     * dialog launches a new task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each optional section (artist, album, year, stream details, description) hides
                // its heading, divider and text together when its field is null or empty, so no
                // empty headings show. The title always shows, with track_has_no_title as the
                // fallback.
                if (showingTrackInfo && infoView != null) {
                    TextView textView;
                    View heading;
                    View line;
                    textView = (TextView) infoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    heading = infoView.findViewById(R.id.artist_heading);
                    line = infoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) infoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    heading = infoView.findViewById(R.id.album_heading);
                    line = infoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) infoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    heading = infoView.findViewById(R.id.year_heading);
                    line = infoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) infoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    heading = infoView.findViewById(R.id.shoutcast_heading);
                    line = infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    heading = infoView.findViewById(R.id.description_heading);
                    line = infoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) infoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // Posted to the scroll view's queue, so the saved offset is applied
                            // after the new text has been set.
                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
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
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // trackInfoItem is set by the context menu, or restored from the saved state,
                // before this dialog is shown.
                if (trackInfoItem != null) {
                    AudioItem item = trackInfoItem;
                    if (item.source.isLiveStream()) {
                        // Get metadata for streaming URL
                        if (differsFromLastBad(item.uri)) {
                            // Only a URL that differs from lastBadHtml is fetched. The task
                            // reports to a listener built from this activity and the item.
                            trackInfoItem = item;
                            Dialogs.AudioCallback listener = new Audio559169$16(this, item);
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // Show dialog without metadata
                            AudioResult metadata = AudioResult.empty();
                            showTrackInfo(item, metadata);
                        }
                    } else {
                        // Read metadata for a local file
                        trackInfoItem = item;
                        // Items inside the app's assets are opened through an AssetFileDescriptor,
                        // and all other local items go to StreamInfoFetchTask by URI.
                        TrackInfoCallback listener = new Audio559169$17(this, item);
                        // Check whether file is in assets
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            trackInfoTask = task;
                            try {
                                String fileName = item.uri;
                                // The playlist's folder is prefixed when set: folder music and uri
                                // a.mp3 open music/a.mp3.
                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    Audio559169$18 runnable = new Audio559169$18(this, item);
                                    handler.post(runnable);
                                }
                            }
                        } else {
                            StreamInfoFetchTask task = new StreamInfoFetchTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no track to fetch, an Audio559169$19 runnable is posted instead.
                    if (handler != null) {
                        Audio559169$19 runnable = new Audio559169$19(this);
                        handler.post(runnable);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Always gives audio_event.
     */
    private static String getAnalyticsEvent() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Asks the playlist manager service to rebuild the list from the track resource arrays and
     * save it to Audio559169_playlist.json. The seed Playlist carries the list key, current modes
     * and owner class, and it is registered through the static setCurrentPlaylist before
     * startService, so it is in place when the intent is handled. The answer comes back as
     * PLAYLIST_EXPANDED or ERROR, and either can stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivomex.laguthomasarya.Audio559169.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio559169_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.key = "Audio559169/playlist_1000738_622418_559169";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleModeSetting();
        playlistBuilder.repeatMode = getRepeatModeSetting();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Playlist playlist = playlistBuilder.build();
        Audio559169_PlaylistManager.setCurrentPlaylist(playlist);
        // Only the resource ids travel in the intent, not the array contents.
        intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio559169_track_files);
        intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio559169_track_titles);
        intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio559169_track_descriptions);
        intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio559169_track_types);
        intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", "Audio559169_playlist.json");
        intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. The list then
     * scrolls back to the row saved by saveListState, defaulting to 0. Pending autoplay starts
     * only if the service is stopped, or is paused on a different list. The request is consumed
     * either way, so it never fires twice. Without a bound service the pending flags are left for
     * onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter receives this activity as context and as both listener interfaces it
        // implements. Once created, it is only given each new list.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio559169);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        startCacheSync();
        // getPreferences is this activity's private file, separate from the modes file behind
        // getPrefs, and saveListState writes the row index read here.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (playFirstPending) {
                    boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
            }
            playFirstPending = false;
        }
    }

    /**
     * The file name is fixed rather than taken from this class, so every screen opening it shares
     * the same shuffle and repeat settings.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = null;
        prefs = getSharedPreferences("com.mivomex.laguthomasarya.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * The stored name wins, and OFF is the default when nothing is stored. The fallback to the
     * list, then the service, then OFF runs only when no preferences object comes back. A stored
     * name that isn't a RepeatMode makes valueOf throw IllegalArgumentException instead of falling
     * back.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                return currentPlaylist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same order as getRepeatModeSetting, with SEQUENTIAL as both the default and the last
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                return currentPlaylist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Records the first fully visible row, so refreshAdapter can scroll back to it, plus the
     * list's player state and current index. NO_POSITION, as with an empty list, is stored as 0.
     * commit writes synchronously, so the values are on disk before onPause returns.
     */
    private void saveListState() {
        // Save currently selected track and player state
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Uses isSamePlaylist(), not identity. An equivalent list held by the service counts as this list.
     */
    private boolean isPlayingThisList() {
        return (audioService != null
                && currentPlaylist != null
                && currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Counts the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; with no
     * TelephonyManager the answer stays true. The ringtone menu entry and ringtone assignment both
     * depend on it.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Expands the refresh item's action view if the menu already exists. Otherwise
     * startProgressWhenReady is left true, so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean startAnimationAfterDelay = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startAnimationAfterDelay = false;
        }
        startProgressWhenReady = startAnimationAfterDelay;
    }

    /**
     * Also clears any deferred request, so a menu built later won't start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Redraws seek bar, times, title and play or pause from the service; the seek bar is looked up
     * again each time because onStop clears it. With the service on this list and prepared, the
     * maximum becomes the duration, both time labels are set, and progressUpdater restarts while
     * playing. Otherwise every control is reset to the idle state and the rows redraw.
     * recyclerView must already be set, so this only works after onCreate.
     */
    private void refreshPlaybackState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisList()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    boolean unknownTrack = (statusText == null) || (statusText.equals(getString(R.string.no_track)));
                    // playTrack clears titleView, which makes this branch take the service's
                    // now-playing text after a new track starts. Otherwise the title changes only
                    // while it shows no_track.
                    if (titleView == null || unknownTrack) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    String trackTime = "";
                    // The same local holds the position here and the duration again below; -1 from
                    // either shows 0:00.
                    duration = audioService.getCurrentPosition();
                    if (duration != -1) {
                        seekBar.setProgress(duration);
                        trackTime = TimeFormatter.format(duration);
                    } else {
                        seekBar.setProgress(0);
                        trackTime = "0:00";
                    }
                    setCurrentTime(trackTime);
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        trackTime = TimeFormatter.format(duration);
                    } else {
                        trackTime = "0:00";
                    }
                    setTotalTime(trackTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each call. A user drag seeks the service only
                // while it plays this list, but the elapsed label follows the thumb whenever a
                // service reference exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisList()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                boolean isPlaying = audioService.isPlaying();
                updateControls(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active, while SEQUENTIAL resets the shuffle
     * icon with the inactive tint. A null mode makes the enum switch throw NullPointerException.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            int color = inactiveColor;
            switch (mode) {
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Each repeat mode picks its icon and tint: ONE_TRACK shows the repeat-one icon, ALL_TRACKS
     * and OFF show the plain repeat icon, and only OFF is tinted inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int color = inactiveColor;
            switch (mode) {
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

                    color = activeColor;
                    break;
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the screen's list and to the service's list, stores it under
     * PLAYLIST_MODE, and shows the message if one is given. Choosing SHUFFLE reorders the screen's
     * list. The service's list, which may be the very same object after onServiceConnected adopts
     * it, is shuffled again only when hasSameOrder reports an order different from the screen's.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist currentServicePlaylist = null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        if (audioService != null) {
            currentServicePlaylist = audioService.getPlaylist();
        }
        if (currentServicePlaylist != null) {
            currentServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (currentPlaylist != null) {
                    if (!currentServicePlaylist.hasSameOrder(currentPlaylist)) {
                        currentServicePlaylist.shuffle();
                    }
                } else {
                    currentServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * The service is told through setRepeatMode, while the screen's list just gets the field set.
     * The mode is then stored under REPEAT_MODE, so getRepeatModeSetting returns it next time.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * A single Toast is created on first use and reused, with only its text changed, instead of
     * making a new toast for each message.
     */
    private void showMessage(String message) {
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
     * OK and Cancel share one listener and are told apart by the button id; the cancel listener
     * covers the back key and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Dialog d = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create();
        d.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Sets up the controls and the list and restores the track info state. The playlist then
        // comes one of three ways: a direct build from resource arrays, a load request to the
        // playlist manager, or, when the manager is already busy, its later broadcast. The
        // services are bound later, in onStart.
        setToolbarTitle(R.string.Audio559169_activity_title);
        // The controls are inflated from a ViewStub. setInflatedId(-1), the value of View.NO_ID,
        // lets the inflated root keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every transport and indicator button routes to onClick, which switches on the view id.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppNameResolver.getDefault(this);
        }

        // Saved values are read back under the same keys onSaveInstanceState writes, including the
        // LastBad7Html spelling. A saved trackInfoItem means a fetch was under way when the
        // previous instance went away.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The row to start automatically, or -1 when the intent asks for none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        // This screen starts its own load or build only when the playlist manager is idle.
        // Otherwise the loaded or expanded list arrives later through PlaylistManagerReceiver.
        if (!Audio559169_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio559169_track_types, R.array.Audio559169_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day in milliseconds: 24*60*60*1000 = 86,400,000, which fits in an int before
                // widening to long. 0 is passed instead when a track info dialog is showing or
                // being fetched.
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.key = "Audio559169/playlist_1000738_622418_559169";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio559169_track_files,
                        R.array.Audio559169_track_titles,
                        R.array.Audio559169_track_descriptions,
                        R.array.Audio559169_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleModeSetting();
                playlistBuilder.repeatMode = getRepeatModeSetting();
                playlistBuilder.ownerClassName = this.getClass().getName();
                currentPlaylist = playlistBuilder.build();
                refreshAdapter();
            }
        } else {
            // After recreation the restored flags are kept, while a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio559169_track_types, R.array.Audio559169_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio559169_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set this to indicate to Android to use the media volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive colors from the toolbar theme; onToolbarSwatchReady
        // may override them later.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Pins or removes the share item, and keeps the refresh item only when needRefreshAction
        // is set. A refresh requested before the menu existed is started now through
        // startProgressWhenReady.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored setting each time the menu opens. Any
        // shuffle mode other than SEQUENTIAL checks the on entry, and repeat falls back to the off
        // entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int id = getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        // Nothing to do
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides whether the base class also sees the item. The shuffle cases change the
        // mode but leave it false, so the item is passed on. The repeat cases count as handled
        // only when a list is present.
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // The text comes from the service when it has a prepared track: listening_to
                // around its now-playing text unless that text is empty or no_track, plus the
                // track URI after a space if the track is shareable. Failing that, the list's
                // current item is used. With no text at all, the app name fills listening_to.
                String shareMessage = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(Audio559169.this.getString(R.string.no_track))) {
                        shareMessage = Audio559169.this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        String url = "";
                        if (shareMessage.length() > 0) {
                            url = " ";
                        }
                        shareMessage = shareMessage + url + currentItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    shareMessage = getNowPlayingText(currentPlaylist.getCurrentItem());
                }
                String extraText = shareMessage;
                if (shareMessage.length() == 0) {
                    String appName = AppNameResolver.getAppName(this, appNameRes);
                    extraText = Audio559169.this.getString(R.string.listening_to, appName);
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, extraText);
                startActivity(share);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion, so refreshAdapter can return to
                // it when the expanded list arrives.
                handled = true;
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            boolean isHandled = super.onOptionsItemSelected(item);
            if (isHandled) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Row entries carry the row index as their item id and the action as their group id. Sound
        // actions first make sure of write-settings access, then storage permission. Cache actions
        // go straight to the bound cache service or, when it isn't bound, to an intent for
        // AudioCacheService. Stop, pause and clear-position act only on the row the service is
        // currently playing from this list.
        int itemId = item.getItemId();
        // -1 is not a row index, so such items go to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithStorage(GROUP_RINGTONE, itemId);
                    } else {
                        setSoundWithSettings(GROUP_RINGTONE, itemId);
                    }
                }
                break;
            case GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithStorage(GROUP_NOTIFICATION, itemId);
                    } else {
                        setSoundWithSettings(GROUP_NOTIFICATION, itemId);
                    }
                }
                break;
            case GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithStorage(GROUP_ALARM, itemId);
                    } else {
                        setSoundWithSettings(GROUP_ALARM, itemId);
                    }
                }
                break;
            case GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlaying = getNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                String appName = AppNameResolver.getAppName(this, appNameRes);
                                nowPlaying = Audio559169.this.getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case GROUP_TRACK_INFO:
                if (currentPlaylist != null) {
                    AudioItem item2 = currentPlaylist.getItem(itemId);
                    if (item2 != null) {
                        item2.source.isLiveStream();
                        // trackInfoItem must be set before showDialog, because onPrepareDialog
                        // reads it to start the fetch.
                        trackInfoItem = item2;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case GROUP_DOWNLOAD:
                if (currentPlaylist != null) {
                    AudioItem item2 = currentPlaylist.getItem(itemId);
                    if (item2 != null && item2.isCacheable() && !item2.source.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntents that differ only in their extras count as the same, so
                        // reusing a code could let one download's play intent stand in for
                        // another's.
                        int requestId = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String trackTitle = item2.title;
                        // This PLAY intent is not sent here. It is wrapped in a PendingIntent and
                        // given to the cache service with the download request, together with a
                        // PendingIntent that reloads the saved playlist.
                        Intent audioIntent = new Intent("com.mivomex.laguthomasarya.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("com.mivomex.laguthomasarya.extra.TRACK_INDEX", itemId);
                        audioIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            audioIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYLIST_ID", playlist.id);
                        }
                        audioIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYLIST_MANAGER_PREFIX", Audio559169_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            audioIntent.putExtra("com.mivomex.laguthomasarya.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio559169_PlaylistManager.createLoadIntent(this, "Audio559169_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        audioIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, audioIntent, 0);
                        if (pendingIntent != null) {
                            // Without a bound cache service the same request goes out as a
                            // DOWNLOAD intent with AUTOPLAY true and the wrapped play intent.
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivomex.laguthomasarya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case GROUP_DOWNLOAD_QUEUE:
                // Only queues the download: the unbound path sends AUTOPLAY false and no play
                // intent.
                if (currentPlaylist != null) {
                    AudioItem item2 = currentPlaylist.getItem(itemId);
                    if (item2 != null && item2.isCacheable() && !item2.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item2.uri);
                        } else {
                            // Let the cache service download the file without playing it
                            Intent intent = new Intent("com.mivomex.laguthomasarya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case GROUP_CANCEL:
                // Cancelling needs the bound cache service; without it the request is ignored.
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem item2 = currentPlaylist.getItem(itemId);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            case GROUP_DELETE:
                if (currentPlaylist != null) {
                    AudioItem item2 = currentPlaylist.getItem(itemId);
                    if (item2 != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(item2.uri);
                        } else {
                            Intent intent = new Intent("com.mivomex.laguthomasarya.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case GROUP_STOP:
                // Both the list equivalence and the current index must match, so stopping a row
                // other than the one playing does nothing.
                if (audioService != null && currentPlaylist != null) {
                    boolean isSameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    if (isSameList && currentPlaylist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                    }
                }
                break;
            case GROUP_PAUSE:
                if (audioService != null && currentPlaylist != null) {
                    boolean isSameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    if (isSameList && currentPlaylist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                    }
                }
                break;
            case GROUP_PLAY:
            // Group 15 is handled the same way as GROUP_PLAY.
            case 15:
                playTrack(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case GROUP_CLEAR_POSITION:
                // If the row is the one playing, the service also seeks to 0. Either way, a bound
                // cache service has the saved position for that URI set to 0, and the rows redraw
                // when anything changed.
                if (audioService != null && currentPlaylist != null) {
                    boolean seek = false;
                    boolean isSameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    if (isSameList && currentPlaylist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(currentPlaylist.getItemUri(itemId), 0);
                        }
                        seek = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(currentPlaylist.getItemUri(itemId), 0);
                        seek = true;
                    }
                    if (seek) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Known groups report the item as consumed even when their conditions skipped the action.
        return true;
    }

    /**
     * Asks the playlist manager to load the saved JSON file, sending maxAgeInMilliseconds as
     * MAX_AGE_MILLISECS. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent i = new Intent("com.mivomex.laguthomasarya.Audio559169.PlaylistManager.action.LOAD", null, this, Audio559169_PlaylistManager.class);
        i.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", "Audio559169_playlist.json");
        i.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(i);
    }

    /**
     * The list to save is handed over through the static setCurrentPlaylist before the SAVE intent
     * starts the service.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.mivomex.laguthomasarya.Audio559169.PlaylistManager.action.SAVE", null, this, Audio559169_PlaylistManager.class);
        intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", "Audio559169_playlist.json");
        Audio559169_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Marks the row as current on the screen's list first, so the list handed to the service
     * already points at it. Nothing starts unless the adapter has an item at that index and a
     * service reference exists. After the PLAY intent, titleView is cleared so the next refresh
     * takes the service's title. An unbound service is bound with the same intent and refreshes in
     * onServiceConnected; a bound one refreshes at once.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.mivomex.laguthomasarya.extra.TRACK_INDEX", index);
            startService(audioIntent);

            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackState();
            }
        }
    }

    private void applySound(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        // Checks run in order: external storage mounted, a list present, a valid row, not a live
        // stream, and for ringtones a device with telephony. Each failure shows its own toast. On
        // success the item, the list's folder and the RingtoneManager type go to
        // SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            AudioItem item = null;
            if (currentPlaylist != null) {
                if (currentPlaylist.isValidIndex(index)) {
                    item = currentPlaylist.getItem(index);
                }
                if (item != null) {
                    boolean isLive = item.source.isLiveStream();
                    if (isLive) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // Check whether it's ringtone type but running on a device without telephony
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Intent intent1 = new Intent(this, SetRingtoneService.class);
                            intent1.putExtra("com.mivomex.laguthomasarya.SetRingtoneService.AUDIO_ITEM", item);
                            intent1.putExtra("com.mivomex.laguthomasarya.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent1.putExtra("com.mivomex.laguthomasarya.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent1);
                        }
                    }
                } else {
                    // We couldn't get a valid item to apply
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                // Playlist is null
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            // Media is not available
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        // Only the three RingtoneManager types used in this class have a name; any other value
        // throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        // Every entry uses the row index as its item id, so onContextItemSelected can find the
        // track, while the group id picks the action. An invalid index adds nothing, and a null
        // item still gets the sound and share entries under a generic header.
        // PlaylistAdapter.addItemActions adds the remaining entries and is told whether this row
        // is the one the service is playing.
        AudioItem item = null;
        if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
            item = currentPlaylist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
            PlaylistAdapter.addItemActions(contextMenu, index, item, isPlayingThisList() && currentPlaylist.isCurrentIndex(index));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code isn't used; write access is checked again instead.
        // With access, the pending request moves on to the storage stage; without it, the request
        // is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    applySoundWithStorage(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes here are the GROUP_ values that applySoundWithStorage passed. A grant
        // goes straight to applySound with the remembered row. Every outcome, including other
        // request codes, clears the pending state afterwards.
        switch (requestCode) {
            case GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onStart() {
        // Binds both services and registers the three receivers with the local broadcast manager,
        // so only broadcasts from inside this app arrive. Each receiver field is null-checked so
        // that repeated starts don't register twice, and onStop mirrors this. refreshPlaybackState
        // runs last; before the service connects it shows the idle state, and onServiceConnected
        // redraws later.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // This START intent with player type 0 is passed to bindService, not startService, and
            // BIND_AUTO_CREATE creates the service if it isn't running.
            Intent audioIntent = new Intent("com.mivomex.laguthomasarya.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivomex.laguthomasarya.broadcast.STATE_CHANGED");
            filter.addAction("com.mivomex.laguthomasarya.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivomex.laguthomasarya.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivomex.laguthomasarya.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivomex.laguthomasarya.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivomex.laguthomasarya.Audio559169.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivomex.laguthomasarya.Audio559169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivomex.laguthomasarya.Audio559169.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivomex.laguthomasarya.Audio559169.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivomex.laguthomasarya.Audio559169.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and player state are saved on every pause.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        // An expandable list is saved unless the manager is already saving or expanding.
        // Everything onStart set up is then undone and the cached views are cleared; with seekBar
        // null, a queued progressUpdater run returns without rescheduling.
        super.onStop();
        if (playlistExpandable && !Audio559169_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }
        // Cancel the cache sync task in case it's running
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        // For expandable lists, the manager's stored status decides what happens: an expanded list
        // is expanded again, and a saved one is reloaded with a one-day age limit. Any other
        // status leaves the list as it is.
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio559169_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A running metadata task is cancelled and blinking stopped before the service reference
        // is dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each managed dialog is created once, and onPrepareDialog refills it every time it shows.
        // The info dialog keeps its inflated view in infoView for that purpose.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Closing by OK or by cancel clears showingTrackInfo, so the
                                // dialog isn't restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next request creates a fresh one. With no task running, the
                        // dialog is simply dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    void showTrackInfo(AudioItem ai, final AudioResult metadata) {
        // Clears the fetch state at once, so onSaveInstanceState stops saving a pending fetch. All
        // UI work then happens in a runnable posted to the handler, which lets a callback on
        // another thread deliver the result. The runnable removes the progress dialog, fills the
        // trackInfo fields and shows the info dialog.
        trackInfoTask = null;
        trackInfoItem = null;
        final AudioItem item = ai;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Get rid of the progress dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Only the exact instance returned by AudioResult.empty() counts as no
                    // metadata. Other metadata objects take the full branch even if empty.
                    if (metadata == null || metadata == AudioResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Build metadata string
                        String sep = System.getProperty("line.separator");
                        // Put title of both file and from stream
                        String streamTitle = "";
                        // The stream's song title is added two line separators below the track
                        // title when present, so Track and Song show as Track, a blank line, then
                        // Song.
                        if (metadata.getSongTitle().length() > 0) {
                            streamTitle = sep + sep + metadata.getSongTitle();
                        }
                        trackInfoTitle = item.title + streamTitle;
                        // online is treated as a flag: any nonzero value picks the online text.
                        String online = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String max = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String streamInfo = getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = online + sep + listeners + sep + peak + sep + max + sep + streamInfo;
                    }
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    infoScrollY = 0;
                    // Set flag indicating we should be showing track info, in case we get rotated
                    // then we can restore the dialog
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    private boolean differsFromLastBad(String url) {
        // False for a null URL; otherwise true unless the URL equals lastBadHtml, which is also
        // the result while lastBadHtml is still null.
        return (url != null && !url.equals(lastBadHtml));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onCreate reads back. The dialog's scroll offset is taken from the
        // live view only while the info dialog is showing, whereas the track info strings are
        // saved every time.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View v = infoView.findViewById(R.id.scrollview);
            if (v != null) {
                infoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained across a configuration change; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play:
                // Play hands the screen's list to the service and starts its current row, or row 0
                // when there is no list; startPosition 0 is set before the intent goes out.
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                    audioIntent.putExtra("com.mivomex.laguthomasarya.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
                    startService(audioIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;
            case R.id.prev:
                // When the service is on another list or none, prev and next only move this list's
                // selection and redraw the rows, without starting audio.
                if (isPlayingThisList()) {
                    Intent audioIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingThisList()) {
                    Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // The indicator toggles between SEQUENTIAL and SHUFFLE and reports the new state
                // in a toast.
                Playlist.ShuffleMode mode = getShuffleModeSetting();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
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
                break;
            default:
                // Not handled
                break;
        }
    }

    private void applyThemeColors(int primaryColor) {
        // -1 means derive: the active color becomes the contrast color of the toolbar theme's
        // background, and if that theme can't be resolved, the previous activeColor stays. The
        // inactive color is the muted mix of that background and the active color. Transport
        // buttons and time labels take the active tint, while shuffle and repeat start out
        // inactive until their indicators are updated.
        if (primaryColor == -1) {
            int themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                primaryColor = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, themeResource));
                activeColor = primaryColor;
            }
        } else {
            activeColor = primaryColor;
        }
        inactiveColor = activeColor;
        int themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResource != 0) {
            inactiveColor = ThemeUtils.getMutedColor(ThemeUtils.getBackgroundColor(this, themeResource), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        play = (ImageView) findViewById(R.id.pause);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        title = (TextView) findViewById(R.id.time_current);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        ImageView skipButton = (ImageView) findViewById(R.id.prev);
        if (skipButton != null) {
            skipButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        skipButton = (ImageView) findViewById(R.id.next);
        if (skipButton != null) {
            skipButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        skipButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (skipButton != null) {
            skipButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        skipButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (skipButton != null) {
            skipButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        title = (TextView) findViewById(R.id.time_total);
        if (title != null) {
            title.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int iconColor) {
        // As an int, -1 is 0xFFFFFFFF, opaque white. A white swatch is therefore skipped for the
        // background, and a white icon color makes applyThemeColors derive its colors from the
        // theme.
        if (primaryColor != -1) {
            swatchColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(iconColor);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio559169_activity_title);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores every broadcast unless the service is on this screen's list. Otherwise it
            // keeps the controls in step: state changes switch play or pause, blinking and title;
            // position and now-playing updates set the seek bar and title; errors show their
            // message in the title view.
            String action = intent.getAction();
            if (!isPlayingThisList()) {
                return;
            }
            if ("com.mivomex.laguthomasarya.broadcast.STATE_CHANGED".equals(action)) {
                String stateVal = intent.getStringExtra("com.mivomex.laguthomasarya.extra.STATE");
                intent.getIntExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name, because valueOf throws on any
                // other string.
                switch (AudioService.PlaybackState.valueOf(stateVal)) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updateControls(false);
                        stopBlink();
                        // Stopping blanks a real title but leaves no_track showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing needs the full refresh, which also reposts progressUpdater.
                        refreshPlaybackState();
                        updateControls(true);
                        stopBlink();
                        break;
                    case Paused:
                        updateControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // The rows redraw after every state change, so per-row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivomex.laguthomasarya.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.mivomex.laguthomasarya.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            } else if ("com.mivomex.laguthomasarya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivomex.laguthomasarya.extra.NOW_PLAYING_TEXT");
                // An empty title becomes no_track. While the service is stopped, a new title is
                // blanked if a real one was already showing.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        boolean knownTrack = (statusText != null) && !statusText.equals(getString(R.string.no_track));
                        if (knownTrack) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.mivomex.laguthomasarya.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivomex.laguthomasarya.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivomex.laguthomasarya.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Takes the playlist manager's results. Loaded and expanded lists replace
            // currentPlaylist, receive the stored modes, are reconciled with the service and
            // shown. A failed load triggers an expansion, and only expansion outcomes stop the
            // refresh animation.
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean isPlaying;
            Playlist playlist;
            if ("com.mivomex.laguthomasarya.Audio559169.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before currentPlaylist is replaced, so the service is tested against
                // the list this screen showed until now. A service with no list counts as
                // following this screen. After the swap, isSamePlaylist() would compare against the
                // freshly loaded list instead.
                isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
                // Read the stored repeat and shuffle modes
                repeatMode = getRepeatModeSetting();
                shuffleMode = getShuffleModeSetting();
                // The loaded list comes from the manager's static holder, not from the intent; if
                // it is null, nothing changes.
                playlist = Audio559169_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    // Apply repeat and shuffle modes
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // The modes are set before syncServicePlaylist, so a list that goes to the
                    // service carries them.
                    syncServicePlaylist(currentPlaylist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    // The list is saved straight back through the manager with the applied modes.
                    savePlaylistState();

                    // If the service followed the old list, or had none, it is given the new one
                    // even when syncServicePlaylist returned early.
                    if (isPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackState();
                    if (audioService != null && isPlayingThisList() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivomex.laguthomasarya.Audio559169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no usable saved list, so the resources are expanded instead.
                expandPlaylist();
            } else if ("com.mivomex.laguthomasarya.Audio559169.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except that the list isn't saved here, since the expand
                // request already carried SAVE_AFTER_EXPANDING, and the playback display isn't
                // refreshed.
                isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
                // Read the stored repeat and shuffle modes
                repeatMode = getRepeatModeSetting();
                shuffleMode = getShuffleModeSetting();
                playlist = Audio559169_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    // Apply repeat and shuffle modes
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());

                    if (isPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivomex.laguthomasarya.Audio559169.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivomex.laguthomasarya.Audio559169.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws if the STATUS extra isn't a status name.
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
                    switch (statusValue) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's records for every track in the owner's list on a background
     * thread and reports whether any record changed; onPostExecute then redraws the rows unless
     * the task was cancelled. It reads the owner's fields directly, so owner must be set before
     * execute. Each loop checks isCancelled, which the cancel in onStop sets.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio559169 owner;

        final protected Object doInBackground(Object[] notUsed) {
            boolean hasChanged = false;
            Playlist playlist = owner.currentPlaylist;
            if (playlist != null && owner.cacheService != null) {
                // storageAllowed decides whether cached files count at all, and downloadAllowed
                // decides whether queued downloads are restarted.
                boolean storageAllowed = CacheSettings.isEnabled();
                boolean downloadAllowed = CacheSettings.isDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isOnPlayingList = owner.currentPlaylist.isSamePlaylist(owner.audioService.getPlaylist());
                    // Off the playing list, the current item is AudioItem.empty(); isCurrentItem
                    // is only used together with isOnPlayingList below.
                    AudioItem currentItem = isOnPlayingList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.currentPlaylist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = owner.currentPlaylist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (owner.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                // Check whether pinned status still holds
                                if (cacheItem.downloaded) {
                                    // A pinned entry stays pinned only while storage is allowed
                                    // and its file exists.
                                    if (!(storageAllowed && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setDownloaded(url, false);
                                        hasChanged = true;
                                    }
                                } else {
                                    // Check whether cached file was removed
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // An entry in DOWNLOADED state that isn't pinned becomes
                                        // pinned if its file is there, and is reset to NONE
                                        // otherwise; either way it counts as a change.
                                        if (storageAllowed && owner.cachedFileExists(cacheItem.fileName)) {
                                            owner.cacheService.setDownloaded(url, true);
                                        } else {
                                            owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        hasChanged = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries restart only for cacheable, non-live tracks.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on anything but the service's
                                    // current item on this list is outdated and becomes STOPPED.
                                    if (!isOnPlayingList || !isCurrentItem) {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        hasChanged = true;
                                    }
                                }
                            }

                            // The current item is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused, and is left alone in any other state.
                            if (isOnPlayingList && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    hasChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only check whether pinned and cached files still exist
                    int size = owner.currentPlaylist.size();
                    // Without the audio service only the file checks run; playback marks and
                    // queued downloads wait for a sync that has the service.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = owner.currentPlaylist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean hasUpdated = false;
                            if (owner.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                // Check whether pinned status still holds
                                if (cacheItem.downloaded) {
                                    if (!(storageAllowed && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setDownloaded(url, false);
                                        hasUpdated = true;
                                    }
                                } else {
                                    // Check whether cached file was removed
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (storageAllowed && owner.cachedFileExists(cacheItem.fileName)) {
                                            owner.cacheService.setDownloaded(url, true);
                                        } else {
                                            owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        hasUpdated = true;
                                    }
                                }
                            }
                            if (hasUpdated) {
                                hasChanged = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(hasChanged);
        }

        final protected void onCancelled() {
        }

        final protected void onPostExecute(Object result) {
            Boolean hasChanged = (Boolean) result;
            // The rows redraw only when a record changed, the task wasn't cancelled, and the owner
            // still has its list view.
            if (!isCancelled() && hasChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
