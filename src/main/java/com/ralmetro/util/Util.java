/*
 * Converts dp to pixels: at 320 dpi, 10 dp becomes 20 px.
 */
package com.ralmetro.util;

import android.content.Context;

public final class Util {
	public static float dpToPx(float dp, Context context){
	    return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
	}

}
