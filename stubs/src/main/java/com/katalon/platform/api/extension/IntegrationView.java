/* Stand-in for Katalon Studio's platform API: only what the plugin calls and the host stand-in hands in. */
package com.katalon.platform.api.extension;

import com.katalon.platform.api.model.Integration;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/** What the test case and the test suite integration views share, so the host drives both alike. */
public interface IntegrationView<E, S> {
    Control onCreateView(Composite parent, S partActionService, E entity);

    Integration getIntegrationBeforeSaving();

    boolean needsSaving();

    void onSaveSuccess(E entity);

    void onSaveFailure(Exception exception);
}
