/*
 * Checks the first-launch path: the agreement screen appears, and accepting it with its OK button
 * leads to the login screen.
 */
package com.beltatra.activity;

import static org.junit.Assert.assertTrue;

import com.beltatra.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vos.hs.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void aFreshInstallGoesFromTheSplashThroughTheAgreementToSignIn() {
        // The longer 30 limit covers the splash screen that is shown before the agreement.
        AppHost host = AppHost.launch(System.out);
        assertTrue(host.runUntilFront(AgreementActivity.class, 30));
        host.front().findViewById(R.id.button_ok).performClick();
        assertTrue(host.runUntilFront(LoginActivity.class, 10));
        host.close();
    }
}
