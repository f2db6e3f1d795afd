package com.britemex.plugin;

import com.katalon.platform.api.extension.ToolItemDescription;
import com.katalon.platform.api.service.ApplicationManager;
import com.katalon.platform.api.ui.DialogActionService;

/**
 * Toolbar button that opens the plugin's preference page.
 */
public class BriteMexToolItemDescription implements ToolItemDescription {
    @Override
    public String name() {
        return "AIO Tests";
    }

    @Override
    public String toolItemId() {
        return "com.britemex.plugin.aio-tests-jira-katalon-plugin.briteMexToolItem";
    }

    @Override
    public String iconUrl() {
        // The path segment after "plugin/" must equal the plugin id used in toolItemId.
        return "platform:plugin/com.britemex.plugin.aio-tests-jira-katalon-plugin/icons/ic-britemex-app-icon.png";
    }

    @Override
    public void handleEvent() {
        DialogActionService dialogActionService = ApplicationManager.getInstance().getUIServiceManager()
                .getService(DialogActionService.class);
        // Must match the id the preference page is registered under, or the button has no page to
        // open.
        dialogActionService.openPluginPreferencePage("com.britemex.plugin.BriteMexPluginPreferencePage");
    }

    @Override
    public boolean isItemEnabled() {
        return true;
    }
}
