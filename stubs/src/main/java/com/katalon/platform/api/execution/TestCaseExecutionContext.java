/* Stand-in for Katalon Studio's platform API: only what the plugin calls and the host stand-in hands in. */
package com.katalon.platform.api.execution;

/** One executed test case: its id, its status (PASSED, FAILED, ERROR, ...), times in ms and message. */
public class TestCaseExecutionContext {
    private final String id;
    private final String testCaseStatus;
    private final long startTime;
    private final long endTime;
    private final String message;

    public TestCaseExecutionContext(String id, String testCaseStatus, long startTime, long endTime, String message) {
        this.id = id;
        this.testCaseStatus = testCaseStatus;
        this.startTime = startTime;
        this.endTime = endTime;
        this.message = message;
    }

    public String getId() {
        return id;
    }

    public String getTestCaseStatus() {
        return testCaseStatus;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getMessage() {
        return message;
    }
}
