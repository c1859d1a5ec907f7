package com.ralmetro.emoney.util;

import android.app.Application;

/**
 * The ad banner helper of the app. No ads SDK is in the build and the ad service is not rebuilt, so it shows no ads.
 */
public class AdViewHelper {

	public AdViewHelper(Application application) {
	}
}
