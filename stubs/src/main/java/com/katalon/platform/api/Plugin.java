/* Stand-in for Katalon Studio's platform API: only what the plugin calls and the host stand-in hands in. */
package com.katalon.platform.api;

/** The plugin as the host knows it; handed to the activation listener. */
public interface Plugin {
}
