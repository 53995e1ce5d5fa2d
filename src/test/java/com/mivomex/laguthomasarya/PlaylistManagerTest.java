package com.mivomex.laguthomasarya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the playlist jobs rest on: what the expander makes of remote playlists and feeds, and
 * the manager's stale, failed and cancelled paths.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	DeviceHost host = new DeviceHost();

	@After
	public void stopServing()
	{
		host.stop();
	}

	static List<String> titles(Playlist playlist)
	{
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < playlist.size(); ++ i)
		{
			titles.add(playlist.getItem(i).title + " " + playlist.getItem(i).uri);
		}
		return titles;
	}

	@Test
	public void expandsPlsAndFeedEntriesAndFailsWhenOneCannotBeFetched() throws Exception
	{
		host.pages.put("/list.pls", "[playlist]\nFile1=http://localhost:18001/a.mp3\nTitle1=Song A\nNumberOfEntries=1\n"
				.getBytes("UTF-8"));
		host.pages.put("/feed.xml", ("<rss><channel><title>Show</title><item><title>Episode 1</title>"
				+ "<description>First</description><enclosure url=\"http://localhost:18001/e1.mp3\" type=\"audio/mpeg\"/>"
				+ "</item></channel></rss>").getBytes("UTF-8"));
		host.serve(18001);
		String[] files = { "Audio559157/morning.wav", "http://localhost:18001/list.pls", "http://localhost:18001/feed.xml" };
		String[] titles = { "Morning", "List", "Feed" };
		String[] descriptions = { "", "", "" };
		String[] types = { "asset", "playlist", "podcast" };
		Playlist playlist = new Playlist.PlaylistExpander("id", "name").expand(files, titles, descriptions, types).build();
		assertEquals("[Morning Audio559157/morning.wav, Song A http://localhost:18001/a.mp3, "
				+ "Episode 1 http://localhost:18001/e1.mp3]", titles(playlist).toString());
		assertEquals("First", playlist.getItem(2).description);

		files[2] = "http://localhost:18001/missing.xml";
		assertNull(new Playlist.PlaylistExpander("id", "name").expand(files, titles, descriptions, types).build());
	}

	@Test
	public void aStaleSavedFileIsExpandedAgainAndAFailedExpansionIsReported() throws Exception
	{
		Screens.serveRemotePlaylist(host);
		org.robolectric.android.controller.ActivityController<Audio559157> first = Screens.open559157();
		host.runServices();
		first.pause().stop().destroy();
		host.runServices();
		File saved = new File(host.app.getFilesDir(), "Audio559157_playlist.json");
		assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * 86400000L));

		// Older than a day: not loaded, so the screen expands again, and that fails with no network.
		host.stop();
		Audio559157 screen = Screens.open559157().get();
		host.runServices();
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio559157_PlaylistManager.readStatus(screen));
		assertEquals(0, Screens.rows(screen).size());
	}

	@Test
	public void aCancelledManagerReportsCancelledLoading() throws Exception
	{
		Intent cancel = new Intent("com.mivomex.laguthomasarya.Audio559157.PlaylistManager.action.CANCEL");
		Audio559157_PlaylistManager manager = Robolectric.buildService(Audio559157_PlaylistManager.class).create().get();
		manager.onStartCommand(cancel, 0, 1);
		manager.onHandleIntent(Audio559157_PlaylistManager.createLoadIntent(host.app, "Audio559157_playlist.json"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio559157_PlaylistManager.readStatus(host.app));
	}
}
