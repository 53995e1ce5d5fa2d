package com.mivomex.laguthomasarya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Caching: remote tracks of each screen downloaded through AudioCacheService and played from the
 * cached file, kept in step by the screen's CacheSyncTask.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheTest
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens()
	{
		return Screens.built();
	}

	final Screens screens;
	DeviceHost host;
	ActivityController<Activity> controller;
	Activity screen;

	public CacheTest(String name) throws Exception
	{
		screens = new Screens(name);
	}

	@Before
	public void openScreen() throws Exception
	{
		// Background tasks run at once, so their results are there when the test looks.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		// Streaming the remote track would fail: it can only play from its cached copy.
		ShadowMediaPlayer.addException(DataSource.toDataSource(Screens.ONE), new IOException("not reachable"));
		CacheSettings.enabled = true;
		CacheSettings.downloadEnabled = true;
		host = new DeviceHost();
		controller = screens.openServed(host);
		screen = controller.get();
	}

	@After
	public void close()
	{
		host.close();
	}

	void contextItem(int group, int position) throws Exception
	{
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		host.runServices();
	}

	void restartScreen() throws Exception
	{
		controller.pause().stop().destroy();
		controller = screens.open(host);
		screen = controller.get();
		host.runServices();
	}

	@Test
	public void downloadsARemoteTrackAndPlaysItFromTheCache() throws Exception
	{
		RoboMenuItem item = new RoboMenuItem(3);
		item.setGroupId(11);
		screen.onContextItemSelected(item);
		assertEquals(host.app.getString(R.string.status_downloading), shadowOf(host.cacheService)
				.getLastForegroundNotification().extras.getString(android.app.Notification.EXTRA_TITLE));
		host.runServices();
		CacheItem record = host.cacheService.getItem(Screens.ONE);
		assertTrue(record.downloaded);
		assertEquals(CacheItem.CacheState.DOWNLOADED, record.state);
		assertTrue(new File(host.cacheService.getFilePath(Screens.ONE)).exists());
		assertEquals("Remote one", host.audioService.getNowPlayingText());
		assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
		assertFalse(host.audioService.isStreaming());
	}

	@Test
	public void aDownloadThatFailsIsMarkedAndNotPlayed() throws Exception
	{
		host.pages.remove("/Audio559157/two.wav");
		contextItem(11, 4);
		assertEquals(CacheItem.CacheState.ERROR, host.cacheService.getItem(Screens.TWO).state);
		assertFalse(host.cacheService.getItem(Screens.TWO).downloaded);
		assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
	}

	@Test
	public void syncDemotesAMissingFileAndDispatchesQueuedDownloads() throws Exception
	{
		contextItem(11, 3);
		assertTrue(new File(host.cacheService.getFilePath(Screens.ONE)).delete());
		host.cacheService.setStatus(Screens.TWO, CacheItem.CacheState.QUEUED);
		CacheSettings.downloadEnabled = false;
		restartScreen();
		assertFalse(host.cacheService.getItem(Screens.ONE).downloaded);
		assertEquals(CacheItem.CacheState.QUEUED, host.cacheService.getItem(Screens.TWO).state);

		CacheSettings.downloadEnabled = true;
		restartScreen();
		assertTrue(host.cacheService.getItem(Screens.TWO).downloaded);
	}

	@Test
	public void theCacheSurvivesARestartAndAFileCanBeDeleted() throws Exception
	{
		contextItem(11, 3);
		DeviceHost restarted = new DeviceHost();
		restartScreen();
		assertTrue(restarted.cacheService.getItem(Screens.ONE).downloaded);

		RoboMenuItem delete = new RoboMenuItem(3);
		delete.setGroupId(19);
		screen.onContextItemSelected(delete);
		restarted.runServices();
		assertFalse(new File(restarted.cacheService.getFilePath(Screens.ONE)).exists());
		assertFalse(restarted.cacheService.getItem(Screens.ONE).downloaded);
	}
}
