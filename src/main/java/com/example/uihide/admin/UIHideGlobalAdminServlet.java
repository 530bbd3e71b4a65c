/*
 * Serves a system-administrator page for the one global hiding configuration, which is stored in
 * plugin settings under "ui-hide.global" as a map with "elements" and "css_selectors" entries. The
 * macro's global scope writes the same key. A GET checks login and admin rights, issues or reuses
 * a per-session form token, loads the stored map and renders it through a template. If rendering
 * fails, it writes a hand-built page instead. A POST repeats both checks, requires the posted
 * atl_token to equal the session's token, replaces the stored map, and redirects back to the GET
 * with updated=true so that a success message appears.
 */
package com.example.uihide.admin;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Admin servlet for configuring global UI hiding settings
 */
public class UIHideGlobalAdminServlet extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(UIHideGlobalAdminServlet.class);
    
    // Session attribute holding the anti-forgery token that the admin form posts back as atl_token
    private static final String XSRF_TOKEN = "ui-hide.xsrf-token";
    
    /**
     * SAL and template services come in through the constructor; userManager supplies both the
     * requesting user and the system-admin check that both handlers use.
     */
    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer templateRenderer;
    private final PluginSettingsFactory pluginSettingsFactory;
    
    public UIHideGlobalAdminServlet(UserManager userManager, LoginUriProvider loginUriProvider,
                                   TemplateRenderer templateRenderer, PluginSettingsFactory pluginSettingsFactory) {
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.templateRenderer = templateRenderer;
        this.pluginSettingsFactory = pluginSettingsFactory;
    }
    
    /**
     * The login check runs before the admin check, so an anonymous visitor is sent to the login
     * page instead of receiving a 403.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) 
            throws IOException, ServletException {
        
        log.info("UI Hide Global Admin servlet accessed from: {}", request.getRemoteAddr());
        
        // Check if user is authenticated
        UserProfile user = userManager.getRemoteUser(request);
        // Null means no logged-in user; the redirect carries the full requested URL, query string
        // included, as the place to return to after login.
        if (user == null) {
            log.warn("Unauthenticated access attempt to UI Hide admin interface");
            redirectToLogin(request, response);
            return;
        }
        
        // Check if user has admin permissions
        if (!userManager.isSystemAdmin(user.getUserKey())) {
            log.warn("Non-admin user {} attempted to access UI Hide admin interface", user.getUsername());
            // A logged-in user who is not a system administrator gets 403 before any session token
            // is created or any settings are read.
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Admin access required");
            return;
        }
        
        Map<String, Object> context = new HashMap<>();
        context.put("baseUrl", getBaseUrl(request));
        context.put("user", user);
        
        // getSession() creates a session if there is none. The token is made once per session and
        // reused on every later GET, so several open admin tabs share one value and any of them
        // can post.
        Object token = request.getSession().getAttribute(XSRF_TOKEN);
        if (token == null) {
            token = UUID.randomUUID().toString();
            request.getSession().setAttribute(XSRF_TOKEN, token);
        }
        context.put("atlToken", token);
        
        // Load current global configuration
        PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
        // Same key that doPost writes and that the macro writes for scope "global".
        Object globalConfig = pluginSettings.get("ui-hide.global");
        
        Map<String, String> config = new HashMap<>();
        // Only a stored Map replaces the empty default; a missing key (null) or a value of any
        // other type leaves both form fields empty.
        if (globalConfig instanceof Map) {
            config = (Map<String, String>) globalConfig;
        }
        
        // Missing entries become empty strings, so neither the template nor the fallback page
        // receives null for these fields.
        context.put("elements", config.get("elements") != null ? config.get("elements") : "");
        context.put("cssSelectors", config.get("css_selectors") != null ? config.get("css_selectors") : "");
        
        // Get predefined elements list for the UI
        context.put("predefinedElements", getPredefinedElementsList());
        
        // Check for success message
        String updated = request.getParameter("updated");
        // doPost sets this parameter in its redirect; any other value, or no value, shows no
        // message.
        if ("true".equals(updated)) {
            context.put("updateMessage", "Configuration updated successfully!");
        }
        
        // Set before getWriter is first called, so the writer encodes as UTF-8.
        response.setContentType("text/html;charset=utf-8");
        
        // Any exception from the renderer leads to the fallback, which writes to the same response
        // writer after whatever output the template had already produced.
        try {
            templateRenderer.render("templates/admin/ui-hide-global-admin.vm", context, response.getWriter());
            log.info("UI Hide admin interface rendered successfully for user: {}", user.getUsername());
        } catch (Exception e) {
            log.error("Error rendering UI Hide admin template", e);
            // Fallback to simple admin page if template rendering fails
            response.getWriter().write(generateFallbackAdminPage(context));
        }
    }
    
    /**
     * The checks run in the order login, admin, token, and all of them run before any form field
     * is read, so a refused request never changes the stored settings.
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) 
            throws IOException, ServletException {
        
        log.info("UI Hide Global Admin configuration update requested");
        
        // Check if user is authenticated
        UserProfile user = userManager.getRemoteUser(request);
        if (user == null) {
            log.warn("Unauthenticated configuration update attempt");
            redirectToLogin(request, response);
            return;
        }
        
        // Check if user has admin permissions
        if (!userManager.isSystemAdmin(user.getUserKey())) {
            log.warn("Non-admin user {} attempted to update UI Hide configuration", user.getUsername());
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Admin access required");
            return;
        }
        
        // Refuse a form that does not carry the token of the user's own admin page
        Object token = request.getSession().getAttribute(XSRF_TOKEN);
        // The token is null when this session never loaded the admin page. A missing atl_token
        // parameter is null and fails equals, so the update is refused with 403.
        if (token == null || !token.equals(request.getParameter("atl_token"))) {
            log.warn("Configuration update by user {} refused: missing or wrong form token", user.getUsername());
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Invalid form token");
            return;
        }
        
        // Get form parameters
        String elements = request.getParameter("elements");
        String cssSelectors = request.getParameter("css_selectors");
        
        // Save configuration
        PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
        // A fresh map replaces the whole stored configuration; a field missing from the form is
        // saved as an empty string and clears its earlier value.
        Map<String, String> config = new HashMap<>();
        config.put("elements", elements != null ? elements : "");
        config.put("css_selectors", cssSelectors != null ? cssSelectors : "");
        
        pluginSettings.put("ui-hide.global", config);
        
        // Logs the raw submitted values, which may be null when a field was absent.
        log.info("Global UI hiding configuration updated by user: {} - Elements: {}, CSS Selectors: {}", 
                 user.getUsername(), elements, cssSelectors);
        
        // Redirect to admin page with success message
        response.sendRedirect(getBaseUrl(request) + "/plugins/servlet/ui-hide-global-admin?updated=true");
    }
    
    /**
     * The login provider is given the current URL so that, after login, the user comes back to
     * this same page.
     */
    private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }
    
    private URI getUri(HttpServletRequest request) {
        // getRequestURL leaves out the query string, so it is appended here. For example,
        // .../ui-hide-global-admin?updated=true keeps updated=true after login.
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }
    
    private String getBaseUrl(HttpServletRequest request) {
        return request.getScheme() + "://" + request.getServerName() + ":" + 
               request.getServerPort() + request.getContextPath();
    }
    
    /**
     * A new map is built on each call. HashMap does not keep insertion order, so any listing built
     * from it comes in no fixed order. It holds the same 27 names as the macro's
     * PREDEFINED_ELEMENTS keys.
     */
    private Map<String, String> getPredefinedElementsList() {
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
        elements.put("inline-comment", "Inline comments");
        elements.put("jira-issue-link", "JIRA issue links");
        return elements;
    }
    
    /**
     * Escapes text for safe inclusion in HTML content.
     */
    private static String escapeHtml(Object value) {
        // String.valueOf turns a null value into the text "null". Both quote characters are
        // escaped, so the result fits inside the single-quoted attributes of the fallback page.
        // For example, a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
        String text = String.valueOf(value);
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    escaped.append("&amp;");
                    break;
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                case '\'':
                    escaped.append("&#39;");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }
    
    /**
     * Builds the same form from the context map. It has no action attribute, so the browser posts
     * back to the current URL, and the hidden atl_token lets doPost accept the submission.
     */
    private String generateFallbackAdminPage(Map<String, Object> context) {
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html>");
        html.append("<html><head><title>UI Hide Configuration</title>");
        html.append("<style>");
        html.append("body { font-family: Arial, sans-serif; margin: 40px; }");
        html.append(".form-group { margin-bottom: 20px; }");
        html.append("label { display: block; font-weight: bold; margin-bottom: 5px; }");
        html.append("textarea { width: 100%; max-width: 600px; height: 100px; }");
        html.append("button { background: #205081; color: white; padding: 10px 20px; border: none; cursor: pointer; }");
        html.append("</style></head><body>");
        html.append("<h1>UI Hide Macro - Global Configuration</h1>");
        
        if (context.get("updateMessage") != null) {
            html.append("<div style='background: #d4edda; padding: 10px; margin-bottom: 20px; border: 1px solid #c3e6cb;'>");
            // Added without escaping; doGet only ever sets this to a fixed text.
            html.append(context.get("updateMessage"));
            html.append("</div>");
        }
        
        html.append("<form method='post'>");
        // The value attribute is single-quoted, which is why escapeHtml also escapes the
        // apostrophe.
        html.append("<input type='hidden' name='atl_token' value='").append(escapeHtml(context.get("atlToken"))).append("'>");
        html.append("<div class='form-group'>");
        html.append("<label>Predefined Elements to Hide:</label>");
        html.append("<textarea name='elements' placeholder='header,sidebar,comments'>")
            .append(escapeHtml(context.get("elements"))).append("</textarea>");
        html.append("<small>Comma-separated list of predefined elements</small>");
        html.append("</div>");
        html.append("<div class='form-group'>");
        html.append("<label>Custom CSS Selectors:</label>");
        html.append("<textarea name='css_selectors' placeholder='#my-element, .my-class'>")
            .append(escapeHtml(context.get("cssSelectors"))).append("</textarea>");
        html.append("<small>Custom CSS selectors for elements not in the predefined list</small>");
        html.append("</div>");
        html.append("<button type='submit'>Update Configuration</button>");
        html.append("</form>");
        html.append("<h2>Available Predefined Elements</h2>");
        // Fixed text, not built from getPredefinedElementsList; it currently names the same 27
        // elements and must be kept in step by hand.
        html.append("<p>header, sidebar, comments, footer, breadcrumb, title, labels, likes, metas, page-info, attachments, ");
        html.append("confluence-logo, spaces, people, create-button, search, help, admin, notifications, profile, ");
        html.append("edit-button, favorite, watch, share, tools, inline-comment, jira-issue-link</p>");
        html.append("</body></html>");
        
        return html.toString();
    }
}
