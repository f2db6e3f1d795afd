/*
 * Listens for Katalon's test-suite-finished event and uploads the outcome of each mapped test case
 * to AIO Tests. The handler finds the finished suite among the project's suite collections, reads
 * the suite's AIO Tests integration properties, and maps each test case's stored key text to its
 * execution context. sendAllResultsToBriteMex then resolves or creates a cycle, splits and
 * validates the keys, turns each into a JSON result, sends them in bulk, and prints per-batch
 * summaries and errors. The HTTP client is a field created anew for each handled event and shared
 * by these helpers, so they must run after it is set.
 */
package com.britemex.plugin;

import com.britemex.plugin.utils.AIOHttpClient;
import com.britemex.plugin.utils.BriteMexAuthorizationException;
import com.britemex.plugin.utils.BriteMexException;
import com.katalon.platform.api.controller.TestCaseController;
import com.katalon.platform.api.controller.TestSuiteCollectionController;
import com.katalon.platform.api.event.EventListener;
import com.katalon.platform.api.event.ExecutionEvent;
import com.katalon.platform.api.exception.ResourceException;
import com.katalon.platform.api.execution.TestCaseExecutionContext;
import com.katalon.platform.api.execution.TestSuiteExecutionContext;
import com.katalon.platform.api.extension.EventListenerInitializer;
import com.katalon.platform.api.model.Integration;
import com.katalon.platform.api.model.ProjectEntity;
import com.katalon.platform.api.model.TestCaseEntity;
import com.katalon.platform.api.model.TestSuiteCollectionEntity;
import com.katalon.platform.api.model.TestSuiteEntity;
import com.katalon.platform.api.service.ApplicationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kong.unirest.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.osgi.service.event.Event;

import unirest.shaded.com.google.gson.JsonArray;
import unirest.shaded.com.google.gson.JsonObject;

/**
 * Event listener for the execution of Test suites in the collection to upload
 * the result to AIO Tests.
 *
 */
public class BriteMexExecutionEventListener implements EventListenerInitializer, BriteMexComponent {

	/**
	 * Set partway through handling each matching event; the catch blocks read it to log the
	 * endpoint, so there it may be null or left over from an earlier event.
	 */
	AIOHttpClient client;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.katalon.platform.api.extension.EventListenerInitializer#registerListener
	 * (com.katalon.platform.api.event.EventListener)
	 */
	@Override
	public void registerListener(EventListener el) {
		// Subscribes to every event and filters by topic inside, so events with other topics pass
		// through untouched.
		el.on(Event.class, event -> {
			try {
				if ("KATALON_EXECUTION/TEST_SUITE_FINISHED".equals(event.getTopic())) {

					/*
					 * Event listener for the execution of Test suites in the
					 * collection to upload the result to AIO Tests.
					 */
					ExecutionEvent eventObject = (ExecutionEvent) event
							.getProperty("org.eclipse.e4.data");
					ProjectEntity project = ApplicationManager.getInstance().getProjectManager().getCurrentProject();
					TestSuiteExecutionContext testSuiteContext = (TestSuiteExecutionContext) eventObject
							.getExecutionContext();
					AIOUtils.log("Test Suite finished event - " + testSuiteContext.getSourceId() + " : " + testSuiteContext.getId());
					TestCaseController controller = ApplicationManager.getInstance()
							.getControllerManager().getController(TestCaseController.class);
					TestSuiteEntity testSuite = getTestSuite(project, testSuiteContext);
					Map<String, String> suiteIntegrationData = getSuiteIntegrations(testSuite);
					// getTestSuite looks only inside suite collections, so a suite run on its own
					// yields null and ends in the else branch with the collection message.
					if (testSuite != null && suiteIntegrationData != null) {
						client = new AIOHttpClient();
						// Create a Map with case key as key and test case execution context as value
						Map<String, TestCaseExecutionContext> caseData = new HashMap<>();
						// Keys are the raw stored key text, so two test cases mapped to the same
						// text keep only the later context, and a case with no mapping is skipped.
						testSuiteContext.getTestCaseContexts().forEach(testCaseExecutionContext -> {
							try {
								TestCaseEntity testCaseEntity = controller.getTestCase(project, testCaseExecutionContext.getId());
								Integration integration = testCaseEntity
										.getIntegration(BriteMexConstants.INTEGRATION_ID);
								if (integration != null
										&& integration.getProperties()
												.containsKey(BriteMexConstants.INTEGRATION_TESTCASE_ID)) {
									caseData.put(
											integration.getProperties().get(BriteMexConstants.INTEGRATION_TESTCASE_ID),
											testCaseExecutionContext);
								}
							} catch (ResourceException e) {
								// A test case that cannot be loaded is printed and skipped; the
								// remaining cases are still processed.
								e.printStackTrace();
							}
						});
						// Upload the results
						if(caseData.size() > 0) {
							sendAllResultsToBriteMex(caseData, suiteIntegrationData, testSuiteContext.getId(), testSuite.getName());
						} else {
							AIOUtils.logError("No tests mapped with keys");
						}
					} else {
						AIOUtils.logError("No suite integration information found."
								+ "  Only suites in a collection are visible to AIO Tests."
								+ "Please add the suite to a collection to be visible to AIO Tests.");
					}
				}
			} catch (ResourceException | BriteMexAuthorizationException e) {
				// Resource and authorization failures also print the stack trace; any other
				// exception logs only its message.
				e.printStackTrace(System.err);
				AIOUtils.logError("Endpoint used : " + (client != null ? client.getBaseURL() : " Not initialized"));
				AIOUtils.logError(e.getMessage());
			} catch (Exception e) {
				AIOUtils.logError("Endpoint used : " + (client != null ? client.getBaseURL() : " Not initialized"));
				AIOUtils.logError("Uncaught exception :" + e.getMessage());
			}
		});
	}
	
	/**
	 * Retrieve a Test Suite object from Test Suite Execution Context
	 * @param project
	 * @param testSuiteContext
	 * @return
	 */
	private TestSuiteEntity getTestSuite(ProjectEntity project, TestSuiteExecutionContext testSuiteContext) {
		TestSuiteCollectionController suiteController = ApplicationManager.getInstance()
				.getControllerManager().getController(TestSuiteCollectionController.class);
		try {
			List<TestSuiteCollectionEntity> collections = suiteController.getAllTestSuiteCollectionsInProject(project);
			for (TestSuiteCollectionEntity testSuiteCollectionEntity : collections) {
				for (TestSuiteEntity testSuiteEntity : testSuiteCollectionEntity.getTestSuites()) {
					// Compares the suite id with the context's source id, both trimmed; the first
					// match across all collections wins.
					if (testSuiteEntity.getId().trim().equals(testSuiteContext.getSourceId().trim())) {
						return testSuiteEntity;
					}
				}
			}
		} catch (ResourceException e) {
			e.printStackTrace();
		}
		
		// Reached when the collections can't be read or no collection contains the suite.
		return null;
	}

	/**
	 * This method will send all test results of the selected suite to AIO Tests.
	 * 
	 * @param caseData            - map of test case key to execution context
	 * @param suiteIntegrationData - suit integration information
	 * @param sourceId 
	 */
	private void sendAllResultsToBriteMex(Map<String, TestCaseExecutionContext> caseData,
			Map<String, String> suiteIntegrationData, String sourceId, String suiteName) {
		// Fetch if new cycle should be created else read the cycle key from suite
		// integration
		String cycleKey = createOrGetCycle(suiteIntegrationData, sourceId, suiteName);
		// A null key stops the upload, for example after a failed cycle creation or when the cycle
		// key property is absent.
		if (cycleKey == null) {
			return;
		}

		// Create case detailsJson object which will be sent to ATTool
		List<JsonObject> caseDetailsList = new ArrayList<>();
		// Maps each accepted, trimmed AIO key to the Katalon test case id so that errors returned
		// by the server can name the test case.
		HashMap<String, String> caseKeyMap = new HashMap<String, String>();
		// Same mapping for keys rejected by the pattern check, which are never sent.
		HashMap<String, String> invalidKeyMap = new HashMap<String, String>();
		for (String caseKeys : caseData.keySet()) {
			if (caseKeys != null) {
				// Create multiple case objects if comma separated case keys are provided
				processTestCase(caseKeys, caseData.get(caseKeys), caseDetailsList, caseKeyMap, invalidKeyMap);
			}
		}

		// Check if run needs to be created. If no, updates are done to the latest
		// result of the case if case is already in cycle
		Boolean createRun = Boolean.parseBoolean(suiteIntegrationData.get(BriteMexConstants.INTEGRATION_SUITE_CREATE_NEW_RUN));

		// With no valid keys, only the invalid ones (if any) are reported, and nothing is sent.
		if (caseDetailsList.isEmpty()) {
			AIOUtils.logError("No test cases are mapped with aio tests.");
			if (!invalidKeyMap.isEmpty()) {
				this.printErrorMessage(null, null, invalidKeyMap);
			}
			return;
		}
		// Send the case details in the list to ATTool
		List<JSONObject> responses = client.bulkUpdateResults(cycleKey, createRun, caseDetailsList);
		// bulkUpdateResults returns one response per batch; each is summarised in turn, numbered
		// from 1.
		int count = 1;
		for (JSONObject response : responses) {
			AIOUtils.log("Results of batch: " + count++);
			// Only the first failing batch lists the invalid keys, because printInvalidKeys
			// empties invalidKeyMap after printing.
			this.printResults(response, caseKeyMap, invalidKeyMap);
		}

	}

	/**
	 * Sets the project on the client, then either reads the existing cycle key or, when the
	 * new-cycle flag parses as true, passes the stored cycle name, folder hierarchy and tasks to
	 * createCycleAndGetKey. Boolean.parseBoolean treats a missing value or any value other than
	 * "true" (case-insensitive) as false.
	 */
	private String createOrGetCycle(Map<String, String> suiteIntegrationData, String sourceId, String suiteName) {
		// Fetch if new cycle should be created else read the cycle key from suite
		// integration
		client.setProjectId(suiteIntegrationData.get(BriteMexConstants.INTEGRATION_SUITE_PROJECT_KEY));
		boolean createNewCycle = Boolean
				.parseBoolean(suiteIntegrationData.get(BriteMexConstants.INTEGRATION_SUITE_NEW_CYCLE));
		String cycleKey = "";
		String cycleFolderHierarchy = "";
		String cycleTask = "";
		if (createNewCycle) {
			cycleKey = suiteIntegrationData.get(BriteMexConstants.INTEGRATION_SUITE_CYCLE_NAME);
			cycleFolderHierarchy = suiteIntegrationData
					.get(BriteMexConstants.INTEGRATION_SUITE_CYCLE_FOLDER_HIERARCHY);
			cycleTask = suiteIntegrationData.get(BriteMexConstants.INTEGRATION_SUITE_CYCLE_TASKS);

		} else {
			// Fetch cycle key from suite integration
			cycleKey = suiteIntegrationData.get(BriteMexConstants.INTEGRATION_SUITE_CYCLE_KEY);
		}
		try {
			if (createNewCycle) {
				cycleKey = client.createCycleAndGetKey(cycleKey, cycleFolderHierarchy, cycleTask, sourceId, suiteName);
			}
		} catch (BriteMexException e) {
			AIOUtils.logError("Error in creating cycle: " + e.getMessage());
			return null;
		}
		AIOUtils.log("Updating results in cycle " + cycleKey);
		return cycleKey;
	}

	/**
	 * Splits the stored text on commas and adds one result for each non-blank key containing the
	 * -TC- pattern; for example, "AT-TC-121, AT-122" yields one result for AT-TC-121 and records "
	 * AT-122", untrimmed, as invalid. Status, effort and message are shared by every key from one
	 * test case.
	 */
	private void processTestCase(String caseKeys, TestCaseExecutionContext testCaseExecutionContext,
			List<JsonObject> caseDetailsList, HashMap<String, String> caseKeyMap,
			HashMap<String, String> invalidKeyMap) {
		String caseId = testCaseExecutionContext.getId();
		String aioTestStatus = mapToBriteMexStatus(testCaseExecutionContext.getTestCaseStatus());
		// Run time in milliseconds, narrowed to int; createCaseDetailsJsonObject later converts it
		// to seconds.
		Integer effort = (int) (testCaseExecutionContext.getEndTime() - testCaseExecutionContext.getStartTime());
		String errorMessage = testCaseExecutionContext.getMessage();

		String[] listCaseKeys = caseKeys.split(",");
		for (String caseKey : listCaseKeys) {
			// Validation of case key done here
			if (StringUtils.isNotBlank(caseKey)) {
				if (caseKey.contains(BriteMexConstants.TEST_CASE_PATTERN)) {
					JsonObject caseDetails = createCaseDetailsJsonObject(caseKey.trim(), aioTestStatus, effort,
							errorMessage);
					caseDetailsList.add(caseDetails);
					caseKeyMap.put(caseKey.trim(), caseId);
				} else {
					invalidKeyMap.put(caseKey, caseId);
				}
			}
		}

	}

	private JsonObject createCaseDetailsJsonObject(String caseKey, String aioTestStatus, Integer effort,
			String errorMessage) {
		JsonObject caseDetails = new JsonObject();
		caseDetails.addProperty("testCaseKey", caseKey);
		caseDetails.addProperty("testRunStatus", aioTestStatus);
		// Integer division truncates, so 2500 ms becomes an effort of 2.
		caseDetails.addProperty("effort", effort / 1000);
		caseDetails.addProperty("isAutomated", true);

		// Set error message into comments if error message exists
		if (!StringUtils.isEmpty(errorMessage)) {
			JsonArray comments = new JsonArray();
			comments.add(errorMessage);
			caseDetails.add("comments", comments);

		}

		return caseDetails;
	}

	private void printResults(JSONObject response, HashMap<String, String> caseKeyMap,
			HashMap<String, String> invalidKeyMap) {
		AIOUtils.log(StringUtils.leftPad("", 100, "*"));
		String status = response.getString("status");
		AIOUtils.log("Response status: " + status);
		AIOUtils.log("Total number of cases with mapping to AIO Tests: " + response.getString("requestCount"));
		AIOUtils.log("Total number of successful updates: " + response.getString("successCount"));

		// Any status other than SUCCESS triggers the error listing.
		if (status != null && !status.equals("SUCCESS")) {
			this.printErrorMessage(response, caseKeyMap, invalidKeyMap);
		}
	}

	public void printErrorMessage(JSONObject response, HashMap<String, String> caseKeyMap,
			HashMap<String, String> invalidKeyMap) {

		// A null response means nothing was sent, so only invalid keys are counted and listed.
		if (response == null) {
			this.printErrorCount(0, invalidKeyMap.size());
			this.printInvalidKeys(invalidKeyMap);
			return;
		}

		int errorCount = response.optInt("errorCount", 0);

		this.printErrorCount(errorCount, invalidKeyMap.size());

		JSONObject errors = response.optJSONObject("errors");

		if (errors != null) {
			for (String key : errors.keySet()) {
				JSONObject errorObject = errors.getJSONObject(key);
				// Error keys are AIO keys; caseKeyMap maps them back to the Katalon test case id,
				// which prints as null for a key missing from the map. optString yields an empty
				// string for an absent cause or info, which printErrorDetails then skips.
				this.printErrorDetails(caseKeyMap.get(key), key, errorObject.getString("message"),
						errorObject.optString("cause"), errorObject.optString("info"));
			}
		}
		this.printInvalidKeys(invalidKeyMap);

	}

	private void printErrorCount(int errorCount, int invalidKeyCount) {
		AIOUtils.log("Error Details");
		AIOUtils.log(StringUtils.leftPad("", 50, "*"));
		// Adds server errors to locally rejected keys; for example, 2 server errors and 1 invalid
		// key print 3.
		AIOUtils.log("Total number of errors: " + (errorCount + invalidKeyCount));
	}

	private void printErrorDetails(String caseKey, String aioKey, String errorMessage, String cause, String info) {
		AIOUtils.log("Case: " + caseKey + "\tMapped AIO key: " + aioKey + "\tError: " + errorMessage);
		if (!cause.isEmpty()) {
			AIOUtils.log("Cause: " + cause);
		}
		if (!info.isEmpty()) {
			AIOUtils.log("Info: " + info);
		}

	}

	private void printInvalidKeys(HashMap<String, String> invalidKeyMap) {
		for (String invalidKey : invalidKeyMap.keySet()) {
			AIOUtils.log("Case: " + invalidKeyMap.get(invalidKey) + "\tMapped AIO key: " + invalidKey
					+ "\tError: Invalid test case key.");
		}
		// Emptying the map keeps later batches from repeating the invalid keys.
		invalidKeyMap.clear();
		AIOUtils.log(StringUtils.leftPad("", 100, "*"));
	}

	/**
	 * PASSED maps to Passed, FAILED and ERROR both map to Failed, and any other status maps to Not
	 * Run; a null status throws, because a switch on a null String does.
	 */
	private String mapToBriteMexStatus(String ksStatus) {
		String status;
		switch (ksStatus) {
		case "PASSED":
			status = "Passed";
			break;
		case "FAILED":
			status = "Failed";
			break;
		case "ERROR":
			status = "Failed";
			break;
		default:
			status = "Not Run";

		}

		return status;
	}

	private Map<String, String> getSuiteIntegrations(TestSuiteEntity testSuiteEntity) {
		if (testSuiteEntity != null) {
			// Returns the plugin's property map only when the suite carries this plugin's
			// integration; otherwise null, which the caller treats as an unmapped suite.
			if (testSuiteEntity.getIntegrations().size() != 0) {
				Integration integration = testSuiteEntity.getIntegration(BriteMexConstants.INTEGRATION_ID);
				if (integration != null) {
					return integration.getProperties();
				}
			}
		}
		return null;
	}

}
