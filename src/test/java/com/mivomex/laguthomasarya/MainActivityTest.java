package com.mivomex.laguthomasarya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The start screen lists the playlist screens, opens one on a tap, and Up returns to it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void startListsScreensOpensOneAndUpReturns()
	{
		new DeviceHost();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ListView list = (ListView) ((android.view.ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(main.getString(R.string.Audio559157_activity_title), list.getAdapter().getItem(0));

		shadowOf(list).performItemClick(0);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(Audio559157.class.getName(), opened.getComponent().getClassName());

		ActivityController<Audio559157> controller = Robolectric.buildActivity(Audio559157.class, opened).setup();
		Audio559157 screen = controller.get();
		assertEquals(main.getString(R.string.Audio559157_activity_title), screen.getTitle().toString());

		MenuItem up = new RoboMenuItem(android.R.id.home);
		assertTrue(screen.onOptionsItemSelected(up));
		Intent back = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
