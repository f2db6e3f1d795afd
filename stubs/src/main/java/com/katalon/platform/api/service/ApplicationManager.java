/* Stand-in for Katalon Studio's platform API: only what the plugin calls and the host stand-in hands in. */
package com.katalon.platform.api.service;

import com.katalon.platform.api.exception.ResourceException;
import com.katalon.platform.api.model.ProjectEntity;
import com.katalon.platform.api.preference.PluginPreference;

/** The host's services; the host sets the instance when it starts. */
public abstract class ApplicationManager {
    private static ApplicationManager instance;

    public static ApplicationManager getInstance() {
        return instance;
    }

    protected static void setInstance(ApplicationManager applicationManager) {
        instance = applicationManager;
    }

    public abstract ProjectManager getProjectManager();

    public abstract ControllerManager getControllerManager();

    public abstract UIServiceManager getUIServiceManager();

    public abstract PreferenceManager getPreferenceManager();

    public interface ProjectManager {
        ProjectEntity getCurrentProject();
    }

    public interface ControllerManager {
        <T> T getController(Class<T> type);
    }

    public interface UIServiceManager {
        <T> T getService(Class<T> type);
    }

    public interface PreferenceManager {
        PluginPreference getPluginPreference(String projectId, String pluginId) throws ResourceException;
    }
}
