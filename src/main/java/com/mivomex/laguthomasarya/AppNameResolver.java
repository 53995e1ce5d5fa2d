/*
 * Gives the resource ID of the app name and turns a string resource ID into text through the given
 * context.
 */
package com.mivomex.laguthomasarya;

import android.content.Context;

/**
 * The app's name, used where a share text has no track to name.
 */
public class AppNameResolver
{
	public static int getDefault(Context context)
	{
		return R.string.app_name;
	}

	public static String getAppName(Context context, int nameId)
	{
		return context.getString(nameId);
	}
}
