/*
 * Each test starts the host and drives its SWT widgets directly, setting texts and firing
 * selection events, while watch() polls every 50 ms for new JFace windows. The preference dialog
 * and message dialogs open modally, so the calls that open them return only after they close. The
 * watcher's timer fires inside their event loops, records and closes each message dialog, and
 * hands the next other window to the one-shot onNextDialog steps. Fields are found by type and
 * position, so the tests depend on the order in which the plugin creates its widgets.
 */
package com.britemex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.katalon.KatalonStudio;

/**
 * Activation, the toolbar button, the settings page and the test case and test suite tabs, as the
 * host shows them. Message dialogs are closed as they open and kept as "title: message".
 */
class PluginUiTest extends PluginTestBase {
	/**
	 * Each message dialog seen, in opening order, as its shell title, ": " and its non-empty label
	 * texts.
	 */
	private final List<String> dialogs = new ArrayList<>();
	/**
	 * Windows already handled; a shell stays listed until disposed, so without this every poll
	 * would act on the same dialog again.
	 */
	private final List<Window> seen = new ArrayList<>();
	/**
	 * Steps for the next window that is not a message dialog. They are cleared before they run, so
	 * a window they open does not get them too.
	 */
	private Consumer<Window> onNextDialog;
	private boolean watching;

	@BeforeEach
	void watchDialogs() {
		// Must be set before the first watch(), which returns at once while it is false.
		watching = true;
		watch();
	}

	@AfterEach
	void closeShells() {
		watching = false;
		// Disposes the editors, the main window and any dialog left open, so the next test's
		// searches do not find them.
		for (Shell shell : Display.getDefault().getShells()) {
			shell.dispose();
		}
	}

	private void watch() {
		if (!watching) {
			return;
		}
		// Rescheduled before handling, so polling goes on while the steps run. A message dialog
		// opened by a click inside those steps blocks in its own event loop, where this timer
		// still fires and closes it.
		Display.getDefault().timerExec(50, this::watch);
		for (Shell shell : Display.getDefault().getShells()) {
			// JFace sets the Window as its shell's data; plain shells such as the editors and the
			// main window have none and are skipped.
			if (shell.isDisposed() || !(shell.getData() instanceof Window) || seen.contains(shell.getData())) {
				continue;
			}
			Window window = (Window) shell.getData();
			seen.add(window);
			if (window instanceof MessageDialog) {
				// Labels without text, such as the icon label, are dropped. So title "AIO Tests
				// Error" and its message give "AIO Tests Error: Jira Password cannot be empty."
				dialogs.add(shell.getText() + ": " + find(shell, Label.class).stream().map(Label::getText)
						.filter(t -> !t.isEmpty()).collect(Collectors.joining()));
				window.close();
			} else if (onNextDialog != null) {
				Consumer<Window> action = onNextDialog;
				onNextDialog = null;
				action.accept(window);
				// Closes the dialog when the steps did not press OK, as when they only read
				// values.
				window.close();
			}
		}
	}

	/**
	 * Depth-first in child order with the control itself first, so list indexes follow the order
	 * in which widgets were created.
	 */
	static <T> List<T> find(Control control, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	static Button button(Control control, String text) {
		// First button with exactly this text; get() throws when there is none, failing the test.
		return find(control, Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	/** Clicks a push button, selects a radio button, toggles a check box. */
	static void click(Button button) {
		// A check box flips and any other button is set selected. setSelection fires no event, so
		// the next line sends the Selection event that the plugin's listeners handle.
		button.setSelection((button.getStyle() & SWT.CHECK) == 0 || !button.getSelection());
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** Opens the plugin's settings page through the host and runs the steps on its dialog. */
	void settings(KatalonStudio studio, Consumer<PreferenceDialog> steps) {
		// openPluginPreferencePage blocks until the dialog closes, so the steps run from the
		// watcher inside the dialog's event loop.
		onNextDialog = window -> steps.accept((PreferenceDialog) window);
		studio.openPluginPreferencePage(BriteMexConstants.PREF_PAGE_ID);
	}

	static List<Text> texts(PreferenceDialog dialog) {
		// Only the selected page's fields, in creation order. As the tests use them, 0 is the API
		// key, 1 the URL, 2 the username and 3 the password.
		return find(((PreferencePage) dialog.getSelectedPage()).getControl(), Text.class);
	}

	static void pressOk(PreferenceDialog dialog) {
		// JFace stores each dialog button's id as its data, so OK is found by id rather than by
		// label.
		click(find(dialog.getShell(), Button.class).stream()
				.filter(b -> Integer.valueOf(IDialogConstants.OK_ID).equals(b.getData())).findFirst().get());
	}

	@Test
	void activationIsLogged() throws Exception {
		start("testcase.Login.status=PASSED");
		assertTrue(log().contains("AIO Tests :  Plugin activated successfully"), log());
	}

	@Test
	void toolbarButtonOpensTheSettingsPage() throws Exception {
		Shell window = start("testcase.Login.status=PASSED").open();
		ToolItem item = find(window, ToolBar.class).get(0).getItem(0);
		assertEquals("AIO Tests", item.getText());
		assertNotNull(item.getImage());
		List<Object> pages = new ArrayList<>();
		onNextDialog = dialog -> pages.add(((PreferenceDialog) dialog).getSelectedPage());
		// Firing the item runs the tool item's handleEvent, which opens the settings dialog whose
		// page the watcher records.
		item.notifyListeners(SWT.Selection, new Event());
		assertInstanceOf(BriteMexPreferencePage.class, pages.get(0));
	}

	@Test
	void settingsAreSavedAndShownAgainAndAnEmptyFieldIsRefused() throws Exception {
		settings(start("testcase.Login.status=PASSED"), dialog -> {
			click(button(dialog.getShell(), "Server/DataCenter"));
			texts(dialog).get(1).setText("http://jira.local/");
			texts(dialog).get(2).setText("admin");
			pressOk(dialog);
		});
		assertEquals(List.of("AIO Tests Error: Jira Password cannot be empty."), dialogs);
		// The empty password was refused before anything was saved, so the URL stays at the
		// default "". start() with no lines reuses the file written before.
		assertEquals("", start().getPluginPreference(null, BriteMexConstants.PLUGIN_ID).getString("briteMex.url", ""));
		settings(start(), dialog -> {
			click(button(dialog.getShell(), "Server/DataCenter"));
			texts(dialog).get(1).setText("http://jira.local/");
			texts(dialog).get(2).setText("admin");
			texts(dialog).get(3).setText("pass");
			pressOk(dialog);
		});
		settings(start(), dialog -> {
			assertTrue(button(dialog.getShell(), "Server/DataCenter").getSelection());
			// skip(1) leaves out the API key field.
			assertEquals("http://jira.local/ admin pass", texts(dialog).stream().skip(1).map(Text::getText).collect(Collectors.joining(" ")));
			click(button(dialog.getShell(), "Cloud"));
			texts(dialog).get(0).setText("KEY1");
			pressOk(dialog);
		});
		settings(start(), dialog -> {
			assertTrue(button(dialog.getShell(), "Cloud").getSelection());
			assertEquals("KEY1", texts(dialog).get(0).getText());
		});
		assertEquals(1, dialogs.size());
	}

	@Test
	void testConnectionReportsSuccessWrongCredentialsUnknownHostAndEmptyFields() throws Exception {
		startServer(List.of("AT-TC-1"));
		System.setProperty("briteMex.aioHost", serverUrl() + "/aio-tcms");
		settings(start("testcase.Login.status=PASSED"), dialog -> {
			List<Text> texts = texts(dialog);
			Button testConnection = button(dialog.getShell(), "Test Connection");
			// A good key, a wrong key and an empty one. The empty key raises two messages: the
			// page's own and the connection check's.
			for (String apiKey : new String[] {"KEY1", "WRONG", ""}) {
				texts.get(0).setText(apiKey);
				click(testConnection);
			}
			click(button(dialog.getShell(), "Server/DataCenter"));
			texts.get(2).setText("jira");
			// Server mode with the right username and password: the server's URL, an unknown host,
			// then an empty URL, which also raises two messages.
			for (String url : new String[] {serverUrl(), "http://nohost.invalid", ""}) {
				texts.get(1).setText(url);
				texts.get(3).setText("secret");
				click(testConnection);
			}
			texts.get(1).setText(serverUrl());
			texts.get(3).setText("wrong");
			click(testConnection);
		});
		String success = "Success: Successfully established connection to AIO Tests.";
		String warning = "Error: Unsuccessful connection to AIO Tests.  Please check credentials.";
		assertEquals(List.of(success, warning, "AIO Tests Error: AIO Tests API Key cannot be empty.", "Error: API Key cannot be empty",
				success, "Error: nohost.invalid", "AIO Tests Error: Jira Server/DC URL cannot be empty.",
				"Error: Please enter data for URL, Username and Password.", warning),
				dialogs.stream().map(d -> d.replaceFirst("(nohost.invalid).*", "$1")).collect(Collectors.toList()));
		// Counts "Response status" lines. Only the four checks that reached the server log one
		// (good key, wrong key, good credentials, wrong password); the empty fields and the
		// unknown host log none.
		assertEquals(4, log().split("Response status").length - 1, log());
	}

	@Test
	void caseKeysMarkTheEditorDirtyAndAreSavedAndShownAgain() throws Exception {
		KatalonStudio.Editor editor = start("testcase.Login.status=PASSED").openTestCase("Login");
		assertFalse(editor.isDirty());
		// Typing in the case keys field, the tab's first Text, makes the view call markDirty.
		find(editor.shell, Text.class).get(0).setText("AT-TC-1, AT-TC-2");
		assertTrue(editor.isDirty());
		assertTrue(editor.save());
		assertFalse(editor.isDirty());
		assertEquals("AT-TC-1, AT-TC-2", find(start().openTestCase("Login").shell, Text.class).get(0).getText());
	}

	@Test
	void suiteSettingsAreSavedAndShownAgainAndEmptyFieldsAreRefused() throws Exception {
		KatalonStudio.Editor editor = start("suite.Smoke.testcases=Login", "testcase.Login.status=PASSED").openTestSuite("Smoke");
		List<Text> texts = find(editor.shell, Text.class); // project, existing cycle, new cycle name, folder, tasks
		texts.get(1).setText("AT-CY-1");
		// A cycle key without a project key is refused, giving the first message checked at the
		// end.
		assertFalse(editor.save());
		texts.get(0).setText("AT");
		assertTrue(editor.save());

		editor = start().openTestSuite("Smoke");
		texts = find(editor.shell, Text.class);
		assertEquals("AT AT-CY-1", texts.get(0).getText() + " " + texts.get(1).getText());
		texts.get(1).setText("");
		// Clearing the existing cycle key is refused; after choosing New Cycle, saving is refused
		// while its name is empty.
		assertFalse(editor.save());
		click(button(editor.shell, "New Cycle"));
		assertFalse(editor.save());
		texts.get(2).setText("Nightly $ts");
		texts.get(3).setText("Main, Nightly");
		texts.get(4).setText("AT-5");
		// The check box starts selected: after this toggle, the reload below finds it cleared.
		click(button(editor.shell, "Add new run for execution?"));
		assertTrue(editor.save());

		editor = start().openTestSuite("Smoke");
		assertTrue(button(editor.shell, "New Cycle").getSelection());
		assertFalse(button(editor.shell, "Add new run for execution?").getSelection());
		// The empty existing cycle key between "AT" and the cycle name gives the double space.
		assertEquals("AT  Nightly $ts Main, Nightly AT-5",
				find(editor.shell, Text.class).stream().map(Text::getText).collect(Collectors.joining(" ")));
		assertEquals(List.of("Error: Jira Project key (eg. SCRUM) cannot be empty",
				"Error: Existing Cycle key name cannot be empty. Please specify the existing cycle key eg. SCRUM-CY-1",
				"Error: New Cycle name cannot be empty.  Please specify a name for the cycle."), dialogs);
	}
}
