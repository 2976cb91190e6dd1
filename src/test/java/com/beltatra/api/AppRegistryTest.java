/*
 * Checks two behaviours of the shared AppRegistry. The first is the badge and photo lookup, where
 * a value set by the app overrides the server's apiBadges entry and each change notifies the
 * listener. The second is loadState, which drops stored list versions to -1. The first test swaps
 * in its own listener and restores the previous one in finally.
 */
package com.beltatra.api;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.beltatra.message.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppRegistryTest {

    @Test
    public void anAppsOwnBadgeWinsOverTheServersAndCanBeCleared() {
        AppRegistry registry = AppRegistry.getInstance();
        AppRegistry.AppsListener saved = registry.listener;
        int[] told = new int[1];
        // Only onBadgesChanged is counted; the other callbacks are ignored.
        registry.listener = new AppRegistry.AppsListener() {
            public void onAppsChanged() {
            }

            public void onBadgesChanged() {
                told[0]++;
            }

            public void onAppChanged(AppInfo app) {
            }
        };
        AppInfo app = new AppInfo();
        app.setId(9001);
        try {
            // The server's entry is a JSON string keyed by app id. Its badge "." is expected to
            // read back as a single space.
            registry.apiBadges.put(9001L, "{\"badge\":\".\",\"photo_type\":0,\"photo\":\"a.png\"}");
            assertEquals(" ", registry.getBadge(app));
            assertEquals("a.png", registry.getPhoto(app));

            // Each setBadgeAndNotify call here notifies once, which gives the count of 2 checked
            // below.
            registry.setBadgeAndNotify(app, "5", "b.png", true, true);
            assertEquals("5", registry.getBadge(app));
            assertEquals("b.png", registry.getPhoto(app));
            // An empty badge and a null photo both read back as "", and the server's entry no
            // longer shows through.
            registry.setBadgeAndNotify(app, "", null, true, true);
            assertEquals("", registry.getBadge(app));
            assertEquals("", registry.getPhoto(app));
            assertEquals(2, told[0]);
        } finally {
            registry.apiBadges.remove(9001L);
            registry.listener = saved;
        }
    }

    @Test
    public void listsWhoseFilesAreGoneAreAskedForWholeWhateverVersionWasStored() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences sp = context.getSharedPreferences("state", Context.MODE_PRIVATE);
        // commit writes synchronously, so loadState sees the stored 7s.
        sp.edit().putLong("appsListVersion", 7).putLong("subscriptionsVersion", 7).commit();
        AppRegistry registry = AppRegistry.getInstance();
        registry.loadState(sp, context);
        // No list files exist in this environment, so both versions are reset to -1 whatever was
        // stored.
        assertEquals(-1, registry.appsListVersion);
        assertEquals(-1, registry.subscriptionsVersion);
    }
}
