/* Stand-in for Katalon Studio's platform API: only what the plugin calls and the host stand-in hands in. */
package com.katalon.platform.api.model;

import java.util.List;

public interface TestSuiteCollectionEntity {
    List<TestSuiteEntity> getTestSuites();
}
