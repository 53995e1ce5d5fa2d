/*
 * Runs four playlist manager classes, each looked up by name through reflection, through expand,
 * save, reload and failed-load steps under Robolectric. Each step starts one intent and drains the
 * services. It then compares the broadcasts that the local receiver collected, keeping only the
 * text after the last dot of each action. The static setCurrentPlaylist and getCurrentPlaylist are
 * reached by reflection to seed and read the cached playlist, so each step depends on the state
 * left by the step before it.
 */
package com.mivomex.laguthomasarya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/**
 * The playlist managers whose screens are not in this program, started by intents of their own
 * actions as a caller would: EXPAND with track resources, SAVE, LOAD of the saved file, and LOAD of
 * a file that is not there or is no playlist.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenlessManagerTest
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers()
	{
		return Arrays.asList(new Object[][] { { "Audio559159" }, { "Audio559163" }, { "Audio559173" }, { "Audio559176" } });
	}

	/**
	 * Unlike the action and broadcast names, this prefix holds no manager name, so all four
	 * managers share these extra keys.
	 */
	static final String EXTRA = "com.mivomex.laguthomasarya.PlaylistManager.extra.";

	final String name;
	final Class<?> manager;
	final DeviceHost host = new DeviceHost();
	final List<String> broadcasts = new ArrayList<String>();
	String status;

	public ScreenlessManagerTest(String name) throws Exception
	{
		this.name = name;
		manager = Class.forName("com.mivomex.laguthomasarya." + name + "_PlaylistManager");
	}

	@After
	public void close()
	{
		host.close();
	}

	Intent intent(String action, String filename)
	{
		return new Intent("com.mivomex.laguthomasarya." + name + ".PlaylistManager.action." + action, null, host.app, manager)
				.putExtra(EXTRA + "FILENAME", filename);
	}

	/** Starts the intent and returns the broadcasts it brought, by their last name part. */
	List<String> run(Intent intent) throws Exception
	{
		// Clearing first makes the returned list hold only this intent's broadcasts, and the copy
		// keeps later runs from changing it.
		broadcasts.clear();
		host.app.startService(intent);
		host.runServices();
		return new ArrayList<String>(broadcasts);
	}

	Playlist current() throws Exception
	{
		Method get = manager.getDeclaredMethod("getCurrentPlaylist");
		get.setAccessible(true);
		return (Playlist) get.invoke(null);
	}

	@Test
	public void expandsSavesReloadsAndReportsAMissingFile() throws Exception
	{
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String broadcast : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR" })
		{
			filter.addAction("com.mivomex.laguthomasarya." + name + ".PlaylistManager.broadcast." + broadcast);
		}
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
				// Only the last broadcast's STATUS extra is kept, and it is null when that
				// broadcast carries none.
				status = intent.getStringExtra(EXTRA + "STATUS");
			}
		}, filter);
		new Screens("Audio559157").serveRemotePlaylist(host);

		// The caller seeds the playlist to expand, then asks for the expansion of its resources.
		Method seed = manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
		seed.setAccessible(true);
		// EXPAND works on the cached playlist, so a seed built from the name alone has to be set
		// before expanding.
		seed.invoke(null, new Playlist.PlaylistExpander(name, name).build());
		// The empty filename turns off saving after expanding, so PLAYLIST_EXPANDED is the only
		// broadcast expected.
		Intent expand = intent("EXPAND", "")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio559157_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio559157_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio559157_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio559157_track_types);
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), run(expand));
		assertEquals(5, current().size());
		assertEquals("Remote two", current().getItem(4).title);

		assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(intent("SAVE", name + ".json")));
		assertTrue(new File(host.app.getFilesDir(), name + ".json").exists());

		// Clearing the cache makes the reload prove that the playlist came from the saved file.
		seed.invoke(null, (Playlist) null);
		// This intent has no max-age extra, so a 24 h limit would apply, and a file saved moments
		// ago passes it.
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(intent("LOAD", name + ".json")));
		assertEquals("Remote two", current().getItem(4).title);

		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(intent("LOAD", "missing.json")));

		Files.write(new File(host.app.getFilesDir(), name + ".json").toPath(), "no playlist".getBytes("UTF-8"));
		// Overwriting the saved file with text that is no playlist must end in NOT_LOADED carrying
		// ERROR_LOADING, not LOADED.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), run(intent("LOAD", name + ".json")));
		assertEquals("ERROR_LOADING", status);
	}
}
