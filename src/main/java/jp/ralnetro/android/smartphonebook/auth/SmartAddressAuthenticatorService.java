/*
 * Exposes the account authenticator to the system. onCreate builds an AccountAuthenticator for
 * this service, and onBind hands out its binder.
 */
package jp.ralnetro.android.smartphonebook.auth;

import app.log.LogBuilder;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import authenticator.AccountAuthenticator;

public class SmartAddressAuthenticatorService extends Service {

    private AccountAuthenticator authenticator;
    @Override
    public IBinder onBind(Intent intent) {
        LogBuilder.debug().withKeyValue("SmartAddressAuthenticatorService", "SmartAddressAuthenticatorService onBind");
        // Relies on onCreate having set authenticator; Android creates a service before binding to
        // it.
        return authenticator.getIBinder();
    }
    @Override
    public void onCreate() {
        LogBuilder.debug().withKeyValue("SmartAddressAuthenticatorService", "SmartAddressAuthenticatorService onCreate");
        authenticator = new AccountAuthenticator(this);
    }
    @Override
    public void onDestroy() {
        LogBuilder.debug().withKeyValue("SmartAddressAuthenticatorService", "SmartAddressAuthenticatorService onDestroy");
    }
}
