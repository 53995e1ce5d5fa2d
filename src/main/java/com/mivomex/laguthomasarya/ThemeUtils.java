/*
 * Static helpers that read colors and resource ids from the current theme. They also derive a
 * readable foreground color and a half-blend color from a background.
 */
package com.mivomex.laguthomasarya;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads theme attributes and derives the playback controls' colors from them.
 */
public class ThemeUtils
{
	public static int resolveResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// Returns 0 when the theme does not define the attribute.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static int resolveColor(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// Black when the attribute is missing; once references are resolved, value.data is taken
		// as the color.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.data : Color.BLACK;
	}

	public static int getBackgroundColor(Context context, int styleId)
	{
		// Reads the background attribute of a style resource, falling back to black; the array
		// must be recycled after use.
		TypedArray array = context.obtainStyledAttributes(styleId, new int[] { android.R.attr.background });
		int color = array.getColor(0, Color.BLACK);
		array.recycle();
		return color;
	}

	/**
	 * Black on light backgrounds, white on dark ones.
	 */
	public static int getContrastColor(int background)
	{
		// Weighted brightness in 0..1. For example, pure red (255,0,0) gives 0.299 and so white,
		// while gray 128 gives about 0.502 and so black.
		double luminance = (0.299 * Color.red(background) + 0.587 * Color.green(background)
				+ 0.114 * Color.blue(background)) / 255;
		return luminance > 0.5 ? Color.BLACK : Color.WHITE;
	}

	/**
	 * The color halfway between color and the background.
	 */
	public static int getMutedColor(int background, int color)
	{
		// Integer average per channel, e.g. black and white give 127 in each; the alpha of both
		// inputs is dropped, so the result is opaque.
		return Color.rgb((Color.red(background) + Color.red(color)) / 2,
				(Color.green(background) + Color.green(color)) / 2,
				(Color.blue(background) + Color.blue(color)) / 2);
	}
}
