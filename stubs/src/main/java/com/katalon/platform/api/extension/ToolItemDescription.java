/* Stand-in for Katalon Studio's platform API: only what the plugin calls and the host stand-in hands in. */
package com.katalon.platform.api.extension;

public interface ToolItemDescription {
    String name();

    String toolItemId();

    /** platform:plugin/<plugin id>/<path of a resource in the plugin> */
    String iconUrl();

    void handleEvent();

    boolean isItemEnabled();
}
