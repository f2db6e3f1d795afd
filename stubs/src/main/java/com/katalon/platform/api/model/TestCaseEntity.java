/* Stand-in for Katalon Studio's platform API: only what the plugin calls and the host stand-in hands in. */
package com.katalon.platform.api.model;

public interface TestCaseEntity {
    /** Null when the test case holds no integration of that name. */
    Integration getIntegration(String name);
}
