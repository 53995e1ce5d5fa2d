/*
 * Walks through the start screen for the screen under test. MainActivity's list shows the screen's
 * title at screens.position, and a tap starts that screen's class from MainActivity.SCREENS. Up
 * from the opened screen starts MainActivity and finishes the screen.
 */
package com.mivomex.laguthomasarya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The start screen lists the playlist screens, opens each on a tap, and Up returns to it.
 */
public class MainActivityTest extends ScreenTest
{
	/**
	 * A new host for each test instance, closed after each test.
	 */
	DeviceHost host = new DeviceHost();

	public MainActivityTest(String name) throws Exception
	{
		super(name);
	}

	@After
	public void close()
	{
		host.close();
	}

	@Test
	public void startListsTheScreenOpensItAndUpReturns()
	{
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// The list is taken as the first child of the content view.
		ListView list = (ListView) ((android.view.ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		// The expected title is the string resource named after screens.name with _activity_title
		// appended.
		String title = main.getString(main.getResources().getIdentifier(screens.name + "_activity_title", "string",
				main.getPackageName()));
		assertEquals(title, list.getAdapter().getItem(screens.position));

		shadowOf(list).performItemClick(screens.position);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(MainActivity.SCREENS[screens.position].getName(), opened.getComponent().getClassName());

		// The screen is opened from the very intent the tap started.
		Activity screen = screens.open(host, opened).get();
		assertEquals(title, screen.getTitle().toString());

		MenuItem up = new RoboMenuItem(android.R.id.home);
		// onOptionsItemSelected must report Up as handled, start MainActivity and finish the
		// screen.
		assertTrue(screen.onOptionsItemSelected(up));
		Intent back = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
