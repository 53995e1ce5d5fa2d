package com.mivomex.laguthomasarya;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

// THROWAWAY (helper B): delete after checking
@RunWith(RobolectricTestRunner.class)
public class ZzHelperBScratchTest
{
	DeviceHost host;

	void run() throws Exception
	{
		DeviceHost.idle();
		Intent intent;
		while ((intent = shadowOf(host.app).getNextStartedService()) != null)
		{
			System.out.println("  started " + intent);
			if (intent.getAction() != null) host.run(intent);
			DeviceHost.idle();
		}
	}

	void bindFix()
	{
		android.app.Application app = host.app;
		android.content.ComponentName a = new android.content.ComponentName(app, AudioService.class);
		for (String act : new String[] { "START", "PLAY" })
		{
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
					new Intent("com.mivomex.laguthomasarya.audio.action." + act, null, app, AudioService.class), a, host.audioService.onBind(null));
		}
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new android.content.ComponentName(app, AudioCacheService.class), host.cacheService.onBind(null));
	}

	@After
	public void tearDown()
	{
		if (host != null) host.stop();
	}

	@Test
	public void playback() throws Exception
	{
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		host = new DeviceHost();
		bindFix();
		host.pages.put("/Audio559157/more.m3u", "http://localhost:18001/Audio559157/song.mp3\n".getBytes());
		host.serve(18001);
		Audio559157 screen = Robolectric.buildActivity(Audio559157.class).setup().get();
		run();
		AudioService svc = host.audioService;
		System.out.println("playlist size " + (svc.getPlaylist() == null ? -1 : svc.getPlaylist().size()) + " folder " + (svc.getPlaylist() == null ? null : svc.getPlaylist().folder));
		screen.onItemClick(0);
		run();
		System.out.println("state " + svc.getState() + " title " + ((TextView) screen.findViewById(R.id.track_title)).getText()
				+ " total " + ((TextView) screen.findViewById(R.id.time_total)).getText());
		assertTrue(svc.isPlaying());
		assertEquals("Morning", svc.getNowPlayingText());
		assertEquals("Morning", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals(5000, svc.getDuration());
		svc.seekTo(2000);
		run();
		System.out.println("pos " + svc.getCurrentPosition());
		screen.findViewById(R.id.pause).performClick();
		run();
		assertTrue(svc.isPaused());
		screen.findViewById(R.id.play).performClick();
		run();
		assertTrue(svc.isPlaying());
		assertEquals("Morning", svc.getCurrentItem().title);
		screen.findViewById(R.id.next).performClick();
		run();
		assertEquals("Evening", svc.getCurrentItem().title);
		assertTrue(svc.isPlaying());
		screen.findViewById(R.id.prev).performClick();
		run();
		assertEquals("Morning", svc.getCurrentItem().title);
		// notification
		NotificationManager nm = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(svc).getLastForegroundNotification();
		assertNotNull(n);
		System.out.println("notif actions " + n.actions.length + " " + n.actions[1].title + " channel " + n.getChannelId()
				+ " content " + n.contentIntent);
		// notification pause
		shadowOf(n.actions[1].actionIntent).getSavedIntent();
		n.actions[1].actionIntent.send();
		run();
		assertTrue(svc.isPaused());
		Intent tap = shadowOf(shadowOf(svc).getLastForegroundNotification().contentIntent).getSavedIntent();
		System.out.println("tap " + tap + " " + tap.getBooleanExtra("fromNotification", false));
		// completion -> next track

	}

	@Test
	public void completionAndError() throws Exception
	{
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		host = new DeviceHost();
		bindFix();
		host.pages.put("/Audio559157/more.m3u", "http://localhost:18001/Audio559157/song.mp3\n".getBytes());
		host.serve(18001);
		Audio559157 screen = Robolectric.buildActivity(Audio559157.class).setup().get();
		run();
		AudioService svc = host.audioService;
		screen.onItemClick(0);
		run();
		assertTrue(svc.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		System.out.println("after completion " + svc.getState() + " " + svc.getCurrentItem().title);
		assertEquals("Evening", svc.getCurrentItem().title);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		System.out.println("after completion2 " + svc.getState() + " " + svc.getCurrentItem().title + " " + svc.isStreaming());
		// error: url
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:18001/Audio559157/song.mp3"), new java.io.IOException("x"));
		int last = svc.getPlaylist().size() - 1;
		screen.onItemClick(last);
		run();
		System.out.println("error " + svc.getState() + " title " + ((TextView) screen.findViewById(R.id.track_title)).getText());
	}
}
