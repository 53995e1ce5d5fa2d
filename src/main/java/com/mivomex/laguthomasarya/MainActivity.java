/*
 * Shows a plain list of screen titles at start and, on a tap, starts the screen class at the same
 * position. SCREENS and TITLES are parallel arrays that must keep the same length and order.
 */
package com.mivomex.laguthomasarya;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists each playlist screen by its title and opens it on a tap.
 */
public class MainActivity extends AppCompatActivity
{
	/**
	 * Position i in the list shows TITLES[i] and opens SCREENS[i]. Adding a screen means adding to
	 * both arrays at the same index; otherwise a tap opens the wrong screen or indexes past the
	 * end.
	 */
	static final Class<?>[] SCREENS = { Audio559157.class, Audio559158.class, Audio559160.class, Audio559161.class,
			Audio559162.class, Audio559164.class, Audio559165.class, Audio559166.class,
			Audio559167.class, Audio559169.class, Audio559170.class, Audio559171.class,
			Audio559172.class };
	static final int[] TITLES = { R.string.Audio559157_activity_title, R.string.Audio559158_activity_title,
			R.string.Audio559160_activity_title, R.string.Audio559161_activity_title,
			R.string.Audio559162_activity_title, R.string.Audio559164_activity_title,
			R.string.Audio559165_activity_title, R.string.Audio559166_activity_title,
			R.string.Audio559167_activity_title, R.string.Audio559169_activity_title,
			R.string.Audio559170_activity_title, R.string.Audio559171_activity_title,
			R.string.Audio559172_activity_title };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; ++ i)
		{
			titles[i] = getString(TITLES[i]);
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// position is the row index, so it is valid for SCREENS only while SCREENS has at
				// least as many entries as TITLES.
				startActivity(new Intent(MainActivity.this, SCREENS[position]));
			}
		});
		setContentView(list);
	}
}
