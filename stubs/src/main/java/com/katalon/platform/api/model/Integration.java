/* Stand-in for Katalon Studio's platform API: only what the plugin calls and the host stand-in hands in. */
package com.katalon.platform.api.model;

import java.util.Map;

/** Named properties that a plugin keeps on a test case or a test suite. */
public interface Integration {
    String getName();

    Map<String, String> getProperties();
}
