/*
 * Loads the single font file from assets on first request and keeps it in a static map; clearCache
 * empties the map so the next request reads the asset again.
 */
package com.teldelio.khanbi.views;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class FontCache
{

	private static final String DEFAULT_FONT = "kanit-regular.ttf";
	private static HashMap<String, Typeface> fontCache = new HashMap<String, Typeface>();

	public static void clearCache()
	{
		fontCache.clear();
	}

	public static Typeface getTypeface(final Context context)
	{
		Typeface tf = fontCache.get(DEFAULT_FONT);
		if (tf == null)
		{
			try
			{
				tf = Typeface.createFromAsset(context.getAssets(), DEFAULT_FONT);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// If loading threw, null is stored, which reads as a miss, so the next call tries
			// again.
			fontCache.put(DEFAULT_FONT, tf);
		}
		return tf;
	}
}
