/*
 * Walks a fresh install from the agreement screen to sign-in. A wrong password keeps the login
 * screen and shows 账号或密码错误. The right one opens the main screen with lisi's chat listed. A second
 * launch after close goes straight to the main screen, so the sign-in outlives the host.
 */
package com.beltatra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.beltatra.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vos.hs.R;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Precondition: the login screen is in front. Only the click is made here, and callers wait
     * for the outcome.
     */
    private static void signIn(AppHost host, String account, String password) {
        Activity login = host.front();
        ((EditText) login.findViewById(R.id.edit_text_account)).setText(account);
        ((EditText) login.findViewById(R.id.edit_text_password)).setText(password);
        login.findViewById(R.id.button_login).performClick();
    }

    @Test
    public void signsInStaysSignedInAndQuits() {
        AppHost host = AppHost.launch(System.out);
        assertTrue(host.runUntilFront(AgreementActivity.class, 30));
        host.front().findViewById(R.id.button_ok).performClick();
        assertTrue(host.runUntilFront(LoginActivity.class, 10));

        signIn(host, "zhangsan", "wrong");
        TextView status = (TextView) host.front().findViewById(R.id.text_view_login_status);
        // The error comes back asynchronously, so the test waits for the status text rather than
        // reading it straight away.
        assertTrue(host.runUntil(() -> status.getText().toString().equals("账号或密码错误"), 20));
        assertTrue(host.front() instanceof LoginActivity);

        signIn(host, "zhangsan", "123456");
        assertTrue(host.runUntilFront(MainActivity.class, 30));
        assertTrue(host.runUntil(() -> AppHost.texts(host.front()).contains("李四"), 20));
        host.close();

        // No sign-in call is made on this launch. Reaching MainActivity shows that the earlier
        // sign-in was kept.
        AppHost again = AppHost.launch(System.out);
        assertTrue(again.runUntilFront(MainActivity.class, 30));
        again.close();
    }
}
