/*
 * An Android service, both started and bound, that owns one MediaPlayer and one current Playlist.
 * Intents arriving through onStartCommand select a track or step through the playlist. play
 * resolves the index, and startItem picks a cached file, a packaged asset or the uri and prepares
 * it asynchronously; the player callbacks onPrepared, onCompletion and onError drive the state
 * from there. Every state change goes through setState, which copies the state into the playlist,
 * broadcasts it and starts or removes the foreground notification. A static instance and the
 * owners map let playlist managers on other threads hand playlists over on the main thread.
 */
package com.mivomex.laguthomasarya;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the screens' playlists with MediaPlayer. The screens bind it to read its state and drive it
 * with intents (PLAY, PAUSE, STOP, NEXT, PREVIOUS); it reports back with local broadcasts and shows
 * a foreground notification with the same controls while a track is loaded.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	/**
	 * Preparing is set before prepareAsync and becomes Playing in onPrepared. Stopped removes the
	 * notification; every other state keeps the service in the foreground.
	 */
	public enum PlaybackState
	{
		Playing,
		Paused,
		Stopped,
		Preparing
	}

	/**
	 * Action, extra and broadcast names are built from these prefixes plus a fixed suffix, e.g.
	 * ACTION_PREFIX + "PLAY", so senders and receivers must build exactly the same strings.
	 */
	private static final String ACTION_PREFIX = "com.mivomex.laguthomasarya.audio.action.";
	private static final String EXTRA_PREFIX = "com.mivomex.laguthomasarya.extra.";
	private static final String BROADCAST_PREFIX = "com.mivomex.laguthomasarya.broadcast.";
	private static final String CHANNEL_ID = "audio_service";
	/**
	 * The same id is used for every startForeground call, so each state change replaces the one
	 * notification instead of adding another.
	 */
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The running service, for the playlist managers' static calls.
	 */
	private static AudioService instance;

	/**
	 * Owning screens by playlist id, as the managers pass them on; an expanded playlist keeps only
	 * the id of the one its screen gave the manager.
	 */
	private static final Map<String, String> owners = new ConcurrentHashMap<String, String>();

	/**
	 * Milliseconds at which the next prepared track starts; 0 plays it from its beginning.
	 */
	public int startPosition;

	/**
	 * Replaced by setPlaylist or by a delivered playlist. While it is null, play reports an error.
	 */
	private Playlist playlist;
	/**
	 * The track the player was built for. play compares against it with isSameAs to resume instead
	 * of restarting; stop and fail clear it.
	 */
	private AudioItem currentItem;
	private MediaPlayer mediaPlayer;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Set only in onPrepared and cleared by releasePlayer. It guards every call that needs a
	 * prepared MediaPlayer.
	 */
	private boolean prepared;
	private boolean streaming;
	/**
	 * Taken from a PLAY intent and kept when that extra is missing; it is echoed in every
	 * STATE_CHANGED broadcast.
	 */
	private int playerType;
	private String nowPlayingText = "";

	/**
	 * A PLAY request for a playlist the service does not hold waits here until the playlist's
	 * manager has loaded it (PLAYLIST_LOAD_INTENT).
	 */
	private boolean autoPlay;
	/**
	 * Meaningful only while autoPlay is true. A pendingTrackIndex of -1 plays the loaded
	 * playlist's current track.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	/**
	 * Listens for the manager's failure broadcasts during one wait. At most one is registered, and
	 * setAutoPlay(false) removes it.
	 */
	private BroadcastReceiver managerReceiver;

	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set before anything else so that deliverPlaylist can reach this service. onDestroy
		// clears it only if it still points here.
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Notification channels exist from Android O on, and posting the foreground notification
		// there needs this channel to exist first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new binder around this same service instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent matches none of the actions below, so the method only returns.
		String action = (intent != null) ? intent.getAction() : null;
		if (getPlayAction().equals(action))
		{
			// The extra falls back to the current playerType, so a PLAY without it keeps the last
			// value.
			playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
			int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
			// A playlist id that differs from the held playlist's, or any id while no playlist is
			// held, starts a wait for the manager to load it. No id, or the same id, plays from
			// the playlist held now.
			if (playlistId != null && (playlist == null || ! playlistId.equals(playlist.id)))
			{
				requestPlaylist(intent, playlistId, index);
			}
			else
			{
				play(index);
			}
		}
		else if (getPauseAction().equals(action))
		{
			pause();
		}
		else if (getStopAction().equals(action))
		{
			stop();
		}
		else if (getNextAction().equals(action))
		{
			// NEXT and PREVIOUS do nothing without a playlist. They move the playlist's index
			// first, and play then starts whatever track that index now points to.
			if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				play(playlist.getCurrentIndex());
			}
		}
		else if (getPrevAction().equals(action))
		{
			if (playlist != null)
			{
				playlist.previous();
				play(playlist.getCurrentIndex());
			}
		}
		// Not sticky: after the system kills the process, it does not recreate this service.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// The player is released and any waiting manager receiver is removed, so neither outlives
		// the service.
		releasePlayer();
		unregisterManagerReceiver();
		if (instance == this)
		{
			instance = null;
		}
		super.onDestroy();
	}

	public String getPlayAction()
	{
		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION_PREFIX + "STOP";
	}

	public String getNextAction()
	{
		return ACTION_PREFIX + "NEXT";
	}

	public String getPrevAction()
	{
		return ACTION_PREFIX + "PREVIOUS";
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * This does not touch the player: a loaded track keeps playing until the next play call
	 * compares items.
	 */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public PlaybackState getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	public boolean isPrepared()
	{
		return prepared;
	}

	/**
	 * True while the current track is played from its remote address rather than a local copy.
	 */
	public boolean isStreaming()
	{
		return streaming;
	}

	/**
	 * Turning autoPlay off also ends a wait begun by requestPlaylist, by removing the failure
	 * receiver. The pending id and index stay set but are ignored while autoPlay is false.
	 */
	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
		if (! autoPlay)
		{
			unregisterManagerReceiver();
		}
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		// Without a playlist these report OFF and SEQUENTIAL, and setRepeatMode is ignored.
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	/**
	 * Milliseconds into the current track, or -1 before it is prepared.
	 */
	public int getCurrentPosition()
	{
		// mediaPlayer is non-null whenever prepared is true, because releasePlayer clears both
		// together.
		return prepared ? mediaPlayer.getCurrentPosition() : -1;
	}

	/**
	 * Length of the current track in milliseconds, or -1 before it is prepared.
	 */
	public int getDuration()
	{
		return prepared ? mediaPlayer.getDuration() : -1;
	}

	/**
	 * Before the track is prepared the position is kept for its start.
	 */
	public void seekTo(int position)
	{
		// A prepared player seeks at once and the screens are told the new position. Otherwise
		// onPrepared applies startPosition once and then resets it to 0.
		if (prepared)
		{
			mediaPlayer.seekTo(position);
			Intent intent = newBroadcast("POSITION_CHANGED");
			intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
			broadcastManager.sendBroadcast(intent);
		}
		else
		{
			startPosition = position;
		}
	}

	public static void onPlaylistLoaded(Playlist playlist)
	{
		deliverPlaylist(playlist);
	}

	public static void onPlaylistExpanded(Playlist playlist)
	{
		deliverPlaylist(playlist);
	}

	/**
	 * The managers call from their worker thread; the playlist is handed over on the main thread.
	 */
	private static void deliverPlaylist(final Playlist playlist)
	{
		// The owner is remembered by id even when no service is running, so a later notification
		// for that id can still open its screen. For example, an expanded playlist without
		// ownerClassName finds its screen through an entry stored earlier.
		if (playlist != null && playlist.id != null && playlist.ownerClassName != null)
		{
			owners.put(playlist.id, playlist.ownerClassName);
		}
		// Posting to the main looper means every field of the service is touched from one thread.
		// A playlist that arrives while no service is running is dropped.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (instance != null)
				{
					instance.onPlaylistArrived(playlist);
				}
			}
		});
	}

	private void onPlaylistArrived(Playlist loaded)
	{
		// Only the playlist being waited for is taken, and only if the waited index exists in it
		// or no index was given; any other arrival is ignored and the wait goes on. autoPlay is
		// cleared first, so the wait is over before play runs.
		if (autoPlay && loaded != null && loaded.id != null && loaded.id.equals(pendingPlaylistId)
				&& (pendingTrackIndex < 0 || loaded.isValidIndex(pendingTrackIndex)))
		{
			setAutoPlay(false);
			setPlaylist(loaded);
			play(pendingTrackIndex);
		}
	}

	/**
	 * Asks the playlist's manager to load it (PLAYLIST_LOAD_INTENT) and plays the track when it
	 * arrives. The manager's NOT_LOADED or ERROR broadcast ends the wait with an error.
	 */
	private void requestPlaylist(Intent intent, String playlistId, int index)
	{
		// Without a load intent nothing can fetch the playlist, so the request fails at once.
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
		if (loadIntent == null)
		{
			sendError(getString(R.string.error_no_playlist));
			return;
		}
		// A second request replaces the first: its id and index overwrite the pending ones, and
		// the old receiver is removed below.
		setAutoPlay(true);
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
		if (title != null)
		{
			// The screen's title is shown while loading, before any track is known.
			setNowPlayingText(title);
		}
		String prefix = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX");
		unregisterManagerReceiver();
		// Without a prefix no failure broadcast is heard, and the wait lasts until the playlist
		// arrives or until stop or another request ends it.
		if (prefix != null)
		{
			IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(prefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			managerReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					setAutoPlay(false);
					sendError(getString(R.string.error_no_playlist));
				}
			};
			broadcastManager.registerReceiver(managerReceiver, filter);
		}
		try
		{
			// A cancelled PendingIntent ends the wait at once with an error.
			loadIntent.send();
		}
		catch (PendingIntent.CanceledException e)
		{
			setAutoPlay(false);
			sendError(getString(R.string.error_no_playlist));
		}
	}

	private void unregisterManagerReceiver()
	{
		if (managerReceiver != null)
		{
			broadcastManager.unregisterReceiver(managerReceiver);
			managerReceiver = null;
		}
	}

	/**
	 * Plays the playlist's track at index (its current track when index is not valid). A paused
	 * track resumes; the track already playing or preparing goes on.
	 */
	private void play(int index)
	{
		// An empty playlist is treated the same as no playlist.
		if (playlist == null || playlist.size() == 0)
		{
			sendError(getString(R.string.error_no_playlist));
			return;
		}
		if (! playlist.isValidIndex(index))
		{
			// Example: index -1 with current index 3 in a 5-track playlist plays track 3; if the
			// current index is also out of range, track 0 plays.
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		AudioItem item = playlist.getItem(index);
		// The index is stored even when the same track just resumes, so NEXT and PREVIOUS work
		// from it.
		playlist.setCurrentIndex(index);
		// A null mediaPlayer, as after stop or fail, means even the same item is built anew.
		if (mediaPlayer != null && item.isSameAs(currentItem))
		{
			if (state == PlaybackState.Paused)
			{
				mediaPlayer.start();
				setState(PlaybackState.Playing);
			}
			return;
		}
		startItem(item);
	}

	private void startItem(AudioItem item)
	{
		// The old player is released before the new one is made. This also clears prepared and
		// streaming, so the getters report -1 until onPrepared.
		releasePlayer();
		currentItem = item;
		// TRACK_CHANGED is sent before the data source is set, so it goes out even for a track
		// that then fails to open.
		broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));
		// A null or empty title falls back to the item's uri for the now-playing text and the
		// notification.
		setNowPlayingText((item.title != null && item.title.length() > 0) ? item.title : item.uri);
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		try
		{
			// Sources are tried in order: a downloaded cache file first, then a packaged asset,
			// then the uri itself.
			String cachedPath = getCachedPath(item);
			streaming = false;
			if (cachedPath != null)
			{
				mediaPlayer.setDataSource(cachedPath);
			}
			else if (item.isAsset())
			{
				// Asset paths are relative to the playlist folder when one is set
				String path = item.uri;
				if (playlist != null && playlist.folder != null && ! "".equals(playlist.folder))
				{
					path = playlist.folder + "/" + path;
				}
				AssetFileDescriptor fd = getAssets().openFd(path);
				mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			}
			else
			{
				streaming = item.uri.contains("://") && ! item.uri.startsWith("file:");
				mediaPlayer.setDataSource(item.uri);
			}
			setState(PlaybackState.Preparing);
			// prepareAsync returns at once; onPrepared or onError follows in a later callback.
			mediaPlayer.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			// An unreadable file, asset or uri (IOException) and a player refusing the call
			// (RuntimeException) both end in fail.
			fail();
		}
	}

	/**
	 * The downloaded copy of a track in the screens' shared cache ("audio_cache.dat"), or null to
	 * play the track from its own address.
	 */
	private String getCachedPath(AudioItem item)
	{
		// The cache must list the uri and the file must still exist on disk. A record whose file
		// is gone falls back to playing the uri.
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		if (cache != null && cache.isCached(item.uri))
		{
			String path = cache.getFilePath(item.uri);
			if (new File(path).exists())
			{
				return path;
			}
		}
		return null;
	}

	private void pause()
	{
		// Only a playing track pauses. Pausing while preparing or stopped does nothing, so
		// Preparing never becomes Paused.
		if (state == PlaybackState.Playing)
		{
			mediaPlayer.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop()
	{
		// Any wait for a playlist ends too, so a playlist that arrives after stop is not played.
		setAutoPlay(false);
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
		setNowPlayingText("");
		// stopSelf ends the started service; bound screens keep it alive until they unbind.
		stopSelf();
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		prepared = true;
		// A position saved by seekTo before preparing is applied once, then reset so the next
		// track starts at 0.
		if (startPosition > 0)
		{
			mp.seekTo(startPosition);
			startPosition = 0;
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * The playlist moves on by its order and repeat mode (ONE_TRACK keeps the track, which plays
	 * again); playback stops after the last track when repeat is off.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED))
		{
			AudioItem next = playlist.getCurrentItem();
			// Reusing the prepared player skips another prepare, so prepared stays true and the
			// state stays Playing with no new broadcast.
			if (next.isSameAs(currentItem))
			{
				mp.seekTo(0);
				mp.start();
			}
			else
			{
				startItem(next);
			}
		}
		else
		{
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/**
	 * The track could not be played: the player stops and the screens get the error message.
	 */
	private void fail()
	{
		// Unlike stop, fail leaves the now-playing text set and does not call stopSelf, so the
		// screens still show which track failed.
		String title = nowPlayingText;
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
		sendError(getString(R.string.error_playing_track, title));
	}

	private void releasePlayer()
	{
		// The flags are cleared even when no player exists, so the getters stay consistent after
		// every release.
		prepared = false;
		streaming = false;
		if (mediaPlayer != null)
		{
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void setState(PlaybackState state)
	{
		this.state = state;
		// The playlist carries a copy of the state for the screens that hold it. A playlist that
		// is replaced later keeps the last state it was given.
		if (playlist != null)
		{
			playlist.playerState = state;
		}
		Intent intent = newBroadcast("STATE_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
		broadcastManager.sendBroadcast(intent);
		// Preparing counts as active here, so the notification appears as soon as a track starts
		// loading and is refreshed so its play or pause button matches.
		if (state == PlaybackState.Stopped)
		{
			stopForeground(true);
		}
		else
		{
			startForeground(NOTIFICATION_ID, buildNotification());
		}
	}

	private void setNowPlayingText(String text)
	{
		nowPlayingText = text;
		Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendError(String message)
	{
		Intent intent = newBroadcast("ERROR");
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}

	private Intent newBroadcast(String name)
	{
		// The default category lets receivers that filter on CATEGORY_DEFAULT match, as the
		// manager filter in requestPlaylist does.
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/**
	 * Title, previous / play or pause / next / stop, and a tap that brings back the playlist's screen.
	 */
	private Notification buildNotification()
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setOnlyAlertOnce(true)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_previous), actionIntent(getPrevAction()));
		// Playing shows pause. Paused and Preparing show play, whose PLAY intent carries no index;
		// it therefore resumes the current track, or does nothing while preparing.
		if (state == PlaybackState.Playing)
		{
			builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_pause), actionIntent(getPauseAction()));
		}
		else
		{
			builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_play), actionIntent(getPlayAction()));
		}
		builder.addAction(android.R.drawable.ic_media_next, getString(R.string.audio_next), actionIntent(getNextAction()))
				.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_stop), actionIntent(getStopAction()));
		// The playlist's own owner wins. A playlist with only an id falls back to the owner stored
		// by deliverPlaylist, and with neither, tapping the notification does nothing.
		String owner = (playlist != null) ? playlist.ownerClassName : null;
		if (owner == null && playlist != null && playlist.id != null)
		{
			owner = owners.get(playlist.id);
		}
		if (owner != null)
		{
			Intent intent = new Intent().setClassName(this, owner);
			intent.putExtra("fromNotification", true);
			// These flags reuse a screen already on top, or clear the screens above it, instead of
			// stacking a new copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, pendingIntentFlags()));
		}
		return builder.build();
	}

	private PendingIntent actionIntent(String action)
	{
		// All buttons use request code 0. Their intents differ by action, so each button still
		// gets its own PendingIntent.
		return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), pendingIntentFlags());
	}

	private static int pendingIntentFlags()
	{
		// FLAG_IMMUTABLE exists from API 23 on, so older versions get only FLAG_UPDATE_CURRENT.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
	}
}
