/*
 * Runs, for every screen, the playlist cycle end to end: the first open expands the served remote
 * entry and writes <name>_playlist.json, a second open after host.stop must show the same rows,
 * and the refresh item must start an EXPAND and keep its action view expanded only until the
 * manager has run. Rows are compared with Screens.expectedRows.
 */
package com.mivomex.laguthomasarya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MenuItem;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/**
 * A screen's list: its playlist entry makes it expandable, so the screen asks its manager to
 * LOAD the saved file, falls back to EXPAND, and the manager saves what it expanded.
 */
public class PlaylistScreenTest extends ScreenTest
{
	DeviceHost host;

	public PlaylistScreenTest(String name) throws Exception
	{
		super(name);
	}

	@Before
	public void serveRemotePlaylist() throws Exception
	{
		host = new DeviceHost();
		screens.serveRemotePlaylist(host);
	}

	@After
	public void close()
	{
		host.close();
	}

	@Test
	public void expandsSavesLoadsTheSavedFileAndRefreshes() throws Exception
	{
		ActivityController<Activity> first = screens.open(host);
		host.runServices();
		assertEquals(screens.expectedRows(host.app), Screens.rows(first.get()));
		File saved = new File(host.app.getFilesDir(), screens.name + "_playlist.json");
		assertTrue(saved.exists());
		first.pause().stop().destroy();

		// The second start loads the saved file: no web address is fetched any more.
		host.stop();
		ActivityController<Activity> second = screens.open(host);
		host.runServices();
		assertEquals(screens.expectedRows(host.app), Screens.rows(second.get()));

		// Refresh expands again, with the spinner shown until the manager ends, failed or not.
		MenuItem refresh = shadowOf(second.get()).getOptionsMenu().findItem(R.id.refresh);
		// The started EXPAND has not run until host.runServices, which is what lets the expanded
		// spinner be seen in between.
		assertTrue(shadowOf(second.get()).clickMenuItem(R.id.refresh));
		assertEquals(screens.managerAction("action.EXPAND"), shadowOf(host.app).peekNextStartedService().getAction());
		assertTrue(refresh.isActionViewExpanded());
		host.runServices();
		assertFalse(refresh.isActionViewExpanded());
		// The first refresh ran after host.stop; serving port 18001 again, the port of Screens.ONE
		// and TWO, gives the second refresh the playlist, and the rows must not change.
		host.serve(18001);
		shadowOf(second.get()).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		host.runServices();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(screens.expectedRows(host.app), Screens.rows(second.get()));
	}
}
