package com.ralmetro.standin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google Play services' token service behind com.google.android.gms.auth.GoogleAuthUtil.getToken (a
 * Robolectric shadow, registered for every run in robolectric.properties): answers from AccountManager, where
 * SignInStandIn puts the tokens the stand-in server issued. No token means consent is needed.
 */
@Implements(className = "com.google.android.gms.auth.GoogleAuthUtil", isInAndroidSdk = false)
public class ShadowGoogleAuthUtil {

    /** Action of the consent intent carried by the UserRecoverableAuthException; answer it with a result. */
    public static final String ACTION_CONSENT = "com.ralmetro.standin.GOOGLE_AUTH_CONSENT";

    @Implementation
    protected static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        String token;
        try {
            token = AccountManager.get(context).blockingGetAuthToken(new Account(accountName, "com.google"), scope, true);
        } catch (OperationCanceledException | AuthenticatorException e) {
            throw new GoogleAuthException(e);
        }
        if (token == null) {
            Intent consent = new Intent(ACTION_CONSENT).putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
            throw new UserRecoverableAuthException("NeedPermission", consent);
        }
        return token;
    }
}
