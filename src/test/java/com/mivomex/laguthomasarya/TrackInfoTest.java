package com.mivomex.laguthomasarya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The context menu's track info: dialog 3 while the tags or the stream's status page are read,
 * then dialog 2 with what was found.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	DeviceHost host;
	StreamServerStub streamServer = new StreamServerStub(StreamServerStub.PORT);
	Audio559157 screen;

	@Before
	public void openScreen() throws Exception
	{
		host = new DeviceHost();
		streamServer.start();
		screen = Screens.openServed(host).get();
	}

	@After
	public void stopServers() throws Exception
	{
		host.stop();
		streamServer.stop();
	}

	/** Opens track info for a row and waits for its fetch; returns dialog 2's text of one view. */
	String trackInfo(int position, int viewId) throws Exception
	{
		// Robolectric prepares a managed dialog only when it creates it; Android prepares it on
		// every showDialog, as a fresh dialog 2 is here.
		screen.removeDialog(2);
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		if (screen.pendingTask != null)
		{
			screen.pendingTask.get(10, TimeUnit.SECONDS);
		}
		DeviceHost.idle();
		Dialog info = ShadowDialog.getLatestDialog();
		TextView view = (TextView) info.findViewById(viewId);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void assetTagsAndAnAssetThatCannotBeOpened() throws Exception
	{
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Thomas Arya");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songs");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		assertEquals("Thomas Arya", trackInfo(0, R.id.artist_text));
		assertEquals("Songs", trackInfo(0, R.id.album_text));
		assertEquals("2019", trackInfo(0, R.id.year_text));
		assertEquals("A quiet morning song", trackInfo(0, R.id.description_text));

		// An asset that cannot be opened still shows its title and description.
		AudioItem evening = ((PlaylistAdapter) ((android.support.v7.widget.RecyclerView)
				screen.findViewById(R.id.recycler)).getAdapter()).getItem(1);
		evening.uri = "Audio559157/missing.wav";
		assertEquals("Evening", trackInfo(1, R.id.title_text));
		assertNull(trackInfo(1, R.id.artist_text));
		assertEquals("An evening song", trackInfo(1, R.id.description_text));
	}

	@Test
	public void liveStreamStatusAndAFailedStatusPage() throws Exception
	{
		assertEquals("Live radio\n\nStub Artist - Stub Song", trackInfo(2, R.id.title_text));
		String status = trackInfo(2, R.id.shoutcast_text);
		assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
		assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 3, 2)));
		assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 128)));
		int requests = streamServer.getStatusRequests();

		// A failed page is remembered: the stream shows without status and is not fetched again.
		streamServer.setStatusPage(null);
		screen.lastBadHtml = null;
		assertNull(trackInfo(2, R.id.shoutcast_text));
		assertEquals("http://localhost:18000/stream", screen.lastBadHtml);
		assertNull(trackInfo(2, R.id.shoutcast_text));
		assertEquals(requests + 1, streamServer.getStatusRequests());
	}
}
