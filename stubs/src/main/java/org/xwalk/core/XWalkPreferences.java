// Stand-in for Crosswalk's org.xwalk.core.XWalkPreferences (browser engine, not served): keeps the
// values set for the process.
package org.xwalk.core;

import java.util.HashMap;
import java.util.Map;

public class XWalkPreferences {
    private static final Map<String, Object> values = new HashMap<String, Object>();

    public static synchronized void setValue(String key, boolean enabled) {
        values.put(key, enabled);
    }
}
