package com.mivomex.laguthomasarya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.SeekBar;

import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Playback of each screen's list through AudioService; every track decodes as five seconds long.
 */
public class PlaybackTest extends ScreenTest
{
	DeviceHost host;
	ActivityController<Activity> controller;
	Activity screen;

	public PlaybackTest(String name) throws Exception
	{
		super(name);
	}

	@Before
	public void openScreen() throws Exception
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		host = new DeviceHost();
		controller = screens.openServed(host);
		screen = controller.get();
	}

	@After
	public void close()
	{
		host.close();
	}

	void click(int id) throws Exception
	{
		screen.findViewById(id).performClick();
		host.runServices();
	}

	/** Lets the playing track run to its end. */
	void playToEnd() throws Exception
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
		host.runServices();
	}

	@Test
	public void tapPlaysAndTheControlsActOnTheService() throws Exception
	{
		Screens.clickRow(screen, 0);
		host.runServices();
		assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
		assertEquals("Morning", Screens.text(screen, R.id.track_title));
		assertEquals("0:05", Screens.text(screen, R.id.time_total));
		assertTrue(Screens.shown(screen, R.id.pause));
		assertFalse(Screens.shown(screen, R.id.play));

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(5000, seekBar.getMax());
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		DeviceHost.idle();
		assertEquals(2000, host.audioService.getCurrentPosition());
		assertEquals("0:02", Screens.text(screen, R.id.time_current));

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
		assertTrue(Screens.shown(screen, R.id.play));
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
		click(R.id.next);
		assertEquals("Evening", Screens.text(screen, R.id.track_title));
		click(R.id.prev);
		assertEquals("Morning", host.audioService.getNowPlayingText());

		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		host.runServices();
		assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
		assertEquals(screen.getString(R.string.no_track), Screens.text(screen, R.id.track_title));
	}

	@Test
	public void repeatAndShuffleChangeTheEndOfTrackAndAreKept() throws Exception
	{
		Screens.clickRow(screen, 0);
		host.runServices();

		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
		playToEnd();
		assertEquals("Morning", host.audioService.getNowPlayingText());
		assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());

		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
		Screens.clickRow(screen, 4);
		host.runServices();
		playToEnd();
		assertEquals("Morning", host.audioService.getNowPlayingText());

		click(R.id.indicator_repeat);
		Screens.clickRow(screen, 4);
		host.runServices();
		playToEnd();
		assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());

		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getPlaylist().shuffleMode);
		assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));

		// A new start of the screen keeps both modes.
		controller.pause().stop().destroy();
		Activity again = screens.open(host).get();
		host.runServices();
		Menu menu = shadowOf(again).getOptionsMenu();
		again.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getPlaylist().repeatMode);
	}

	@Test
	public void notificationControlsAndTheAutoPlayExtra() throws Exception
	{
		Intent autoPlay = screens.intentFromStart().putExtra("AutoPlayTrack", 1);
		controller.pause().stop().destroy();
		screen = screens.open(host, autoPlay).get();
		host.runServices();
		assertEquals("Evening", host.audioService.getNowPlayingText());
		assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());

		Notification notification = shadowOf(host.audioService).getLastForegroundNotification();
		notification.actions[1].actionIntent.send();
		host.runServices();
		assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
		notification = shadowOf(host.audioService).getLastForegroundNotification();
		notification.actions[2].actionIntent.send();
		host.runServices();
		assertEquals("Live radio", host.audioService.getNowPlayingText());
		Intent back = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.SCREENS[screens.position].getName(), back.getComponent().getClassName());
	}

	@Test
	public void aTrackThatCannotBeOpenedReachesTheScreen() throws Exception
	{
		ShadowMediaPlayer.addException(DataSource.toDataSource(Screens.ONE),
				new IOException("unreachable"));
		Screens.clickRow(screen, 3);
		host.runServices();
		assertEquals(screen.getString(R.string.error_playing_track, "Remote one"), Screens.text(screen, R.id.track_title));
	}
}
