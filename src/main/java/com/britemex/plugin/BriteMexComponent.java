package com.britemex.plugin;

import com.katalon.platform.api.exception.ResourceException;
import com.katalon.platform.api.preference.PluginPreference;
import com.katalon.platform.api.service.ApplicationManager;

/**
 * Gives the plugin's parts access to the plugin's preference store of the current project.
 */
public interface BriteMexComponent {

	default PluginPreference getPluginStore() throws ResourceException {
		ApplicationManager applicationManager = ApplicationManager.getInstance();
		return applicationManager.getPreferenceManager().getPluginPreference(
				applicationManager.getProjectManager().getCurrentProject().getId(), BriteMexConstants.PLUGIN_ID);
	}
}
