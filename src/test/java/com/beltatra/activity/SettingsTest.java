package com.beltatra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.Switch;

import com.beltatra.api.AppSettings;
import com.beltatra.app.IMClientApplication;
import com.beltatra.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import vos.hs.R;

/** The settings screen, reached from the "我" tab: switches, text size, quit login. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void switchesAndTextSizePersistAndQuitLoginReturnsToSignIn() {
        AppHost host = AppHost.signIn("zhangsan");
        assertTrue(Ui.tap(host.front(), "我"));
        host.pump();
        assertTrue(Ui.tap(host.front(), "设置"));
        assertTrue(host.runUntilFront(SettingActivity.class, 5));
        SettingActivity settings = (SettingActivity) host.front();
        AppSettings config = IMClientApplication.getAppSettings();
        AppSettings.TextSize size = config.textSize;

        Switch enterSend = (Switch) settings.findViewById(R.id.switch_enter_send_message);
        boolean before = config.enterSendMessage;
        assertEquals(before, enterSend.isChecked());
        enterSend.performClick();
        assertEquals(!before, config.enterSendMessage);

        // the two call options can be changed only while call alerts are on
        Switch alert = (Switch) settings.findViewById(R.id.switch_alert_incoming_calls);
        Switch evenInPhone = (Switch) settings.findViewById(R.id.switch_alert_incoming_calls_even_in_phone);
        if (!alert.isChecked()) {
            alert.performClick();
        }
        assertTrue(evenInPhone.isEnabled());
        alert.performClick();
        assertFalse(config.alertIncomingCalls);
        assertFalse(evenInPhone.isEnabled());
        assertFalse(settings.findViewById(R.id.switch_hide_incoming_call_when_answering).isEnabled());

        // text size: picked in its own screen, stored at once, shown on return
        assertTrue(Ui.tap(settings, "字体大小"));
        assertTrue(host.runUntilFront(TextSizeSetActivity.class, 5));
        String next = config.textSize == AppSettings.TextSize.HUGE ? "小" : "特大";
        assertTrue(Ui.tap(host.front(), next));
        assertEquals(next, config.textSize.toString(settings));
        host.front().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(host.runUntil(() -> host.front() == settings, 5));
        assertTrue(Ui.texts(settings.findViewById(R.id.list_view_text_size)).contains(next));

        // quit login: confirmed, the settings close, the main screen goes and sign-in shows
        assertTrue(Ui.tap(settings, "退出登录"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("确定要退出登录吗？", org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntilFront(LoginActivity.class, 10));

        // what the switches and the size were set to was stored when the screen left
        SharedPreferences stored = host.app.getSharedPreferences("appSettings", Context.MODE_PRIVATE);
        assertEquals(!before, stored.getBoolean("enterSendMessage", before));
        assertFalse(stored.getBoolean("alertIncomingCalls", true));
        assertEquals(config.textSize.value(), stored.getInt("textSize", -1));
        host.close();
        // the settings are one object for the whole run: as they were, for the next tests
        config.enterSendMessage = before;
        config.alertIncomingCalls = true;
        config.textSize = size;
        config.save();
    }
}
