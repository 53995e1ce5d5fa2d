/*
 * Opens MainActivity with setupActivity and prints its title, then prints each item of the list
 * that is the content view's first child, indented by two spaces, as its toString gives it.
 */
package com.mivomex.laguthomasarya;

import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example, not part of the test suite: starts the launcher activity under Robolectric
 * and prints what it shows. Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
	@Test
	public void start()
	{
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println(main.getTitle());
		for (int i = 0; i < list.getAdapter().getCount(); ++ i)
		{
			System.out.println("  " + list.getAdapter().getItem(i));
		}
	}
}
