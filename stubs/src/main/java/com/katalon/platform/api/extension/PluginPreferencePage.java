/* Stand-in for Katalon Studio's platform API: only what the plugin calls and the host stand-in hands in. */
package com.katalon.platform.api.extension;

import org.eclipse.jface.preference.PreferencePage;

public interface PluginPreferencePage {
    String getName();

    String getPageId();

    Class<? extends PreferencePage> getPreferencePageClass();
}
