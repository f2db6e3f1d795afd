/*
 * Stand-in for the test-management REST server that AIOHttpClient talks to, which can't be had here:
 * a small in-memory server on localhost doing the work of the endpoints the client calls, on both bases:
 *   server mode  <url>/rest/aio-tcms-api/1.0/...   basic auth <user>:<password>
 *   cloud mode   <host>/aio-tcms/api/v1/...         Authorization: AioAuth <api key>
 * Wrong or missing credentials get 401 everywhere. It prints each change it makes.
 *
 * Start: TcmsServer <port> <user> <password> <api key> <PROJECT>=<case key>,<case key>,... [more projects]
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kong.unirest.json.JSONArray;
import kong.unirest.json.JSONObject;

public class TcmsServer {
    private static final Pattern PATH = Pattern.compile("(/rest/aio-tcms-api/1\\.0|/aio-tcms/api/v1)/project/([^/]+)/(.*)");
    private static final Pattern BULK_UPDATE = Pattern.compile("POST testcycle/([^/]+)/bulk/testrun/update");
    private static final String NO_ENDPOINT = "<html><body>No such endpoint</body></html>";
    private static final List<String> STATUSES = List.of("Not Run", "In Progress", "Passed", "Failed", "Blocked");

    private final String basicAuth;
    private final String cloudAuth;
    /** {PROJECT: {cases: [key], folders: {"A/B": ID}, cycles: {PROJECT-CY-n: {title, ..., runs: {key: [run]}}}}} */
    private final JSONObject projects = new JSONObject();
    private final HttpServer server;
    private int lastFolderId;

    public TcmsServer(int port, String user, String password, String apiKey, Map<String, List<String>> projectCases)
            throws IOException {
        basicAuth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        cloudAuth = "AioAuth " + apiKey;
        projectCases.forEach((key, cases) -> projects.put(key, new JSONObject().put("cases", new JSONArray(cases))
                .put("folders", new JSONObject()).put("cycles", new JSONObject())));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        Map<String, List<String>> projectCases = new LinkedHashMap<>();
        for (int i = 4; i < args.length; i++) {
            String[] project = args[i].split("=", 2);
            projectCases.put(project[0], List.of(project.length > 1 ? project[1].split(",") : new String[0]));
        }
        TcmsServer server = new TcmsServer(Integer.parseInt(args[0]), args[1], args[2], args[3], projectCases);
        log("listening on http://localhost:" + server.getPort() + " with projects " + projectCases.keySet());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** What the server holds, as described at {@link #projects}. */
    public JSONObject getProjects() {
        return projects;
    }

    public void stop() {
        server.stop(0);
    }

    private static void log(String message) {
        System.out.println("TCMS server: " + message);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            // Repeated slashes count as one, as in the web servers that host the real one.
            Matcher path = PATH.matcher(exchange.getRequestURI().getPath().replaceAll("/{2,}", "/"));
            if (!path.matches()) {
                reply(exchange, 404, "text/html", NO_ENDPOINT);
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (!(path.group(1).startsWith("/rest") ? basicAuth : cloudAuth).equals(auth)) {
                reply(exchange, 401, "text/plain", "Unauthorized");
                return;
            }
            String projectKey = path.group(2);
            JSONObject project = projects.optJSONObject(projectKey);
            if (project == null) {
                reply(exchange, 404, "text/plain", "Project " + projectKey + " not found");
                return;
            }
            String route = exchange.getRequestMethod() + " " + path.group(3);
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
            Matcher bulkUpdate = BULK_UPDATE.matcher(route);
            if (route.equals("GET config/testcase/status")) {
                JSONArray statuses = new JSONArray();
                STATUSES.forEach(s -> statuses.put(new JSONObject().put("ID", statuses.length() + 1).put("name", s)));
                reply(exchange, 200, "application/json", statuses.toString());
            } else if (route.equals("PUT testcycle/folder/hierarchy")) {
                reply(exchange, 200, "application/json", folder(projectKey, project, body.getJSONArray("folderHierarchy")).toString());
            } else if (route.equals("POST testcycle/detail")) {
                reply(exchange, 200, "application/json", createCycle(projectKey, project, body).toString());
            } else if (bulkUpdate.matches()) {
                JSONObject cycle = project.getJSONObject("cycles").optJSONObject(bulkUpdate.group(1));
                if (cycle == null) {
                    reply(exchange, 404, "text/plain", "Test cycle " + bulkUpdate.group(1) + " not found");
                    return;
                }
                boolean createNewRun = String.valueOf(exchange.getRequestURI().getQuery()).contains("createNewRun=true");
                reply(exchange, 200, "application/json",
                        updateRuns(project, bulkUpdate.group(1), cycle, body.getJSONArray("testRuns"), createNewRun).toString());
            } else {
                reply(exchange, 404, "text/html", NO_ENDPOINT);
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, "text/plain", "Bad request: " + e.getMessage());
        }
    }

    /** Finds or creates each folder of the path. */
    private JSONObject folder(String projectKey, JSONObject project, JSONArray hierarchy) {
        if (hierarchy.length() == 0) {
            throw new IllegalArgumentException("folderHierarchy is empty");
        }
        JSONObject folders = project.getJSONObject("folders");
        String folderPath = "";
        for (int i = 0; i < hierarchy.length(); i++) {
            folderPath += (i == 0 ? "" : "/") + hierarchy.getString(i);
            if (!folders.has(folderPath)) {
                folders.put(folderPath, ++lastFolderId);
                log("created folder " + folderPath + " (ID " + lastFolderId + ") in " + projectKey);
            }
        }
        return new JSONObject().put("ID", folders.getInt(folderPath));
    }

    private JSONObject createCycle(String projectKey, JSONObject project, JSONObject detail) {
        if (detail.optString("title").isBlank()) {
            throw new IllegalArgumentException("title is required");
        }
        JSONObject folder = detail.optJSONObject("folder");
        if (folder != null && !project.getJSONObject("folders").toMap().containsValue(folder.getInt("ID"))) {
            throw new IllegalArgumentException("no folder " + folder.getInt("ID") + " in " + projectKey);
        }
        JSONObject cycles = project.getJSONObject("cycles");
        String key = projectKey + "-CY-" + (cycles.length() + 1);
        cycles.put(key, new JSONObject(detail.toString()).put("runs", new JSONObject()));
        log("created cycle " + key + " " + detail);
        return new JSONObject().put("ID", cycles.length()).put("key", key).put("title", detail.getString("title"));
    }

    /** Adds a run per known case key, or updates its latest run; unknown keys and statuses go into errors. */
    private JSONObject updateRuns(JSONObject project, String cycleKey, JSONObject cycle, JSONArray testRuns,
                                  boolean createNewRun) {
        JSONObject errors = new JSONObject();
        int successCount = 0;
        List<Object> cases = project.getJSONArray("cases").toList();
        for (int i = 0; i < testRuns.length(); i++) {
            JSONObject run = testRuns.getJSONObject(i);
            String caseKey = run.getString("testCaseKey");
            if (!cases.contains(caseKey)) {
                errors.put(caseKey, new JSONObject().put("message", "Test case not found")
                        .put("cause", "No case " + caseKey + " in the project"));
            } else if (!STATUSES.contains(run.optString("testRunStatus"))) {
                errors.put(caseKey, new JSONObject().put("message", "Invalid run status " + run.optString("testRunStatus")));
            } else {
                JSONObject runs = cycle.getJSONObject("runs");
                JSONArray caseRuns = runs.has(caseKey) ? runs.getJSONArray(caseKey) : new JSONArray();
                runs.put(caseKey, caseRuns);
                boolean added = createNewRun || caseRuns.length() == 0;
                caseRuns.put(added ? caseRuns.length() : caseRuns.length() - 1, run);
                log((added ? "added" : "updated") + " run " + caseRuns.length() + " of " + caseKey + " in " + cycleKey + " " + run);
                successCount++;
            }
        }
        int errorCount = testRuns.length() - successCount;
        return new JSONObject().put("status", errorCount == 0 ? "SUCCESS" : successCount == 0 ? "FAILED" : "PARTIAL_SUCCESS")
                .put("requestCount", testRuns.length()).put("successCount", successCount)
                .put("errorCount", errorCount).put("errors", errors);
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
