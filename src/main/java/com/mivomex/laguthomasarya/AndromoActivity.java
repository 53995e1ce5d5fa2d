/*
 * Screens extend this class and supply their layout, toolbar and parent settings through the
 * abstract methods. onCreate calls the setContentView() hook and then sets the Up arrow from
 * isParentReachable(). When Up is pressed, onOptionsItemSelected loads the first parent class it
 * can resolve and starts that activity. This activity then finishes.
 */
package com.mivomex.laguthomasarya;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: sets the content through the setContentView() hook, titles the action bar
 * and navigates Up to the parent named in getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * A parent is reachable when one of the activity's parent class names is a class of this app.
	 */
	public static class ParentHelper
	{
		/**
		 * True when at least one name from getParentClassNamesArray() loads through Class.forName.
		 */
		public boolean isReachable(AndromoActivity activity, String style)
		{
			return activity.getParentClass() != null;
		}
	}

	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected void onToolbarSwatchReady(int vibrantColor, int textColor)
	{
	}

	public void onDelayedAdLoad()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The subclass's layout is set before the action bar is looked up.
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		// Without a support action bar, or with the toolbar disabled, the Up arrow is never
		// configured.
		if (actionBar != null && isToolbarEnabled())
		{
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	protected void setToolbarTitle(int titleId)
	{
		setTitle(titleId);
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Class<?> parent = getParentClass();
		// Only the home (Up) item is handled here, and only when a parent resolves; every other
		// item goes to the superclass.
		if (item.getItemId() == android.R.id.home && parent != null)
		{
			Intent intent = new Intent(this, parent);
			// CLEAR_TOP with SINGLE_TOP reuses a parent instance already on the back stack and
			// removes the activities above it, instead of stacking a new parent.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private Class<?> getParentClass()
	{
		// Names are tried in order and the first that loads wins; an empty array or no loadable
		// name gives null, so Up falls through to the superclass.
		for (String className : getParentClassNamesArray())
		{
			try
			{
				return Class.forName(className);
			}
			catch (ClassNotFoundException e)
			{
				// try the next name
			}
		}
		return null;
	}
}
