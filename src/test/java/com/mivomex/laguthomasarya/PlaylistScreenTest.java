package com.mivomex.laguthomasarya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Audio559157's list: its playlist entry makes it expandable, so the screen asks its manager to
 * LOAD the saved file, falls back to EXPAND, and the manager saves what it expanded.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest
{
	static final List<String> TRACKS = Arrays.asList(
			"Morning / A quiet morning song",
			"Evening / An evening song",
			"Live radio / The live stream",
			"Remote one",
			"Remote two");

	DeviceHost host;

	@Before
	public void serveRemotePlaylist() throws Exception
	{
		host = new DeviceHost();
		Screens.serveRemotePlaylist(host);
	}

	@After
	public void stopServing()
	{
		host.stop();
	}

	@Test
	public void expandsSavesLoadsTheSavedFileAndRefreshes() throws Exception
	{
		ActivityController<Audio559157> first = Screens.open559157();
		host.runServices();
		assertEquals(TRACKS, Screens.rows(first.get()));
		File saved = new File(host.app.getFilesDir(), "Audio559157_playlist.json");
		assertTrue(saved.exists());
		first.pause().stop().destroy();

		// The second start loads the saved file: no web address is fetched any more.
		host.stop();
		ActivityController<Audio559157> second = Screens.open559157();
		host.runServices();
		assertEquals(TRACKS, Screens.rows(second.get()));

		assertTrue(shadowOf(second.get()).clickMenuItem(R.id.refresh));
		Intent expand = shadowOf(host.app).getNextStartedService();
		assertEquals("com.mivomex.laguthomasarya.Audio559157.PlaylistManager.action.EXPAND", expand.getAction());
	}
}
