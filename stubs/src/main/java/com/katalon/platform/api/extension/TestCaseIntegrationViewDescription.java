/* Stand-in for Katalon Studio's platform API: only what the plugin calls and the host stand-in hands in. */
package com.katalon.platform.api.extension;

import com.katalon.platform.api.model.ProjectEntity;
import com.katalon.platform.api.model.TestCaseEntity;

public interface TestCaseIntegrationViewDescription {
    boolean isEnabled(ProjectEntity projectEntity);

    String getName();

    Class<? extends TestCaseIntegrationView> getTestCaseIntegrationView();

    interface TestCaseIntegrationView extends IntegrationView<TestCaseEntity, PartActionService> {
    }

    interface PartActionService {
        void markDirty();
    }
}
