/*
 * Registers the AIO Tests section for test suite integration settings: enabled for every project,
 * titled "AIO Tests", and backed by BriteMexSuiteIntegrationPage.
 */
package com.britemex.plugin;

import com.katalon.platform.api.extension.TestSuiteIntegrationViewDescription;
import com.katalon.platform.api.model.ProjectEntity;

public class BriteMexSuiteIntegrationViewDescription implements TestSuiteIntegrationViewDescription {
	@Override
	public boolean isEnabled(ProjectEntity projectEntity) {
		return true;
	}

	@Override
	public String getName() {
		return "AIO Tests";
	}

	@Override
	public Class<? extends TestSuiteIntegrationView> getTestSuiteIntegrationView() {
		return BriteMexSuiteIntegrationPage.class;
	}
}
