package com.ralmetro.util.passcodelock;

import android.app.Application;

/**
 * Holds the app's passcode lock; init() is called once from Application.onCreate().
 */
public class AppLockManager {

	private static AppLockManager instance;

	private AppLock appLock;

	public static synchronized AppLockManager getInstance() {
		if (instance == null)
			instance = new AppLockManager();
		return instance;
	}

	/**
	 * Sets up the lock for the application's activities. A lock made for an earlier Application
	 * object is let go.
	 */
	public void init(Application application) {
		if (appLock != null)
			appLock.disable();
		appLock = new DefaultAppLock(application);
		appLock.enable();
	}

	public AppLock getAppLock() {
		return appLock;
	}
}
