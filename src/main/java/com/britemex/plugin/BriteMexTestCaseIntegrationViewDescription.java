/*
 * Registers a test-case integration view with the Katalon platform, enabled for every project. It
 * shows the page class returned below under a fixed display name.
 */
package com.britemex.plugin;

import com.katalon.platform.api.extension.TestCaseIntegrationViewDescription;
import com.katalon.platform.api.model.ProjectEntity;

public class BriteMexTestCaseIntegrationViewDescription implements TestCaseIntegrationViewDescription {

    @Override
    public boolean isEnabled(ProjectEntity projectEntity) {
        return true;
    }

    @Override
    public String getName() {
        return "AIO Tests";
    }

    @Override
    public Class<? extends TestCaseIntegrationView> getTestCaseIntegrationView() {
        return BriteMexCaseIntegrationPage.class;
    }

}
