/*
 * Stand-in for Katalon Studio, the host program that loads the plugin; it does the host's part and no
 * more. It reads plugin.xml from the classpath, creates the registered classes, serves
 * ApplicationManager, shows a window with the toolbar, the test case and test suite editors and the
 * preference dialog, and runs test suites and collections, firing KATALON_EXECUTION/TEST_SUITE_FINISHED.
 * It runs no scripts: the project file names each test case's outcome.
 *
 * Project file (.properties), written by the user:
 *   testcase.<id>.status=PASSED|FAILED|ERROR|...  testcase.<id>.duration=<ms>  testcase.<id>.message=<text>
 *   suite.<id>.testcases=<id>,<id>                collection.<id>.suites=<id>,<id>
 * and kept there by the host: <testcase|suite>.<id>.integration#<name>#<property>=<value> for what the
 * editors save, preference#<plugin id>#<key>=<value> for the plugins' settings.
 *
 * Start: KatalonStudio <project file>                 the window
 *        KatalonStudio <project file> --run <id>      console run of a collection or a suite
 */
package stubs.katalon;

import com.katalon.platform.api.Plugin;
import com.katalon.platform.api.controller.TestCaseController;
import com.katalon.platform.api.controller.TestSuiteCollectionController;
import com.katalon.platform.api.event.EventListener;
import com.katalon.platform.api.event.ExecutionEvent;
import com.katalon.platform.api.exception.ResourceException;
import com.katalon.platform.api.execution.TestCaseExecutionContext;
import com.katalon.platform.api.execution.TestSuiteExecutionContext;
import com.katalon.platform.api.extension.EventListenerInitializer;
import com.katalon.platform.api.extension.IntegrationView;
import com.katalon.platform.api.extension.PluginActivationListener;
import com.katalon.platform.api.extension.PluginPreferencePage;
import com.katalon.platform.api.extension.TestCaseIntegrationViewDescription;
import com.katalon.platform.api.extension.TestSuiteIntegrationViewDescription;
import com.katalon.platform.api.extension.ToolItemDescription;
import com.katalon.platform.api.model.Integration;
import com.katalon.platform.api.model.ProjectEntity;
import com.katalon.platform.api.model.TestCaseEntity;
import com.katalon.platform.api.model.TestSuiteCollectionEntity;
import com.katalon.platform.api.model.TestSuiteEntity;
import com.katalon.platform.api.preference.PluginPreference;
import com.katalon.platform.api.service.ApplicationManager;
import com.katalon.platform.api.ui.DialogActionService;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.osgi.service.event.Event;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressWarnings({"rawtypes", "unchecked"})
public class KatalonStudio extends ApplicationManager implements ApplicationManager.ProjectManager,
        ApplicationManager.ControllerManager, ApplicationManager.UIServiceManager,
        ApplicationManager.PreferenceManager, TestCaseController, TestSuiteCollectionController,
        DialogActionService, EventListener, ProjectEntity {

    private static final String EXTENSION_POINT = "com.katalon.platform.api.extension.";

    private final Path projectFile;
    private final Properties data = new Properties();
    private final Map<String, List<Object>> extensions = new HashMap<>();
    private final List<Consumer<Object>> listeners = new ArrayList<>();
    private Shell window;

    public KatalonStudio(Path projectFile) throws Exception {
        this.projectFile = projectFile;
        try (Reader in = Files.newBufferedReader(projectFile)) {
            data.load(in);
        }
        setInstance(this);
        Enumeration<URL> pluginFiles = getClass().getClassLoader().getResources("plugin.xml");
        while (pluginFiles.hasMoreElements()) {
            NodeList points = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(pluginFiles.nextElement().openStream()).getElementsByTagName("point");
            for (int i = 0; i < points.getLength(); i++) {
                Element point = (Element) points.item(i);
                if ("com.katalon.platform.extensions".equals(((Element) point.getParentNode()).getAttribute("point"))) {
                    extensions.computeIfAbsent(point.getAttribute("extensionPointId"), k -> new ArrayList<>())
                            .add(newInstance(Class.forName(point.getAttribute("implementationClass"))));
                }
            }
        }
        for (PluginActivationListener listener : extensions("pluginActivationListener", PluginActivationListener.class)) {
            listener.afterActivation(new Plugin() {});
        }
        for (EventListenerInitializer initializer : extensions("eventListener", EventListenerInitializer.class)) {
            initializer.registerListener(this);
        }
    }

    public static void main(String[] args) throws Exception {
        KatalonStudio studio = new KatalonStudio(Path.of(args[0]));
        if (args.length > 2 && "--run".equals(args[1])) {
            studio.run(args[2]);
        } else {
            Display display = Display.getDefault();
            Shell window = studio.open();
            while (!window.isDisposed()) {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }
        }
    }

    private <T> List<T> extensions(String point, Class<T> type) {
        return extensions.getOrDefault(EXTENSION_POINT + point, List.of()).stream().map(type::cast).collect(Collectors.toList());
    }

    private static <T> T newInstance(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }

    /** The ids of the entities of a kind: keys kind.<id>.field. */
    private List<String> ids(String kind, String field) {
        return data.stringPropertyNames().stream()
                .filter(k -> k.startsWith(kind + ".") && k.endsWith("." + field) && !k.contains("#"))
                .map(k -> k.substring(kind.length() + 1, k.length() - field.length() - 1)).sorted()
                .collect(Collectors.toList());
    }

    private List<String> list(String key) {
        return Arrays.stream(data.getProperty(key, "").split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
    }

    private void store() throws ResourceException {
        try (Writer out = Files.newBufferedWriter(projectFile)) {
            data.store(out, "Katalon Studio stand-in project");
        } catch (IOException e) {
            throw new ResourceException("Cannot write " + projectFile, e);
        }
    }

    // ApplicationManager and its services: the host serves them all.

    @Override
    public ProjectManager getProjectManager() {
        return this;
    }

    @Override
    public ControllerManager getControllerManager() {
        return this;
    }

    @Override
    public UIServiceManager getUIServiceManager() {
        return this;
    }

    @Override
    public PreferenceManager getPreferenceManager() {
        return this;
    }

    @Override
    public ProjectEntity getCurrentProject() {
        return this;
    }

    @Override
    public String getId() {
        return projectFile.toString();
    }

    @Override
    public <T> T getController(Class<T> type) {
        return type.cast(this);
    }

    @Override
    public <T> T getService(Class<T> type) {
        return type.cast(this);
    }

    @Override
    public PluginPreference getPluginPreference(String projectId, String pluginId) {
        // The project id is ignored here: every call reads this one file's settings, whatever id
        // is passed. Katalon Studio gives the preferences of the project with that id.
        return new Preference("preference#" + pluginId + "#");
    }

    @Override
    public TestCaseEntity getTestCase(ProjectEntity project, String testCaseId) throws ResourceException {
        // The project argument is ignored; the test case is looked up only in this file.
        if (!data.containsKey("testcase." + testCaseId + ".status")) {
            throw new ResourceException("No test case " + testCaseId, null);
        }
        return new Entity("testcase", testCaseId);
    }

    @Override
    public List<TestSuiteCollectionEntity> getAllTestSuiteCollectionsInProject(ProjectEntity project) {
        // The project argument is ignored; the collections come from this file.
        return ids("collection", "suites").stream().map(id -> new Entity("collection", id)).collect(Collectors.toList());
    }

    @Override
    public <T> void on(Class<T> type, Consumer<T> handler) {
        listeners.add(event -> {
            if (type.isInstance(event)) {
                handler.accept(type.cast(event));
            }
        });
    }

    /** Runs a collection's suites, or one suite, and fires TEST_SUITE_FINISHED after each suite. */
    public void run(String id) {
        String collectionKey = "collection." + id + ".suites";
        for (String suite : data.containsKey(collectionKey) ? list(collectionKey) : List.of(id)) {
            String runId = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            long time = System.currentTimeMillis();
            List<TestCaseExecutionContext> testCases = new ArrayList<>();
            for (String testCase : list("suite." + suite + ".testcases")) {
                long end = time + Long.parseLong(data.getProperty("testcase." + testCase + ".duration", "0"));
                testCases.add(new TestCaseExecutionContext(testCase, data.getProperty("testcase." + testCase + ".status"),
                        time, end, data.getProperty("testcase." + testCase + ".message")));
                time = end;
            }
            System.out.println("Katalon Studio: test suite " + suite + " finished, " + testCases.size() + " test cases");
            Event event = new Event("KATALON_EXECUTION/TEST_SUITE_FINISHED", Map.of("org.eclipse.e4.data",
                    new ExecutionEvent(new TestSuiteExecutionContext(runId, suite, testCases))));
            listeners.forEach(listener -> listener.accept(event));
        }
    }

    @Override
    public void openPluginPreferencePage(String pageId) {
        for (PluginPreferencePage registered : extensions("pluginPreferencePage", PluginPreferencePage.class)) {
            if (registered.getPageId().equals(pageId)) {
                PreferencePage page = newInstance(registered.getPreferencePageClass());
                page.setTitle(registered.getName());
                org.eclipse.jface.preference.PreferenceManager pages = new org.eclipse.jface.preference.PreferenceManager();
                pages.addToRoot(new PreferenceNode(pageId, page));
                new PreferenceDialog(window, pages).open();
            }
        }
    }

    /** The main window: the plugins' tool items, then a button for each editor and run. */
    public Shell open() {
        Display display = Display.getDefault();
        window = new Shell(display);
        window.setText("Katalon Studio stand-in - " + projectFile.getFileName());
        window.setLayout(new GridLayout(1, false));
        ToolBar toolBar = new ToolBar(window, SWT.FLAT | SWT.RIGHT);
        for (ToolItemDescription description : extensions("newToolItem", ToolItemDescription.class)) {
            ToolItem item = new ToolItem(toolBar, SWT.PUSH);
            item.setText(description.name());
            InputStream icon = getClass().getClassLoader()
                    .getResourceAsStream(description.iconUrl().replaceFirst("^platform:plugin/[^/]+/", ""));
            if (icon != null) {
                item.setImage(new Image(display, icon));
            }
            item.setEnabled(description.isItemEnabled());
            item.addListener(SWT.Selection, e -> description.handleEvent());
        }
        ids("testcase", "status").forEach(id -> button("Open test case " + id, () -> openTestCase(id)));
        for (String id : ids("suite", "testcases")) {
            button("Open test suite " + id, () -> openTestSuite(id));
            button("Run test suite " + id, () -> run(id));
        }
        ids("collection", "suites").forEach(id -> button("Run collection " + id, () -> run(id)));
        window.pack();
        window.open();
        return window;
    }

    private void button(String text, Runnable action) {
        Button button = new Button(window, SWT.PUSH);
        button.setText(text);
        button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        button.addListener(SWT.Selection, e -> action.run());
    }

    public Editor openTestCase(String id) {
        Map<String, Class<? extends IntegrationView>> tabs = new LinkedHashMap<>();
        extensions("testCaseIntegrationViewDescription", TestCaseIntegrationViewDescription.class).stream()
                .filter(d -> d.isEnabled(this)).forEach(d -> tabs.put(d.getName(), d.getTestCaseIntegrationView()));
        return new Editor(new Entity("testcase", id), tabs);
    }

    public Editor openTestSuite(String id) {
        Map<String, Class<? extends IntegrationView>> tabs = new LinkedHashMap<>();
        extensions("testSuiteIntegrationViewDescription", TestSuiteIntegrationViewDescription.class).stream()
                .filter(d -> d.isEnabled(this)).forEach(d -> tabs.put(d.getName(), d.getTestSuiteIntegrationView()));
        return new Editor(new Entity("suite", id), tabs);
    }

    /** A test case or test suite editor: a tab per integration view, and Save. */
    public class Editor implements TestCaseIntegrationViewDescription.PartActionService,
            TestSuiteIntegrationViewDescription.PartActionService {
        public final Shell shell;
        private final Entity entity;
        private final List<IntegrationView> views = new ArrayList<>();
        private boolean dirty;

        Editor(Entity entity, Map<String, Class<? extends IntegrationView>> tabs) {
            this.entity = entity;
            shell = new Shell(Display.getDefault());
            shell.setText(entity.id);
            shell.setLayout(new GridLayout(1, false));
            TabFolder folder = new TabFolder(shell, SWT.TOP);
            folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            tabs.forEach((name, viewClass) -> {
                IntegrationView view = newInstance(viewClass);
                TabItem tab = new TabItem(folder, SWT.NONE);
                tab.setText(name);
                tab.setControl(view.onCreateView(folder, this, entity));
                views.add(view);
            });
            Button save = new Button(shell, SWT.PUSH);
            save.setText("Save");
            save.addListener(SWT.Selection, e -> save());
            shell.pack();
            shell.open();
        }

        @Override
        public void markDirty() {
            dirty = true;
            shell.setText("*" + entity.id);
        }

        public boolean isDirty() {
            return dirty;
        }

        /** Saves each view that needs it; false when a view refused. */
        public boolean save() {
            boolean saved = true;
            for (IntegrationView view : views) {
                if (view.needsSaving()) {
                    try {
                        entity.save(view.getIntegrationBeforeSaving());
                        view.onSaveSuccess(entity);
                    } catch (Exception e) {
                        view.onSaveFailure(e);
                        saved = false;
                    }
                }
            }
            if (saved) {
                dirty = false;
                shell.setText(entity.id);
            }
            return saved;
        }
    }

    /** A test case, test suite or collection of the project file. */
    private class Entity implements TestCaseEntity, TestSuiteEntity, TestSuiteCollectionEntity {
        private final String kind;
        private final String id;
        private final Map<String, Integration> integrations = new TreeMap<>();

        Entity(String kind, String id) {
            this.kind = kind;
            this.id = id;
            String prefix = kind + "." + id + ".integration#";
            for (String key : data.stringPropertyNames()) {
                if (key.startsWith(prefix)) {
                    String[] nameAndProperty = key.substring(prefix.length()).split("#", 2);
                    ((StoredIntegration) integrations.computeIfAbsent(nameAndProperty[0], StoredIntegration::new))
                            .properties.put(nameAndProperty[1], data.getProperty(key));
                }
            }
        }

        void save(Integration integration) throws ResourceException {
            String prefix = kind + "." + id + ".integration#" + integration.getName() + "#";
            data.keySet().removeIf(key -> ((String) key).startsWith(prefix));
            integration.getProperties().forEach((key, value) -> {
                if (value != null) {
                    data.setProperty(prefix + key, value);
                }
            });
            integrations.put(integration.getName(), integration);
            store();
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            // Name and id are the same string here. In Katalon Studio a test suite's id is its
            // path in the project, such as "Test Suites/Smoke", and its name is only the last
            // part.
            return id;
        }

        @Override
        public Map<String, Integration> getIntegrations() {
            return integrations;
        }

        @Override
        public Integration getIntegration(String name) {
            return integrations.get(name);
        }

        @Override
        public List<TestSuiteEntity> getTestSuites() {
            return list("collection." + id + ".suites").stream().map(s -> new Entity("suite", s)).collect(Collectors.toList());
        }
    }

    private static class StoredIntegration implements Integration {
        private final String name;
        private final Map<String, String> properties = new HashMap<>();

        StoredIntegration(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Map<String, String> getProperties() {
            return properties;
        }
    }

    /** A plugin's settings: read from the project file, written back to it by save(). */
    private class Preference implements PluginPreference {
        private final String prefix;
        private final Properties values = new Properties();

        Preference(String prefix) {
            this.prefix = prefix;
            data.stringPropertyNames().stream().filter(k -> k.startsWith(prefix)).forEach(k -> values.put(k, data.get(k)));
        }

        @Override
        public String getString(String key, String defaultValue) {
            return values.getProperty(prefix + key, defaultValue);
        }

        @Override
        public void setString(String key, String value) {
            values.setProperty(prefix + key, value);
        }

        @Override
        public boolean getBoolean(String key, boolean defaultValue) {
            return Boolean.parseBoolean(getString(key, String.valueOf(defaultValue)));
        }

        @Override
        public void setBoolean(String key, boolean value) {
            setString(key, String.valueOf(value));
        }

        @Override
        public void save() throws ResourceException {
            data.putAll(values);
            store();
        }
    }
}
