/*
 * Shows one fixed audio playlist with player controls and a list of tracks. It binds to
 * AudioService for playback and to AudioCacheService for per-track download records, and it
 * listens to local broadcasts from both services and from Audio559165_PlaylistManager. The
 * playlist is either built directly from resource arrays in onCreate, or loaded and expanded by
 * the playlist manager service, which hands it back through its static loaded-playlist slot and a
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. Shuffle and repeat modes are kept in shared
 * preferences and pushed to both the local playlist and the service's copy. Bindings and receivers
 * are set up in onStart and torn down in onStop, and most methods null-check audioService and
 * cacheService because they exist only between those calls.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as its own click listener for the player buttons and as the adapter's row-click and
 * row-context-menu listener, so those calls land in onClick, onItemClick and
 * onCreateItemContextMenu below.
 */
public class Audio559165
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean trackInfoEnabled = true;
  /**
   * Shared helper that isParentReachable asks whether the parent activity can be reached under the
   * "material" theme.
   */
  private static AndromoActivity.ParentHelper themeChecker = new AndromoActivity.ParentHelper();
  /**
   * Toolbar background from onToolbarSwatchReady, also painted onto the music controls bar.
   */
  private int toolbarColor;
  /**
   * Last text given to setTrackTitle. It is kept even while the title view is missing, so
   * onSaveInstanceState can store it, and several checks compare it with the no_track string.
   */
  private String statusText;
  /**
   * Set in onServiceConnected and cleared in onDestroy; every use checks it for null because it is
   * absent until the bind completes.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  /**
   * True between the cache service connecting and onStop unbinding; guards against binding twice
   * in onStart.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcast;
  /**
   * The running cache sync, kept so onStop can cancel it.
   */
  private Audio559165.CacheSyncTask cacheTask;
  private View trackInfoView;
  /**
   * Scroll offset of the track info dialog, saved in the instance state and restored by
   * onPrepareDialog after a recreation.
   */
  int trackInfoScrollY;
  /**
   * The info strings below are written by setTrackInfo, read by onPrepareDialog for dialog 2 and
   * stored in the instance state; setTrackInfo always sets artist, album and year to empty
   * strings.
   */
  String infoTitle;
  String infoAlbum;
  String infoArtist;
  String infoYear;
  String infoShoutcast;
  String infoDescription;
  /**
   * Track whose info is being fetched for dialog 3. It is saved as a parcelable, so after
   * recreation onCreate treats the dialog as requested and the fetch starts again.
   */
  AudioItem pendingTrack;
  /**
   * The background fetch for pendingTrack; cancelled when the progress dialog is cancelled and in
   * onDestroy.
   */
  TrackInfoTask metadataTask;
  /**
   * URI that isDifferentFromLastHtml compares against; a live stream with this URI skips the
   * metadata fetch. Volatile so a write on another thread is seen by the UI thread.
   */
  volatile String lastBadHtml;
  /**
   * Whether the track arrays describe a playlist the manager service must expand; decides loading
   * in onCreate, reloading in onRestart and saving in onStop.
   */
  private boolean playlistExpandable;
  /**
   * Request to play the first track once both the playlist and the service exist; consumed by
   * onServiceConnected or populateList.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh menu item whose action view serves as the progress spinner; null before the menu
   * exists and when refresh is removed from the menu.
   */
  private MenuItem refreshItem;
  /**
   * Set when the spinner was asked for before the menu existed; onCreateOptionsMenu then starts
   * it.
   */
  private boolean progressPending;
  /**
   * Whether the refresh item stays in the options menu; true for expandable playlists.
   */
  private boolean refreshNeeded;
  /**
   * True while the track info dialog is up; cleared by its OK button or cancel.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheBinding pendingLoad;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means no colour has been chosen yet; onCreate replaces it with AppNameResolver.getDefault.
   */
  int accentColor = -1;
  /**
   * The pending sound request (type 1 to 3 and row index) kept across the permission dialogs and
   * the system settings screen; -1 in both means nothing is pending.
   */
  private int pendingType = -1;
  private int pendingIndex = -1;
  private PlayerType streamMode = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Starting colours only; applyThemeColors replaces both before they are used for tinting.
   */
  private int accentColorOn = -536870913;
  private int tintColor = -536870913;
  /**
   * serviceBound is true once connected; serviceStarting marks a bind already requested, so
   * onStart does not bind again while the connection is still on its way. onStop clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceStarting = false;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;
  /**
   * Blink phase: true means the next tick shows the time view again.
   */
  private boolean blinkVisible = false;
  /**
   * Created on the thread that builds the activity, so posted work runs on the UI thread.
   */
  private final Handler uiHandler = new Handler();
  private int displayRotation = -1;
  /**
   * Row to play once the service connects, taken from the launching intent's "AutoPlayTrack"
   * extra; -1 means none.
   */
  private int autoPlayTrack = -1;
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // Unwraps the service object from the binder's serviceRef.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      // Draws the current player state before any playlist handover, so a track already playing
      // shows right away.
      refreshPlayerUi();
      // A track left paused on this playlist resumes the blinking time display.
      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
      {
        startBlink();
      }
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A non-empty service playlist wins when it is the same playlist: the activity adopts the
        // service's instance so its current index and state show in the list. A different
        // non-empty service playlist is left alone, and neither branch replaces it.
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // The service has no playlist or an empty one, so it gets this activity's playlist
          // without starting playback.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }
        // A track named by the launching intent takes precedence over the generic play-first
        // request. Both flags are cleared, so playback starts only once even if populateList runs
        // later.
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
      // The icons come from saved preferences, so they are refreshed whether or not a playlist was
      // handed over.
      updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      // Points the cache service at the shared "audio_cache.dat" records and calls mergeAndDelete
      // with this activity's own cache file name.
      cacheService.switchTo("audio_cache.dat");
      cacheService.mergeAndDelete("Audio559165_cache.dat");
      // The playlist may already be present, so the sync is tried here as well as in populateList;
      // whichever runs second finds both parts and starts it.
      startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      pendingLoad = null;
    }
  };
  // Blinks the current time while playback is paused.
  private BlinkTimer blinkController = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        TextView view;
        int visibility;
        // Alternates VISIBLE (0) and INVISIBLE (4) on each tick; INVISIBLE keeps the view's space,
        // so the controls beside it do not shift while it blinks.
        if (blinkVisible)
        {
          view = currentTimeView;
          visibility = 0;
        }
        else
        {
          view = currentTimeView;
          visibility = 4;
        }
        view.setVisibility(visibility);
        blinkVisible = !blinkVisible;
      }
    }
  });
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public final void run()
    {
      // Polls the service once a second. It reschedules itself only while the service reports
      // playing, so pausing or stopping ends the loop, and refreshPlayerUi starts it again.
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getCurrentPosition();
          // A position of -1 shows "0:00" instead of a formatted time.
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds share text from a track. The title gets a bracketed list of the non-empty artist, album
   * and year, e.g. title "Song", artist "A", year "2001" gives "Song (A, 2001)", and album "B"
   * with no artist gives "Song (B, 2001)". A shareable item also gets " " plus its URI, a track
   * without a title falls back to its URI, and the result always passes through the listening_to
   * string.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum)
            {
              details = details + ", " + album;
            }
            if (hasYear)
            {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            if (hasYear)
            {
              details = details + year;
            }
          }
          else
          {
            details = details + album;
            if (hasYear)
            {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        String uri = item.uri;
        if (uri != null && uri.length() > 0)
        {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Second step of setting a sound: needs external-storage write permission (0 is
   * PERMISSION_GRANTED). Without it, the type (1 to 3) is the request code, so
   * onRequestPermissionsResult knows which sound to set. If a rationale is due, a confirm dialog
   * asks first: OK (-1) requests the permission, and Cancel (-2) or dismissing clears the pending
   * request.
   */
  private void requestStoragePermissionThenSet(int type, int index)
  {
    pendingType = type;
    pendingIndex = index;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case -1:
                ActivityCompat.requestPermissions(Audio559165.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingType);
                return;
              case -2:
              default:
                pendingType = -1;
                pendingIndex = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingType = -1;
            pendingIndex = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      return;
    }
    // Permission already granted: the menu type maps to the sound code that setItemAsSound and
    // getSoundTypeName expect, 1 ringtone, 2 notification, 3 to 4 alarm.
    switch (type)
    {
      case 1:
        setItemAsSound(index, 1);
        break;
      case 2:
        setItemAsSound(index, 2);
        break;
      case 3:
        setItemAsSound(index, 4);
        break;
      default:
        break;
    }
    pendingType = -1;
    pendingIndex = -1;
  }

  /**
   * Asks the playlist manager to load the saved JSON playlist, passing maxAge as
   * MAX_AGE_MILLISECS. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in
   * PlaylistManagerReceiver, and the latter starts expandPlaylist.
   */
  private void requestPlaylistLoad(long maxAge)
  {
    Intent intent = new Intent("com.mivomex.laguthomasarya.Audio559165.PlaylistManager.action.LOAD", null, this, Audio559165_PlaylistManager.class);
    intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", "Audio559165_playlist.json");
    intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Fills the dialog fields from a metadata result. A result that is not the AudioResult.empty()
   * object puts the stream's song title below the track title after two line breaks, and builds a
   * five-line block of online status, current and unique listeners, peak, maximum and bitrate.
   * Otherwise only the track title is set and the block is empty.
   */
  private void setTrackInfo(AudioItem item, AudioResult result)
  {
    String shoutcast;
    if (result != null && result != AudioResult.empty())
    {
      String separator = System.getProperty("line.separator");
      infoTitle = result.getSongTitle().length() > 0 ? item.title + separator + separator + result.getSongTitle() : item.title;
      shoutcast = new StringBuilder()
          .append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(separator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(separator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(separator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
    }
    else
    {
      infoTitle = item.title;
      shoutcast = "";
    }
    infoShoutcast = shoutcast;
    infoArtist = "";
    infoAlbum = "";
    infoYear = "";
    infoDescription = item.description;
  }

  /**
   * Called when a fetch finishes. It clears the task and the pending track at once, so a later
   * onSaveInstanceState does not restart it, then posts to the UI thread to swap progress dialog 3
   * for info dialog 2 with the scroll reset to the top.
   */
  void showTrackInfo(final AudioItem item, final AudioResult result)
  {
    metadataTask = null;
    pendingTrack = null;
    if (uiHandler != null)
    {
      uiHandler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          setTrackInfo(item, result);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isDifferentFromLastHtml(item.uri);
        }
      });
    }
  }

  /**
   * SEQUENTIAL shows the plain icon in the muted tint; SHUFFLE keeps the current drawable and
   * tints it with the accent colour.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode playOrder)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      int color;
      switch (playOrder)
      {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = tintColor;
          break;
        case SHUFFLE:
          color = accentColorOn;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a shuffle mode to the local playlist and to the service's playlist. The service copy
   * is shuffled only when it is not already in the same order as the local one, so when both are
   * the same object (adopted in onServiceConnected) it is not shuffled twice. The mode is then
   * saved under PLAYLIST_MODE with a synchronous commit, and a toast shows only for a non-empty
   * message; the options menu passes null.
   */
  private void setShuffleMode(Playlist.ShuffleMode playOrder, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = playOrder;
      if (playOrder == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();
    }
    else
    {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = playOrder;
      if (playOrder == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
      {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(playOrder);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", playOrder.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * OFF shows the repeat icon in the muted tint, ONE_TRACK the repeat-one icon in the accent
   * colour, and ALL_TRACKS the repeat icon in the accent colour; the final setColorFilter applies
   * the chosen colour.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      int color;
      switch (repeatMode)
      {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = tintColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = accentColorOn;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = accentColorOn;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the repeat mode on the service and on the local playlist, updates the icon and saves the
   * mode under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument; the
   * cancel listener covers back presses and touches outside the dialog.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only while playing and the service holds
   * this playlist, so a track from another playlist still shows play here.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isPlayingThisPlaylist();
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (showPause)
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
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (showPause)
      {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Resolves the cache record's file name through the cache service; false when the service is not
   * bound or the name is null or empty.
   */
  private boolean isCachedFileOnDisk(String path)
  {
    return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
  }

  /**
   * True for any non-null URI that differs from lastBadHtml, including every non-null URI when
   * lastBadHtml is null.
   */
  private boolean isDifferentFromLastHtml(String uri)
  {
    return uri != null && !uri.equals(lastBadHtml);
  }

  /**
   * First step of setting a sound when the app cannot write system settings. OK opens the system
   * write-settings screen for this package; Cancel or dismissing drops the pending request.
   */
  private void requestWriteSettingsThenSet(int type, int index)
  {
    pendingType = type;
    pendingIndex = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case -1:
          {
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.mivomex.laguthomasarya"));
            // Result comes back in onActivityResult with request code 50.
            startActivityForResult(intent, 50);
            return;
          }
          case -2:
          default:
            pendingType = -1;
            pendingIndex = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingType = -1;
        pendingIndex = -1;
      }
    });
  }

  // Hands the given playlist to the audio service, keeping the current track where possible.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      // With no service playlist, the new one is handed over unchanged.
      Playlist current = audioService.getPlaylist();
      if (current != null)
      {
        Playlist.reset();
        // When the service's playlist does not match the activity's current one, the current track
        // carries over only if it is the same playlist as the new one; for any other playlist the
        // method returns and the service keeps it.
        if (!current.matches((Object) playlist))
        {
          if (!current.isSamePlaylist(newPlaylist))
          {
            return;
          }
          int index = current.getCurrentIndex();
          // The service's index is trusted only if it still points at the item the service is
          // playing. Otherwise that item is looked up in the new list, first as an item and then
          // by URI, e.g. a track moved from row 3 to row 5 is found at 5.
          if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem item = audioService.getCurrentItem();
            if (item != null)
            {
              index = newPlaylist.indexOf(item);
              if (index == -1)
              {
                index = newPlaylist.indexOfUri(item.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist takes the service's playback state, so rows draw the right play or
        // pause state.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * One Toast is reused and its text replaced, so quick repeated taps update a single message
   * instead of queueing several.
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
   * -1 means no foreground colour was supplied. The accent then becomes the contrast colour of the
   * toolbar theme's background, and if no toolbar theme resolves the previous accent is kept.
   * tintColor is a muted mix of that background and the accent, used for shuffle and repeat when
   * they are off.
   */
  private void applyThemeColors(int color)
  {
    if (color == -1)
    {
      int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeRes != 0)
      {
        color = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, themeRes));
        accentColorOn = color;
      }
    }
    else
    {
      accentColorOn = color;
    }
    tintColor = accentColorOn;
    int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeRes != 0)
    {
      tintColor = ThemeUtils.getMutedColor(ThemeUtils.getBackgroundColor(this, themeRes), accentColorOn);
    }
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null)
    {
      play.setColorFilter(accentColorOn, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null)
    {
      pause.setColorFilter(accentColorOn, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null)
    {
      trackTitle.setTextColor(accentColorOn);
    }
    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null)
    {
      timeCurrent.setTextColor(accentColorOn);
    }
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null)
    {
      prev.setColorFilter(accentColorOn, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null)
    {
      next.setColorFilter(accentColorOn, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null)
    {
      shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null)
    {
      repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null)
    {
      timeTotal.setTextColor(accentColorOn);
    }
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
   * track is not a live stream and, for a ringtone (type 1), that the device has telephony; each
   * failure shows its own toast. On success SetRingtoneService gets the item, the playlist folder
   * and the type.
   */
  private void setItemAsSound(int index, int type)
  {
    if ("mounted".equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem item;
        if (playlist.isValidIndex(index))
        {
          item = playlist.getItem(index);
        }
        else
        {
          item = null;
        }
        if (item != null)
        {
          if (item.source.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && type == 1)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivomex.laguthomasarya.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivomex.laguthomasarya.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivomex.laguthomasarya.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
  }

  private void setTotalTime(String time)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(time);
    }
  }

  /**
   * Marks the row current in the local playlist first, so the list shows the choice even when
   * playback cannot start. Playback needs an adapter item at that index and a connected service.
   * startService delivers the play action with TRACK_INDEX so playback runs on past the binding.
   */
  private void playTrack(int index)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
    if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivomex.laguthomasarya.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropping the cached title view makes refreshPlayerUi take the title from the service again
      // instead of keeping the old text.
      trackTitleView = null;
      // Without a binding, the same intent is bound, and onServiceConnected performs the UI
      // refresh.
      if (!serviceBound)
      {
        serviceStarting = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlayerUi();
    }
  }

  private void setCurrentTime(String time)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(time);
    }
  }

  private static String getEventName()
  {
    // Always "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Accepts only the sound codes 1, 2 and 4 and throws IllegalArgumentException for anything else,
   * so the menu type 3 must be mapped to 4 before it reaches here.
   */
  private String getSoundTypeName(int type)
  {
    int res;
    if (type != 4)
    {
      switch (type)
      {
        case 1:
          res = R.string.ringtone;
          break;
        case 2:
          res = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    else
    {
      res = R.string.alarm_sound;
    }
    return getString(res);
  }

  private void setTrackTitle(String text)
  {
    statusText = text;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(text);
    }
  }

  /**
   * Asks the playlist manager to build the playlist from the resource arrays. Settings travel
   * through a PlaylistExpander placed in the manager's static slot, the arrays go as resource ids
   * in the intent, and the manager saves the result after expanding. The spinner runs until
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivomex.laguthomasarya.Audio559165.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio559165_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio559165/playlist_1000738_622418_559165";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getSavedShuffleMode();
    expander.repeatMode = getSavedRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio559165_PlaylistManager.setLoadedPlaylist(expander.build());
    intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILES_RES_ID", R.array.Audio559165_track_files);
    intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio559165_track_titles);
    intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio559165_track_descriptions);
    intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio559165_track_types);
    intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", "Audio559165_playlist.json");
    intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshSpinner();
  }

  /**
   * The adapter is created once and afterwards only given the new playlist. The list scrolls back
   * to the row saved as listIndex by savePlayerState, defaulting to 0.
   */
  private void populateList()
  {
    if (playlistView == null)
    {
      return;
    }
    if (playlistView.getAdapter() == null)
    {
      playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio559165));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }
    startCacheSync();
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null)
    {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // && binds tighter than ||: playback starts when the service is stopped, or paused on a
        // different playlist. A track playing, or paused on this playlist, is left alone.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
        {
          playTrack(autoPlayTrack);
        }
        // Cleared whether or not playback started, so the intent's track is tried only once.
        autoPlayTrack = -1;
      }
      else
      {
        if (!autoPlayPending)
        {
          return;
        }
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
        {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  // Brings the playlist's cache records into line once both the list and the cache service are there.
  private void startCacheSync()
  {
    // Does nothing until both the playlist and the cache service are present.
    if (playlist != null && cacheService != null)
    {
      cacheTask = new CacheSyncTask();
      cacheTask.execute();
    }
  }

  private SharedPreferences getPrefs()
  {
    // A named file, so the shuffle and repeat settings are not tied to this activity, unlike
    // getPreferences(0) used for the list position, which is per activity.
    return getSharedPreferences("com.mivomex.laguthomasarya.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Reads REPEAT_MODE with OFF as the default. valueOf throws IllegalArgumentException if the
   * stored name is not a RepeatMode constant. The fallback to the playlist, the service and then
   * OFF is reached only when no preferences object is returned.
   */
  private Playlist.RepeatMode getSavedRepeatMode()
  {
    SharedPreferences preferences = getPrefs();
    Playlist.RepeatMode repeatMode;
    if (preferences != null)
    {
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    else
    {
      repeatMode = null;
    }
    if (repeatMode == null)
    {
      if (playlist != null)
      {
        return playlist.repeatMode;
      }
      if (audioService != null)
      {
        return audioService.getRepeatMode();
      }
      repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Same rules as getSavedRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getSavedShuffleMode()
  {
    SharedPreferences preferences = getPrefs();
    Playlist.ShuffleMode playOrder;
    if (preferences != null)
    {
      playOrder = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    else
    {
      playOrder = null;
    }
    if (playOrder == null)
    {
      if (playlist != null)
      {
        return playlist.shuffleMode;
      }
      if (audioService != null)
      {
        return audioService.getShuffleMode();
      }
      playOrder = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return playOrder;
  }

  /**
   * Saves the first fully visible row as listIndex (0 when none is fully visible), plus the
   * playlist's player state name and current index, in this activity's own preferences.
   */
  private void savePlayerState()
  {
    if (layoutManager != null)
    {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1)
      {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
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
   * Compares playlists only, not playback state: true while the service holds this playlist,
   * whether it is playing, paused or stopped.
   */
  private boolean isPlayingThisPlaylist()
  {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean canWriteSettings()
  {
    // Writing system settings needs a runtime grant from API 23 on; earlier versions always allow
    // it.
    if (Build.VERSION.SDK_INT >= 23)
    {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    // Phone type 0 is PHONE_TYPE_NONE; a missing TelephonyManager counts as having telephony.
    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
  }

  /**
   * Expands the refresh item's action view as the progress indicator.
   */
  private void startRefreshSpinner()
  {
    boolean pending;
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      pending = false;
    }
    else
    {
      // The menu is not created yet; start once it is.
      pending = true;
    }
    progressPending = pending;
  }

  private void resetProgress()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  private void stopRefreshSpinner()
  {
    // Also clears progressPending, so a menu created later does not restart the spinner.
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    progressPending = false;
  }

  /**
   * Draws the player controls from the service. The seek bar is looked up afresh each time because
   * onStop drops it.
   */
  private void refreshPlayerUi()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      // Only a service holding this playlist drives the controls; otherwise the else path below
      // shows the no-track state.
      if (audioService != null && isPlayingThisPlaylist())
      {
        seekBar.setEnabled(true);
        if (audioService.isPrepared())
        {
          seekBar.setMax(audioService.getDuration());
          // The title is taken from the service only when nothing is shown yet or it still reads
          // no_track, so text set by broadcasts, such as an error message, is not overwritten.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          String time;
          if (position != -1)
          {
            seekBar.setProgress(position);
            time = TimeFormatter.format(position);
          }
          else
          {
            seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTime(time);
          int duration = audioService.getDuration();
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          // Polling starts only while playing; progressRunnable then keeps itself going.
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only user drags are acted on. The service seeks only while it holds this playlist,
            // but the time label follows the drag either way.
            if (fromUser && audioService != null)
            {
              if (isPlayingThisPlaylist())
              {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      // No matching service: the controls are disabled and zeroed, blinking stops and the rows are
      // redrawn so none shows as playing.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlink();
      RecyclerView.Adapter adapter = playlistView.getAdapter();
      if (adapter != null)
      {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Hands the current playlist to the manager through its static slot and asks it to save the JSON
   * file.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivomex.laguthomasarya.Audio559165.PlaylistManager.action.SAVE", null, this, Audio559165_PlaylistManager.class);
    intent.putExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.FILENAME", "Audio559165_playlist.json");
    Audio559165_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  private void startBlink()
  {
    if (blinkController != null)
    {
      blinkController.start();
    }
  }

  private void stopBlink()
  {
    // Stopping also forces the time view visible, so it is not left hidden in mid-blink.
    if (blinkController != null && currentTimeView != null)
    {
      blinkController.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Both icons follow the saved preferences, not the playlist objects.
   */
  private void updateModeIcons()
  {
    updateShuffleIcon(getSavedShuffleMode());
    updateRepeatIcon(getSavedRepeatMode());
  }

  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView's -1 for no position, are ignored.
    if (position < 0)
    {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each menu entry carries its action as the group id and the row as the item id;
   * onContextItemSelected reads both back. Track info (group 6) is offered only when the row has
   * an item, and ringtone (group 1) only on devices with telephony.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasTelephony())
      {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled)
      {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled)
      {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled)
      {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
      // Further row actions come from the adapter, told whether this row is the service's current
      // track on this playlist.
      PlaylistAdapter.addItemActions(menu, position, item, isPlayingThisPlaylist() && playlist.isCurrentIndex(position));
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio559165_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // The parent activity class names come from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return themeChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request 50 is the return from the write-settings screen. The result code is ignored and
    // canWriteSettings is checked again; if writing is now allowed, the pending sound request goes
    // on to the storage permission step, otherwise it is dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (pendingType != -1 && pendingIndex != -1)
        {
          requestStoragePermissionThenSet(pendingType, pendingIndex);
        }
      }
      else
      {
        pendingType = -1;
        pendingIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Handles the player buttons; play, pause and stop do nothing until the service is connected.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null)
    {
      return;
    }
    int id = view.getId();
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        // Play hands this activity's playlist to the service and starts its current index, or
        // index 0 without a playlist.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivomex.laguthomasarya.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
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
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
      {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      // With the service on this playlist, prev and next go to the service. Otherwise only the
      // local selection moves and the rows are redrawn, without starting playback.
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next)
    {
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null)
      {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode.
      if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, based on the saved mode.
      Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // Item id -1 means the entry is not tied to a row, so the base class handles it.
    int itemId = item.getItemId();
    if (itemId == -1)
    {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Track info only records the track and opens progress dialog 3; onPrepareDialog starts the
    // matching fetch.
    if (groupId == 6)
    {
      // Track info
      if (playlist != null)
      {
        AudioItem track = playlist.getItem(itemId);
        if (track != null)
        {
          track.source.isLiveStream();
          pendingTrack = track;
          showDialog(3);
        }
      }
      return true;
    }
    // Groups 1 to 3 need the write-settings grant first and then storage permission, so each goes
    // to whichever step is still missing. A group whose condition fails breaks out and is still
    // consumed by the final return true.
    switch (groupId)
    {
      case 1:
        if (ringtoneEnabled)
        {
          if (canWriteSettings())
          {
            requestStoragePermissionThenSet(1, itemId);
            return true;
          }
          requestWriteSettingsThenSet(1, itemId);
          return true;
        }
        break;
      case 2:
        if (notificationEnabled)
        {
          if (canWriteSettings())
          {
            requestStoragePermissionThenSet(2, itemId);
            return true;
          }
          requestWriteSettingsThenSet(2, itemId);
          return true;
        }
        break;
      case 3:
        if (alarmEnabled)
        {
          if (canWriteSettings())
          {
            requestStoragePermissionThenSet(3, itemId);
            return true;
          }
          requestWriteSettingsThenSet(3, itemId);
          return true;
        }
        break;
      case 4:
        if (shareEnabled)
        {
          Intent intent = null;
          if (playlist != null)
          {
            AudioItem track = playlist.getItem(itemId);
            if (track != null)
            {
              String text = buildNowPlayingText(track);
              // Share text falls back to the listening_to text with the app name when the built
              // text is empty.
              String shareText = text.length() == 0 ? getString(R.string.listening_to, AppNameResolver.getAppName(this, accentColor)) : text;
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", shareText);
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
          if (intent != null)
          {
            startActivity(intent);
            return true;
          }
        }
        break;
      // Groups 11 and up are not added in onCreateItemContextMenu. Group 11 downloads a cacheable,
      // non-live track and plays it when done.
      case 11:
        // Download and play when done
        if (playlist != null)
        {
          AudioItem track = playlist.getItem(itemId);
          if (track != null && track.isCacheable() && !track.source.isLiveStream())
          {
            // Each PendingIntent gets a fresh request code from IdGenerator.next(), so intents for
            // different tracks do not replace one another in the system.
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = track.title;
            // The play intent carries the row, the playlist id, the manager prefix, the title and
            // a nested PendingIntent that can reload the saved playlist.
            Intent playIntent = new Intent("com.mivomex.laguthomasarya.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivomex.laguthomasarya.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null)
            {
              playIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYLIST_MANAGER_PREFIX", Audio559165_PlaylistManager.getPrefix());
            if (title != null && !title.isEmpty())
            {
              playIntent.putExtra("com.mivomex.laguthomasarya.extra.TITLE", title);
            }
            Intent loadIntent = Audio559165_PlaylistManager.createLoadIntent(this, "Audio559165_playlist.json");
            playIntent.putExtra("com.mivomex.laguthomasarya.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (service != null)
            {
              // A bound cache service is called directly; otherwise the service is started with a
              // DOWNLOAD intent carrying the same play-when-done request.
              if (cacheService != null)
              {
                cacheService.download(track.uri, false, true, service);
              }
              else
              {
                Intent downloadIntent = new Intent("com.mivomex.laguthomasarya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI", track.uri);
                downloadIntent.putExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY_INTENT", service);
                startService(downloadIntent);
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
      // Group 12 downloads without playing, with the same bound-or-intent choice as group 11.
      case 12:
        // Download
        if (playlist != null)
        {
          AudioItem track = playlist.getItem(itemId);
          if (track != null && track.isCacheable() && !track.source.isLiveStream())
          {
            if (cacheService != null)
            {
              cacheService.downloadFile(track.uri);
              return true;
            }
            Intent downloadIntent = new Intent("com.mivomex.laguthomasarya.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI", track.uri);
            downloadIntent.putExtra("com.mivomex.laguthomasarya.extra.AUTOPLAY", false);
            startService(downloadIntent);
            return true;
          }
        }
        break;
      // Group 13 cancels a download and needs the cache service bound.
      case 13:
        // Cancel download
        if (playlist != null && cacheService != null)
        {
          AudioItem track = playlist.getItem(itemId);
          if (track != null)
          {
            cacheService.cancelDownload(track.uri);
            return true;
          }
        }
        break;
      case 14:
      case 15:
        playTrack(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      // Groups 16 and 17 pause or stop, but only for the row that is the service's current track
      // on this playlist.
      case 16:
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
        {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          return true;
        }
        break;
      case 17:
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
        {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          return true;
        }
        break;
      // Group 18 restarts a track: the current row seeks to 0, and the cache's stored progress for
      // the row is reset when the cache service is bound. The rows are redrawn only when something
      // changed.
      case 18:
        if (audioService != null && playlist != null)
        {
          boolean changed = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
          {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null)
            {
              cacheService.setProgress2(playlist.getItemUri(itemId), 0);
            }
            changed = true;
          }
          else if (cacheService != null)
          {
            cacheService.setProgress2(playlist.getItemUri(itemId), 0);
            changed = true;
          }
          if (changed)
          {
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      // Group 19 removes the row's cached file, directly or through a DELETE intent.
      case 19:
        // Delete cached file
        if (playlist != null)
        {
          AudioItem track = playlist.getItem(itemId);
          if (track != null)
          {
            if (cacheService != null)
            {
              cacheService.deleteFile(track.uri);
              return true;
            }
            Intent deleteIntent = new Intent("com.mivomex.laguthomasarya.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.mivomex.laguthomasarya.extra.FROM_URI", track.uri);
            startService(deleteIntent);
            return true;
          }
        }
        break;
      // Unknown groups go to the base class; every matched group returns true even when its action
      // was skipped.
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    localBroadcast = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio559165_activity_title);
    // The controls stub is inflated first, because every button lookup below depends on its views.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      if (stub.inflate() == null)
      {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
    {
      repeatButton.setOnClickListener(this);
    }
    playlistView = (RecyclerView) findViewById(R.id.recycler);
    playlistView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);
    if (accentColor == -1)
    {
      accentColor = AppNameResolver.getDefault(this);
    }
    boolean trackInfoRequested;
    // Restores the state written by onSaveInstanceState; a saved pendingTrack counts as the info
    // dialog having been requested.
    if (bundle != null)
    {
      trackInfoRequested = bundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoRequested;
      lastBadHtml = bundle.getString("LastBad7Html");
      pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      if (pendingTrack != null)
      {
        trackInfoRequested = true;
      }
      infoTitle = bundle.getString("TrackInfoTitle");
      infoAlbum = bundle.getString("TrackInfoAlbum");
      infoArtist = bundle.getString("TrackInfoArtist");
      infoYear = bundle.getString("TrackInfoYear");
      infoShoutcast = bundle.getString("TrackInfoShoutcast");
      infoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }
      progressPending = bundle.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoRequested = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // No load is running yet. An expandable playlist is loaded through the manager with a maximum
    // age of 86400000 ms (one day), or 0 when track info is showing or requested. Otherwise it is
    // built at once from the resource arrays.
    if (!Audio559165_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio559165_track_types, R.array.Audio559165_track_files);
      if (playlistExpandable)
      {
        refreshNeeded = true;
        requestPlaylistLoad(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio559165/playlist_1000738_622418_559165";
        Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio559165_track_files, R.array.Audio559165_track_titles, R.array.Audio559165_track_descriptions, R.array.Audio559165_track_types);
        loaded.source = Playlist.PlaylistSource.AUTOMATIC;
        loaded.shuffleMode = getSavedShuffleMode();
        loaded.repeatMode = getSavedRepeatMode();
        loaded.ownerClassName = getClass().getName();
        playlist = loaded.build();
        populateList();
      }
    }
    else
    {
      // A load is already running, for example after a recreation, so none is started again. The
      // flags are recomputed only on a fresh start, since a bundle already restored them, and the
      // spinner resumes if the manager is expanding.
      if (bundle == null)
      {
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio559165_track_types, R.array.Audio559165_track_files);
      }
      if (Audio559165_PlaylistManager.isExpanding(this))
      {
        startRefreshSpinner();
      }
    }
    // 3 is the music stream, so the volume keys adjust playback volume on this screen.
    setVolumeControlStream(3);
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null)
    {
      displayRotation = display.getRotation();
    }
    // -1 asks applyThemeColors to derive the colours from the toolbar theme.
    applyThemeColors(-1);
  }

  // Dialog 2 shows the track info, dialog 3 is the progress shown while it is fetched.
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
      case 2:
        // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
        // read its scroll position; OK and cancel both clear showingTrackInfo.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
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
      {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
        // request builds a fresh one.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            if (metadataTask != null)
            {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingTrack = null;
              removeDialog(3);
            }
          }
        });
        return dialog;
      }
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuVisible)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // refreshItem is captured here, and a spinner requested before the menu existed is started
    // now.
    if (refreshNeeded)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressPending)
      {
        startRefreshSpinner();
      }
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy()
  {
    // The fetch is cancelled so its result is not delivered after the activity is gone.
    if (metadataTask != null)
    {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingTrack = null;
    blinkController.stop();
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
      // This action only shows the no_current_track message.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // Refresh saves the list position, then rebuilds the playlist through the manager.
      case R.id.refresh:
        savePlayerState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share:
      {
        String text = "";
        // With a prepared track, the share text is the service's now-playing text (unless it reads
        // no_track) plus the URI of a shareable item; otherwise it comes from the playlist's
        // current row.
        if (audioService != null && audioService.isPrepared())
        {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
          {
            text = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem current = audioService.getCurrentItem();
          if (current != null && current.isShareable())
          {
            if (text.length() > 0)
            {
              text = text + " ";
            }
            text = text + current.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          text = buildNowPlayingText(playlist.getCurrentItem());
        }
        String shareText = text.length() == 0 ? getString(R.string.listening_to, AppNameResolver.getAppName(this, accentColor)) : text;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    if (!handled)
    {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  protected void onPause()
  {
    // Saves the list position and current track each time the screen leaves the foreground.
    super.onPause();
    savePlayerState();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Fills dialog 2: each optional section, made of a heading, a line and a text, is shown or
    // hidden as a group depending on whether its string is non-empty.
    if (id == 2)
    {
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (infoArtist != null && infoArtist.length() > 0)
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(infoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null)
          {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (infoAlbum != null && infoAlbum.length() > 0)
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(infoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null)
          {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (infoYear != null && infoYear.length() > 0)
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(infoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null)
          {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (infoShoutcast != null && infoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(infoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (infoDescription != null && infoDescription.length() > 0)
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(infoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // Posting runs the scroll after layout, when the restored offset can take effect.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null)
          {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      // Starts the fetch for dialog 3 by track kind. A live stream is fetched unless its URI
      // equals lastBadHtml, in which case the info shows at once with an empty result.
      final AudioItem track = this.pendingTrack;
      if (track != null)
      {
        if (track.source.isLiveStream())
        {
          if (isDifferentFromLastHtml(track.uri))
          {
            this.pendingTrack = track;
            MetadataFetchTask streamTask = new MetadataFetchTask(new Audio559165$16(this, track));
            metadataTask = streamTask;
            streamTask.execute(new String[] { track.uri });
            return;
          }
          showTrackInfo(track, AudioResult.empty());
          return;
        }
        this.pendingTrack = track;
        TrackInfoCallback tagListener = new Audio559165$17(this, track);
        // An asset is opened under the playlist folder, e.g. folder "audio" and URI "a.mp3" open
        // "audio/a.mp3"; an empty or null folder uses the URI alone.
        if (track.isAsset())
        {
          AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
          metadataTask = assetTask;
          try
          {
            String uri = track.uri;
            String folder = (playlist != null) ? playlist.folder : null;
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // Opening failed, so the task and the pending track are cleared before posting
            // Audio559165$18 with the track.
            e.printStackTrace();
            metadataTask = null;
            this.pendingTrack = null;
            if (uiHandler != null)
            {
              uiHandler.post(new Audio559165$18(this, track));
            }
            return;
          }
        }
        // Any other track is fetched by its URI.
        StreamInfoFetchTask fileTask = new StreamInfoFetchTask(tagListener);
        metadataTask = fileTask;
        fileTask.execute(new String[] { track.uri });
        return;
      }
      if (uiHandler != null)
      {
        uiHandler.post(new Audio559165$19(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Checks the submenu entries that match the saved shuffle and repeat modes, so the menu agrees
    // with the icons.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checked = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checked != null)
        {
          checked.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checked = subMenu.findItem(checkedId);
        if (checked != null)
        {
          checked.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // The request codes are the types from requestStoragePermissionThenSet; 3 maps to sound code
    // 4. An empty grantResults array, as when the request is interrupted, counts as denied, and
    // the pending request is cleared in every case.
    switch (requestCode)
    {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == 0)
        {
          setItemAsSound(pendingIndex, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == 0)
        {
          setItemAsSound(pendingIndex, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == 0)
        {
          setItemAsSound(pendingIndex, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingType = -1;
    pendingIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // On return to the screen, the manager's saved status decides what to do: EXPANDED expands
    // again, SAVED reloads with a one-day maximum age.
    if (playlistExpandable)
    {
      AdLoader.refresh();
      PlaylistStatus status = Audio559165_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
      {
        requestPlaylistLoad(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Set here and cleared in onPause.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    // These keys must match the ones read in onCreate. The scroll offset is read only while the
    // info dialog is showing.
    if (pendingTrack != null)
    {
      bundle.putParcelable("GettingTrackInfo", pendingTrack);
    }
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", infoTitle);
    bundle.putString("TrackInfoAlbum", infoAlbum);
    bundle.putString("TrackInfoArtist", infoArtist);
    bundle.putString("TrackInfoYear", infoYear);
    bundle.putString("TrackInfoShoutcast", infoShoutcast);
    bundle.putString("TrackInfoDescription", infoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", progressPending);
    bundle.putBoolean("NeedRefreshAction", refreshNeeded);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    streamMode = PodcastPreferences.getPlayerType(this);
    // The bind uses the START action with PLAYER_TYPE 0 and is skipped while a bind is already
    // pending or complete.
    if (!serviceBound && !serviceStarting)
    {
      serviceStarting = true;
      Intent intent = new Intent("com.mivomex.laguthomasarya.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound)
    {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Receivers are registered with LocalBroadcastManager only if not already present; onStop
    // unregisters each and sets it back to null.
    if (audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivomex.laguthomasarya.broadcast.STATE_CHANGED");
      filter.addAction("com.mivomex.laguthomasarya.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivomex.laguthomasarya.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivomex.laguthomasarya.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivomex.laguthomasarya.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
      {
        localBroadcast.registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivomex.laguthomasarya.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivomex.laguthomasarya.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
      {
        localBroadcast.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivomex.laguthomasarya.Audio559165.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivomex.laguthomasarya.Audio559165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivomex.laguthomasarya.Audio559165.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivomex.laguthomasarya.Audio559165.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivomex.laguthomasarya.Audio559165.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
      {
        localBroadcast.registerReceiver(playlistReceiver, filter);
      }
    }
    // Until the service connects this shows the no-track state; onServiceConnected redraws it.
    refreshPlayerUi();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable playlist is saved when leaving, unless the manager is already saving.
    if (playlistExpandable && !Audio559165_PlaylistManager.isSaving(this))
    {
      savePlaylist();
    }
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Unbinding clears both binding flags so the next onStart binds again.
    if (serviceBound)
    {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceStarting = false;
    }
    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioReceiver != null)
    {
      localBroadcast.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      localBroadcast.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      localBroadcast.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Cached views are dropped so they are looked up again when the screen returns.
    trackTitleView = null;
    seekBar = null;
    stopRefreshSpinner();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    // -1 means no background colour; the foreground colour is applied either way.
    if (backgroundColor != -1)
    {
      toolbarColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null)
      {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint()
  {}

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivomex.laguthomasarya.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.mivomex.laguthomasarya.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Receives the playlist manager's results and installs loaded or expanded playlists.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean updateService = true;
      if ("com.mivomex.laguthomasarya.Audio559165.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // The service's playlist is replaced afterwards only when the service is connected and
        // holds no playlist or the same one, so playback of a different playlist is not taken
        // over.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
        {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode playOrder = getSavedShuffleMode();
        Playlist loaded = Audio559165_PlaylistManager.getLoadedPlaylist();
        if (loaded != null)
        {
          playlist = loaded;
          // Saved shuffle and repeat modes override whatever the loaded playlist carried.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playOrder;
          syncServicePlaylist(playlist);
          populateList();
          updateModeIcons();
          // A loaded playlist is saved back at once; an expanded one is not, since the manager
          // already saves after expanding.
          savePlaylist();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          refreshPlayerUi();
          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
          {
            startBlink();
          }
        }
        return;
      }
      if ("com.mivomex.laguthomasarya.Audio559165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      if ("com.mivomex.laguthomasarya.Audio559165.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
        {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode playOrder = getSavedShuffleMode();
        Playlist loaded = Audio559165_PlaylistManager.getLoadedPlaylist();
        if (loaded != null)
        {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playOrder;
          syncServicePlaylist(playlist);
          populateList();
          updateModeIcons();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshSpinner();
        return;
      }
      // Only the ERROR action reaches the status parsing; PLAYLIST_SAVED needs no action. Of the
      // parsed statuses, only ERROR_EXPANDING has an effect: it stops the spinner.
      if (!"com.mivomex.laguthomasarya.Audio559165.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivomex.laguthomasarya.Audio559165.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.mivomex.laguthomasarya.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshSpinner();
              return;
            default:
              return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {}
  }

  /**
   * Receives the audio service's broadcasts and mirrors them in the controls.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Everything is ignored unless the service holds this playlist, so another playlist's
      // playback does not touch these controls.
      if (!isPlayingThisPlaylist())
      {
        return;
      }
      if ("com.mivomex.laguthomasarya.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mivomex.laguthomasarya.extra.STATE");
        intent.getIntExtra("com.mivomex.laguthomasarya.extra.PLAYER_TYPE", 0);
        // valueOf throws if the state extra is missing or not a PlaybackState name. Preparing
        // shows the new title with pause and zeroed time; Stopped blanks the title unless it reads
        // no_track; Playing redraws fully, which restarts polling; Paused starts blinking.
        switch (AudioService.PlaybackState.valueOf(state))
        {
          case Preparing:
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlink();
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;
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
        // The rows are redrawn after every state change so their play state follows the service.
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivomex.laguthomasarya.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.mivomex.laguthomasarya.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.mivomex.laguthomasarya.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.mivomex.laguthomasarya.extra.NOW_PLAYING_TEXT");
        // Empty or missing text becomes no_track. While stopped, a non-empty text is blanked
        // unless the title currently reads no_track.
        if (text != null && text.length() != 0)
        {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track)))
          {
            text = "";
          }
        }
        else
        {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      if (!"com.mivomex.laguthomasarya.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivomex.laguthomasarya.broadcast.ERROR".equals(action))
      {
        // An error message replaces the track title.
        String message = intent.getStringExtra("com.mivomex.laguthomasarya.extra.ERROR_MESSAGE");
        if (message != null)
        {
          setTrackTitle(message);
        }
      }
    }
  }

  // Brings the cache states of the playlist's tracks in line with the files on disk and the player.
  final class CacheSyncTask
    extends AsyncTask
  {
    @Override
    protected final Object doInBackground(Object[] params)
    {
      // Runs off the UI thread. Per track: a record marked downloaded whose file is gone, or with
      // storage disabled, loses the flag, and a DOWNLOADED state without the flag gets the flag if
      // the file exists or drops to NONE. The loop checks isCancelled, so onStop's cancel stops it
      // early.
      Playlist current = playlist;
      boolean changed = false;
      if (current != null && cacheService != null)
      {
        boolean storageReady = CacheSettings.isEnabled();
        boolean downloadAllowed = CacheSettings.isDownloadEnabled();
        if (audioService != null)
        {
          boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          // For another playlist an empty item is used instead of the service's current one.
          AudioItem playingItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem track = playlist.getItem(i);
            if (track != null)
            {
              String uri = track.uri;
              boolean isPlayingTrack = track.isSameAs(playingItem);
              if (cacheService.hasEntry(uri))
              {
                CacheItem cacheItem = cacheService.getItem(uri);
                if (cacheItem.downloaded)
                {
                  if (!(storageReady && isCachedFileOnDisk(cacheItem.fileName)))
                  {
                    cacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (storageReady && isCachedFileOnDisk(cacheItem.fileName))
                  {
                    cacheService.setDownloaded(uri, true);
                  }
                  else
                  {
                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With downloads allowed, queued records of cacheable non-live tracks start
                // downloading; otherwise PLAYING or STREAMING records on rows that are not the
                // current track become STOPPED.
                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                {
                  if (track.isCacheable() && !track.source.isLiveStream())
                  {
                    cacheService.downloadFile(track.uri);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isPlayingTrack))
                {
                  cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track takes the service's state, STREAMING or PLAYING while playing
              // and PAUSED when paused; in any other state its record is left as is.
              if (samePlaylist && isPlayingTrack)
              {
                CacheItem.CacheState newState;
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming())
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
                  if (!audioService.isPaused())
                  {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                cacheService.setStatus(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without the audio service only the file checks run.
          int count = playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem track = playlist.getItem(i);
            if (track != null)
            {
              String uri = track.uri;
              if (cacheService.hasEntry(uri))
              {
                CacheItem cacheItem = cacheService.getItem(uri);
                if (cacheItem.downloaded)
                {
                  if (storageReady && isCachedFileOnDisk(cacheItem.fileName))
                  {
                    continue;
                  }
                  cacheService.setDownloaded(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  {
                    continue;
                  }
                  if (storageReady && isCachedFileOnDisk(cacheItem.fileName))
                  {
                    cacheService.setDownloaded(uri, true);
                  }
                  else
                  {
                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (playlist != null)
      {
        AudioCacheService service = cacheService;
      }
      // True when any record was changed, which tells onPostExecute to redraw.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {}

    /**
     * Runs on the UI thread and redraws the rows only when records changed and the task was not
     * cancelled.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && playlistView != null)
      {
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
