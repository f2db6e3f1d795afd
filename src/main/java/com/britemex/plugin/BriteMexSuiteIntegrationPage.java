/*
 * Renders the AIO Tests section of a test suite's integration settings and turns the user's
 * choices into a BriteMexSuiteIntegration on save. onCreateView builds the form, restores saved
 * properties and wires every input to makeDirty, which sets isEdited and tells the host part it is
 * dirty. The isNewCycle field decides which cycle fields are shown, through shiftCycleTextBox, and
 * which are validated and copied in getIntegrationBeforeSaving. needsSaving reports isEdited,
 * which getIntegrationBeforeSaving clears once every check passes.
 */
package com.britemex.plugin;

import com.katalon.platform.api.exception.InvalidDataTypeFormatException;
import com.katalon.platform.api.extension.TestSuiteIntegrationViewDescription;
import com.katalon.platform.api.model.Integration;
import com.katalon.platform.api.model.TestSuiteEntity;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class BriteMexSuiteIntegrationPage implements TestSuiteIntegrationViewDescription.TestSuiteIntegrationView, BriteMexComponent {

    Composite container;

	/**
	 * Set by makeDirty, cleared after a successful getIntegrationBeforeSaving, and reported by
	 * needsSaving.
	 */
	private boolean isEdited;
	/**
	 * True when the New Cycle radio is selected; read from saved properties in onCreateView and
	 * changed by shiftCycleTextBox.
	 */
	private Boolean isNewCycle = false;
	/**
	 * Only the initial checkbox state; saved values and later clicks act on chkAddNewRun directly,
	 * and saving reads the checkbox.
	 */
	private Boolean addNewRun = true;

    private Text txtProjectKey;
    private Button rdBtnExistingCycle;
    private Text txtExistingCycleKey;
    private Button rdBtnNewCycle;
    private Text txtCycleName;
    private Text txtCycleFolder;
    private Text txtCycleTask;
    private Button chkAddNewRun;
    private Label lblCycleName;
    private Label lblCycleFolder;
    private Label lblCycleTask;

    /**
     * Builds the form in two passes over the saved properties, because the mode must be known
     * before the radios exist and the remaining values need their widgets.
     */
    @Override
    public Control onCreateView(Composite parent, TestSuiteIntegrationViewDescription.PartActionService partActionService, TestSuiteEntity testSuite) {
        container = new Composite(parent, SWT.NONE);
        container.setLayout(SWTUtils.getDefaultGridLayout());

        SWTUtils.createLabel(container, "Jira Project Key");

        txtProjectKey = SWTUtils.createTextbox(container);
        txtProjectKey.setMessage("Jira Project key eg. SCR");

        // A suite with no integrations skips the lookup, and a NullPointerException during it
        // leaves integration null, so the form opens with defaults.
        Integration integration = null;
        try {
            integration = (testSuite != null && testSuite.getIntegrations().size() != 0) ? testSuite.getIntegration(BriteMexConstants.INTEGRATION_ID) : null;
        } catch(NullPointerException e1) {

        }

        if (integration != null) {

            Map<String, String> integrationProps = integration.getProperties();

            if (integrationProps.containsKey(BriteMexConstants.INTEGRATION_SUITE_PROJECT_KEY)) {
            	txtProjectKey.setText(integrationProps.get(BriteMexConstants.INTEGRATION_SUITE_PROJECT_KEY));
            }

            // isNewCycle is read here, before the radios are built, so their initial selection and
            // the visibility of the cycle fields match the saved mode.
            if (integrationProps.containsKey(BriteMexConstants.INTEGRATION_SUITE_NEW_CYCLE)) {
                isNewCycle = Boolean.parseBoolean(integrationProps.get(BriteMexConstants.INTEGRATION_SUITE_NEW_CYCLE));
            }
        }
        rdBtnExistingCycle = new Button(container, SWT.RADIO);
        rdBtnExistingCycle.setText("Existing AIO Tests Cycle Key");
        SWTUtils.setBoldFont(rdBtnExistingCycle);
        rdBtnExistingCycle.setSelection(!isNewCycle);

        txtExistingCycleKey = SWTUtils.createTextbox(container);
        // Only hidden, not excluded, so its grid cell still keeps its space.
        txtExistingCycleKey.setVisible(!isNewCycle);

        rdBtnExistingCycle.addSelectionListener(new SelectionAdapter() {
        	@Override
            public void widgetSelected(SelectionEvent e) {
        		super.widgetSelected(e);
                shiftCycleTextBox(false);
                makeDirty(partActionService);
            }
        });

        rdBtnNewCycle = new Button(container, SWT.RADIO);
        rdBtnNewCycle.setText("New Cycle");
        SWTUtils.setBoldFont(rdBtnNewCycle);
        rdBtnNewCycle.setSelection(isNewCycle);

        // Spans two columns of the container's grid.
        GridData rdBtnData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        rdBtnData.horizontalSpan = 2;
        rdBtnNewCycle.setLayoutData(rdBtnData);


        this.lblCycleName = SWTUtils.createLabel(container, "Cycle Name");
        txtCycleName = SWTUtils.createTextbox(container);
        txtCycleName.setMessage("Name for New cycle  [Optional Supported parameters $ts for timestamp and $suiteName] eg.Regression - $ts");

        this.lblCycleFolder = SWTUtils.createLabel(container, "Cycle Folder");
        txtCycleFolder = SWTUtils.createTextbox(container);
        txtCycleFolder.setMessage("Comma separated list of folders hierarchy eg. Main, User");

        this.lblCycleTask = SWTUtils.createLabel(container, "Cycle Tasks");
        txtCycleTask = SWTUtils.createTextbox(container);
        txtCycleTask.setMessage("Comma separated list of stories. eg. NVT-1,NVT-2");

        ((GridData)lblCycleName.getLayoutData()).exclude = !isNewCycle;
        ((GridData)txtCycleName.getLayoutData()).exclude = !isNewCycle;
        // Same show/hide rule as shiftCycleTextBox, applied once for the initial mode: exclude
        // drops each row from layout and setVisible hides it.
        lblCycleName.setVisible(isNewCycle);
        txtCycleName.setVisible(isNewCycle);
        
        ((GridData)lblCycleFolder.getLayoutData()).exclude = !isNewCycle;
        ((GridData)txtCycleFolder.getLayoutData()).exclude = !isNewCycle;
        lblCycleFolder.setVisible(isNewCycle);
        txtCycleFolder.setVisible(isNewCycle);
        
        ((GridData)lblCycleTask.getLayoutData()).exclude = !isNewCycle;
        ((GridData)txtCycleTask.getLayoutData()).exclude = !isNewCycle;
        lblCycleTask.setVisible(isNewCycle);
        txtCycleTask.setVisible(isNewCycle);


        rdBtnNewCycle.addSelectionListener(new SelectionAdapter() {
        	@Override
            public void widgetSelected(SelectionEvent e) {
                super.widgetSelected(e);
                rdBtnData.exclude = false;
                shiftCycleTextBox(true);
                makeDirty(partActionService);
            }
		});


        chkAddNewRun = new Button(container, SWT.CHECK);
        chkAddNewRun.setText("Add new run for execution?");
        SWTUtils.setBoldFont(chkAddNewRun);
        chkAddNewRun.setSelection(addNewRun);

        chkAddNewRun.addSelectionListener(new SelectionAdapter() {
        	@Override
            public void widgetSelected(SelectionEvent e) {
        		super.widgetSelected(e);
                makeDirty(partActionService);
            }
        });

        // Second pass, run now that the checkbox and cycle text fields exist.
        if (integration != null) {

            Map<String, String> integrationProps = integration.getProperties();

            if (integrationProps.containsKey(BriteMexConstants.INTEGRATION_SUITE_CREATE_NEW_RUN)) {
                chkAddNewRun.setSelection(Boolean.parseBoolean(integrationProps.get(BriteMexConstants.INTEGRATION_SUITE_CREATE_NEW_RUN)));
            }

            // Cycle details load only in new-cycle mode with a non-empty saved name, and the
            // existing key only in existing mode, so values of the inactive mode stay blank.
            if (isNewCycle && integrationProps.containsKey(BriteMexConstants.INTEGRATION_SUITE_CYCLE_NAME) && !StringUtils.isEmpty(integrationProps.get(BriteMexConstants.INTEGRATION_SUITE_CYCLE_NAME))) {
                txtCycleName.setText(integrationProps.get(BriteMexConstants.INTEGRATION_SUITE_CYCLE_NAME));
                txtCycleFolder.setText(integrationProps.get(BriteMexConstants.INTEGRATION_SUITE_CYCLE_FOLDER_HIERARCHY));
                txtCycleTask.setText(integrationProps.get(BriteMexConstants.INTEGRATION_SUITE_CYCLE_TASKS));
            }

            if (!isNewCycle && integrationProps.containsKey(BriteMexConstants.INTEGRATION_SUITE_CYCLE_KEY) && !StringUtils.isEmpty(integrationProps.get(BriteMexConstants.INTEGRATION_SUITE_CYCLE_KEY))) {
                txtExistingCycleKey.setText(integrationProps.get(BriteMexConstants.INTEGRATION_SUITE_CYCLE_KEY));
            }
        }

        // Listeners are attached after the saved values are filled in, so restoring them does not
        // mark the suite dirty.
        txtProjectKey.addModifyListener(modifyEvent ->  makeDirty(partActionService));
        txtExistingCycleKey.addModifyListener(modifyEvent ->  makeDirty(partActionService));
        txtCycleName.addModifyListener( modifyEvent ->  makeDirty(partActionService));
        txtCycleFolder.addModifyListener( modifyEvent ->  makeDirty(partActionService));
        txtCycleTask.addModifyListener( modifyEvent ->  makeDirty(partActionService));
       


        return container;
    }


    /**
     * Applies the chosen mode: records it in isNewCycle, toggles the three new-cycle rows with
     * exclude plus visibility and the existing-key box with visibility alone, focuses the first
     * field of that mode, then relayouts recursively so excluded rows collapse.
     */
    private void shiftCycleTextBox(boolean newCycle) {
    	
        isNewCycle = newCycle;

        txtExistingCycleKey.setVisible(!isNewCycle);

        ((GridData) lblCycleName.getLayoutData()).exclude = !isNewCycle;
        ((GridData) txtCycleName.getLayoutData()).exclude = !isNewCycle;
        lblCycleName.setVisible(isNewCycle);
        txtCycleName.setVisible(isNewCycle);
        
        ((GridData) lblCycleFolder.getLayoutData()).exclude = !isNewCycle;
        ((GridData) txtCycleFolder.getLayoutData()).exclude = !isNewCycle;
        lblCycleFolder.setVisible(isNewCycle);
        txtCycleFolder.setVisible(isNewCycle);
        
        ((GridData) lblCycleTask.getLayoutData()).exclude = !isNewCycle;
        ((GridData) txtCycleTask.getLayoutData()).exclude = !isNewCycle;
        lblCycleTask.setVisible(isNewCycle);
        txtCycleTask.setVisible(isNewCycle);

        if(isNewCycle) {
        	txtCycleName.setFocus();
        }else {
        	txtExistingCycleKey.setFocus();
        }
        
        container.layout(true, true);
    }

    /**
     * Records the edit locally and notifies the host part.
     */
    private void makeDirty(TestSuiteIntegrationViewDescription.PartActionService partActionService) {
        isEdited = true;
        partActionService.markDirty();
    }

    /**
     * Checks the project key first, then the mode's required field; on the first empty one it
     * shows a dialog and throws InvalidDataTypeFormatException, leaving isEdited set. Folder and
     * task text is copied as entered, even if empty, and the run option comes straight from the
     * checkbox.
     */
    @Override
    public Integration getIntegrationBeforeSaving() {
    	
        BriteMexSuiteIntegration integration = new BriteMexSuiteIntegration();

        if(StringUtils.isEmpty(txtProjectKey.getText())) {
        	MessageDialog.openError(txtProjectKey.getShell(), "Error", "Jira Project key (eg. SCRUM) cannot be empty");
        	throw new InvalidDataTypeFormatException("Jira Project Key is mandatory");
        }
        
        integration.setProjectKey(txtProjectKey.getText());

        if (isNewCycle) {

            integration.setNewCycle(true);
            
            if(StringUtils.isEmpty(txtCycleName.getText())) {
            	MessageDialog.openError(txtCycleName.getShell(), "Error", "New Cycle name cannot be empty.  Please specify a name for the cycle.");
            	throw new InvalidDataTypeFormatException("Cycle name is mandatory");
            }
            
            integration.setNewCycleName(txtCycleName.getText());
            
            integration.setCycleFolderHierarchy(txtCycleFolder.getText());
            integration.setCycleTasks(txtCycleTask.getText());
            
            
        } else {

	        if(StringUtils.isEmpty(txtExistingCycleKey.getText())) {
	        	MessageDialog.openError(txtExistingCycleKey.getShell(), "Error", "Existing Cycle key name cannot be empty. Please specify the existing cycle key eg. SCRUM-CY-1");
	        	throw new InvalidDataTypeFormatException("Existing Cycle key is mandatory");
	        }

            integration.setNewCycle(false);
            integration.setExistingCycleKey(txtExistingCycleKey.getText());
        }

        integration.setAddNewRun(chkAddNewRun.getSelection());

        // Cleared only after every check has passed and the object is complete.
        isEdited = false;

        return integration;
    }

    @Override
    public boolean needsSaving() {
        return isEdited;
    }

    @Override
    public void onSaveSuccess(TestSuiteEntity updatedTestSuite) {}

    @Override
    public void onSaveFailure(Exception exception) {
        exception.printStackTrace();
    }

}
