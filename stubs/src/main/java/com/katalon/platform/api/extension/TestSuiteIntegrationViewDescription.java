/* Stand-in for Katalon Studio's platform API: only what the plugin calls and the host stand-in hands in. */
package com.katalon.platform.api.extension;

import com.katalon.platform.api.model.ProjectEntity;
import com.katalon.platform.api.model.TestSuiteEntity;

public interface TestSuiteIntegrationViewDescription {
    boolean isEnabled(ProjectEntity projectEntity);

    String getName();

    Class<? extends TestSuiteIntegrationView> getTestSuiteIntegrationView();

    interface TestSuiteIntegrationView extends IntegrationView<TestSuiteEntity, PartActionService> {
    }

    interface PartActionService {
        void markDirty();
    }
}
