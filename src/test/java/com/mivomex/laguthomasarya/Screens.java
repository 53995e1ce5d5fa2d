package com.mivomex.laguthomasarya;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Opens a playlist screen the way a user does: from the start screen's list.
 */
final class Screens
{
	static final String ONE = "http://localhost:18001/Audio559157/one.wav";
	static final String TWO = "http://localhost:18001/Audio559157/two.wav";

	/** Serves Audio559157's remote playlist entry, two tracks, on loopback. */
	static void serveRemotePlaylist(DeviceHost host) throws Exception
	{
		host.pages.put("/Audio559157/more.m3u", ("#EXTM3U\n#EXTINF:-1,Remote one\n" + ONE + "\n#EXTINF:-1,Remote two\n"
				+ TWO + "\n").getBytes("UTF-8"));
		try (InputStream in = host.app.getAssets().open("Audio559157/morning.wav"))
		{
			byte[] wav = new byte[in.available()];
			in.read(wav);
			host.pages.put("/Audio559157/one.wav", wav);
			host.pages.put("/Audio559157/two.wav", wav);
		}
		host.serve(18001);
	}

	/** Serves the remote playlist, opens Audio559157 from the start screen and lets its list load. */
	static ActivityController<Audio559157> openServed(DeviceHost host) throws Exception
	{
		serveRemotePlaylist(host);
		ActivityController<Audio559157> controller = open559157();
		host.runServices();
		return controller;
	}

	static ActivityController<Audio559157> open559157()
	{
		return Robolectric.buildActivity(Audio559157.class, intentFromStart()).setup();
	}

	/** The intent the start screen sends when its first title is tapped. */
	static Intent intentFromStart()
	{
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(list).performItemClick(0);
		return shadowOf(main).getNextStartedActivity();
	}

	static void clickRow(Audio559157 screen, int position)
	{
		rows(screen);
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position).performClick();
	}

	static String text(Audio559157 screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static boolean shown(Audio559157 screen, int id)
	{
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** "title / description" of each row the screen's list shows. */
	static List<String> rows(Audio559157 screen)
	{
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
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
