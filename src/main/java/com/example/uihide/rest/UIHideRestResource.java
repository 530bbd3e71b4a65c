/*
 * A JAX-RS resource that serves JSON endpoints under /ui-hide: plugin status, reading and writing
 * a global configuration, a fixed catalogue of hideable page elements, and a connectivity test.
 * The two config endpoints resolve the caller through UserManager, answer 401 when there is no
 * user and 403 when the user is not a system admin, and only then touch global plugin settings.
 * Both read and write the single entry "ui-hide.global": POST replaces the whole stored map, and
 * GET returns it with metadata added. Every failure body is built by createErrorResponse, so
 * errors share one JSON shape.
 */
package com.example.uihide.rest;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enhanced REST API Resource for UI Hide Macro Plugin
 * Version 2.0
 */
@Path("/ui-hide")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class UIHideRestResource {
    
    private static final Logger log = LoggerFactory.getLogger(UIHideRestResource.class);
    
    /**
     * Used for identity and admin checks on every request that looks at the caller. Only the
     * status and config endpoints use it.
     */
    private final UserManager userManager;
    private final PluginSettingsFactory pluginSettingsFactory;
    
    /**
     * Both services are supplied through the constructor and kept in final fields. The resource
     * holds no other per-instance state.
     */
    public UIHideRestResource(UserManager userManager, PluginSettingsFactory pluginSettingsFactory) {
        this.userManager = userManager;
        this.pluginSettingsFactory = pluginSettingsFactory;
    }
    
    /**
     * Get plugin status and version information
     */
    @GET
    @Path("/status")
    public Response getStatus(@Context HttpServletRequest request) {
        // Logs the caller's remote address on every status call, including anonymous ones.
        log.info("UI Hide REST API status endpoint accessed from: {}", request.getRemoteAddr());
        
        Map<String, Object> status = new HashMap<>();
        status.put("plugin", "UI Hide Macro");
        status.put("version", "2.0-ENHANCED");
        status.put("status", "ACTIVE");
        // Hard-coded rather than derived; it matches the five entries in the features array below,
        // so adding a feature means changing both.
        status.put("modules", 5);
        status.put("timestamp", System.currentTimeMillis());
        status.put("features", new String[]{
            "Basic UI Hiding",
            "Enhanced UI Hiding with Device Targeting",
            "Global Admin Interface",
            "REST API",
            "Debug Mode with Element Picker"
        });
        
        // Status never requires login. A null user still gets a 200 response, with user
        // "anonymous" and isAdmin false.
        UserProfile user = userManager.getRemoteUser(request);
        if (user != null) {
            status.put("user", user.getUsername());
            status.put("isAdmin", userManager.isSystemAdmin(user.getUserKey()));
        } else {
            status.put("user", "anonymous");
            status.put("isAdmin", false);
        }
        
        log.info("UI Hide REST API status returned successfully");
        return Response.ok(status).build();
    }
    
    /**
     * Get global configuration settings (Admin only)
     */
    @GET
    @Path("/config/global")
    public Response getGlobalConfig(@Context HttpServletRequest request) {
        UserProfile user = userManager.getRemoteUser(request);
        // The null check must come before the admin check, because isSystemAdmin is called on
        // user.getUserKey() and would fail on a null user.
        if (user == null) {
            return Response.status(Response.Status.UNAUTHORIZED)
                    .entity(createErrorResponse("Authentication required"))
                    .build();
        }
        
        if (!userManager.isSystemAdmin(user.getUserKey())) {
            return Response.status(Response.Status.FORBIDDEN)
                    .entity(createErrorResponse("Admin access required"))
                    .build();
        }
        
        try {
            PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
            Object globalConfig = pluginSettings.get("ui-hide.global");
            
            Map<String, Object> response = new HashMap<>();
            // If nothing has been stored yet (null) or the stored value is not a Map, the response
            // holds only the metadata below. The unchecked cast relies on updateGlobalConfig
            // having written a String-keyed map.
            if (globalConfig instanceof Map) {
                response.putAll((Map<String, Object>) globalConfig);
            }
            
            // Add metadata
            response.put("scope", "global");
            // Metadata is added after putAll, so it overwrites any stored keys of the same name.
            // lastModified is the time of this read; the stored save time comes through separately
            // as "timestamp", along with "updatedBy".
            response.put("lastModified", System.currentTimeMillis());
            
            log.info("Global configuration retrieved by user: {}", user.getUsername());
            return Response.ok(response).build();
            
        } catch (Exception e) {
            // Any exception from the settings service becomes a 500 whose message includes the
            // exception text.
            log.error("Error retrieving global configuration", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(createErrorResponse("Error retrieving configuration: " + e.getMessage()))
                    .build();
        }
    }
    
    /**
     * Update global configuration settings (Admin only)
     */
    @POST
    @Path("/config/global")
    public Response updateGlobalConfig(Map<String, String> config, @Context HttpServletRequest request) {
        // Same authentication and admin sequence as the GET endpoint, with the same 401 and 403
        // responses.
        UserProfile user = userManager.getRemoteUser(request);
        if (user == null) {
            return Response.status(Response.Status.UNAUTHORIZED)
                    .entity(createErrorResponse("Authentication required"))
                    .build();
        }
        
        if (!userManager.isSystemAdmin(user.getUserKey())) {
            return Response.status(Response.Status.FORBIDDEN)
                    .entity(createErrorResponse("Admin access required"))
                    .build();
        }
        
        try {
            PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
            
            // Prepare the configuration object
            Map<String, String> updatedConfig = new HashMap<>();
            // Only "elements" and "css_selectors" are taken from the body, and other keys are
            // ignored. A missing key is stored as "", so the stored map always has all four keys.
            // For example, a body with only "elements" saves css_selectors as "". A null body
            // makes config.get throw, and the catch below turns that into a 500.
            updatedConfig.put("elements", config.get("elements") != null ? config.get("elements") : "");
            updatedConfig.put("css_selectors", config.get("css_selectors") != null ? config.get("css_selectors") : "");
            // Stored as a string because the saved map is String-valued. GET later returns it
            // unchanged under "timestamp".
            updatedConfig.put("timestamp", String.valueOf(System.currentTimeMillis()));
            updatedConfig.put("updatedBy", user.getUsername());
            
            // Save to plugin settings
            pluginSettings.put("ui-hide.global", updatedConfig);
            
            // Log the action
            log.info("Global configuration updated by user: {} - Elements: {}, CSS Selectors: {}", 
                    user.getUsername(), config.get("elements"), config.get("css_selectors"));
            
            // The reply confirms who saved and when, but does not echo the stored values; clients
            // call GET to read them back.
            Map<String, Object> response = new HashMap<>();
            response.put("status", "success");
            response.put("message", "Global configuration updated successfully");
            response.put("timestamp", System.currentTimeMillis());
            response.put("updatedBy", user.getUsername());
            
            return Response.ok(response).build();
            
        } catch (Exception e) {
            log.error("Error updating global configuration", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(createErrorResponse("Error updating configuration: " + e.getMessage()))
                    .build();
        }
    }
    
    /**
     * Get predefined UI elements list
     */
    @GET
    @Path("/elements")
    public Response getPredefinedElements() {
        // No authentication is checked here. The catalogue is rebuilt on every call and is not
        // read from plugin settings.
        Map<String, Object> response = new HashMap<>();
        
        // Keys are element identifiers and values are human-readable descriptions. Because this is
        // a HashMap, the JSON key order is not the insertion order.
        Map<String, String> elements = new HashMap<>();
        elements.put("header", "Main header bar");
        elements.put("sidebar", "Left sidebar navigation");
        elements.put("comments", "Comments section");
        elements.put("footer", "Page footer");
        elements.put("breadcrumb", "Breadcrumb navigation");
        elements.put("title", "Page title");
        elements.put("labels", "Page labels");
        elements.put("likes", "Page likes");
        elements.put("metas", "Page metadata");
        elements.put("page-info", "Page information");
        elements.put("attachments", "Attachments section");
        elements.put("confluence-logo", "Confluence logo");
        elements.put("spaces", "Spaces menu");
        elements.put("people", "People menu");
        elements.put("create-button", "Create button");
        elements.put("search", "Search box");
        elements.put("help", "Help menu");
        elements.put("admin", "Admin menu");
        elements.put("notifications", "Notifications menu");
        elements.put("profile", "User profile menu");
        elements.put("edit-button", "Edit page button");
        elements.put("favorite", "Favorite button");
        elements.put("watch", "Watch button");
        elements.put("share", "Share button");
        elements.put("tools", "Tools menu");
        elements.put("restrictions", "Page restrictions");
        elements.put("inline-comment", "Inline comments");
        elements.put("jira-issue-link", "JIRA issue links");
        elements.put("table-of-contents", "Table of contents");
        elements.put("page-tree", "Page tree");
        elements.put("version-comment", "Version comments");
        elements.put("space-tools", "Space tools");
        elements.put("recently-updated", "Recently updated");
        elements.put("children-display", "Children display");
        
        response.put("elements", elements);
        // Computed from the map rather than hard-coded; with the entries above it is 34.
        response.put("count", elements.size());
        response.put("version", "2.0-ENHANCED");
        
        log.info("Predefined elements list requested");
        return Response.ok(response).build();
    }
    
    /**
     * Test endpoint for plugin connectivity
     */
    @GET
    @Path("/test")
    public Response testEndpoint() {
        Map<String, Object> response = new HashMap<>();
        response.put("message", "UI Hide Macro REST API is working!");
        response.put("timestamp", System.currentTimeMillis());
        response.put("version", "2.0-ENHANCED");
        // A fixed string returned as-is; it is not taken from the actual request path.
        response.put("endpoint", "/rest/ui-hide/1.0/ui-hide/test");
        
        log.info("REST API test endpoint accessed");
        return Response.ok(response).build();
    }
    
    /**
     * Create standardized error response
     */
    private Map<String, Object> createErrorResponse(String message) {
        // Every error body carries error true, the given message and the current time. Callers
        // choose the HTTP status and attach this map as the entity.
        Map<String, Object> error = new HashMap<>();
        error.put("error", true);
        error.put("message", message);
        error.put("timestamp", System.currentTimeMillis());
        return error;
    }
}
