package com.mivomex.laguthomasarya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A screen's list: its playlist entry makes it expandable, so the screen asks its manager to
 * LOAD the saved file, falls back to EXPAND, and the manager saves what it expanded.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreenTest
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens()
	{
		return Screens.built();
	}

	final Screens screens;
	DeviceHost host;

	public PlaylistScreenTest(String name) throws Exception
	{
		screens = new Screens(name);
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

		assertTrue(shadowOf(second.get()).clickMenuItem(R.id.refresh));
		Intent expand = shadowOf(host.app).getNextStartedService();
		assertEquals(screens.managerAction("action.EXPAND"), expand.getAction());
	}
}
