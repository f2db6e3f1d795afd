/*
 * Logs a confirmation through AIOUtils once the platform activates the plugin.
 */
package com.britemex.plugin;

import com.katalon.platform.api.Plugin;
import com.katalon.platform.api.extension.PluginActivationListener;

/**
 * Add any activation/deactivation to the correct methods
 *
 */
public class BriteMexPluginActivationListener implements PluginActivationListener {

	@Override
	public void afterActivation(Plugin plugin) {
		AIOUtils.log(" Plugin activated successfully");
	}

}
