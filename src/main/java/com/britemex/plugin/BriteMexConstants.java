/*
 * Holds the string keys shared across the plugin: plugin and preference page ids, preference store
 * keys for the connection settings, the integration id under which test cases and suites keep
 * their AIO Tests properties, and the property names read back from those integrations.
 */
package com.britemex.plugin;

/**
 * Constants for the plugin.
 *
 */
public interface BriteMexConstants {

	public static final String PLUGIN_NAME = "AIO Tests";

	public static final String PLUGIN_ID = "com.britemex.plugin.aio-tests-jira-katalon-plugin";
	public static final String PREF_PAGE_ID = "com.britemex.plugin.BriteMexPluginPreferencePage";

	// Preference constants
	public static final String PREF_BRITEMEX_ENABLED = "briteMex.isAioEnabled";
	public static final String PREF_BRITEMEX_IS_CLOUD = "briteMex.isCloud";
	
	public static final String PREF_JIRA_USERNAME = "briteMex.username";
	public static final String PREF_JIRA_PASSWORD = "briteMex.password";
	public static final String PREF_JIRA_SERVER_URL = "briteMex.url";
	public static final String PREF_BRITEMEX_API_KEY = "briteMex.apiKey";

	// Integration constants
	public static final String INTEGRATION_ID = "com.britemex.plugin.BriteMexPlugin";

	/**
	 * Property holding the case key text, which may be several comma-separated keys; it is read by
	 * the case editor and the execution listener.
	 */
	public static final String INTEGRATION_TESTCASE_ID = "briteMex.testcase.id";

	public static final String INTEGRATION_SUITE_PROJECT_KEY = "briteMex.testsuite.projectKey";
	public static final String INTEGRATION_SUITE_NEW_CYCLE = "briteMex.testsuite.isNewCycle";
	public static final String INTEGRATION_SUITE_CYCLE_KEY = "briteMex.testsuite.cycleKey";
	public static final String INTEGRATION_SUITE_CYCLE_NAME = "briteMex.testsuite.cycleKey";
	public static final String INTEGRATION_SUITE_CREATE_NEW_RUN = "briteMex.testsuite.createNewRun";

	/**
	 * A case key must contain this to be uploaded; AT-TC-121 passes, while AT-121 is reported as
	 * invalid.
	 */
	public static final String TEST_CASE_PATTERN = "-TC-";

	public static final String INTEGRATION_SUITE_CYCLE_FOLDER_HIERARCHY = "briteMex.testsuite.folderHierarchy";
	public static final String INTEGRATION_SUITE_CYCLE_TASKS = "briteMex.testsuite.cycleTasks";
}
