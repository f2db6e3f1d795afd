/* Stand-in for Katalon Studio's platform API: only what the plugin calls and the host stand-in hands in. */
package com.katalon.platform.api.model;

import java.util.Map;

public interface TestSuiteEntity {
    String getId();

    String getName();

    /** The suite's integrations by name. */
    Map<String, Integration> getIntegrations();

    /** Null when the suite holds no integration of that name. */
    Integration getIntegration(String name);
}
