package com.ralmetro.standin;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.DriveScopes;

import java.util.Arrays;

/**
 * Stand-in for signing in to a Google account on the device (Google Play services' account and OAuth2 token for
 * Drive): adds a "com.google" account to Robolectric's AccountManager and stores, for the Drive scopes the app asks
 * for, a token the stand-in server issued. ShadowGoogleAuthUtil hands that token to GoogleAccountCredential.
 */
public final class SignInStandIn {

    private SignInStandIn() {
    }

    /** Adds the account with a server-issued token and makes it the app's Drive account (pref googledrive.account_name). */
    public static Account signIn(Context context, StandInServer server, String accountName) {
        Account account = addAccount(context, accountName);
        AccountManager.get(context).setAuthToken(account, driveScope(context), server.issueToken(accountName));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("googledrive.account_name", accountName).commit();
        return account;
    }

    /** The token type GoogleDriveService's credential asks GoogleAuthUtil for ("oauth2: " + the Drive scopes). */
    public static String driveScope(Context context) {
        return GoogleAccountCredential.usingOAuth2(context, Arrays.asList(DriveScopes.DRIVE, DriveScopes.DRIVE_APPDATA))
                .getScope();
    }

    /** Adds the account only: no token, so GoogleAuthUtil.getToken asks for consent (UserRecoverableAuthException). */
    public static Account addAccount(Context context, String accountName) {
        Account account = new Account(accountName, "com.google");
        shadowOf(AccountManager.get(context)).addAccount(account);
        return account;
    }
}
