/*
 * Calls onAuthenticationFailed on the service's authListener, read when the runnable runs rather
 * than when posted.
 */
package com.ralmetro.util.cloud.drive;

class NotifyAuthenticationFailedRunnable implements Runnable {

    final DriveService service;

    NotifyAuthenticationFailedRunnable(DriveService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.authListener.onAuthenticationFailed();
    }

}
