/*
 * Both bodies are empty, so nothing is ever added to the ad layout passed to loadAd.
 */
package com.mivomex.laguthomasarya;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's loader: it serves no ads and leaves the ad layout empty.
 */
public class AdLoader
{
	public static void loadAd(Activity activity, LinearLayout adLayout)
	{
	}

	public static void refresh()
	{
	}
}
