/*
 * Calls onAuthenticated on the service's authListener, read when the runnable runs, not when
 * posted.
 */
package com.ralmetro.util.cloud.drive;

class NotifyAuthenticatedRunnable implements Runnable {

    final DriveService service;

    NotifyAuthenticatedRunnable(DriveService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.authListener.onAuthenticated();
    }

}
