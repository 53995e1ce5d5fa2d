/*
 * Robolectric tests that open a screen through DeviceHost with caching and downloading switched
 * on. Each test selects row context menu items and runs the started services, then checks the
 * cache records, the cached files and the player state. openScreen gives each test a new
 * DeviceHost and screen, and close ends them. contextItem, select and restartScreen always call
 * runServices, so the intents a selection or a start queues are handled before the assertions.
 */
package com.mivomex.laguthomasarya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Caching: remote tracks of each screen downloaded through AudioCacheService and played from the
 * cached file, kept in step by the screen's CacheSyncTask.
 */
public class CacheTest extends ScreenTest
{
	DeviceHost host;
	ActivityController<Activity> controller;
	Activity screen;

	public CacheTest(String name) throws Exception
	{
		super(name);
	}

	@Before
	public void openScreen() throws Exception
	{
		// Background tasks run at once, so their results are there when the test looks.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every track reports 5000 ms, so playback can start without real decoding.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		// Streaming the remote track would fail: it can only play from its cached copy.
		ShadowMediaPlayer.addException(DataSource.toDataSource(Screens.ONE), new IOException("not reachable"));
		// The cache flags are static and are set again before each test, since one test switches
		// downloads off.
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

	/**
	 * Builds a bare menu item whose id is the row position and whose group picks the action,
	 * bypassing the row's real context menu, then runs the services it started.
	 */
	void contextItem(int group, int position) throws Exception
	{
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		host.runServices();
	}

	/**
	 * Destroys the current screen and opens a new one on the same host; runServices lets the new
	 * screen's start-up work, such as its cache sync, run before the test looks.
	 */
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
		// Checked before runServices, so the cache service is already in the foreground with the
		// downloading title when the selection returns.
		assertEquals(host.app.getString(R.string.status_downloading), shadowOf(host.cacheService)
				.getLastForegroundNotification().extras.getString(android.app.Notification.EXTRA_TITLE));
		host.runServices();
		CacheItem record = host.cacheService.getItem(Screens.ONE);
		// After the services ran, the record of Screens.ONE is downloaded and its file exists. The
		// track plays from that file rather than streaming, which the stream exception set up in
		// openScreen would have stopped.
		assertTrue(record.downloaded);
		assertEquals(CacheItem.CacheState.DOWNLOADED, record.state);
		assertTrue(new File(host.cacheService.getFilePath(Screens.ONE)).exists());
		assertEquals("Remote one", host.audioService.getNowPlayingText());
		assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
		assertFalse(host.audioService.isStreaming());

		// Asked again, the cached file is reported and the download notification goes.
		contextItem(11, 3);
		assertTrue(shadowOf(host.cacheService).isForegroundStopped());
	}

	@Test
	public void aDownloadThatFailsIsMarkedAndNotPlayed() throws Exception
	{
		// With this page gone, fetching Screens.TWO for row 4 fails.
		host.pages.remove("/Audio559157/two.wav");
		contextItem(11, 4);
		assertEquals(CacheItem.CacheState.ERROR, host.cacheService.getItem(Screens.TWO).state);
		assertFalse(host.cacheService.getItem(Screens.TWO).downloaded);
		// A failed download does not start playback.
		assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
	}

	@Test
	public void syncDemotesAMissingFileAndDispatchesQueuedDownloads() throws Exception
	{
		contextItem(11, 3);
		// The cached file of Screens.ONE disappears while its record still says downloaded.
		assertTrue(new File(host.cacheService.getFilePath(Screens.ONE)).delete());
		host.cacheService.setStatus(Screens.TWO, CacheItem.CacheState.QUEUED);
		// With downloads off, the sync on restart must demote ONE but leave the queued TWO
		// waiting.
		CacheSettings.downloadEnabled = false;
		restartScreen();
		assertFalse(host.cacheService.getItem(Screens.ONE).downloaded);
		assertEquals(CacheItem.CacheState.QUEUED, host.cacheService.getItem(Screens.TWO).state);

		// Once downloads are back on, the next restart's sync sends the queued download, which
		// runServices completes.
		CacheSettings.downloadEnabled = true;
		restartScreen();
		assertTrue(host.cacheService.getItem(Screens.TWO).downloaded);
	}

	@Test
	public void theCacheSurvivesARestartAndAFileCanBeDeleted() throws Exception
	{
		contextItem(11, 3);
		// A second DeviceHost clears the in-memory cache and binds new service instances. The
		// record read from restarted's cache service can therefore only come from what was saved.
		DeviceHost restarted = new DeviceHost();
		restartScreen();
		assertTrue(restarted.cacheService.getItem(Screens.ONE).downloaded);

		RoboMenuItem delete = new RoboMenuItem(3);
		// Group 19 on row 3 deletes the cached copy; both the file and the downloaded flag must
		// go.
		delete.setGroupId(19);
		screen.onContextItemSelected(delete);
		restarted.runServices();
		assertFalse(new File(restarted.cacheService.getFilePath(Screens.ONE)).exists());
		assertFalse(restarted.cacheService.getItem(Screens.ONE).downloaded);
	}

	/** The row's context menu item of a group, as a long press on the row offers it; null if not offered. */
	MenuItem rowMenuItem(int position, int group)
	{
		Screens.rows(screen);
		// Asks the row view itself to fill a real context menu, so the test sees only the items
		// the screen offers for that row's current state.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position).createContextMenu(menu);
		// Returns the first item of the group, or null when the row offers none.
		for (int i = 0; i < menu.size(); ++ i)
		{
			if (menu.getItem(i).getGroupId() == group)
			{
				return menu.getItem(i);
			}
		}
		return null;
	}

	/**
	 * Unlike contextItem, the action goes through the item the screen itself built for that row.
	 */
	void select(int position, int group) throws Exception
	{
		screen.onContextItemSelected(rowMenuItem(position, group));
		host.runServices();
	}

	@Test
	public void theRowMenuOffersDownloadCancelPlayPauseStopAndResetProgress() throws Exception
	{
		// Before any download or playback, row 2 offers no group 12 item and row 3 offers no group
		// 16 item.
		assertNull(rowMenuItem(2, 12));
		assertNull(rowMenuItem(3, 16));
		// Group 12 on row 3 downloads Screens.ONE without starting playback.
		select(3, 12);
		assertTrue(host.cacheService.getItem(Screens.ONE).downloaded);
		assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());

		// A cancel that reaches the downloader before it starts stops the download.
		screen.onContextItemSelected(rowMenuItem(4, 12));
		// The group 12 item above was selected without runServices, so the download intent for
		// Screens.TWO is still queued when group 13 is chosen; both are then handled in one round.
		select(4, 13);
		assertFalse(host.cacheService.getItem(Screens.TWO).downloaded);
		assertFalse(new File(host.cacheService.getFilePath(Screens.TWO)).exists());

		// On the downloaded row, groups 14, 16, 18 and 17 in turn play, pause, move the position
		// from 2000 back to 0, and stop.
		select(3, 14);
		assertEquals("Remote one", host.audioService.getNowPlayingText());
		assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
		host.audioService.seekTo(2000);
		select(3, 16);
		assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
		select(3, 18);
		assertEquals(0, host.audioService.getCurrentPosition());
		select(3, 17);
		assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
	}
}
