/*
 * Checks Playlist.PlaylistExpander against pages DeviceHost serves on port 18001. An asset entry
 * is kept, PLS and M3U entries are replaced by the streams they list, and a feed is replaced by
 * its enclosures. A page that cannot be fetched makes build return null.
 */
package com.mivomex.laguthomasarya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the expander makes of remote playlists and feeds, shared by every screen and manager.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistExpanderTest
{
	/**
	 * Only the web server and the page map are used; close stops the server.
	 */
	DeviceHost host = new DeviceHost();

	@After
	public void close()
	{
		host.close();
	}

	/**
	 * One string per item, title then uri, so a whole playlist compares in one assertion.
	 */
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
	public void expandsPlsM3uAndFeedEntriesAndFailsWhenOneCannotBeFetched() throws Exception
	{
		host.pages.put("/list.pls", "[playlist]\nFile1=http://localhost:18001/a.mp3\nTitle1=Song A\nNumberOfEntries=1\n"
				.getBytes("UTF-8"));
		// A stream address may carry a query.
		host.pages.put("/list.m3u", "#EXTINF:-1,Radio\nhttp://localhost:18001/live?station=1\n".getBytes("UTF-8"));
		host.pages.put("/feed.xml", ("<rss><channel><title>Show</title><item><title>Episode 1</title>"
				+ "<description>First</description><enclosure url=\"http://localhost:18001/e1.mp3\" type=\"audio/mpeg\"/>"
				+ "</item></channel></rss>").getBytes("UTF-8"));
		// The pages go into the map before the server starts, and the port must be free.
		host.serve(18001);
		// The four arrays run in parallel: index i gives the file, title, description and type of
		// one entry.
		String[] files = { "Audio559157/morning.wav", "http://localhost:18001/list.pls", "http://localhost:18001/list.m3u",
				"http://localhost:18001/feed.xml" };
		String[] titles = { "Morning", "List", "Radio", "Feed" };
		String[] descriptions = { "", "", "", "" };
		String[] types = { "asset", "playlist", "playlist", "podcast" };
		Playlist playlist = new Playlist.PlaylistExpander("id", "name").expand(files, titles, descriptions, types).build();
		// Entries keep their order; the titles List and Feed give way to the titles found inside
		// those pages.
		assertEquals("[Morning Audio559157/morning.wav, Song A http://localhost:18001/a.mp3, "
				+ "Radio http://localhost:18001/live?station=1, Episode 1 http://localhost:18001/e1.mp3]", titles(playlist).toString());
		assertEquals("First", playlist.getItem(3).description);

		// This feed page is not in the map, so the server answers 404 and the whole expansion
		// yields null.
		files[3] = "http://localhost:18001/missing.xml";
		assertNull(new Playlist.PlaylistExpander("id", "name").expand(files, titles, descriptions, types).build());
	}
}
