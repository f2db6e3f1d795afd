/*
 * Each test writes a project through project() and starts the host on it. It then runs the Nightly
 * collection, whose one suite Smoke holds Login and Logout, and checks what the test server stored
 * or what the log shows. The server keeps its state for the whole test, so a later run can reuse
 * the cycle AT-CY-1 that an earlier run created. It knows only the case keys given to startServer.
 */
package com.britemex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kong.unirest.json.JSONArray;
import kong.unirest.json.JSONObject;

import org.junit.jupiter.api.Test;

/** Results of a finished suite, uploaded by BriteMexExecutionEventListener through AIOHttpClient. */
class ExecutionUploadTest extends PluginTestBase {
	/**
	 * Test case property holding the comma-separated AIO case keys; the value follows the trailing
	 * "=".
	 */
	static final String CASE_KEYS = "integration#" + BriteMexConstants.INTEGRATION_ID + "#" + BriteMexConstants.INTEGRATION_TESTCASE_ID + "=";
	static final String SUITE = "suite.Smoke.integration#" + BriteMexConstants.INTEGRATION_ID + "#briteMex.testsuite.";

	/** A server-mode project: Login passes in 2.5 s, Logout fails in 1.2 s; the lines given are added. */
	String[] project(String... lines) {
		// Logout maps three keys: AT-TC-3 exists, AT-99 is logged as an invalid key and AT-TC-404
		// is not on the server. Smoke sits in a collection because a suite outside one is refused.
		List<String> project = new ArrayList<>(List.of(PREF + "isCloud=false", PREF + "url=" + serverUrl() + "/",
				PREF + "username=jira", PREF + "password=secret",
				"testcase.Login.status=PASSED", "testcase.Login.duration=2500", "testcase.Login." + CASE_KEYS + "AT-TC-1, AT-TC-2",
				"testcase.Logout.status=FAILED", "testcase.Logout.duration=1200", "testcase.Logout.message=boom",
				"testcase.Logout." + CASE_KEYS + "AT-TC-3, AT-99, AT-TC-404",
				"suite.Smoke.testcases=Login,Logout", "collection.Nightly.suites=Smoke", SUITE + "projectKey=AT"));
		// The extra lines come after the defaults, and Properties.load keeps the last value of a
		// repeated key. So a line such as isCloud=true or testcase.Login.status=ERROR overrides
		// the default.
		project.addAll(Arrays.asList(lines));
		return project.toArray(new String[0]);
	}

	JSONObject cycles() {
		return server.getProjects().getJSONObject("AT").getJSONObject("cycles");
	}

	JSONArray runs(String caseKey) {
		return cycles().getJSONObject("AT-CY-1").getJSONObject("runs").getJSONArray(caseKey);
	}

	@Test
	void resultsGoToANewCycleThenToTheExistingOneAddingOrUpdatingRuns() throws Exception {
		startServer(List.of("AT-TC-1", "AT-TC-2", "AT-TC-3"));
		start(project(SUITE + "isNewCycle=true", SUITE + "cycleKey=$suiteName at $ts", SUITE + "folderHierarchy=Main, Nightly",
				SUITE + "cycleTasks=AT-5, AT-6", SUITE + "createNewRun=true")).run("Nightly");

		JSONObject cycle = cycles().getJSONObject("AT-CY-1");
		assertTrue(cycle.getString("title").matches("Smoke at \\d{8}_\\d{6}"), cycle.getString("title"));
		assertEquals(2, cycle.getJSONObject("folder").getInt("ID"));
		assertEquals("[\"AT-5\",\"AT-6\"]", cycle.getJSONArray("jiraTaskIDs").toString());
		// Effort is in whole seconds and is not rounded up: Login's 2500 ms gives 2 and Logout's
		// 1200 ms gives 1.
		assertEquals("Passed 2", runs("AT-TC-2").getJSONObject(0).getString("testRunStatus") + " " + runs("AT-TC-2").getJSONObject(0).getInt("effort"));
		JSONObject failed = runs("AT-TC-3").getJSONObject(0);
		assertEquals("Failed 1 [\"boom\"]", failed.getString("testRunStatus") + " " + failed.getInt("effort") + " " + failed.getJSONArray("comments"));
		assertTrue(log().contains("Case: Logout\tMapped AIO key: AT-TC-404\tError: Test case not found"), log());
		// The double space shows that AT-99 is logged as written after the comma, leading space
		// kept, while the not-found key is logged trimmed.
		assertTrue(log().contains("Case: Logout\tMapped AIO key:  AT-99\tError: Invalid test case key."), log());

		// Running again into the existing cycle with createNewRun=true adds a run, so AT-TC-1 then
		// has two.
		start(project(SUITE + "isNewCycle=false", SUITE + "cycleKey=AT-CY-1", SUITE + "createNewRun=true")).run("Nightly");
		assertEquals(2, runs("AT-TC-1").length());
		start(project(SUITE + "isNewCycle=false", SUITE + "cycleKey=AT-CY-1", SUITE + "createNewRun=false",
				"testcase.Login.status=ERROR")).run("Nightly");
		// With createNewRun=false the count stays two and the latest run is changed instead:
		// Login's ERROR is stored as Failed.
		assertEquals(2, runs("AT-TC-1").length());
		assertEquals("Failed", runs("AT-TC-1").getJSONObject(1).getString("testRunStatus"));
		assertEquals(1, cycles().length());
	}

	@Test
	void cloudModeSendsMoreThanAHundredKeysInBatches() throws Exception {
		List<String> keys = IntStream.rangeClosed(1, 150).mapToObj(i -> "AT-TC-" + i).collect(Collectors.toList());
		startServer(keys);
		System.setProperty("briteMex.aioHost", serverUrl() + "/aio-tcms");
		start(project(PREF + "isCloud=true", PREF + "apiKey=KEY1", "testcase.Login." + CASE_KEYS + String.join(",", keys),
				SUITE + "isNewCycle=true", SUITE + "cycleKey=Bulk")).run("Nightly");

		assertEquals(150, cycles().getJSONObject("AT-CY-1").getJSONObject("runs").length());
		// All 150 keys sit on Login; the log shows a second batch but no third.
		assertTrue(log().contains("Results of batch: 2"), log());
		assertFalse(log().contains("Results of batch: 3"), log());
	}

	@Test
	void problemsAreReportedInTheLogAndNothingIsStored() throws Exception {
		startServer(List.of("AT-TC-1"));
		String[] existingCycle = {SUITE + "isNewCycle=false", SUITE + "cycleKey=AT-CY-9", SUITE + "createNewRun=true"};
		start(project(existingCycle)).run("Nightly");
		assertTrue(log().contains("Import results failed with error - \"Test cycle AT-CY-9 not found\""), log());

		start(project(SUITE + "isNewCycle=true", SUITE + "cycleKey=New", PREF + "password=wrong")).run("Nightly");
		assertTrue(log().contains("Unauthorized. Please check the AIO Tests credentials"), log());

		start(project("suite.Lonely.testcases=Login")).run("Lonely");
		assertTrue(log().contains("Only suites in a collection are visible to AIO Tests."), log());

		// Plain has no case keys, and Smoke is redefined to hold only Plain, so nothing maps;
		// across the four runs no cycle was created.
		start(project("testcase.Plain.status=PASSED", "suite.Smoke.testcases=Plain")).run("Nightly");
		assertTrue(log().contains("No tests mapped with keys"), log());
		assertEquals(0, cycles().length());
	}
}
