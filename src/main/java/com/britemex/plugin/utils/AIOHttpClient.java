/*
 * Talks to a test-management REST API to create test cycles, place them in folders and upload run
 * results. Each call builds a Unirest request the same way: the base URL is chosen by mode,
 * headers and credentials are added, route parameters are filled, and validateResponse turns the
 * reply into a JSON object or an exception. Call setProjectId before the cycle, folder and result
 * calls, because they substitute the stored project id. createCycleAndGetKey resolves the folder
 * before posting the cycle, and bulkUpdateResults posts results in separate batches.
 */
package com.britemex.plugin.utils;

import com.britemex.plugin.BriteMexComponent;
import com.britemex.plugin.BriteMexConstants;
import com.britemex.plugin.AIOUtils;
import com.katalon.platform.api.exception.ResourceException;
import com.katalon.platform.api.preference.PluginPreference;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import kong.unirest.HttpRequest;
import kong.unirest.HttpRequestWithBody;
import kong.unirest.HttpResponse;
import kong.unirest.JsonNode;
import kong.unirest.Unirest;
import kong.unirest.UnirestException;
import kong.unirest.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

import unirest.shaded.com.google.gson.Gson;
import unirest.shaded.com.google.gson.JsonArray;
import unirest.shaded.com.google.gson.JsonObject;

/**
 * Works in two modes. Cloud mode uses the API key against the AIO host: the system property
 * "briteMex.aioHost", by default the fixed cloud host. Server mode uses basic auth against the
 * Jira server URL. A non-null apiKey selects cloud mode.
 */
public class AIOHttpClient implements BriteMexComponent {

    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    private static final String APPLICATION_JSON_UNICODE = "application/json;charset=UTF-8";

    private static final String AIO_TESTS_HOST = "https://tcms.aiojiraapps.com/aio-tcms";
    private static final String API_VERSION = "/api/v1";
    private static final String SERVER_API_VERSION = "/rest/aio-tcms-api/1.0";
    private static final String AIO_SCHEME = "AioAuth";

    /**
     * Route templates whose {name} parts are filled by routeParam; each is appended to the mode's
     * base URL.
     */
    private static final String BULK_UPDATE_RESULT = "/project/{jiraProjectId}/testcycle/{testCycleId}/bulk/testrun/update";


    private static final String CREATE_CYCLE =
            "/project/{jiraProjectId}/testcycle/detail";

    private static final String GET_CONFIG_TEST =
            "/project/{jiraProjectId}/config/testcase/status";

    private static final String GET_OR_CREATE_CYCLE_FOLDER =
            "/project/{jiraProjectId}/testcycle/folder/hierarchy";

    /**
     * Set only through setProjectId, and used as the jiraProjectId route parameter of cycle,
     * folder and result requests.
     */
    private String projectId;
    /**
     * A non-null value selects cloud auth and host. When it is null, jiraServerUrl must be set or
     * addHeaders throws.
     */
    private String apiKey;
    private String jiraServerUrl;
    private String jiraPassword;
    private String jiraUsername;

    /**
     * Reads the mode and credentials from the plugin preference store, with cloud as the default
     * when the flag is unset. The key defaults to an empty string rather than null, so cloud mode
     * holds even with no saved key.
     */
    public AIOHttpClient() throws ResourceException {

        PluginPreference pluginStore = getPluginStore();
        boolean isCloud = pluginStore.getBoolean(BriteMexConstants.PREF_BRITEMEX_IS_CLOUD, true);

        if (isCloud) {
            apiKey = pluginStore.getString(BriteMexConstants.PREF_BRITEMEX_API_KEY, "");
            AIOUtils.log("Setting cloud preferences ");
        } else {
            jiraServerUrl = pluginStore.getString(BriteMexConstants.PREF_JIRA_SERVER_URL, "");
            // Only one trailing slash is dropped, because API paths begin with a slash; a saved
            // value ending "jira/" becomes "jira", so the join has no double slash.
            if (jiraServerUrl.endsWith("/")) {
                jiraServerUrl = jiraServerUrl.substring(0, jiraServerUrl.length() - 1);
            }
            jiraUsername = pluginStore.getString(BriteMexConstants.PREF_JIRA_USERNAME, "");
            jiraPassword = pluginStore.getString(BriteMexConstants.PREF_JIRA_PASSWORD, "");
            AIOUtils.log("Setting server preferences @ " + jiraServerUrl + " " + jiraUsername);
        }
    }

    /**
     * Cloud mode with the given key. A null key leaves no credentials, so later requests throw the
     * authorization exception.
     */
    public AIOHttpClient(final String apiKey) {
        this.apiKey = apiKey;
        AIOUtils.log("Using cloud preferences ");
    }

    /**
     * Server mode: apiKey is forced to null so that getAIOEndpoint and addHeaders take the
     * basic-auth path. The URL is used as given, with no slash trimming.
     */
    public AIOHttpClient(final String jiraServerUrl, final String jiraUsername, final String jiraPassword) {
        this.apiKey = null;
        this.jiraServerUrl = jiraServerUrl;
        this.jiraUsername = jiraUsername;
        this.jiraPassword = jiraPassword;
        AIOUtils.log("Using server preferences " +this.jiraServerUrl);
    }

    public void setProjectId(final String projectId) {
        this.projectId = projectId;
    }

    /**
     * Returns one parsed response for each batch that succeeded. Any exception from a batch is
     * logged and that batch is skipped, so the list can be shorter than the number of batches and
     * does not say which ones were dropped.
     */
    public List<JSONObject> bulkUpdateResults(final String cycleKey, final Boolean createRun,
                                              final List<JsonObject> caseDetailList) {
        List<JSONObject> responseList = new ArrayList<JSONObject>();
        JsonObject testRuns = new JsonObject();
        // Results are sent in batches of 100 items.
        int total = caseDetailList.size();
        // Example: 250 results give the batches [0,100), [100,200) and [200,250), which is three
        // POSTs. An empty list sends nothing and returns an empty list.
        int batchSize = 100;
        for (int start = 0; start < total; start += batchSize) {
            int end = Math.min(start + batchSize, total);
            JsonArray caseDetailsJsonArray = new Gson().toJsonTree(caseDetailList.subList(start, end)).getAsJsonArray();
            // One wrapper object is reused, and adding "testRuns" replaces any earlier array, so
            // each request carries only its own batch.
            testRuns.add("testRuns", caseDetailsJsonArray);
            try {
                responseList.add(updateResults(cycleKey, createRun, testRuns));
                testRuns.remove("testRuns");
            } catch (BriteMexException briteMexException) {
                AIOUtils.logError(briteMexException.getMessage());
            } catch (Exception e) {
                AIOUtils.logError("Error occurred while making bulk update call : " + e.getMessage());
            }
        }
        return responseList;
    }

    /**
     * Throws BriteMexException, or the authorization exception, unless the status is exactly 200.
     */
    public JSONObject updateResults(final String testCycleId, final boolean createRun,
                                     final JsonObject jsonObject) {
        HttpResponse<String> response = bulkUpdateResult(testCycleId, createRun, jsonObject);
        return validateResponse(response, "Import results");
    }

    /**
     * Resolves or creates the folder, creates the cycle in it, and returns the reply's "key"
     * field. If no folder is resolved, the cycle is created without one. Failures of the cycle
     * call propagate as exceptions.
     */
    public String createCycleAndGetKey(final String cycleName, final String cycleFolderHierarchy,
                                       final String tasks, final String sourceId, final String suiteName) {
        AIOUtils.log("Creating new cycle " + cycleName + " ....");
        Number folderId = createOrGetFolder(cycleFolderHierarchy);
        HttpResponse<String> response = createCycle(cycleName, folderId, tasks, sourceId, suiteName);
        JSONObject responseBody = validateResponse(response, "Cycle creation");
        final String cycleKey = responseBody.getString("key");
        AIOUtils.log("Cycle created successfully " + cycleKey);
        return cycleKey;
    }

    /**
     * Sends the folder path as an ordered array by PUT and returns the folder's "ID". Blank input
     * or a non-2xx reply returns null. A 2xx other than 200 passes the first check but then throws
     * in validateResponse.
     */
    private Number createOrGetFolder(final String cycleFolderHierarchy) {
        if (StringUtils.isNotBlank(cycleFolderHierarchy)) {
            JsonObject jsonObject = new JsonObject();
            JsonArray folderArray = new JsonArray();
            // Example: " Sprint 1, ,Smoke " becomes ["Sprint 1", "Smoke"]; blank segments are
            // dropped and each name is trimmed.
            String[] folderNames = cycleFolderHierarchy.split(",");
            for (String folderName: folderNames) {
                if (StringUtils.isNotBlank(folderName)) {
                    folderArray.add(folderName.trim());
                }
            }
            jsonObject.add("folderHierarchy", folderArray);
            HttpResponse<String> response = formPutHttpRequest(GET_OR_CREATE_CYCLE_FOLDER, true)
                    .routeParam("jiraProjectId", projectId)
                    .body(jsonObject)
                    .asString();
            if (response != null && response.isSuccess()) {
                JSONObject responseBody = validateResponse(response, "Fetching or creating folder");
                return responseBody.getNumber("ID");
            }
        }
        return null;
    }

    /**
     * The mode's base URL with no route appended.
     */
    public String getBaseURL() {
        return getAIOEndpoint("");
    }

    /**
     * The title comes from a template: "$ts" is replaced by sourceId and "$suiteName" by
     * suiteName, so "Run $ts" with sourceId "42" gives "Run 42". The folder and task fields are
     * added only when present.
     */
    private HttpResponse<String> createCycle(final String cycleName, final Number folderId,
                                             final String tasks, final String sourceId, final String suiteName) {
        String objective = "Created by Katalon automation run ";
        String cycleTitle = cycleName.replace("$ts", sourceId).replace("$suiteName", suiteName);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("title", cycleTitle);
        jsonObject.addProperty("objective", objective);
        if (folderId != null) {
            JsonObject folderObject = new JsonObject();
            folderObject.addProperty("ID", folderId);
            jsonObject.add("folder", folderObject);
        }
        if (StringUtils.isNotBlank(tasks)) {
            JsonArray taskArray = new JsonArray();
            // Task ids are split the same way as folder names: by commas, with blank entries
            // dropped and each id trimmed.
            String[] taskIds = tasks.split(",");
            for (String taskId: taskIds) {
                if (StringUtils.isNotBlank(taskId)) {
                    taskArray.add(taskId.trim());
                }
            }
            jsonObject.add("jiraTaskIDs", taskArray);
        }

        return formPostHttpRequest(CREATE_CYCLE, true)
                .routeParam("jiraProjectId", projectId)
                .body(jsonObject)
                .asString();
    }

    /**
     * createRun is sent as the createNewRun query parameter, the cycle key fills testCycleId, and
     * the batch object is the body.
     */
    private HttpResponse<String> bulkUpdateResult(final String testCycleId, final boolean createRun,
                                                  final JsonObject jsonObject) {
        return formPostHttpRequest(BULK_UPDATE_RESULT, true)
                .routeParam("jiraProjectId", projectId)
                .routeParam("testCycleId", testCycleId)
                .queryString("createNewRun", createRun)
                .body(jsonObject)
                .asString();
    }
    
    /**
     * The URL is resolved first and headers are added next, so an object with no credentials fails
     * here before anything is sent.
     */
    private HttpRequestWithBody formPostHttpRequest(final String url, final Boolean isJson) {
        HttpRequestWithBody requestWithBody = Unirest.post(getAIOEndpoint(url));
        addHeaders(requestWithBody, isJson);
        return requestWithBody;
    }

    private HttpRequestWithBody formPutHttpRequest(final String url, final Boolean isJson) {
        HttpRequestWithBody requestWithBody = Unirest.put(getAIOEndpoint(url));
        addHeaders(requestWithBody, isJson);
        return requestWithBody;
    }
    
    private HttpRequest formGetHttpRequest(final String url) {
        HttpRequest request = Unirest.get(getAIOEndpoint(url));
        addHeaders(request, false);
        AIOUtils.log(request.getUrl());
        return request;
    }

    /**
     * Cloud mode sends "Authorization: AioAuth <key>", and server mode uses HTTP basic auth with
     * the stored username and password. With neither, the authorization exception is thrown.
     */
    private void addHeaders(final HttpRequest request, final Boolean isJson) {
        if (isJson) {
            request.header(CONTENT_TYPE_HEADER, APPLICATION_JSON_UNICODE);
        }
        if (apiKey != null) {
            request.header("Authorization", getAuthKey(apiKey));
        } else if (jiraServerUrl != null) {
            request.basicAuth(jiraUsername, jiraPassword);
        } else {
            throw new BriteMexAuthorizationException();
        }
    }

    /**
     * The route template is appended unresolved; for example, CREATE_CYCLE in server mode gives
     * the server URL plus "/rest/aio-tcms-api/1.0/project/{jiraProjectId}/testcycle/detail".
     */
    private String getAIOEndpoint(final String url) {
        final String base;
        if (apiKey != null) {
            base = System.getProperty("briteMex.aioHost", AIO_TESTS_HOST) + API_VERSION;
        } else {
            base = jiraServerUrl + SERVER_API_VERSION;
        }
        return base + url;
    }

    private static String getAuthKey(final String apiKey) {
        return AIO_SCHEME + " " + apiKey;
    }
    
    /**
     * Only 200 is accepted, and the body must parse as a JSON object. A 401 maps to the
     * authorization exception. Any other status, including other 2xx codes, raises
     * BriteMexException carrying the body.
     */
    private JSONObject validateResponse(final HttpResponse<String> response, final String task) {
        if (response.getStatus() == 401) {
            throw new BriteMexAuthorizationException();
        } else if (response.getStatus() == 200) {
            JsonNode responseBody = new JsonNode(response.getBody());
            return responseBody.getObject();
        } else {
            throw new BriteMexException(task + " failed with error - \"" + response.getBody() + "\"");
        } 
    }

    /**
     * Sends a GET to the test case status config with a fixed project id. Any 2xx returns true, a
     * 401 returns false without logging, and other statuses are logged before returning false.
     * Connection failures are thrown rather than returned as false.
     */
    public boolean testConnection() throws Exception {
        HttpResponse<String> response;
        try {
            response = formGetHttpRequest(GET_CONFIG_TEST)
                    .routeParam("jiraProjectId", "IZDEF")
                    .asString();
        } catch (UnirestException e) {
            // Unirest wraps connection failures; an unknown host is handed on as itself.
            if (e.getCause() instanceof UnknownHostException) {
                throw (UnknownHostException) e.getCause();
            }
            throw e;
        }
        AIOUtils.log("Response status: " + response.getStatus());
        if (response.isSuccess() || 
                (response.getStatus() == 404 && response.getHeaders().get(CONTENT_TYPE_HEADER).get(0).contains("text/plain"))) {
            // A 404 with a plain-text body is still treated as a successful connection
            return true;
        } else if (response.getStatus() == 401) {
            return false;
        } else {
            AIOUtils.logError(response.getStatus() + " : " + response.getStatusText());
            // Joining with an empty string turns a null body into the text "null" rather than
            // skipping the line.
            AIOUtils.logError("" + response.getBody());
            return false;
        }
    } 
}
