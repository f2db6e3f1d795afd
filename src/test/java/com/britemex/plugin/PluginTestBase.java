package com.britemex.plugin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import stubs.katalon.KatalonStudio;
import stubs.server.TcmsServer;

/**
 * Starts the plugin in the Katalon Studio stand-in on a project file, with the log it prints kept,
 * against the REST server stand-in on localhost.
 */
abstract class PluginTestBase {
	static final String PREF = "preference#" + BriteMexConstants.PLUGIN_ID + "#briteMex.";

	@TempDir
	Path dir;
	TcmsServer server;
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private PrintStream stdout;

	@BeforeEach
	void keepLog() {
		stdout = System.out;
		System.setOut(new PrintStream(log, true));
	}

	@AfterEach
	void stop() {
		System.setOut(stdout);
		System.out.print(log);
		System.clearProperty("briteMex.aioHost");
		if (server != null) {
			server.stop();
		}
	}

	String log() {
		return log.toString();
	}

	/** Starts the host on a project file of these lines, or on the one written before when there are none. */
	KatalonStudio start(String... lines) throws Exception {
		Path project = dir.resolve("project.properties");
		if (lines.length > 0) {
			Files.write(project, List.of(lines));
		}
		return new KatalonStudio(project);
	}

	void startServer(List<String> caseKeys) throws Exception {
		server = new TcmsServer(0, "jira", "secret", "KEY1", Map.of("AT", caseKeys));
	}

	String serverUrl() {
		return "http://localhost:" + server.getPort();
	}
}
