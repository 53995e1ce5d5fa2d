/*
 * Binds the tests to one screen by its class's simple name. From that name come the screen's
 * position in MainActivity.SCREENS, its <name>_PlaylistManager class, whose private static methods
 * are reached by reflection, and its <name>_track_* arrays. Tests serve the remote playlist on the
 * host and open the screen with the intent the start screen itself sends. They then read the list
 * back as "title / description" strings, the same form expectedRows builds from the arrays.
 */
package com.mivomex.laguthomasarya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * One playlist screen as the tests reach it: opened from the start screen's list, with its own
 * manager and arrays. Every screen lists the same kinds of tracks at the same positions: two
 * assets, the live stream, and a remote playlist that expands to {@link #ONE} and {@link #TWO}.
 */
final class Screens
{
	static final String ONE = "http://localhost:18001/Audio559157/one.wav";
	static final String TWO = "http://localhost:18001/Audio559157/two.wav";

	/** The parameters of the tests that run on each screen: every screen the start screen lists. */
	static Collection<Object[]> built()
	{
		List<Object[]> screens = new ArrayList<Object[]>();
		for (Class<?> screen : MainActivity.SCREENS)
		{
			// The simple name both labels the run and is what the constructor resolves back to a
			// class in MainActivity's package.
			screens.add(new Object[] { screen.getSimpleName() });
		}
		return screens;
	}

	final String name;
	final Class<?> manager;
	final int position;

	Screens(String name) throws ClassNotFoundException
	{
		this.name = name;
		manager = Class.forName(MainActivity.class.getPackage().getName() + "." + name + "_PlaylistManager");
		// This index is also the start screen's list position that intentFromStart clicks; a class
		// not listed gives -1.
		position = Arrays.asList(MainActivity.SCREENS).indexOf(
				Class.forName(MainActivity.class.getPackage().getName() + "." + name));
	}

	/** The action or broadcast name of the screen's manager, e.g. action.EXPAND. */
	String managerAction(String action)
	{
		// For Audio559157 and "action.EXPAND" this gives
		// com.mivomex.laguthomasarya.Audio559157.PlaylistManager.action.EXPAND.
		return MainActivity.class.getPackage().getName() + "." + name + ".PlaylistManager." + action;
	}

	PlaylistStatus readStatus(ContextWrapper context) throws Exception
	{
		// Looked up by the exact parameter type ContextWrapper and invoked with a null receiver,
		// since it is static; an Activity and the application both pass as ContextWrappers.
		java.lang.reflect.Method read = manager.getDeclaredMethod("readStatus", ContextWrapper.class);
		read.setAccessible(true);
		return (PlaylistStatus) read.invoke(null, context);
	}

	Intent createLoadIntent(Context context) throws Exception
	{
		java.lang.reflect.Method create = manager.getDeclaredMethod("createLoadIntent", Context.class, String.class);
		create.setAccessible(true);
		return (Intent) create.invoke(null, context, name + "_playlist.json");
	}

	/** The rows the screen's arrays give once the remote playlist is expanded. */
	List<String> expectedRows(Context context)
	{
		String[] titles = array(context, "titles");
		String[] descriptions = array(context, "descriptions");
		String[] types = array(context, "types");
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < titles.length; ++ i)
		{
			// A playlist entry stands for its expanded tracks, so it becomes the two titles
			// serveRemotePlaylist serves, not its own title.
			if (types[i].equals("playlist"))
			{
				rows.add("Remote one");
				rows.add("Remote two");
			}
			else
			{
				// Title Evening with description An evening song gives "Evening / An evening
				// song"; an empty description adds nothing, just as rows leaves out a hidden
				// description.
				rows.add(titles[i] + (descriptions[i].isEmpty() ? "" : " / " + descriptions[i]));
			}
		}
		return rows;
	}

	String[] array(Context context, String which)
	{
		// getIdentifier gives 0 for an array that does not exist, and getStringArray then throws
		// Resources.NotFoundException.
		return context.getResources().getStringArray(context.getResources().getIdentifier(
				name + "_track_" + which, "array", context.getPackageName()));
	}

	/** Serves the screen's remote playlist entry, two tracks, on loopback. */
	void serveRemotePlaylist(DeviceHost host) throws Exception
	{
		// An extended M3U list of two entries of unknown length (-1), titled Remote one and Remote
		// two, at ONE and TWO; port 18001 below is theirs.
		host.pages.put("/" + name + "/more.m3u", ("#EXTM3U\n#EXTINF:-1,Remote one\n" + ONE + "\n#EXTINF:-1,Remote two\n"
				+ TWO + "\n").getBytes("UTF-8"));
		// Both remote tracks get the bytes of Audio559157's morning.wav asset, whichever screen
		// this is.
		try (InputStream in = host.app.getAssets().open("Audio559157/morning.wav"))
		{
			byte[] wav = new byte[in.available()];
			in.read(wav);
			host.pages.put("/Audio559157/one.wav", wav);
			host.pages.put("/Audio559157/two.wav", wav);
		}
		host.serve(18001);
	}

	/** Serves the remote playlist, opens the screen from the start screen and lets its list load. */
	ActivityController<Activity> openServed(DeviceHost host) throws Exception
	{
		serveRemotePlaylist(host);
		ActivityController<Activity> controller = open(host);
		host.runServices();
		return controller;
	}

	ActivityController<Activity> open(DeviceHost host)
	{
		return open(host, intentFromStart());
	}

	/** Starts the screen on an intent; the host ends it when the test ends. */
	ActivityController<Activity> open(DeviceHost host, Intent intent)
	{
		@SuppressWarnings("unchecked")
		Class<Activity> screen = (Class<Activity>) MainActivity.SCREENS[position];
		// setup takes the screen through create, start, post-create, resume and visible.
		ActivityController<Activity> controller = Robolectric.buildActivity(screen, intent).setup();
		host.controllers.add(controller);
		return controller;
	}

	/** The intent the start screen sends when the screen's title is tapped. */
	Intent intentFromStart()
	{
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// The start screen's list is the first child of its content view.
		ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(list).performItemClick(position);
		// This is the intent the start screen recorded as started, so it carries whatever extras
		// the start screen adds.
		return shadowOf(main).getNextStartedActivity();
	}

	static void clickRow(Activity screen, int position)
	{
		// Lays the list out first; before layout a RecyclerView has no child views to click.
		rows(screen);
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position).performClick();
	}

	static String text(Activity screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static boolean shown(Activity screen, int id)
	{
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static PlaylistAdapter adapter(Activity screen)
	{
		return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
	}

	/** "title / description" of each row the screen's list shows. */
	static List<String> rows(Activity screen)
	{
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		// RecyclerView only creates views for rows that fit its height, so this fixed 480 × 4000
		// layout decides how many rows are read.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 4000);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < recycler.getChildCount(); ++ i)
		{
			View row = recycler.getChildAt(i);
			TextView description = (TextView) row.findViewById(R.id.row_description);
			rows.add(((TextView) row.findViewById(R.id.row_title)).getText()
					+ (description.getVisibility() == View.VISIBLE ? " / " + description.getText() : ""));
		}
		return rows;
	}
}
