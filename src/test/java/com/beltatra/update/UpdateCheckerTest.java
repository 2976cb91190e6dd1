/*
 * Drives the update check end to end. setServer writes the version and the minimum version that
 * the server will report. check then broadcasts the check-update action and runs the looper until
 * either a toast or a new ConfirmDialog appears, and the tests assert on which one came and on the
 * dialog's buttons. Both signed-in tests reset the server to 1.0.0/1.0.0 and check once more in
 * finally, so that no update is left pending for the next test.
 */
package com.beltatra.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.beltatra.activity.MainActivity;
import com.beltatra.host.AppHost;
import com.beltatra.message.EventNames;
import com.beltatra.standin.StandInServer;
import com.beltatra.view.ConfirmDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vos.hs.R;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    private AppHost host;

    /**
     * Holds the lock on server.state across both puts, so any code that synchronizes on it sees
     * ver and minVer change together.
     */
    private void setServer(String ver, String minVer) {
        StandInServer server = StandInServer.start();
        synchronized (server.state) {
            server.state.update.put("ver", ver);
            server.state.update.put("minVer", minVer);
        }
    }

    /** The user asks for a check (the 我 tab's update entry) and waits for its outcome. */
    private Dialog check() {
        // Remembers the dialog already on record, so that an old dialog is not taken as this
        // check's answer.
        Dialog before = ShadowDialog.getLatestDialog();
        // Clears the toasts, so that a toast from an earlier check cannot end the wait at once.
        ShadowToast.reset();
        host.app.sendBroadcast(new Intent(EventNames.getCheckUpdateAction()));
        // The && binds tighter than ||: the wait ends on any toast, or on a newer dialog that is a
        // ConfirmDialog.
        assertTrue(host.runUntil(() -> ShadowToast.getLatestToast() != null
                || ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof ConfirmDialog, 10));
        // Returns null when only a toast came, as in the up-to-date case.
        return ShadowDialog.getLatestDialog() != before ? ShadowDialog.getLatestDialog() : null;
    }

    @Test
    public void noUpdateWhenVersionsMatchThenAnOfferedThenAForcedUpdate() {
        host = AppHost.signIn("zhangsan");
        try {
            setServer("1.0.0", "1.0.0");
            check();
            assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());

            // A newer version with a minimum still at 1.0.0 is an optional offer, so its cancel
            // button is visible.
            setServer("1.0.1", "1.0.0");
            Dialog offered = check();
            assertTrue(((TextView) offered.findViewById(R.id.text_dialog_message)).getText().toString().contains("1.0.1"));
            assertEquals(View.VISIBLE, offered.findViewById(R.id.button_cancel).getVisibility());
            offered.findViewById(R.id.button_cancel).performClick();
            assertFalse(offered.isShowing());

            // the archive the server names is not signed like the app: it is refused
            check().findViewById(R.id.button_confirm).performClick();
            // Confirming starts a download, and the check passes only once the download-failed
            // toast appears.
            assertTrue(host.runUntil(() -> "下载更新失败".equals(ShadowToast.getTextOfLatestToast()), 10));

            setServer("1.0.2", "1.0.2");
            check().findViewById(R.id.button_cancel).performClick();
            Dialog forced = check();
            // Raising the minimum to 1.0.2 makes the prompt forced, so there is no cancel button.
            assertEquals(View.GONE, forced.findViewById(R.id.button_cancel).getVisibility());
            forced.findViewById(R.id.button_confirm).performClick();
            // a forced update that failed to download asks again
            assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != forced
                    && ShadowDialog.getLatestDialog() instanceof ConfirmDialog, 10));
        } finally {
            setServer("1.0.0", "1.0.0");
            check();
            host.close();
        }
    }

    @Test
    public void aMinimumVersionFetchedBeforeARestartForcesTheFirstPromptAfterIt() throws Exception {
        host = AppHost.signIn("zhangsan");
        try {
            setServer("1.0.2", "1.0.2");
            check().dismiss();
            // Ends the first process.
            host.close();
            // a new process: a new checker, set up by the Application, and the app started again
            Constructor<UpdateChecker> fresh = UpdateChecker.class.getDeclaredConstructor();
            // Replaces the singleton with a checker made by its private constructor, so the
            // relaunched app holds no in-memory checker state from before the close.
            fresh.setAccessible(true);
            Field instance = UpdateChecker.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, fresh.newInstance());
            // Reruns the Application's setup against the new checker, as a fresh process would.
            host.app.onCreate();
            host = AppHost.launch(System.out);
            // The dialog's base context must be the front MainActivity, which proves that the
            // prompt is shown on the main screen.
            assertTrue(host.runUntil(() -> host.front() instanceof MainActivity && ShadowDialog.getLatestDialog() instanceof ConfirmDialog
                    && ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext() == host.front(), 30));
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.button_cancel).getVisibility());
        } finally {
            setServer("1.0.0", "1.0.0");
            check();
            host.close();
        }
    }

    @Test
    public void versionsCompareByTheirThreeNumbers() {
        UpdateChecker checker = UpdateChecker.getInstance();
        // Parts compare as numbers: 10 beats 9 here, although "10" < "9" as strings.
        assertTrue(checker.isNewerVersion("1.0.9", "1.0.10"));
        assertTrue(checker.isNewerVersion("1.9.9", "2.0.0"));
        // A null current version counts as older than any valid one.
        assertTrue(checker.isNewerVersion(null, "1.0.0"));
        assertFalse(checker.isNewerVersion("1.2.0", "1.1.9"));
        assertFalse(checker.isNewerVersion("1.0.0", "1.0.0"));
        // "1.1" has only two parts and "1.0.x" has a part that is not a number, so neither counts
        // as newer.
        assertFalse(checker.isNewerVersion("1.0.0", "1.1"));
        assertFalse(checker.isNewerVersion("1.0.0", "1.0.x"));
        assertFalse(checker.isNewerVersion("1.0.0", null));
    }
}
