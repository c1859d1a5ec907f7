package com.ralmetro.util;

import android.content.Context;

public final class Util {
	public static float dpToPx(float dp, Context context){
	    float px = dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
	    return px;
	}

}
