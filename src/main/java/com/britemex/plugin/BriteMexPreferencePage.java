/*
 * Builds the plugin's preference page, where the user picks Cloud or Server/DataCenter hosting and
 * enters either an API key or a URL, username and password. createContents lays out the hosting
 * radio group, both credential groups (each starting hidden) and a Test Connection button, then
 * initializeInput loads the stored preferences and calls changeView to reveal the saved mode.
 * changeView keeps the isCloud field in step with the radio selection, and performOk and
 * testAIOConnection both branch on that field to decide which fields to validate, save or pass to
 * AIOHttpClient. The widget fields are null until createContents has run.
 */
package com.britemex.plugin;

import com.britemex.plugin.utils.AIOHttpClient;
import com.katalon.platform.api.exception.ResourceException;
import com.katalon.platform.api.preference.PluginPreference;

import java.net.UnknownHostException;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

public class BriteMexPreferencePage extends PreferencePage implements BriteMexComponent {


	private Text txtAPIKey;
	
	private Text txtUsername;
	private Text txtPassword;
	private Text txtUrl;
	
	private Button btnTestConnection;
	private Composite mainContainer;
	private Composite serverContainer;
	private Composite cloudContainer;
	
	private Group grpCloudAuthentication;
	private Group grpServerAuthentication;
	/**
	 * A single GridLayout instance shared by both credential groups; it is assigned in
	 * createContents before either group is built.
	 */
	private GridLayout glAuthentication;
	private Button cloudButton;
	private Button serverButton;
	
	/**
	 * Mirrors the selected radio button; written by changeView and read by testAIOConnection and
	 * performOk to choose cloud or server handling.
	 */
	private boolean isCloud;
	
	
	/**
	 * Also used to restore the button label after a connection test has shown "Authenticating...".
	 */
	private final String TEST_CONNECTION = "Test Connection";

	/**
	 * Create contents of the preference page.
	 */
	@Override
	protected Control createContents(Composite parent) {
		
		mainContainer = new Composite(parent, SWT.NONE);
		mainContainer.setLayout(new GridLayout(1, false));
		mainContainer.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		
		// Creation order sets the visual order: the hosting group, then the cloud group, then the
		// server group, then the test button; both radios share titleGroup, so SWT keeps them
		// mutually exclusive.
		Group titleGroup = SWTUtils.getDefaultGroup(mainContainer, "Jira Hosting", false);
		glAuthentication = SWTUtils.getDefaultGridLayout();
		titleGroup.setToolTipText("Select Cloud if Jira instance is on Atlassian Cloud (normally ends with atlassian.net).");
		cloudButton = new Button(titleGroup, SWT.RADIO);
		cloudButton.setText("Cloud");
		cloudButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				super.widgetSelected(e);
				
				changeView(mainContainer, true);
				
			}
			
		});
		
		createCloudOptions(mainContainer);
		serverButton = new Button(titleGroup, SWT.RADIO);
		serverButton.setText("Server/DataCenter");
		serverButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				super.widgetSelected(e);
				
				changeView(mainContainer, false);
				
			}
			
		});
		
		createServerOptions(mainContainer);
		btnTestConnection = createButton(TEST_CONNECTION);
		btnTestConnection.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				testAIOConnection();
				
			}
			
		});
		
		// Runs last because it selects radios, calls changeView and fills text fields, all of
		// which must already exist.
		initializeInput();
				
		return mainContainer;
	}
	
	/**
	 * Validates the fields of the selected mode, builds an AIOHttpClient from them and reports the
	 * outcome in a dialog.
	 */
	private void testAIOConnection() {
				
		// The finally block restores this label on every exit, including the early returns after
		// an empty field.
		btnTestConnection.setText("Authenticating...");
		
		try {
			
			AIOHttpClient client = null;
			

			if(isCloud) {
				
				// checkNotEmpty already shows a field-specific dialog, so an empty key produces
				// that dialog and then this one.
				if(!checkNotEmpty(txtAPIKey.getText(), "AIO Tests API Key")) {
					MessageDialog.openError(getShell(), "Error", "API Key cannot be empty");
					return;
				}
				
				client = new AIOHttpClient(txtAPIKey.getText());
				
			}else {
				// The || stops at the first empty field: with URL and username both empty, only
				// the URL dialog appears before the combined message.
				if(!checkNotEmpty(txtUrl.getText(), "Jira Server/DC URL") || !checkNotEmpty(txtUsername.getText(), "Jira Username") || !checkNotEmpty(txtPassword.getText(), "Jira Password")) {
					MessageDialog.openError(getShell(), "Error", "Please enter data for URL, Username and Password.");
					return;
				}
				
				client = new AIOHttpClient(txtUrl.getText(), txtUsername.getText(), txtPassword.getText());
				
			}
			
			try {
							
				if(!client.testConnection()) {
					MessageDialog.openWarning(getShell(), "Error", "Unsuccessful connection to AIO Tests.  Please check credentials.");
				}else {
					MessageDialog.openInformation(getShell(), "Success", "Successfully established connection to AIO Tests.");
				}
				
			} catch(UnknownHostException e) {
				  
				// An unresolved host is shown as a warning carrying just the exception message;
				// any other failure from testConnection becomes an error dialog below.
				MessageDialog.openWarning(getShell(), "Error", e.getMessage());
				
			} catch (Exception e) {
				
				MessageDialog.openError(getShell(), "Error", "Error while testing connection. " + e.getMessage());
				
			}
			
		} catch (Exception e) {
			
			// Reached only by exceptions thrown outside the inner try, such as while building the
			// client; these are logged rather than shown.
			AIOUtils.logError(e.getMessage());
			
		} finally {
			
			btnTestConnection.setText(TEST_CONNECTION);
			
		}
		
	}
	
	/**
	 * Builds the server credential group in its own container; the createLabel, createTextbox and
	 * createPasswordTextbox helpers target grpServerAuthentication, so it must be assigned before
	 * they run.
	 */
	private void createServerOptions(Composite parent) {
		
		serverContainer = new Composite(parent, SWT.NONE);
		serverContainer.setLayout(new GridLayout(1, false));
		
		grpServerAuthentication = SWTUtils.getDefaultGroup(serverContainer, "AIO Tests Server Authentication", true);
		grpServerAuthentication.setLayout(glAuthentication);
		
		createLabel("Jira Server/DC URL", true);
		txtUrl = createTextbox();
		createLabel("Jira Username", true);
		txtUsername = createTextbox();
		createLabel("Jira Password", true);
		txtPassword = createPasswordTextbox(true);
		
		// Stays hidden until changeView selects server mode.
		serverContainer.setVisible(false);
		
	}
	
	/**
	 * Builds the cloud group holding only the API key field; like the server group it starts
	 * hidden.
	 */
	private void createCloudOptions(Composite parent) {
		
		cloudContainer = new Composite(parent, SWT.NONE);
		cloudContainer.setLayout(new GridLayout(1, false));
		
		grpCloudAuthentication = SWTUtils.getDefaultGroup(cloudContainer, "AIO Tests Cloud Authentication", true); 
		grpCloudAuthentication.setLayout(glAuthentication);
		
		createLabel("AIO API Key", false);
		txtAPIKey = this.createPasswordTextbox(false);
		
		cloudContainer.setVisible(false);
		
	}
	
	/**
	 * Shows one credential container and hides the other, and sets exclude on each group's
	 * GridData so the inactive group takes no space. The casts rely on SWTUtils.getDefaultGroup
	 * giving the groups GridData, and container.layout() is what makes the exclude changes take
	 * effect.
	 */
	private void changeView(Composite container, boolean isCloudOptionSelected) {
		
		isCloud = isCloudOptionSelected;
		
		serverContainer.setVisible(!isCloudOptionSelected);
		cloudContainer.setVisible(isCloudOptionSelected);
		
		GridData serverGridData = (GridData) grpServerAuthentication.getLayoutData();
		serverGridData.exclude = isCloudOptionSelected;
		
		GridData cloudGridData = (GridData) grpCloudAuthentication.getLayoutData();
		cloudGridData.exclude = !isCloudOptionSelected;
		
        container.layout();	
	}
	
	/**
	 * Always places the text box in the server group; the cloud key field goes through
	 * createPasswordTextbox instead.
	 */
	private Text createTextbox() {
		
		return SWTUtils.createTextbox(grpServerAuthentication);
		
	}
		
	private Button createButton(String btnText) {
		
		return SWTUtils.createButton(mainContainer, btnText);
		
	}
	
	private Text createPasswordTextbox(boolean isServer) {
		
		return SWTUtils.createPasswordTextbox(isServer ? grpServerAuthentication : grpCloudAuthentication);
		
	}
	
	private void createLabel(String text, boolean isServer) {
		
		 SWTUtils.createLabel(isServer ? grpServerAuthentication : grpCloudAuthentication, text);
		
	}
	
	/**
	 * Saves only the selected mode's values to the plugin store and returns false, keeping the
	 * dialog open, when a required field is empty or the store fails.
	 */
	@Override
	public boolean performOk() {
		
		try {
			
			PluginPreference preferenceStore = this.getPluginStore();
			
			// If the page was never opened its widgets are null, so validation and saving are
			// skipped and stored values stay unchanged.
			if(!super.isControlCreated()) {
				return super.performOk();
			}
			
			// Only the keys of the chosen mode are written; values stored earlier for the other
			// mode are left as they were.
			if(!isCloud) {
				if(!checkNotEmpty(txtUrl.getText(), "Jira Server/DC URL") || !checkNotEmpty(txtUsername.getText(), "Jira Username") || !checkNotEmpty(txtPassword.getText(), "Jira Password")) {
					return false;
				}
				
				preferenceStore.setBoolean(BriteMexConstants.PREF_BRITEMEX_IS_CLOUD, false);
				preferenceStore.setString(BriteMexConstants.PREF_JIRA_SERVER_URL, txtUrl.getText());
				preferenceStore.setString(BriteMexConstants.PREF_JIRA_USERNAME, txtUsername.getText());
				preferenceStore.setString(BriteMexConstants.PREF_JIRA_PASSWORD, txtPassword.getText());
				
			} else {
				if(!checkNotEmpty(txtAPIKey.getText(), "AIO Tests API Key")) {
					return false;
				}
				
				preferenceStore.setBoolean(BriteMexConstants.PREF_BRITEMEX_IS_CLOUD, true);
				preferenceStore.setString(BriteMexConstants.PREF_BRITEMEX_API_KEY, txtAPIKey.getText());
				
			}
			
						
			// Persists the values just set; a ResourceException here or above leads to the warning
			// and a false result.
			preferenceStore.save();
			
			return super.performOk();
			
		} catch (ResourceException e) {
			MessageDialog.openWarning(getShell(), "Warning", "Unable to update AIO Tests Settings.");
		}
		
		return false;
	}
	
	/**
	 * Returns true for non-empty text; for null or "" it shows an error naming the field and
	 * returns false. Whitespace-only text passes, since StringUtils.isEmpty does not trim.
	 */
	private boolean checkNotEmpty(String data, String field) {
		
		if(StringUtils.isEmpty(data)) {
			MessageDialog.openError(getShell(), "AIO Tests Error", field + " cannot be empty.");
			return false;
		}
		
		return true;
		
	}
	
	/**
	 * Loads stored preferences into the widgets and selects the matching radio; missing strings
	 * come back as "".
	 */
	private void initializeInput() {
		
		try {
			
			PluginPreference store = getPluginStore();
			
			// Defaults to true when nothing is stored, so a first opening shows Cloud mode with an
			// empty key.
			if(store.getBoolean(BriteMexConstants.PREF_BRITEMEX_IS_CLOUD, true)) {
				
				isCloud = true;
				
				cloudButton.setSelection(true);
				changeView(mainContainer, true);
				
				txtAPIKey.setText(store.getString(BriteMexConstants.PREF_BRITEMEX_API_KEY, ""));
				
			} else {
				
				serverButton.setSelection(true);
				changeView(mainContainer, false);
				
				txtUsername.setText(store.getString(BriteMexConstants.PREF_JIRA_USERNAME, ""));
				txtPassword.setText(store.getString(BriteMexConstants.PREF_JIRA_PASSWORD, ""));
				txtUrl.setText(store.getString(BriteMexConstants.PREF_JIRA_SERVER_URL, ""));
				
			}
		
			// Recursive relayout so the groups shown or excluded by changeView are sized and
			// positioned.
			mainContainer.layout(true, true);
			
		} catch (ResourceException e) {
			MessageDialog.openWarning(getShell(), "Warning", "Unable to update AIO Tests Settings.");
		}
		
	}
	
}
