/* Stand-in for Katalon Studio's platform API: only what the plugin calls and the host stand-in hands in. */
package com.katalon.platform.api.preference;

import com.katalon.platform.api.exception.ResourceException;

/** A plugin's settings in a project; what is set is kept by save(). */
public interface PluginPreference {
    String getString(String key, String defaultValue);

    void setString(String key, String value);

    boolean getBoolean(String key, boolean defaultValue);

    void setBoolean(String key, boolean value);

    void save() throws ResourceException;
}
