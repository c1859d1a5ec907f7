package com.ralmetro.util.passcodelock;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Passcode lock kept in the default SharedPreferences as a salted SHA-256 hash. It counts the
 * app's started activities: when none is left the app has gone to the background and is locked,
 * and the next activity resumed while a passcode is set opens the unlock screen.
 */
class DefaultAppLock extends AppLock implements Application.ActivityLifecycleCallbacks {

	static final String KEY_HASH = "passcodelock.hash";
	static final String KEY_SALT = "passcodelock.salt";

	final Application application;
	final SharedPreferences preferences;
	int startedActivities = 0;
	// Starts locked, so a cold start asks for the passcode too.
	boolean locked = true;

	DefaultAppLock(Application application) {
		this.application = application;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(application);
	}

	@Override
	void enable() {
		application.registerActivityLifecycleCallbacks(this);
	}

	@Override
	void disable() {
		application.unregisterActivityLifecycleCallbacks(this);
	}

	@Override
	public boolean isPasscodeSet() {
		return preferences.contains(KEY_HASH);
	}

	@Override
	public void setPasscode(String passcode) {
		SharedPreferences.Editor editor = preferences.edit();
		if (passcode == null) {
			editor.remove(KEY_HASH).remove(KEY_SALT);
		} else {
			byte[] saltBytes = new byte[16];
			new SecureRandom().nextBytes(saltBytes);
			String salt = toHex(saltBytes);
			editor.putString(KEY_SALT, salt).putString(KEY_HASH, hash(salt, passcode));
		}
		editor.commit();
		// Whoever just set or removed the passcode is using the app.
		locked = false;
	}

	@Override
	public boolean verifyPasscode(String passcode) {
		String hash = preferences.getString(KEY_HASH, null);
		String salt = preferences.getString(KEY_SALT, "");
		return hash != null && passcode != null && hash.equals(hash(salt, passcode));
	}

	@Override
	public void unlock() {
		locked = false;
	}

	static String hash(String salt, String passcode) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return toHex(digest.digest((salt + passcode).getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes)
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}

	@Override
	public void onActivityStarted(Activity activity) {
		startedActivities++;
	}

	@Override
	public void onActivityStopped(Activity activity) {
		startedActivities--;
		// A rotation stops the activity only to start it again: that is no leaving.
		if (startedActivities <= 0 && !activity.isChangingConfigurations()) {
			startedActivities = 0;
			locked = true;
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		if (!isPasscodeSet()) {
			locked = false;
			return;
		}
		// The passcode screens themselves are never locked.
		if (locked && !(activity instanceof PasscodeActivity))
			activity.startActivity(new Intent(activity, PasscodeUnlockActivity.class));
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
