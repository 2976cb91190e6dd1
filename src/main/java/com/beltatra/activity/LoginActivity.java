/*
 * Signs the user in through the bound service and waits for the login-result broadcast. onClick
 * checks the fields and the service, disables the button and sends the account with the MD5 of the
 * password. onServiceReady skips the form if a session already exists and otherwise fills in the
 * stored account name. Success on either path goes through openMain, which starts the main screen
 * once.
 */
package com.beltatra.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.beltatra.message.EventNames;
import com.beltatra.service.CoreService;
import com.beltatra.utils.Md5;

import vos.hs.R;

/**
 * The sign-in form. The account and password go to CoreService, which signs in through AuthClient
 * and reports the outcome with the loginResult broadcast: success opens the main screen, a failure
 * shows its reason.
 */
public class LoginActivity extends BaseActivity implements OnClickListener {

    private EditText accountText;
    private EditText passwordText;
    private Button loginButton;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        accountText = (EditText) findViewById(R.id.edit_text_account);
        passwordText = (EditText) findViewById(R.id.edit_text_password);
        loginButton = (Button) findViewById(R.id.button_login);
        statusText = (TextView) findViewById(R.id.text_view_login_status);

        loginButton.setOnClickListener(this);

        // Set when the service ended the session, e.g. a sign-in on another device.
        String reason = getIntent().getStringExtra(CoreService.getReasonKey());
        if (reason != null) {
            statusText.setText(reason);
        }
    }

    @Override
    public void onServiceReady() {
        super.onServiceReady();
        // Already signed in, so the form is never used.
        if (service.isLoggedIn()) {
            openMain();
            return;
        }
        // Prefills only an empty field, so text the user has already typed stays.
        if (accountText.getText().length() == 0) {
            accountText.setText(CoreService.getLoginName(service.coreService));
        }
    }

    @Override
    protected void configureFilter(IntentFilter filter) {
        filter.addAction(EventNames.getLoginResultAction());
    }

    @Override
    protected void onBroadcastReceived(Intent intent) {
        // Any other action in the broadcast is ignored.
        if (!EventNames.getLoginResultAction().equals(intent.getAction())) {
            return;
        }
        // A missing result extra counts as a failure.
        if (intent.getBooleanExtra(EventNames.getResultAction(), false)) {
            openMain();
        } else {
            // Re-enabled so the user can try again after a failure.
            loginButton.setEnabled(true);
            statusText.setText(intent.getStringExtra(CoreService.getReasonKey()));
        }
    }

    @Override
    public void onClick(View v) {
        if (v != loginButton) {
            return;
        }
        // Only the account is trimmed; spaces in the password are kept.
        String account = accountText.getText().toString().trim();
        String password = passwordText.getText().toString();
        if (account.length() == 0 || password.length() == 0) {
            statusText.setText(R.string.login_input_empty);
            return;
        }
        // The service is null until it is bound, so a click made too early only shows a message.
        if (service == null) {
            statusText.setText(R.string.login_service_not_ready);
            return;
        }
        // Stays disabled until the result broadcast arrives, which prevents a second sign-in while
        // the first is pending.
        loginButton.setEnabled(false);
        statusText.setText(R.string.login_signing);
        // the server takes the password's MD5, as ChangePassword sends it and the service keeps it
        service.login(account, Md5.ofString(password));
    }

    private void openMain() {
        // Both onServiceReady and the broadcast can call this; after finish() the check stops the
        // main screen from starting twice.
        if (isFinishing()) {
            return;
        }
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        overridePendingTransition(R.anim.fade, R.anim.hold);
        finish();
    }
}
