/*
 * Starts one host from StandInHost for the whole class and drives the plug-in's macros, admin page
 * and REST resource over real HTTP, checking status codes, redirect targets, page fragments and
 * JSON bodies. Every request goes through send, which adds HTTP Basic credentials whose password
 * is the user name; get and json wrap it for the usual case of a 200 answer that is then parsed.
 * All tests share the host's settingsStore, so each writes what it later asserts, and some read
 * that store directly to see what a macro saved.
 */
package com.example.uihide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.host.StandInHost;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Drives each job of the plug-in over HTTP against the stand-in host, as a user would.
 */
class UIHideJobsTest {
    private static final String ADMIN_PAGE = "/plugins/servlet/ui-hide-global-admin";
    /**
     * The host builds this as /rest, the module's path and its version; REST tests append a
     * resource path to it.
     */
    private static final String REST = "/rest/ui-hide/1.0/ui-hide";

    /**
     * Static because start and stop run once for the class, so every test talks to the same server
     * and settings store.
     */
    private static StandInHost host;
    private static Server server;
    private static String base;
    /**
     * JUnit makes one instance per test method, so cookies last only within a test; the default
     * client follows no redirects, which is what lets tests see a 302 and its Location.
     */
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @BeforeAll
    static void start() throws Exception {
        host = new StandInHost();
        server = host.start(0);
        // Port 0 lets Jetty pick a free port, so the real one is read back from the first
        // connector to build every URL.
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private HttpResponse<String> send(String method, String path, String user, String contentType, String body) throws Exception {
        // A null body becomes noBody, so GET goes without one while POST tests pass form or JSON
        // text.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (user != null) {
            // Tests pass only if the users file gives admin and user their own names as passwords.
            String credentials = user + ":" + user;
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private String get(String path, String user) throws Exception {
        HttpResponse<String> response = send("GET", path, user, null, null);
        // The body is the failure message, so a failed check shows what the server answered.
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    private Map<?, ?> json(String body) throws Exception {
        // Parses into untyped maps; Jackson gives small JSON whole numbers as Integer and true or
        // false as Boolean, which the assertEquals calls compare against.
        return new ObjectMapper().readValue(body, Map.class);
    }

    @Test
    void uiHideMacroHidesKnownElementsAndSafeSelectors() throws Exception {
        // Header matches the header element despite its capital and bogus is unknown; the comma
        // splits the selectors into .x, kept, and url(evil), refused, and neither refused input
        // may appear anywhere on the page.
        String page = get("/display/DEMO/ui-hide?elements=Header,bogus&css_selectors=.x,url(evil)", null);
        String rule = " { display: none !important; visibility: hidden !important; } ";
        // Known elements' selectors come before custom ones, in one style block, each group
        // followed by the same rule text.
        assertTrue(page.contains("<style type=\"text/css\">/* UI Hide Macro - Generated CSS Rules */"
                + "#header, .aui-header, .confluence-header, .aui-header-primary" + rule + ".x" + rule + "</style>"), page);
        assertTrue(page.contains("window.UIHide.rules.push('#header"), page);
        assertTrue(page.contains("<div id=\"ui-hide-macro-active\""), page);
        assertFalse(page.contains("bogus") || page.contains("evil"), page);
    }

    @Test
    void macrosWithoutValidInputAnswerComments() throws Exception {
        // No parameters at all and parameters that all fail validation give two different HTML
        // comments instead of CSS.
        assertTrue(get("/display/DEMO/ui-hide", null).contains("<!-- UI Hide Macro: No elements or selectors specified -->"));
        // %3Cscript%3E decodes to <script>, which the selector check refuses, and bogus is no
        // known element.
        assertTrue(get("/display/DEMO/ui-hide?elements=bogus&css_selectors=%3Cscript%3E", null)
                .contains("<!-- UI Hide Macro: No valid elements or selectors specified -->"));
        assertTrue(get("/display/DEMO/ui-hide-enhanced", null).contains("data-ui-hide-debug=\"No elements or selectors specified\""));
        // a%7Bb%7D decodes to a{b}, which is refused as a selector.
        assertTrue(get("/display/DEMO/ui-hide-enhanced?css_selectors=a%7Bb%7D", null)
                .contains("<!-- UI Hide Macro Debug: No valid elements or selectors specified -->"));
    }

    @Test
    void enhancedMacroTargetsDevicesAndEscapesConditions() throws Exception {
        // watch is no device type the macro knows, so only the mobile media query follows the
        // transition rules; a%27b and x%0Ay decode to a'b and a line break, which must reach the
        // script escaped.
        String page = get("/display/DEMO/ui-hide-enhanced?elements=footer&device_types=mobile,watch"
                + "&user_groups=a%27b&hide_schedule=x%0Ay&ui-hide-debug=true", null);
        assertTrue(page.contains("visibility 0.3s ease-out; }@media (max-width: 768px) { #footer, .aui-footer, .confluence-footer, .page-footer"
                + " { display: none !important; visibility: hidden !important; opacity: 0 !important; }  } </style>"), page);
        // In Java text, a\\'b checks for a backslash before the quote and \\n for a backslash-n in
        // place of the raw line break.
        assertTrue(page.contains("checkUserGroups('a\\'b');\n") && page.contains("checkSchedule('x\\ny', now);\n"), page);
        assertTrue(page.contains("window.UIHide.enableElementPicker = function()"), page);
        assertTrue(page.contains("data-enhanced=\"true\""), page);
    }

    @Test
    void scopedMacrosSaveTheirConfiguration() throws Exception {
        get("/display/DEV/ui-hide?elements=title&scope=space", null);
        assertEquals(Map.of("elements", "title", "css_selectors", ""), host.settingsStore.get("ui-hide.space.DEV"));
        get("/display/OPS/ui-hide-enhanced?css_selectors=.y&scope=space", null);
        assertEquals(".y", ((Map<?, ?>) host.settingsStore.get("ui-hide.space.OPS")).get("css_selectors"));
        assertTrue(((Map<?, ?>) host.settingsStore.get("ui-hide.space.OPS")).containsKey("timestamp"));

        get("/display/DEV/ui-hide?elements=likes&scope=global", "admin");
        Map<?, ?> config = json(get(REST + "/config/global", "admin"));
        assertEquals("likes", config.get("elements"));
        assertEquals("global", config.get("scope"));
        get("/display/DEV/ui-hide-enhanced?elements=labels&scope=global", "admin");
        config = json(get(REST + "/config/global", "admin"));
        assertEquals("labels", config.get("elements"));
        assertTrue(config.containsKey("timestamp"));
        assertTrue(get(ADMIN_PAGE, "admin").contains(">labels</textarea>"));

        get("/display/DEV/ui-hide?elements=title&scope=global", "user");
        get("/display/DEV/ui-hide-enhanced?elements=title&scope=global", null);
        assertEquals("labels", json(get(REST + "/config/global", "admin")).get("elements"));
    }

    @Test
    void adminPageSavesThroughItsFormAndShowsTheTemplate() throws Exception {
        // (?s) lets .* span lines, so the whole page is replaced by the captured atl_token; with
        // no match the page comes back unchanged and the save below fails.
        String token = get(ADMIN_PAGE, "admin").replaceAll("(?s).*name=\"atl_token\" value=\"([^\"]+)\".*", "$1");
        assertEquals(403, send("POST", ADMIN_PAGE, "admin", "application/x-www-form-urlencoded", "elements=x").statusCode());
        HttpResponse<String> saved = send("POST", ADMIN_PAGE, "admin", "application/x-www-form-urlencoded",
                "atl_token=" + token + "&elements=header&css_selectors=a%3Cb");
        assertEquals(302, saved.statusCode());
        // Saving redirects to the absolute admin URL with updated=true, which alone brings up the
        // success message checked below.
        assertEquals(base + ADMIN_PAGE + "?updated=true", saved.headers().firstValue("Location").orElse(""));

        String page = get(ADMIN_PAGE + "?updated=true", "admin");
        assertTrue(page.contains("<form class=\"aui\" method=\"post\" action=\"" + base + ADMIN_PAGE + "\">"), page);
        assertTrue(page.contains("Configuration updated successfully!"), page);
        // a<b comes back HTML-escaped, since the template renderer escapes every value it inserts.
        assertTrue(page.contains(">header</textarea>") && page.contains(">a&lt;b</textarea>"), page);
        assertTrue(page.contains("<td>sidebar</td><td>Left sidebar navigation</td>") && page.contains("Signed in as admin"), page);
        assertFalse(get(ADMIN_PAGE, "admin").contains("Configuration updated successfully!"));
    }

    @Test
    void adminPageRedirectsAnonymousAndForbidsOrdinaryUsers() throws Exception {
        // Read before the loop and compared after it, so no refused GET or POST may change the
        // global config; it is null if nothing saved one yet.
        Object before = host.settingsStore.get("ui-hide.global");
        for (String method : new String[] {"GET", "POST"}) {
            HttpResponse<String> anonymous = send(method, ADMIN_PAGE + "?a=1", null, "application/x-www-form-urlencoded", "elements=x");
            assertEquals(302, anonymous.statusCode());
            // The login address carries the full requested URL, query included, URL-encoded in
            // os_destination.
            assertEquals(base + "/login.action?os_destination=" + URLEncoder.encode(base + ADMIN_PAGE + "?a=1", StandardCharsets.UTF_8),
                    anonymous.headers().firstValue("Location").orElse(""));
            assertEquals(403, send(method, ADMIN_PAGE, "user", "application/x-www-form-urlencoded", "elements=x").statusCode());
        }
        assertEquals(before, host.settingsStore.get("ui-hide.global"));
    }

    @Test
    void statusNamesTheCaller() throws Exception {
        Map<?, ?> status = json(get(REST + "/status", null));
        assertEquals("UI Hide Macro", status.get("plugin"));
        assertEquals("2.0-ENHANCED", status.get("version"));
        assertEquals(5, ((List<?>) status.get("features")).size());
        assertEquals("anonymous", status.get("user"));
        assertEquals(false, status.get("isAdmin"));
        status = json(get(REST + "/status", "admin"));
        assertEquals("admin", status.get("user"));
        assertEquals(true, status.get("isAdmin"));
    }

    @Test
    void globalConfigIsSavedAndReadByAdmins() throws Exception {
        Map<?, ?> answer = json(send("POST", REST + "/config/global", "admin", "application/json",
                "{\"elements\":\"footer\",\"css_selectors\":\"#z\",\"other\":\"dropped\"}").body());
        assertEquals("success", answer.get("status"));
        Map<?, ?> config = json(get(REST + "/config/global", "admin"));
        assertEquals("footer", config.get("elements"));
        assertEquals("#z", config.get("css_selectors"));
        // updatedBy, timestamp and lastModified are added by the server, not sent.
        assertEquals("admin", config.get("updatedBy"));
        assertFalse(config.containsKey("other"));
        assertTrue(config.containsKey("timestamp") && config.containsKey("lastModified"));
    }

    @Test
    void globalConfigRefusesAnonymousAndOrdinaryUsers() throws Exception {
        for (String method : new String[] {"GET", "POST"}) {
            String body = method.equals("POST") ? "{\"elements\":\"x\"}" : null;
            HttpResponse<String> anonymous = send(method, REST + "/config/global", null, "application/json", body);
            assertEquals(401, anonymous.statusCode());
            // The 401 answer is JSON with a message, not an HTML error page.
            assertEquals("Authentication required", json(anonymous.body()).get("message"));
            assertEquals(403, send(method, REST + "/config/global", "user", "application/json", body).statusCode());
        }
        // The header decodes to admin:wrong:admin:wrong, which the user manager splits at the
        // first colon into name admin and password wrong:admin:wrong, so sign-in fails.
        assertEquals(401, send("GET", REST + "/config/global", "admin:wrong", null, null).statusCode());
    }

    @Test
    void elementsListsThePredefinedElements() throws Exception {
        Map<?, ?> answer = json(get(REST + "/elements", null));
        // The elements map goes from element id to its label.
        assertEquals(34, answer.get("count"));
        assertEquals("Children display", ((Map<?, ?>) answer.get("elements")).get("children-display"));
    }

    @Test
    void testEndpointAnswers() throws Exception {
        Map<?, ?> answer = json(get(REST + "/test", null));
        assertEquals("UI Hide Macro REST API is working!", answer.get("message"));
        assertEquals(REST + "/test", answer.get("endpoint"));
    }
}
