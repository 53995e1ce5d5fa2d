package com.mivomex.laguthomasarya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/**
 * A screen's playlist manager: its stale, failed and cancelled paths.
 */
public class PlaylistManagerTest extends ScreenTest
{
	DeviceHost host = new DeviceHost();

	public PlaylistManagerTest(String name) throws Exception
	{
		super(name);
	}

	@After
	public void close()
	{
		host.close();
	}

	@Test
	public void aStaleSavedFileIsExpandedAgainAndAFailedExpansionIsReported() throws Exception
	{
		screens.serveRemotePlaylist(host);
		ActivityController<Activity> first = screens.open(host);
		host.runServices();
		first.pause().stop().destroy();
		host.runServices();
		File saved = new File(host.app.getFilesDir(), screens.name + "_playlist.json");
		assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * 86400000L));

		// Older than a day: not loaded, so the screen expands again, and that fails with no network.
		host.stop();
		Activity screen = screens.open(host).get();
		host.runServices();
		assertEquals(PlaylistStatus.ERROR_EXPANDING, screens.readStatus(screen));
		assertEquals(0, Screens.rows(screen).size());
	}

	@Test
	public void aSavedFileThatIsNoPlaylistEndsTheLoadAndTheScreenExpandsAgain() throws Exception
	{
		// The load fails with no screen to hear it; the status must not stay LOADING, or the next
		// screen waits for a load that is over.
		Files.write(new File(host.app.getFilesDir(), screens.name + "_playlist.json").toPath(), "no playlist".getBytes("UTF-8"));
		host.app.startService(screens.createLoadIntent(host.app));
		host.runServices();
		assertEquals(PlaylistStatus.ERROR_LOADING, screens.readStatus(host.app));
		assertEquals(screens.expectedRows(host.app), Screens.rows(screens.openServed(host).get()));
	}

	@Test
	public void aCancelledManagerReportsCancelledLoading() throws Exception
	{
		// A cancel started before the load reaches the manager first; its worker then skips the load.
		host.app.startService(new Intent(screens.managerAction("action.CANCEL"), null, host.app, screens.manager));
		host.app.startService(screens.createLoadIntent(host.app));
		host.runServices();
		assertEquals(PlaylistStatus.CANCELLED_LOADING, screens.readStatus(host.app));
	}
}
