package com.ralmetro.util.cloud.drive;

/**
 * Called on the UI thread when the service's context is an Activity, otherwise on the notifying
 * thread.
 */
public interface OnAuthenticateListener {

    /**
     * This method is called by the service once authentication has been successful.
     */
    public void onAuthenticated();

    /**
     * This method is called by the service when authenticatio has failed.
     */
    public void onAuthenticationFailed();

}
