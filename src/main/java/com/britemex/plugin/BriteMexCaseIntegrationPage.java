/*
 * Builds the AIO Tests panel in a Katalon test case editor: a two-column grid with one labelled
 * text box for the case key, pre-filled from the test case's stored integration properties. Any
 * edit in the box sets an edited flag and marks the editor dirty. When the platform saves,
 * getIntegrationBeforeSaving wraps the box text in a new BriteMexCaseIntegration and clears the
 * flag, so needsSaving reports false until the next edit. onCreateView must run before
 * getIntegrationBeforeSaving, because the latter reads the text box that onCreateView creates.
 */
package com.britemex.plugin;

import com.katalon.platform.api.extension.TestCaseIntegrationViewDescription;
import com.katalon.platform.api.model.Integration;
import com.katalon.platform.api.model.TestCaseEntity;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * AIO Tests related UI inside Test Case editor
 */
public class BriteMexCaseIntegrationPage implements TestCaseIntegrationViewDescription.TestCaseIntegrationView,
		BriteMexComponent {

	private Composite container;
	private Text txtAIOCaseKey;
	/**
	 * Set by the modify listener and cleared when the integration is built for saving; needsSaving
	 * returns it.
	 */
	private Boolean isEdited = false;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.katalon.platform.api.extension.TestCaseIntegrationViewDescription.
	 * TestCaseIntegrationView#onCreateView(org.eclipse.swt.widgets.Composite,
	 * com.katalon.platform.api.extension.TestCaseIntegrationViewDescription.
	 * PartActionService, com.katalon.platform.api.model.TestCaseEntity)
	 */
	@Override
	public Control onCreateView(Composite parent,
			TestCaseIntegrationViewDescription.PartActionService partActionService, TestCaseEntity testCase) {
		container = new Composite(parent, SWT.NONE);

		// Two columns put the label and the text box side by side on one row.
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.verticalSpacing = 10;
		gridLayout.horizontalSpacing = 15;
		container.setLayout(gridLayout);

		// Add label and textbox
		SWTUtils.createLabel(container, "AIO Tests Case Key");
		txtAIOCaseKey = SWTUtils.createTextbox(container);
		txtAIOCaseKey.setToolTipText(
				"Case key from AIO Tests eg. AT-TC-121 or comma separated multiple keys eg. AT-TC-121, AT-TC-122, AT-TC-123");

		// get existing mapping from properties
		Integration integration = testCase.getIntegration(BriteMexConstants.INTEGRATION_ID);
		// A test case without this plugin's integration, or without the case key property, leaves
		// the box empty.
		if (integration != null) {
			Map<String, String> integrationProps = integration.getProperties();
			if (integrationProps.containsKey(BriteMexConstants.INTEGRATION_TESTCASE_ID)) {
				txtAIOCaseKey.setText(integrationProps.get(BriteMexConstants.INTEGRATION_TESTCASE_ID));
			}
		}

		// listen to changes in the UI to enable the save button
		txtAIOCaseKey.addModifyListener(modifyEvent -> {
			// The listener is attached after the stored key is filled in, so loading does not
			// count as an edit; any later change marks the part dirty.
			isEdited = true;
			partActionService.markDirty();
		});
		return container;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.katalon.platform.api.extension.TestCaseIntegrationViewDescription.
	 * TestCaseIntegrationView#getIntegrationBeforeSaving()
	 */
	@Override
	public Integration getIntegrationBeforeSaving() {
		BriteMexCaseIntegration integration = new BriteMexCaseIntegration();
		// create model for persisting mapping
		integration.setTestCaseId(txtAIOCaseKey.getText());
		// Cleared as soon as the model is built, so needsSaving stays false until the user edits
		// again.
		isEdited = false;
		return integration;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.katalon.platform.api.extension.TestCaseIntegrationViewDescription.
	 * TestCaseIntegrationView#needsSaving()
	 */
	@Override
	public boolean needsSaving() {
		return isEdited;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.katalon.platform.api.extension.TestCaseIntegrationViewDescription.
	 * TestCaseIntegrationView#onSaveSuccess()
	 */
	@Override
	public void onSaveSuccess(TestCaseEntity updatedTestCase) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.katalon.platform.api.extension.TestCaseIntegrationViewDescription.
	 * TestCaseIntegrationView#onSaveFailure()
	 */
	@Override
	public void onSaveFailure(Exception exception) {

	}

}
