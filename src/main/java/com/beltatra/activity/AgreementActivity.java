/*
 * Shows the user agreement and acts on its two buttons: accepting records the acceptance through
 * AgreementManager and moves on to the main screen or to login, while declining closes every
 * tracked activity.
 */
package com.beltatra.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.beltatra.update.AgreementManager;
import com.beltatra.utils.ActivityTracker;

import vos.hs.R;

public class AgreementActivity extends BaseActivity implements OnClickListener {

    private Button okButton;
    private Button cancelButton;

    @Override
    protected final void configureFilter(final IntentFilter filter) {
    }

    @Override
    protected final void onBroadcastReceived(final Intent intent) {
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        registerReceiver = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        okButton = (Button) findViewById(R.id.button_ok);
        cancelButton = (Button) findViewById(R.id.button_cancel);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {
        if (v == okButton) {
            AgreementManager.markAccepted(getApplicationContext());
            Intent intent = null;
            // service is null if it has not connected yet, and then the login screen opens.
            if (service != null && service.isSignedIn()) {
                intent = new Intent(getApplicationContext(), MainActivity.class);
            } else {
                intent = new Intent(getApplicationContext(), LoginActivity.class);
            }
            startActivity(intent);
            overridePendingTransition(R.anim.fade, R.anim.hold);
            finish();
        } else if (v == cancelButton) {
            getApplication();
            // finishAll closes the activities held by ActivityTracker, and this one is finished
            // explicitly as well.
            ActivityTracker.getInstance(getApplicationContext()).finishAll();
            finish();
        }
    }

}
