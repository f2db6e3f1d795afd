/*
 * Holds a test suite's AIO Tests settings and flattens them into the string map that the
 * integration page later reads back. The setters are package-private, so code in this package
 * fills the object and getProperties produces the stored form.
 */
package com.britemex.plugin;

import com.katalon.platform.api.model.Integration;

import java.util.HashMap;
import java.util.Map;

/**
 * Test suite settings saved as string properties under "briteMex.testsuite.*";
 * BriteMexSuiteIntegrationPage reads these same keys back.
 */
public class BriteMexSuiteIntegration  implements Integration {

	private String projectKey;
	/**
	 * Defaults match the page: existing-cycle mode and a new run per execution.
	 */
	private Boolean isNewCycle = false;
	private String newCycleName;
	private String existingCycleKey;
	private Boolean addNewRun = true;
	private String cycleFolderHierarchy;
	private String cycleTasks;

	public String getProjectKey() {
		return projectKey;
	}

	void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	@Override
	public String getName() {
		return BriteMexConstants.INTEGRATION_ID;
	}

	public Boolean getNewCycle() {
		return isNewCycle;
	}

	void setNewCycle(Boolean newCycle) {
		isNewCycle = newCycle;
	}

	public String getNewCycleName() {
		return newCycleName;
	}

	void setNewCycleName(String newCycleName) {
		this.newCycleName = newCycleName;
	}

	public String getExistingCycleKey() {
		return existingCycleKey;
	}

	void setExistingCycleKey(String existingCycleKey) {
		this.existingCycleKey = existingCycleKey;
	}

	public Boolean getAddNewRun() {
		// A null value is reported as true.
		return addNewRun == null ? true : addNewRun;
	}

	void setAddNewRun(Boolean addNewRun) {
		this.addNewRun = addNewRun;
	}
	
	public String getCycleFolderHierarchy() {
		return cycleFolderHierarchy;
	}
	
	void setCycleFolderHierarchy(String cycleFolderHierarchy) {
		this.cycleFolderHierarchy = cycleFolderHierarchy;
	}
	
	public String getCycleTasks() {
		return cycleTasks;
	}
	
	void setCycleTasks(String cycleTasks) {
		this.cycleTasks = cycleTasks;
	}

	/**
	 * Writes only the keys for the chosen mode: with isNewCycle true the cycle name, tasks and
	 * folder hierarchy, otherwise just the existing cycle key. For example, false with key
	 * SCRUM-CY-1 and addNewRun left at its default gives the project key, "false", "SCRUM-CY-1"
	 * and "true" for create-new-run.
	 */
	@Override
	public Map<String, String> getProperties() {
		Map<String, String> props = new HashMap<>();

		props.put(BriteMexConstants.INTEGRATION_SUITE_PROJECT_KEY, getProjectKey());
		props.put(BriteMexConstants.INTEGRATION_SUITE_NEW_CYCLE, isNewCycle == null ? null : isNewCycle.toString());

		if (isNewCycle) {
			props.put(BriteMexConstants.INTEGRATION_SUITE_CYCLE_NAME, newCycleName);
			props.put(BriteMexConstants.INTEGRATION_SUITE_CYCLE_TASKS, cycleTasks);
			props.put(BriteMexConstants.INTEGRATION_SUITE_CYCLE_FOLDER_HIERARCHY, cycleFolderHierarchy);
			
		} else {
			props.put(BriteMexConstants.INTEGRATION_SUITE_CYCLE_KEY, existingCycleKey);
		}

		props.put(BriteMexConstants.INTEGRATION_SUITE_CREATE_NEW_RUN, getAddNewRun().toString());

		return props;
	}
}
