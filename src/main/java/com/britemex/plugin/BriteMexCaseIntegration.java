package com.britemex.plugin;

import com.katalon.platform.api.model.Integration;

import java.util.HashMap;
import java.util.Map;

/**
 * Test case mapping saved as the string property "briteMex.testcase.id"; BriteMexCaseIntegrationPage
 * and BriteMexExecutionEventListener read this same key back.
 */
public class BriteMexCaseIntegration implements Integration {

	private String testCaseId;

	void setTestCaseId(String testCaseId) {
		this.testCaseId = testCaseId;
	}

	@Override
	public String getName() {
		return BriteMexConstants.INTEGRATION_ID;
	}

	@Override
	public Map<String, String> getProperties() {
		Map<String, String> props = new HashMap<>();
		props.put(BriteMexConstants.INTEGRATION_TESTCASE_ID, testCaseId);
		return props;
	}
}
