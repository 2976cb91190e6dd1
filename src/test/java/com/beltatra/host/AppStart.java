package com.beltatra.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: `mvn -q test -Dtest=AppStart [-Dstart.seconds=N]` launches the app under
 * Robolectric with the stand-in servers and prints each screen that comes to the front.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() {
        AppHost host = AppHost.launch(System.out);
        host.runUntil(() -> false, Integer.getInteger("start.seconds", 20));
        host.close();
    }
}
