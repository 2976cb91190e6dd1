/*
 * Checks that the moments library follows the account signed in on the device. A draft saved by
 * zhangsan is gone from the store once lisi signs in through the login screen. The same manager
 * instance then reports lisi's user id, and lisi's praise reaches the server under that id.
 */
package com.dalvinor.momentslibrary.moments.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.beltatra.service.Signed;
import com.beltatra.standin.StandInServer;
import com.beltatra.standin.StandInState;
import com.beltatra.activity.LoginActivity;
import com.dalvinor.momentslibrary.moments.data.MomentManager;
import com.dalvinor.momentslibrary.moments.model.Moment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vos.hs.R;

/**
 * The library follows the account signed in on the device: its store, its notices and its token.
 */
@RunWith(RobolectricTestRunner.class)
public class MomentsSdkTest {
    private Signed s;
    private MomentManager manager;
    private final StandInState state = StandInServer.start().state;

    private Moment stored(String uniqueId) {
        // Looked up under whichever user the manager has now, so the same call sees a different
        // store after the account changes.
        return manager.getMomentList(null).getMomentByUuid(manager.getUserId(), uniqueId);
    }

    @Test
    public void anotherAccountSignedInOnTheDeviceHasItsOwnStoreAndToken() {
        s = Signed.in("zhangsan");
        manager = MomentManager.getInstance();
        try {
            Moment draft = new Moment();
            draft.content = "张三的草稿";
            draft.createTime = new java.util.Date();
            draft.user = manager.getMe();
            // Saved straight into the local store without a server request.
            manager.saveMoments(null, new ArrayList<>(Collections.singletonList(draft)), null);
            assertTrue(s.until(() -> stored(draft.uniqueId) != null));

            // signed out from the settings, lisi signs in on the login screen
            s.binder.signOut();
            assertTrue(s.host.runUntilFront(LoginActivity.class, 10));
            Activity login = s.host.front();
            ((EditText) login.findViewById(R.id.edit_text_account)).setText("lisi");
            ((EditText) login.findViewById(R.id.edit_text_password)).setText("123456");
            login.findViewById(R.id.button_login).performClick();
            // "2" is lisi's moments user id; the manager fetched before signing out reports it, so
            // the instance follows the account.
            assertTrue(s.until(() -> s.binder.isLoggedIn() && "2".equals(manager.getUserId())));
            assertEquals(null, stored(draft.uniqueId));
            List<Moment> feed = new ArrayList<>();
            manager.loadMoments(null, (list, ok) -> {
                if (ok) {
                    feed.addAll(list);
                }
            });
            assertTrue(s.until(() -> !feed.isEmpty()));
            Moment moment = feed.get(0);
            manager.praiseMoment(moment, true);
            assertTrue(s.until(() -> {
                synchronized (state) {
                    // The praise is recorded under lisi's id 2, which shows the request carried
                    // lisi's token.
                    return state.praises.containsKey(moment.newsId) && state.praises.get(moment.newsId).contains(2L);
                }
            }));
        } finally {
            // close runs in finally, so a failed assertion still ends the session.
            s.close();
        }
    }
}
