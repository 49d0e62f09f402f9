package com.zallarix.app.capture;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Makes the account type com.zallarix.app.contacts exist, so the Dracari contact list has an
 * account to live under. The account is added by the app itself; there is nothing to sign in to.
 */
public class DracariAuthenticatorService extends Service {
    private Authenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) { return authenticator.getIBinder(); }

    private static final class Authenticator extends AbstractAccountAuthenticator {
        Authenticator(Context ctx) { super(ctx); }

        @Override public Bundle editProperties(AccountAuthenticatorResponse r, String type) { return null; }
        @Override public Bundle addAccount(AccountAuthenticatorResponse r, String type, String tokenType,
                String[] features, Bundle options) { return null; }
        @Override public Bundle confirmCredentials(AccountAuthenticatorResponse r, Account a, Bundle o) { return null; }
        @Override public Bundle getAuthToken(AccountAuthenticatorResponse r, Account a, String t, Bundle o) { return null; }
        @Override public String getAuthTokenLabel(String t) { return null; }
        @Override public Bundle updateCredentials(AccountAuthenticatorResponse r, Account a, String t, Bundle o) { return null; }
        @Override public Bundle hasFeatures(AccountAuthenticatorResponse r, Account a, String[] f) {
            Bundle b = new Bundle();
            b.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return b;
        }
    }
}
