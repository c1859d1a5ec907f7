package com.ralmetro.util.passcodelock;

/**
 * The app-wide passcode lock: whether a passcode is set, setting and checking it. While a passcode
 * is set, coming back to the app asks for it.
 */
public abstract class AppLock {

	public abstract boolean isPasscodeSet();

	/**
	 * Sets the passcode; null removes it and so turns the lock off.
	 */
	public abstract void setPasscode(String passcode);

	public abstract boolean verifyPasscode(String passcode);

	/**
	 * Lets the app be used until it next goes to the background.
	 */
	public abstract void unlock();

	abstract void enable();

	abstract void disable();
}
