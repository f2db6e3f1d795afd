/* Stand-in for Katalon Studio's platform API: only what the plugin calls and the host stand-in hands in. */
package com.katalon.platform.api.ui;

public interface DialogActionService {
    /** Opens the preference page registered under that id. */
    void openPluginPreferencePage(String pageId);
}
