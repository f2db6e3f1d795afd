/*
 * Declares a Katalon tool item whose id and icon path are built from the plugin id. It is always
 * enabled, and clicking it opens the plugin's preference page through the platform's dialog
 * service.
 */
package com.britemex.plugin;

import com.katalon.platform.api.extension.ToolItemDescription;
import com.katalon.platform.api.service.ApplicationManager;
import com.katalon.platform.api.ui.DialogActionService;

public class BriteMexToolItemDescription implements ToolItemDescription {
    @Override
    public String name() {
        return "AIO Tests";
    }

    @Override
    public String toolItemId() {
        return BriteMexConstants.PLUGIN_ID + ".briteMexToolItem";
    }

    @Override
    public String iconUrl() {
        return "platform:plugin/" + BriteMexConstants.PLUGIN_ID + "/icons/ic-britemex-app-icon.png";
    }

    @Override
    public void handleEvent() {
        // The dialog service is looked up anew on every click rather than held in a field.
        DialogActionService dialogActionService = ApplicationManager.getInstance().getUIServiceManager()
                .getService(DialogActionService.class);
        dialogActionService.openPluginPreferencePage(BriteMexConstants.PREF_PAGE_ID);
    }

    @Override
    public boolean isItemEnabled() {
        return true;
    }
}
