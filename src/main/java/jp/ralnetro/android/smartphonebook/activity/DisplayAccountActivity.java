package jp.ralnetro.android.smartphonebook.activity;

import app.account.UserSession;
import app.data.ContactsManager;
import base.BaseActivity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import jp.ralnetro.android.smartphonebook.R;

/**
 * The menu's account information: whether the app is signed in to the address-book server, the
 * company ID of that sign-in and the device account that holds the server's contacts, as
 * ContactsManager keeps them. It changes nothing, so it closes without a result.
 */
public class DisplayAccountActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_account);

        ContactsManager manager = ContactsManager.getInstance();
        boolean loggedIn = UserSession.SessionState.LOGIN.equals(manager.getLoginStatus());
        ((TextView) findViewById(R.id.account_info_state)).setText(
                loggedIn ? R.string.account_info_logged_in : R.string.account_info_logged_out);
        ((TextView) findViewById(R.id.account_info_company_id)).setText(loggedIn ? manager.getCompanyId() : "");
        ((TextView) findViewById(R.id.account_info_device_account)).setText(loggedIn ? manager.getAccountKey() : "");
        findViewById(R.id.account_info_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
