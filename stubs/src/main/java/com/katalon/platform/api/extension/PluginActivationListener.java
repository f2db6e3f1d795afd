/* Stand-in for Katalon Studio's platform API: only what the plugin calls and the host stand-in hands in. */
package com.katalon.platform.api.extension;

import com.katalon.platform.api.Plugin;

public interface PluginActivationListener {
    void afterActivation(Plugin plugin);
}
