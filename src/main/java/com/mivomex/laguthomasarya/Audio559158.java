/*
 * Shows one screen's audio track list and drives playback and caching through two bound services,
 * AudioService and AudioCacheService. The list either comes straight from resource arrays or is
 * loaded, expanded and saved by Audio559158_PlaylistManager, which hands it over through a static
 * current-playlist slot and reports the outcome with local broadcasts caught by
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, onStop
 * undoes all of it, and the connection callbacks reconcile the activity's list with the one the
 * service already holds. Taps, buttons and menus become intents started against the services,
 * while service broadcasts drive the seek bar, times, title and play/pause buttons. Shuffle and
 * repeat modes persist in shared preferences and are copied onto both lists. Setting a track as a
 * sound passes a write-settings check, then a storage permission check, before SetRingtoneService
 * is started.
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
 * Registered with PlaylistAdapter as both row listeners, so row taps arrive in onItemClick and
 * long-press menus are built in onCreateItemContextMenu, each keyed by the row's position.
 */
public class Audio559158 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean sRetainDefault = true;
    /**
     * Static, so one helper serves every instance; isParentReachable asks it whether the
     * "material" parent can be reached.
     */
    private static AndromoActivity.ParentHelper parentHelper
            = new AndromoActivity.ParentHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Track info view and dialog helpers
    int trackInfoScrollY;
    /**
     * Texts shown by track info dialog 2. onPrepareDialog hides each section whose text is null or
     * empty, and onSaveInstanceState and onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for progress dialog 3. It is saved as "GettingTrackInfo"
     * while non-null, and a restored value makes onCreate load the saved list with a max age of 0
     * instead of one day.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch. It is cancelled when dialog 3 is cancelled or the activity is destroyed,
     * and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by hasChangedHtml against a live stream's URI; volatile makes a write on one thread
     * visible to reads on another. It is also saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True from the moment dialog 2 is requested until it is confirmed or cancelled.
     * onPrepareDialog fills dialog 2 only while it is set, and onSaveInstanceState saves the
     * dialog's scroll offset only then.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It can be replaced by the service's own instance when the
     * service already holds the same list, or by the manager's list after a load or expansion.
     */
    private Playlist playlist;
    private CacheSyncTask cacheSyncTask;
    /**
     * Whether the track arrays need expansion by the playlist manager. It chooses an asynchronous
     * load over a synchronous build in onCreate, and gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshList or service connection starts track 0, provided the service is
     * not busy with this list; each path clears it after acting.
     */
    private boolean playlistRefreshPending;
    /**
     * The options menu's refresh item, or null before the menu exists or when the refresh action
     * was removed; the spinner helpers expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner start requested before refreshMenuItem existed, so onCreateOptionsMenu can
     * replay it; it survives recreation through the saved state.
     */
    private boolean progressStartPending;
    /**
     * Keeps the refresh action in the options menu; onCreate sets it when the list is expandable.
     */
    private boolean needRefreshAction;
    private View trackInfoView;
    private boolean retainingInstance;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) and, in pendingRingtoneType, the
     * chosen row's position. Both are held while the permission dialogs and the settings screen
     * are open; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private int toolbarColor;
    /**
     * -1 until onCreate fills it from AppNameResolver.getDefault; the share actions pass it on to
     * get the app name used when no track text is available.
     */
    private int themeIndex = -1;
    private int lastRotation = -1;
    /**
     * Track position from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
     * consumed once, by the service connection or by refreshList, whichever finds both the list
     * and the service first.
     */
    private int autoPlayTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a quick run of mode changes replaces the text on screen
     * rather than queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Full color for active controls and a muted tint for inactive shuffle and repeat indicators.
     * applyThemeColors may replace the initial values, and both indicator updaters read them.
     */
    private int iconColor = -536870913;
    private int iconTintColor = -536870913;
    /**
     * serviceBindRequested stops onStart and playTrackAt from binding a second time while a bind
     * is still waiting for its connection callback; onStop clears both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Created with the constructing thread's Looper, which for an activity is the main thread, so
     * runnables posted by the info-fetch callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; get() may yield null, which the
            // checks below and refreshPlaybackUi allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the lists are reconciled, so the seek bar and buttons reflect the
            // service state at once; a track started below refreshes the UI again, since
            // serviceBound is now set.
            refreshPlaybackUi();
            // Coming back while the service is paused on this list restarts the blinking
            // current-time label.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // Three outcomes: the service holds the same non-empty list, so the activity adopts
            // the service's instance and shares its current index and state; the service holds
            // nothing or an empty list, so it receives the activity's list; or it holds a
            // different list, which is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Handing over or adopting a list must not start playback by itself, so
                        // the start offset is zeroed and autoplay turned off.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A track requested by the launching intent wins over a pending refresh. Each flag
                // is cleared after one use, so a later reconnection does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistRefreshPending = false;
                } else if (playlistRefreshPending) {
                    playTrackAt(0);
                    playlistRefreshPending = false;
                }
            }
            // Indicators follow the modes stored in preferences, not whatever list the service
            // holds.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag drops here; audioService keeps its reference until onDestroy nulls it.
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheBinding lastAsyncRequest;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The service is pointed at the shared "audio_cache.dat" file before mergeAndDelete is
            // given this screen's own cache file; the two calls run in that order.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio559158_cache.dat");
            // Sync needs both the list and the cache service; whichever of this callback and
            // refreshList comes last is the one that actually starts it.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            lastAsyncRequest = null;
        }
    };
    /**
     * Views are looked up lazily and reused; onStop drops seekBar and trackTitleView so they are
     * looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each tick flips currentTimeView between visible and invisible. It is started while playback
     * is paused and stopped by stopTimeBlink, which leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (textBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                textBlinkVisible = !textBlinkVisible;
            }
        }
    });
    private boolean textBlinkVisible = false;
    /**
     * Moves the seek bar and time label to the service's position and reschedules itself after
     * 1000 ms only while the service reports playing, so the loop ends by itself on pause or stop.
     * refreshPlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 is written to the bar as is, and the label shows "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Builds the share text for one item: the title, then a parenthesised list of whichever of
     * artist, album and year are non-empty, then the URI when the item is shareable. For title
     * "Song", no artist, album "B" and year "2001" it gives "Song (B, 2001)". Without a title the
     * URI alone is used, or an empty string, and the result always passes through the listening_to
     * format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            // Build artist/album/year string if present
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                String artistName = item.artist;
                String albumName = item.album;
                String trackYear = item.year;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // Parentheses are added only if at least one of the three parts exists, and commas
                // appear only between parts present; artist "A" with year "1999" gives "(A,
                // 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackName += " (";
                    if (hasArtist) {
                        trackName += artistName;
                        if (hasAlbum) {
                            trackName += ", " + albumName;
                        }
                        if (hasYear) {
                            trackName += ", " + trackYear;
                        }
                    } else {
                        if (hasAlbum) {
                            trackName += albumName;
                            if (hasYear) {
                                trackName += ", " + trackYear;
                            }
                        } else if (hasYear) {
                            trackName += trackYear;
                        }
                    }
                    trackName += ")";
                }

                // Append the link if the item has one
                if (item.isShareable()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }

                nowPlaying = trackName;
            } else {
                // If there is no track title use the URI as a fallback if present
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // An empty nowPlaying is still formatted, so the caller receives the format string's own
        // text around nothing.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Records the pending action first so the permission callbacks can finish it. Without the
     * storage permission it either shows a rationale dialog or asks directly, using ringtoneCode
     * as the request code so onRequestPermissionsResult can map 1, 2 or 3 back to a sound type.
     * With the permission it acts at once.
     */
    private void handleStoragePermission(int ringtoneCode, int ringtoneType) {
        pendingRequestCode = ringtoneCode;
        pendingRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog hands this one listener to both buttons, so
                                // anything other than the positive button clears the pending
                                // action.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio559158.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneCode);
            }
        } else {
            // Code 1 maps to ringtone, 2 to notification and 3 to alarm; any other code sets
            // nothing, and the pending values are cleared either way.
            switch (ringtoneCode) {
                case 1:
                    setTrackAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to read this screen's saved JSON list, passing cacheTime
     * as the maximum age extra. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes PlaylistManagerReceiver expand the list from resources
     * instead.
     */
    private void loadPlaylist(long cacheTime) {
        Intent loadPlaylist = new Intent("com.mivomex.laguthomasarya.Audio559158.PlaylistManager.action.LOAD",
                null,
                this,
                Audio559158_PlaylistManager.class);
        loadPlaylist.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME",
                "Audio559158_playlist.json");
        loadPlaylist.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTime);
        startService(loadPlaylist);
    }

    /**
     * Clears the fetch state first, then posts to the main handler so the dialog swap happens on
     * the UI thread, whichever thread delivers the result. The listener block is built only when
     * trackInfo is not the AudioResult.empty() instance, compared by reference. For example,
     * item title "Radio" with song "Live set" gives "Radio", a blank line, then "Live set".
     */
    void showTrackInfo(final AudioItem item, final AudioResult trackInfo) {
        // With trackInfoItem cleared, onSaveInstanceState stops saving "GettingTrackInfo", so a
        // rotation after the result arrives no longer restarts the fetch.
        trackInfoTask = null;
        trackInfoItem = null;
        Handler handler = Audio559158.this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 // Dialog 3 is removed, not just dismissed, so its managed
                                 // instance is dropped and a later showDialog(3) creates a new
                                 // one.
                                 removeDialog(3);
                                 String trackInfoMessage = "";
                                 if (trackInfo != null && trackInfo != AudioResult.empty()) {
                                     trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + System.getProperty("line.separator") + System.getProperty("line.separator") + trackInfo.getSongTitle() : item.title;
                                     // The listener block has five lines: online or offline
                                     // status, current and unique listeners, peak listeners,
                                     // maximum listeners and bitrate, joined with the platform
                                     // line separator.
                                     trackInfoMessage = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                             + System.getProperty("line.separator")
                                             + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                                             + System.getProperty("line.separator")
                                             + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                             + System.getProperty("line.separator")
                                             + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                             + System.getProperty("line.separator")
                                             + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                                 } else {
                                     trackInfoTitle = item.title;
                                 }
                                 // Artist, album and year are blanked so dialog 2 hides those
                                 // sections; when there was no result the listener text is empty
                                 // too, and that section is hidden as well.
                                 trackInfoShoutcast = trackInfoMessage;
                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";
                                 trackInfoDescription = item.description;
                                 // A new result opens at the top rather than at the scroll offset
                                 // kept from the previous one.
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(2);
                                 hasChangedHtml(item.uri);
                             }
                         }
            );
        }
    }

    /**
     * Pause is shown only when playing is true and the service is on this activity's list; when
     * both buttons exist, exactly one of them is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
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
     * True when baseUrl is non-null and differs from lastBadHtml; with lastBadHtml null, any
     * non-null URL counts as changed. onPrepareDialog uses it to decide whether a live stream's
     * metadata is fetched.
     */
    private boolean hasChangedHtml(String baseUrl) {
        return baseUrl != null
                && !baseUrl.equals(this.lastBadHtml);
    }

    /**
     * Used before handleStoragePermission when the app may not write system settings. The positive
     * button opens the system write-settings screen for this package with request code 50;
     * onActivityResult rechecks the permission and resumes from the stored pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Null or empty messages show nothing; otherwise the single reused toast gets the new text.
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
     * A toolbarThemeTextColor of -1 means none was given: the icon color then becomes the contrast
     * color of the toolbar theme background, and stays unchanged if no theme resolves. The tint is
     * a muted mix of that background and the icon color, or the icon color itself without a theme.
     * Transport buttons, title and times take the icon color; the shuffle and repeat indicators
     * take the tint until their updaters recolor them.
     */
    private void applyThemeColors(int toolbarThemeTextColor) {
        int themeId;

        if (toolbarThemeTextColor == -1) {
            themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                iconColor = ThemeUtils.getContrastColor(
                        ThemeUtils.getBackgroundColor(this, themeId));
            }
        } else {
            iconColor = toolbarThemeTextColor;
        }
        // Default before the muted color is worked out, so without a toolbar theme the indicators
        // match the other controls.
        iconTintColor = iconColor;
        themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            iconTintColor = ThemeUtils.getMutedColor(
                    ThemeUtils.getBackgroundColor(this, themeId), iconColor);
        }

        // Update player control colors
        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a list exists, the index is valid, the
     * track is not a live stream and, for ringtones only, that the device has a phone; each
     * failure shows its own toast. When all checks pass it starts SetRingtoneService with the
     * item, the list's folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        final String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(Audio559158.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // Devices reporting no phone type cannot take a ringtone, but notification
                        // and alarm sounds are still allowed.
                        if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivomex.laguthomasarya.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.mivomex.laguthomasarya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivomex.laguthomasarya.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio559158.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Looks the view up once and reuses it; does nothing while the controls layout is absent.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets the activity list's index, then takes the item from the adapter; without an adapter, an
     * item or a service, nothing is started. Otherwise the list goes to the service and a play
     * intent carrying the index is started. If the service is not bound it is bound with that same
     * intent and the connection callback refreshes the UI; if it is bound, the UI is refreshed
     * now.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playItem = adapter != null ? adapter.getItem(position) : null;
        if (playItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                playIntent.putExtra("com.mivomex.laguthomasarya.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Dropping the cached title view makes refreshPlaybackUi's trackTitleView == null
                // check true, so once the service is prepared it rewrites the title from the
                // now-playing text.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getSoundTypeName(int soundType) {
        int id;

        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(id);
    }

    /**
     * statusText is stored even when no view exists, so the title survives in the saved state and
     * can be compared with the no_track string by the playback code.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Puts a list built with the shared id, the current modes and the owner class into the
     * manager's current slot, then asks the manager to fill it from the four resource arrays and
     * save it to the JSON file afterwards. The finished list comes back through a
     * PLAYLIST_EXPANDED broadcast, whose handler also stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivomex.laguthomasarya.Audio559158.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio559158_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio559158/playlist_1000738_622418_559158";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio559158_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio559158_track_files);
        expandIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio559158_track_titles);
        expandIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio559158_track_descriptions);
        expandIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio559158_track_types);
        expandIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME",
                "Audio559158_playlist.json");
        expandIntent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter the first time, otherwise swaps the list into it, then starts a cache
     * sync and scrolls to the row saved under "listIndex". Finally it consumes a pending autoplay
     * or refresh, but plays only when the service is stopped or paused on a different list, so a
     * service that is playing, or paused on this list, is left alone.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio559158);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        startCacheSync();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Without a list or a service both pending flags stay set, leaving the work to the service
        // connection callback.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !isSame), since && binds tighter. A
                // service paused on this same list does not restart, yet autoPlayTrack is still
                // reset to -1.
                if (audioService.isStopped()
                        || audioService.isPaused() && !isSame) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playlistRefreshPending) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !isSame) {
                    playTrackAt(0);
                }
            } else {
                // Nothing was pending, so the flag is left as it is.
                return;
            }
            playlistRefreshPending = false;
        }
    }

    /**
     * Brings the playlist's cache records into line once both the list and the cache service are
     * there.
     */
    private void startCacheSync() {
        if (playlist != null && audioCacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            // The task reads the list and both services through this reference from its background
            // thread, so it must be set before execute.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Modes live in a file with a fixed name, shared by any code that opens that name, unlike the
     * row position, which goes to this activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivomex.laguthomasarya.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, defaulting to OFF; valueOf throws IllegalArgumentException on a
     * name that matches no constant. Because of that default, the fallbacks to the list, the
     * service and OFF apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String serialized = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(serialized);
        }
        if (result == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    /**
     * Same scheme as getRepeatMode, stored under "PLAYLIST_MODE" with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String serialized = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(serialized);
        }
        if (result == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Writes the first fully visible row, falling back to 0 when no row is fully visible, plus the
     * list's player state and current index. Nothing is written without a layout manager, and
     * commit writes synchronously before the caller continues.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * True only when both exist and the service holds this activity's list; the UI uses it to tell
     * playback of this list apart from playback started by another screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The new mode goes to the local list, the service's list and preferences. The service's list
     * is shuffled separately only when there is no local list or hasSameOrder returns false.
     * The toast appears only for a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // SHUFFLE reshuffles even when it was already on, so picking it again gives a new
            // order.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // Indicator, preferences and optional toast are updated whether or not any list exists.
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
            showToast(message);
        }
    }

    /**
     * Settings.System.canWrite exists from API 23; below that, writing settings is granted at
     * install, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Treated as available when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as no
     * phone, which hides the ringtone context entry and blocks setting a ringtone.
     */
    private boolean isPhoneAvailable() {
        boolean result = true;
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            if (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Expanding the refresh item's action view shows its progress; without the item, the request
     * is remembered for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Also clears any remembered start, so a later menu build does not show a spinner for work
     * that has ended.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Looks the seek bar up on every call. When the service is on this list the bar is enabled
     * and, once the player is prepared, sized to the duration and set to the position, with the
     * updater loop started while playing. Otherwise every control is reset to the no-track state
     * and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when there is no cached view, no
                    // title, or the no_track placeholder, so an error message or a broadcast title
                    // is not overwritten on every refresh.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentTime;
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    String totalTime;
                    int songDuration = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total, matching the -1 handling for the
                    // position.
                    if (songDuration != -1) {
                        totalTime = TimeFormatter.format(songDuration);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call. User drags seek the service only while
                // it is on this list, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                // Refresh the list so icons and selected color are updated
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows show per-track play marks, so they are redrawn when playback no longer
                // belongs to this list.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager reads the list from its static current slot, so the slot must be set before the
     * SAVE intent, which carries only the file name; completion comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivomex.laguthomasarya.Audio559158.PlaylistManager.action.SAVE",
                null,
                this,
                Audio559158_PlaylistManager.class);
        intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME",
                "Audio559158_playlist.json");
        Audio559158_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Same lazy lookup as the current-time label.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Acts only once the label has been looked up, and leaves the label visible so stopping
     * mid-blink never leaves it hidden.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable in the full icon color; any other mode resets the shuffle
     * drawable and uses the muted tint. The mode must not be null, since a switch on a null enum
     * throws NullPointerException.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode currentMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (currentMode) {
                case SHUFFLE:
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both repeat modes use the full icon color and differ by drawable, repeat-one for ONE_TRACK;
     * OFF and any other value use the plain repeat drawable in the muted tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode currentMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (currentMode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through its setter and the activity list through its field; then
     * the indicator, preferences and optional toast follow, in the same order as setPlaylistMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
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
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which must switch on which; a back press or a touch outside
     * reaches only the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onItemClick(int viewId) {
        // Negative positions are ignored.
        if (viewId < 0) {
            return;
        }

        playTrackAt(viewId);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int viewId) {
        if (playlist != null && playlist.isValidIndex(viewId)) {
            AudioItem item = playlist.getItem(viewId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, viewId, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(1, viewId, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, viewId, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, viewId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, viewId, Menu.NONE, R.string.audio_context_menu_share);
            }
            PlaylistAdapter.addItemActions(menu, viewId, item, isPlayingCurrentPlaylist() && playlist.isCurrentIndex(viewId));
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio559158_activity_title);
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

    /**
     * Request code 50 comes back from the system write-settings screen, whose result code carries
     * no answer, so the permission is checked again. If it is granted and an action is pending,
     * the storage step follows; otherwise the pending action is dropped. super is always called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    handleStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play restarts the service on this list at its current index, or at 0 without a list; pause
     * and stop go to the service as intents. Prev and next go to the service when it is on this
     * list; otherwise they only move the list's index and redraw, so the next play starts from
     * there.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    int position = playlist != null
                            ? playlist.getCurrentIndex()
                            : 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    playIntent.putExtra("com.mivomex.laguthomasarya.extra.TRACK_INDEX",
                            position);
                    playIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE",
                            0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent rewIntent = new Intent(audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(rewIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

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
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent ffIntent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(ffIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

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
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step shows a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int viewId = item.getItemId();
        if (viewId == -1) {
            return super.onContextItemSelected(item);
        }
        boolean result = true;

        switch (item.getGroupId()) {
            // Only records the item and shows progress dialog 3; onPrepareDialog starts the actual
            // fetch.
            case 6: // Track info
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(viewId);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // On API 23 and later the write-settings check runs first, then the storage check; the
            // row position travels as the second argument and ends up in pendingRingtoneType.
            case 1: // Set as ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, viewId);
                    } else {
                        requestWriteSettingsPermission(1, viewId);
                    }
                }
                break;
            case 2: // Set as notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, viewId);
                    } else {
                        requestWriteSettingsPermission(2, viewId);
                    }
                }
                break;
            case 3: // Set as alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, viewId);
                    } else {
                        requestWriteSettingsPermission(3, viewId);
                    }
                }
                break;
            case 4: // Share
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(viewId);
                        if (playItem != null) {
                            String nowPlaying = buildNowPlayingText(playItem);
                            // An empty text falls back to the listening_to string built around the
                            // app name.
                            if (nowPlaying.length() == 0) {
                                String appName = AppNameResolver.getAppName(Audio559158.this,
                                        themeIndex);
                                nowPlaying = getString(R.string.listening_to, appName);
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(Audio559158.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(Audio559158.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // For a cacheable, non-live track, builds a play intent for AudioService carrying the
            // row, this list's id, the manager's action prefix, the title and a PendingIntent that
            // reloads the saved list. It wraps that intent in a PendingIntent and hands it over
            // with the download request, directly to a bound cache service or otherwise inside a
            // DOWNLOAD intent.
            case 11: // Download and play from the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(viewId);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            // Fresh request codes keep each row's PendingIntents apart: the
                            // platform matches PendingIntents by request code and intent, ignoring
                            // extras, so a shared code with flags 0 would return the first one
                            // with its old extras.
                            final int autoplayId = IdGenerator.next();
                            final Playlist currentPlaylist = playlist;
                            final String trackTitle = audioItem.title;
                            Intent autoPlayIntent = new Intent("com.mivomex.laguthomasarya.audio.action.PLAY", null, Audio559158.this, AudioService.class);
                            autoPlayIntent.putExtra("com.mivomex.laguthomasarya.extra.TRACK_INDEX", viewId);
                            autoPlayIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                autoPlayIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            autoPlayIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio559158_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                autoPlayIntent.putExtra("com.mivomex.laguthomasarya.extra.TITLE", trackTitle);
                            }
                            Intent loadPlaylistIntent = Audio559158_PlaylistManager.createLoadIntent(Audio559158.this, "Audio559158_playlist.json");
                            autoPlayIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Audio559158.this, IdGenerator.next(), loadPlaylistIntent, 0));
                            PendingIntent autoPlayNotice = PendingIntent.getService(Audio559158.this,
                                    autoplayId,
                                    autoPlayIntent,
                                    0);
                            if (autoPlayNotice != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, autoPlayNotice);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivomex.laguthomasarya.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY_INTENT", autoPlayNotice);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                }
                break;
            // Same eligibility as above, without playback; falls back to a DOWNLOAD intent with
            // AUTOPLAY false when the cache service is not bound.
            case 12: // Download to the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(viewId);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivomex.laguthomasarya.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            // Needs the bound cache service; this entry has no intent fallback.
            case 13: // Stop downloading
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(viewId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 19: // Delete from the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(viewId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivomex.laguthomasarya.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Both groups start the row through playTrackAt.
            case 14: // Play
            case 15:
                playTrackAt(viewId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Acts only when the row is the service's current track on this list; choosing it on
            // any other row does nothing. The stop entry below follows the same rule.
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(viewId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(viewId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // If the row is the service's current track, the service seeks to 0. Either way, the
            // cached progress for its URI is reset when the cache service is bound and the rows
            // are redrawn; a row that is not current, with no cache service, changes nothing and
            // skips the redraw.
            case 18: // Play from the beginning
                if (audioService != null && playlist != null) {
                    boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(viewId);
                    if (playingCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                    }
                    if (playingCurrent) {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getItemUri(viewId),
                                    0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getItemUri(viewId),
                                0);
                    } else {
                        break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Sets up the controls and the list, restores saved dialog and spinner state, reads the
     * autoplay extra, then gets the list one of three ways: wait for a load already running, start
     * an asynchronous load, or build it synchronously from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio559158_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps whatever id its own layout gives it instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View contents = stub.inflate();
            if (contents == null) {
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

        ImageButton imageButton;
        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // The layout must contain this RecyclerView; later code dereferences recyclerView without
        // checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = AppNameResolver.getDefault(this);
        }
        // Set when a track-info fetch was running at save time; together with showingTrackInfo it
        // makes the load below ask for a max age of 0.
        boolean logEvent = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                logEvent = true;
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
            // Restored here so onCreateOptionsMenu can replay a spinner start and keep or drop the
            // refresh action.
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // A refresh request never survives recreation; only the intent's autoplay track does.
        playlistRefreshPending = false;
        // A load is already running, so none is started here, and its broadcast will deliver the
        // list. After recreation, playlistExpandable and needRefreshAction come from the saved
        // state instead of being recomputed.
        if (Audio559158_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio559158_track_types,
                        R.array.Audio559158_track_files);

                if (playlistExpandable) {
                    needRefreshAction = true;
                }
            }
            if (Audio559158_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio559158_track_types,
                    R.array.Audio559158_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day; the max age drops to 0 when dialog 2 was showing or a
                // fetch was running at save time.
                loadPlaylist(!showingTrackInfo && !logEvent
                        ? 86400000L
                        : 0L);
            } else {
                // A list that is not expandable is built synchronously from the resource arrays.
                // Its id must stay identical to the one in expandPlaylist, because both paths
                // build this activity's list and isSamePlaylist matches it against the service's list.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio559158/playlist_1000738_622418_559158";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audio559158_track_files,
                        R.array.Audio559158_track_titles,
                        R.array.Audio559158_track_descriptions,
                        R.array.Audio559158_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                // The list is ready now; if the service is not bound yet, a pending autoplay waits
                // for the connection callback.
                refreshList();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Starts from theme-derived colors; onToolbarSwatchReady may later supply a text color.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info from an inflated view kept in trackInfoView for onPrepareDialog
     * and onSaveInstanceState; OK and cancel both clear showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops a running fetch and removes the dialog.
     * Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
                break;
            }
            case 3: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = dlg;
                break;
            }
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Share is forced into the toolbar with its icon, or removed when disabled. The refresh item
     * is kept only when needRefreshAction is set, and a spinner start remembered earlier is
     * replayed now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls a parent overload taking the inflater and a flag, not the platform's one-argument
        // version.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adView);
    }

    /**
     * Stops a running fetch and the blink timer and drops the service reference; binding and
     * receivers were already released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle choices change the mode and are then also offered to super; repeat choices need a
     * list and are passed on to super without one. Share prefers the service's now-playing text
     * with the track link, then the list's current item, then the app name. Refresh saves the
     * scroll position and re-expands the list. Unhandled items return super's answer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audio559158.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String nowPlaying = "";
                // Uses the service's text only when its player is prepared and the text is not the
                // no_track placeholder; the link is appended even when the text part is empty.
                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        // Append the link if the item has one
                        if (audioItem.isShareable()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(audioItem);
                }
                if (nowPlaying.length() == 0) {
                    String appName = AppNameResolver.getAppName(Audio559158.this,
                            themeIndex);
                    nowPlaying = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return handled;
    }

    /**
     * State is written every time the screen leaves the foreground, so refreshList can restore the
     * row after recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown; dialog 3 starts the
     * fetch that will later fill them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Every section follows the same rule: heading, divider and text are shown only
                // when the text is non-empty, and otherwise all three are hidden.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        view.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            // The restore is posted so it runs after the views are laid out with
                            // the new text.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Picks the fetch by item type: live streams use MetadataFetchTask unless their URI
            // equals lastBadHtml, assets open a file descriptor, and other items use
            // StreamInfoFetchTask. Each callback is built from this activity and the item. Without
            // an item, a runnable shows dialog 2 with the no-title placeholder.
            case 3: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        if (hasChangedHtml(item.uri)) {
                            trackInfoItem = item;
                            Dialogs.AudioCallback callback = new Audio559158$16(this, item);
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // Shows the empty result at once, which gives a dialog 2 with the
                            // title alone.
                            showTrackInfo(item, AudioResult.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoCallback callback = new Audio559158$17(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            trackInfoTask = task;
                            try {
                                String fileName = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Assets live under playlist.folder when one is set. With a
                                // null or empty folder the URI is used as the asset path directly.
                                // For example, folder "music" and URI "a.mp3" give "music/a.mp3".
                                String path = folder != null && !"".equals(folder)
                                        ? folder + "/" + fileName
                                        : fileName;
                                // openFd throws IOException for a missing asset, handled below.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // Clears the fetch state so the failed attempt is not saved and
                                // resumed, then posts a follow-up runnable built from the item.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio559158$18(this, item));
                                }
                            }
                        } else {
                            StreamInfoFetchTask task = new StreamInfoFetchTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        // Posted so removing dialog 3 and showing dialog 2 happen after this
                        // prepare call returns.
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                trackInfoTitle = getString(R.string.track_has_no_title);
                                trackInfoScrollY = 0;
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = "";
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        handler.post(r);
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the radio items matching the stored modes each time the menu opens; the repeat choice
     * defaults to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatOption = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        repeatOption = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatOption = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatOption = R.id.repeat_mode_all;
                        break;
                }

                MenuItem modeItem = subMenu.findItem(repeatOption);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from handleStoragePermission. A grant runs setTrackAsSound on the stored
     * row; a denial, or an empty result array, which the platform gives when the request is
     * interrupted, does nothing. Pending values are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Only expandable lists are refreshed here: an EXPANDED status starts a new expansion, a SAVED
     * status reloads the saved file up to a day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio559158_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match the ones onCreate reads. The dialog's scroll offset is captured only while
     * dialog 2 is showing; otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, then binds the audio service with a START intent unless it is already
     * bound or waiting, binds the cache service and registers the three local receivers. Each
     * receiver is created only when its field is null, and onStop nulls them, so onStart never
     * registers one twice. The final refresh reflects whatever service reference is already held;
     * the connection callback refreshes again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent audioIntent = new Intent("com.mivomex.laguthomasarya.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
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
            IntentFilter filter = new IntentFilter("com.mivomex.laguthomasarya.Audio559158.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivomex.laguthomasarya.Audio559158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivomex.laguthomasarya.Audio559158.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivomex.laguthomasarya.Audio559158.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivomex.laguthomasarya.Audio559158.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops cached views; unbinding clears
     * the binding flags so the next onStart binds again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio559158_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A background of -1 is treated as none and leaves the controls' background alone; the text
     * color is passed on, where -1 again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Ignores every broadcast unless the service is on this activity's list, so playback from
     * another screen never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivomex.laguthomasarya.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivomex.laguthomasarya.extra.STATE");
                intent.getIntExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw NullPointerException; an unknown name
                // throws IllegalArgumentException.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing shows the pause button early and zeroes the time; Playing does a
                    // full refresh, which starts the position loop; Paused starts the blink;
                    // Stopped resets the bar and time and blanks the title unless it already shows
                    // no_track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Redrawn after every state change so the row marks match.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivomex.laguthomasarya.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivomex.laguthomasarya.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivomex.laguthomasarya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackName = intent.getStringExtra("com.mivomex.laguthomasarya.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; a non-empty text arriving while
                // the service is stopped blanks the title instead, unless it already shows
                // no_track.
                if (trackName == null || trackName.length() == 0) {
                    trackName = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    trackName = "";
                }

                setTrackTitle(trackName);
            } else if ("com.mivomex.laguthomasarya.broadcast.ERROR".equals(action)) {
                // Errors take the title slot; a missing message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.mivomex.laguthomasarya.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache records of every list item on a background thread and reports whether
     * anything changed, so onPostExecute redraws rows only when needed. A downloaded flag survives
     * only if caching is enabled and the file exists; a DOWNLOADED state becomes the downloaded
     * flag, or NONE, by the same test. With the service bound, queued tracks may be downloaded and
     * playback marks follow the service. An item in state DOWNLOADED whose file is gone becomes
     * NONE and sets changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Audio559158 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null
                    && activity.audioCacheService != null) {
                // Read once per run, so a settings change during the pass applies from the next
                // sync.
                boolean keepQueuedTracks = CacheSettings.isEnabled();
                boolean downloadQueuedTracks = CacheSettings.isDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, comparisons run against an empty
                    // placeholder item, and the isSame && currentTrack guards below keep any such
                    // match from counting.
                    AudioItem currentSong = isSame
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int len = activity.playlist.size();
                    for (int current = 0; current < len; ++current) {
                        // Checked before each item so a cancel from onStop ends the pass early;
                        // onCancelled then runs instead of onPostExecute.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(current);
                        if (item != null) {
                            boolean currentTrack = item.isSameAs(currentSong);
                            if (activity.audioCacheService.hasEntry(item.uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(item.uri);
                                if (cacheItem.downloaded) {
                                    // Requires caching enabled, a non-empty file name and the file
                                    // present at the service's path.
                                    boolean isCached = (keepQueuedTracks
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!isCached) {
                                        activity.audioCacheService.setDownloaded(item.uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = (keepQueuedTracks
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (isCached) {
                                        activity.audioCacheService.setDownloaded(item.uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(item.uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued tracks are downloaded only when automatic download is
                                // enabled and the track is cacheable and not a live stream.
                                if (downloadQueuedTracks
                                        && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING
                                        || itemState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on anything but the service's
                                    // current track is left over from earlier playback, so it
                                    // becomes STOPPED.
                                    if (!(isSame && currentTrack)) {
                                        activity.audioCacheService.setStatus(item.uri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's mark mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged when stopped.
                            if (isSame && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(item.uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(item.uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(item.uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run; playback marks are left
                    // untouched.
                    int len = activity.playlist.size();
                    for (int current = 0; current < len; ++current) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(current);
                        if (item != null && activity.audioCacheService.hasEntry(item.uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(item.uri);
                            if (cacheItem.downloaded) {
                                boolean isCached = (keepQueuedTracks
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                if (!isCached) {
                                    activity.audioCacheService.setDownloaded(item.uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCached = (keepQueuedTracks
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                if (isCached) {
                                    activity.audioCacheService.setDownloaded(item.uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(item.uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object param) {
            Boolean result = (Boolean) param;
            // Redraws only when the pass was not cancelled, changed something, and the list view
            // still exists.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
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
            if (!"com.mivomex.laguthomasarya.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivomex.laguthomasarya.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns manager broadcasts into list updates. LOADED and EXPANDED adopt the manager's list
     * with the stored modes and hand it to the service when allowed; LOADED also saves it and
     * restores the pause blink, while EXPANDED stops the spinner. NOT_LOADED falls back to
     * expansion, and ERROR stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivomex.laguthomasarya.Audio559158.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: the new list may go to the service only
                // if the service holds no list, or the one this activity showed until now.
                boolean shouldSend = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio559158_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The manager's list carries the modes it was saved with, so the current
                    // stored modes are reapplied.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    bindAudioPlaylist:
                    {
                        // A service holding a different list is left alone by breaking out of the
                        // block. Otherwise the new list replaces the service's list, after taking
                        // the player state from any list the service held.
                        if (audioService != null && playlist != null) {
                            Playlist serviceList = audioService.getPlaylist();
                            if (serviceList != null) {
                                Playlist.reset();
                                if (!serviceList.matches(playlist)) {
                                    if (!serviceList.isSamePlaylist(playlist)) {
                                        break bindAudioPlaylist;
                                    }
                                    // The service list's own index is trusted only if it points at
                                    // the item the service is playing; otherwise that item is
                                    // looked up in the new list, first as an item and then by URI.
                                    // A track at index 3 before a reload and at index 5 after ends
                                    // up current at 5. An invalid index leaves the new list's
                                    // index unchanged.
                                    int currentIndex = serviceList.getCurrentIndex();
                                    if (currentIndex == -1
                                            || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            currentIndex = playlist.indexOf(currentItem);
                                            if (currentIndex == -1) {
                                                currentIndex = playlist.indexOfUri(currentItem.uri);
                                            }
                                        } else {
                                            currentIndex = -1;
                                        }
                                    }
                                    if (playlist.isValidIndex(currentIndex)) {
                                        playlist.setCurrentIndex(currentIndex);
                                    }
                                }
                                playlist.playerState = audioService.getState();
                            }
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }
                    // Redraws the rows and runs the autoplay or refresh work that refreshList
                    // owns, then saves the adopted list through the manager.
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    Audio559158.this.savePlaylist();
                    // Uses the answer computed before the swap, so the service can receive the
                    // list even when the block above broke out.
                    if (shouldSend) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivomex.laguthomasarya.Audio559158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the tracks are expanded from resources instead.
                expandPlaylist();
            } else if ("com.mivomex.laguthomasarya.Audio559158.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldSend = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio559158_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    bindAudioPlaylist:
                    {
                        if (audioService != null && playlist != null) {
                            Playlist serviceList = audioService.getPlaylist();
                            if (serviceList != null) {
                                Playlist.reset();
                                if (!serviceList.matches(playlist)) {
                                    if (!serviceList.isSamePlaylist(playlist)) {
                                        break bindAudioPlaylist;
                                    }
                                    int currentIndex = serviceList.getCurrentIndex();
                                    if (currentIndex == -1
                                            || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            currentIndex = playlist.indexOf(currentItem);
                                            if (currentIndex == -1) {
                                                currentIndex = playlist.indexOfUri(currentItem.uri);
                                            }
                                        } else {
                                            currentIndex = -1;
                                        }
                                    }
                                    if (playlist.isValidIndex(currentIndex)) {
                                        playlist.setCurrentIndex(currentIndex);
                                    }
                                }
                                playlist.playerState = audioService.getState();
                            }
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (shouldSend) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not a list arrived.
                stopRefreshSpinner();
            } else if ("com.mivomex.laguthomasarya.Audio559158.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            } else if ("com.mivomex.laguthomasarya.Audio559158.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.STATUS");
                PlaylistStatus status = null;
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException on an unknown status name.
                    status = PlaylistStatus.valueOf(statusString);
                }
                if (status != null) {
                    // Only an expansion error changes the UI, by stopping the spinner; load and
                    // save errors are ignored.
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        case ERROR_SAVING:
                            // Nothing to do here
                            break;
                    }
                }
            }
        }
    }
}
