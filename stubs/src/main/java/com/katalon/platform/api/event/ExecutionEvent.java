/* Stand-in for Katalon Studio's platform API: only what the plugin calls and the host stand-in hands in. */
package com.katalon.platform.api.event;

/** Data of an execution event: the context of what was executed. */
public class ExecutionEvent {
    private final Object executionContext;

    public ExecutionEvent(Object executionContext) {
        this.executionContext = executionContext;
    }

    public Object getExecutionContext() {
        return executionContext;
    }
}
