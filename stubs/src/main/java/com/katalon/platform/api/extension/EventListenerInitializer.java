/* Stand-in for Katalon Studio's platform API: only what the plugin calls and the host stand-in hands in. */
package com.katalon.platform.api.extension;

import com.katalon.platform.api.event.EventListener;

public interface EventListenerInitializer {
    void registerListener(EventListener listener);
}
