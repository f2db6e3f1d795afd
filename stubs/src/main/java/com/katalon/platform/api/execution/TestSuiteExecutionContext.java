/* Stand-in for Katalon Studio's platform API: only what the plugin calls and the host stand-in hands in. */
package com.katalon.platform.api.execution;

import java.util.List;

/** One executed test suite: the run's id, the suite's id (source id) and its test cases. */
public class TestSuiteExecutionContext {
    private final String id;
    private final String sourceId;
    private final List<TestCaseExecutionContext> testCaseContexts;

    public TestSuiteExecutionContext(String id, String sourceId, List<TestCaseExecutionContext> testCaseContexts) {
        this.id = id;
        this.sourceId = sourceId;
        this.testCaseContexts = testCaseContexts;
    }

    public String getId() {
        return id;
    }

    public String getSourceId() {
        return sourceId;
    }

    public List<TestCaseExecutionContext> getTestCaseContexts() {
        return testCaseContexts;
    }
}
