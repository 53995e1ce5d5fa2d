/*
 * Reads the chosen player type from the app's private preferences; when nothing is stored, the
 * type is STREAM.
 */
package com.mivomex.laguthomasarya;

import android.content.Context;

/**
 * The player settings that the screens read.
 */
public class PodcastPreferences
{
	public static PlayerType getPlayerType(Context context)
	{
		String name = context.getSharedPreferences("com.mivomex.laguthomasarya.PodcastPreferences", Context.MODE_PRIVATE)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name());
		// If the stored name matches no PlayerType constant, valueOf throws
		// IllegalArgumentException.
		return PlayerType.valueOf(name);
	}
}
