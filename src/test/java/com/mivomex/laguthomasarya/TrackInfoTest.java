/*
 * Runs, for every screen opened with its playlist served and expanded, the context menu's track
 * info, with StreamServerStub answering the live stream row on port 18000. With the AsyncTask
 * executor run inline, the latest dialog after DeviceHost.idle already holds what the fetch found.
 * trackInfo reopens a fresh dialog 2 for each check and reads one text view. Asset tags come from
 * ShadowMediaMetadataRetriever, and stream status comes from the stub's counted /7.html page.
 */
package com.mivomex.laguthomasarya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The context menu's track info: dialog 3 while the tags or the stream's status page are read,
 * then dialog 2 with what was found.
 */
public class TrackInfoTest extends ScreenTest
{
	DeviceHost host;
	/**
	 * Started before the screen opens and stopped after the host closes, in each test.
	 */
	StreamServerStub streamServer = new StreamServerStub(StreamServerStub.PORT);
	ActivityController<Activity> controller;
	Activity screen;

	public TrackInfoTest(String name) throws Exception
	{
		super(name);
	}

	@Before
	public void openScreen() throws Exception
	{
		// Each fetch runs at once, so its result is there when the test looks.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		host = new DeviceHost();
		streamServer.start();
		controller = screens.openServed(host);
		screen = controller.get();
	}

	@After
	public void close() throws Exception
	{
		host.close();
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
		DeviceHost.idle();
		Dialog info = ShadowDialog.getLatestDialog();
		TextView view = (TextView) info.findViewById(viewId);
		// A hidden view gives null, so assertNull means the dialog left that field out.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void assetTagsAndAnAssetThatCannotBeOpened() throws Exception
	{
		// Every asset file descriptor maps to the data source key "asset", whatever its offset, so
		// the metadata below answers for any asset the screen opens.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Thomas Arya");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songs");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		assertEquals("Thomas Arya", trackInfo(0, R.id.artist_text));
		assertEquals("Songs", trackInfo(0, R.id.album_text));
		assertEquals("2019", trackInfo(0, R.id.year_text));
		assertEquals("A quiet morning song", trackInfo(0, R.id.description_text));

		// An asset that cannot be opened still shows its title and description.
		AudioItem evening = Screens.adapter(screen).getItem(1);
		evening.uri = "Audio559157/missing.wav";
		assertEquals("Evening", trackInfo(1, R.id.title_text));
		assertNull(trackInfo(1, R.id.artist_text));
		assertEquals("An evening song", trackInfo(1, R.id.description_text));
	}

	@Test
	public void turnedWhileAnAssetIsRead() throws Exception
	{
		// The fetch does not end, so the turned screen, whose playlist is still loading, prepares
		// dialog 3 again. Android restores the open dialog; Robolectric saves no managed dialog,
		// so the test shows it as the restore does.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		Bundle state = new Bundle();
		// Saving state, destroying the screen, then building the class again on the same intent
		// with setup(state) stands for a configuration change.
		controller.saveInstanceState(state).pause().stop().destroy();
		ActivityController<? extends Activity> turned = Robolectric.buildActivity(screen.getClass(), screen.getIntent());
		// Recorded on the host so it is ended with the test, as Screens.open does for its screens.
		host.controllers.add(turned);
		turned.setup(state).get().showDialog(3);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Connects to the stream as a listener; returns once the server answers. */
	static Socket listen() throws Exception
	{
		Socket listener = new Socket("localhost", StreamServerStub.PORT);
		listener.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		// The stub counts a listener before it writes its first byte, so once this read returns
		// the connection is counted.
		listener.getInputStream().read();
		return listener;
	}

	@Test
	public void liveStreamStatusAndAFailedStatusPage() throws Exception
	{
		String status;
		// Both connections stay open only inside this block, so both trackInfo calls see two
		// listeners.
		try (Socket first = listen(); Socket second = listen())
		{
			assertEquals("Live radio\n\n" + StreamServerStub.SONG_TITLE, trackInfo(2, R.id.title_text));
			status = trackInfo(2, R.id.shoutcast_text);
		}
		assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
		// Two connections from one address.
		assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 2, 1)));
		// Peak is 2 as well, since both connections were open together.
		assertTrue(status, status.contains(screen.getString(R.string.metadata_peak_listeners, 2)));
		assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners,
				StreamServerStub.MAX_LISTENERS)));
		assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, StreamServerStub.BITRATE)));
		// Requests so far, so the last check counts only those made after the page fails.
		int requests = streamServer.getStatusRequests();

		// A failed page is remembered: the stream shows without status and is not fetched again.
		streamServer.setStatusPage(null);
		assertNull(trackInfo(2, R.id.shoutcast_text));
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		assertEquals("http://localhost:18000/stream", state.getString("LastBad7Html"));
		assertNull(trackInfo(2, R.id.shoutcast_text));
		// Exactly one more request: the first trackInfo after the failure fetched the page, and
		// the second did not.
		assertEquals(requests + 1, streamServer.getStatusRequests());
	}
}
