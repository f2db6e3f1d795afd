/* Stand-in for Katalon Studio's platform API: only what the plugin calls and the host stand-in hands in. */
package com.katalon.platform.api.event;

import java.util.function.Consumer;

public interface EventListener {
    /** Calls the handler with each event the host fires that is an instance of the type. */
    <T> void on(Class<T> type, Consumer<T> handler);
}
