package com.britemex.plugin;

import com.katalon.platform.api.extension.PluginPreferencePage;

import org.eclipse.jface.preference.PreferencePage;

/**
 * Custom implementation of {@link PluginPreferencePage} for the plugin
 */
public class BriteMexPluginPreferencePage implements PluginPreferencePage
{

    @Override
    public String getName() {
        // Name shown for the plugin's preferences; the page itself is BriteMexPreferencePage.
        return BriteMexConstants.PLUGIN_NAME;
    }

    @Override
    public String getPageId() {
        return BriteMexConstants.PREF_PAGE_ID;
    }

    @Override
    public Class<? extends PreferencePage> getPreferencePageClass() {
        return BriteMexPreferencePage.class;
    }


}
