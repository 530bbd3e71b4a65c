/*
 * Turns the macro's element names and custom selectors into CSS rules that hide matching page
 * parts with display and visibility overrides. It emits these rules three ways: a style block, a
 * script that adds a second style element to the document head, and a hidden marker div. Names are
 * resolved through a fixed name-to-selector map. Custom selectors must pass a substring blacklist
 * and a character whitelist. When scope is "space" or "global", the raw parameter strings are also
 * written to plugin settings under a per-space key or "ui-hide.global", the key the admin servlet
 * edits. A global write happens only when a system administrator views the page. This class writes
 * those settings but never reads them.
 */
package com.example.uihide.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UI Hide Macro for Confluence
 * 
 * Hides predefined UI elements and custom CSS selectors, optionally storing
 * the configuration at space or global level.
 */
public class UIHideMacro implements Macro {
    private static final Logger log = LoggerFactory.getLogger(UIHideMacro.class);
    
    /**
     * userManager is used only to decide whether the current viewer may store the global
     * configuration.
     */
    private final PluginSettingsFactory pluginSettingsFactory;
    private final UserManager userManager;
    
    // Predefined element names mapped to the CSS selectors that match them
    private static final Map<String, String> PREDEFINED_ELEMENTS = new HashMap<>();
    
    static {
        // Keys are lowercase because execute lowercases each name before looking it up. Each value
        // is a comma-separated selector list, so a single generated rule hides all of its
        // alternatives. The map is filled once here and only read afterwards.
        PREDEFINED_ELEMENTS.put("header", "#header, .aui-header, .confluence-header, .aui-header-primary");
        PREDEFINED_ELEMENTS.put("sidebar", "#sidebar, .ia-splitter-left, .confluence-sidebar, .aui-sidebar");
        PREDEFINED_ELEMENTS.put("comments", "#comments-section, .comments-section, .page-comments, #comments");
        PREDEFINED_ELEMENTS.put("breadcrumb", "#breadcrumb-section, .aui-nav-breadcrumbs, .breadcrumbs, .aui-page-header-breadcrumbs");
        PREDEFINED_ELEMENTS.put("title", "#title-text, .page-title, h1.pagetitle, .aui-page-header-main h1");
        PREDEFINED_ELEMENTS.put("labels", "#labels-section, .labels-section, .page-metadata .labels, .content-metadata-labels");
        PREDEFINED_ELEMENTS.put("likes", "#likes-section, .likes-section, .like-button, .content-metadata-likes");
        PREDEFINED_ELEMENTS.put("metas", ".page-metadata, .content-metadata, .page-metadata-modification-info, .content-metadata-wrapper");
        PREDEFINED_ELEMENTS.put("confluence-logo", "#confluence-logo, .aui-header-logo, .logo, .aui-header-logo-link");
        PREDEFINED_ELEMENTS.put("spaces", "#space-menu-link, .aui-nav-link[href*='spaces'], .spaces-menu, .aui-header-primary .aui-nav-link[href*='spaces']");
        PREDEFINED_ELEMENTS.put("people", "#people-menu-link, .aui-nav-link[href*='people'], .people-menu, .aui-header-primary .aui-nav-link[href*='people']");
        PREDEFINED_ELEMENTS.put("create-button", "#create-menu, .aui-nav-link[href*='create'], .create-menu, .aui-header-primary .aui-button[href*='create']");
        PREDEFINED_ELEMENTS.put("search", "#quick-search-query, .quick-search, .search-macro, .aui-header-primary .quick-search");
        PREDEFINED_ELEMENTS.put("help", "#help-menu-link, .aui-nav-link[href*='help'], .help-menu, .aui-header-secondary .aui-nav-link[href*='help']");
        PREDEFINED_ELEMENTS.put("admin", "#admin-menu-link, .aui-nav-link[href*='admin'], .admin-menu, .aui-header-secondary .aui-nav-link[href*='admin']");
        PREDEFINED_ELEMENTS.put("notifications", "#notifications-menu-link, .notifications, .notifications-menu, .aui-header-secondary .notifications");
        PREDEFINED_ELEMENTS.put("profile", "#user-menu-link, .aui-nav-link[href*='profile'], .user-menu, .aui-header-secondary .aui-nav-link[href*='profile']");
        PREDEFINED_ELEMENTS.put("edit-button", "#editPageLink, .edit-link, .page-toolbar .edit, .aui-toolbar .edit-link");
        PREDEFINED_ELEMENTS.put("favorite", "#action-favourite-page, .favourite-page, .page-toolbar .favourite, .aui-toolbar .favourite");
        PREDEFINED_ELEMENTS.put("watch", "#action-watch-page, .watch-page, .page-toolbar .watch, .aui-toolbar .watch");
        PREDEFINED_ELEMENTS.put("share", "#action-share-page, .share-page, .page-toolbar .share, .aui-toolbar .share");
        PREDEFINED_ELEMENTS.put("tools", "#action-menu-link, .page-tools, .page-toolbar .tools, .aui-toolbar .tools");
        PREDEFINED_ELEMENTS.put("inline-comment", ".inline-comment-marker, .inline-comments, .confluence-inline-comment");
        PREDEFINED_ELEMENTS.put("jira-issue-link", ".jira-issue-link, .jira-issue, .confluence-jira-issue");
        PREDEFINED_ELEMENTS.put("footer", "#footer, .aui-footer, .confluence-footer");
        PREDEFINED_ELEMENTS.put("page-info", ".page-info, .content-metadata-wrapper, .page-metadata-modification-info");
        PREDEFINED_ELEMENTS.put("attachments", ".attachments-section, .page-attachments, #attachments");
    }
    
    public UIHideMacro(final PluginSettingsFactory pluginSettingsFactory, final UserManager userManager) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.userManager = userManager;
    }
    
    /**
     * Builds rules from the named elements, then from the custom selectors, and stores the
     * configuration only after that. A blank or missing scope stores nothing.
     */
    @Override
    public String execute(final Map<String, String> parameters, final String body, final ConversionContext conversionContext) throws MacroExecutionException {
        try {
            log.info("UI Hide Macro executing with parameters: {}", parameters);
            
            // Get parameters
            String elements = parameters.get("elements");
            String cssSelectors = parameters.get("css_selectors");
            String scope = parameters.get("scope");
            
            // isBlank treats null, empty and whitespace-only values alike. Returning here also
            // skips storage, even when a scope is given.
            if (StringUtils.isBlank(elements) && StringUtils.isBlank(cssSelectors)) {
                log.warn("UI Hide Macro called without elements or css_selectors parameters");
                return "<!-- UI Hide Macro: No elements or selectors specified -->";
            }
            
            // Build CSS rules
            StringBuilder cssRules = new StringBuilder();
            
            // Process predefined elements
            if (StringUtils.isNotBlank(elements)) {
                // For example, " Header , footer,foo" yields "header" and "footer" rules, while
                // "foo" is logged as unknown and skipped. Empty pieces from ",," or a trailing
                // comma miss the map and are logged as unknown too.
                for (String element : elements.split(",")) {
                    String trimmedElement = element.trim().toLowerCase();
                    String selector = PREDEFINED_ELEMENTS.get(trimmedElement);
                    if (selector != null) {
                        // Both properties carry !important so that they win over the page's own
                        // styles for the same elements.
                        cssRules.append(selector).append(" { display: none !important; visibility: hidden !important; } ");
                        log.debug("Added hiding rule for predefined element: {}", trimmedElement);
                    } else {
                        log.warn("Unknown predefined element: {}", trimmedElement);
                    }
                }
            }
            
            // Process custom CSS selectors
            if (StringUtils.isNotBlank(cssSelectors)) {
                // Each piece becomes its own rule, so rejecting one selector does not drop the
                // others.
                for (String selector : cssSelectors.split(",")) {
                    String trimmedSelector = selector.trim();
                    // Blank pieces, such as one after a trailing comma, are skipped silently,
                    // unlike unknown element names.
                    if (StringUtils.isNotBlank(trimmedSelector)) {
                        // Basic security validation for CSS selectors
                        if (isValidCSSSelector(trimmedSelector)) {
                            cssRules.append(trimmedSelector).append(" { display: none !important; visibility: hidden !important; } ");
                            log.debug("Added hiding rule for custom selector: {}", trimmedSelector);
                        } else {
                            log.warn("Invalid CSS selector rejected: {}", trimmedSelector);
                        }
                    }
                }
            }
            
            // Store configuration for space/global levels
            if (StringUtils.isNotBlank(scope) && !scope.equals("page")) {
                storeHidingConfiguration(scope, elements, cssSelectors, conversionContext);
            }
            
            // Generate the CSS style and JavaScript for dynamic hiding
            if (cssRules.length() > 0) {
                String output = generateHidingHTML(cssRules.toString());
                log.info("UI Hide Macro generated {} characters of CSS rules", cssRules.length());
                return output;
            }
            
            log.warn("UI Hide Macro: No valid elements or selectors specified");
            return "<!-- UI Hide Macro: No valid elements or selectors specified -->";
            
        } catch (Exception e) {
            log.error("Error executing UI Hide Macro", e);
            // Failures inside storeHidingConfiguration are caught there and never reach this
            // wrapper.
            throw new MacroExecutionException("Error processing macro: " + e.getMessage(), e);
        }
    }
    
    /**
     * Basic security validation for CSS selectors
     */
    private boolean isValidCSSSelector(String selector) {
        // Basic validation - reject potentially dangerous selectors
        String lowerSelector = selector.toLowerCase();
        
        // Reject selectors with script, javascript, or other potentially dangerous content
        if (lowerSelector.contains("javascript:") || 
            lowerSelector.contains("<script") ||
            lowerSelector.contains("expression(") ||
            lowerSelector.contains("@import") ||
            lowerSelector.contains("url(")) {
            // The blacklist is matched against the lowercased copy, so "URL(" or "JavaScript:" are
            // rejected too. A selector that passes must still consist only of letters, digits,
            // whitespace and the characters - _ # . [ ] ( ) : , > + ~ * = " '. For example,
            // ".my-class > a" passes, while "div{color:red}" fails because of its braces.
            return false;
        }
        
        // Allow basic CSS selector patterns
        return selector.matches("[a-zA-Z0-9\\s\\-_#\\.\\[\\]\\(\\):,>+~*=\\\"']+");
    }
    
    /**
     * Both scopes write to the global settings object and differ only in key; space "DOC" gives
     * "ui-hide.space.DOC". Any other scope value matches no case and stores nothing. Exceptions
     * are logged and swallowed, so the page still renders.
     */
    private void storeHidingConfiguration(String scope, String elements, String cssSelectors, ConversionContext conversionContext) {
        try {
            PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
            
            switch (scope.toLowerCase()) {
                case "space":
                    // When the context has no space key, nothing is stored.
                    if (conversionContext.getSpaceKey() != null) {
                        String key = "ui-hide.space." + conversionContext.getSpaceKey();
                        Map<String, String> spaceConfig = new HashMap<>();
                        spaceConfig.put("elements", elements != null ? elements : "");
                        spaceConfig.put("css_selectors", cssSelectors != null ? cssSelectors : "");
                        pluginSettings.put(key, spaceConfig);
                        log.info("Stored space-level hiding configuration for space: {}", conversionContext.getSpaceKey());
                    }
                    break;
                case "global":
                    // Only a system administrator's view of the page may change the global configuration
                    UserProfile user = userManager.getRemoteUser();
                    if (user == null || !userManager.isSystemAdmin(user.getUserKey())) {
                        log.warn("Global hiding configuration not stored: the page is not viewed by a system administrator");
                        break;
                    }
                    String key = "ui-hide.global";
                    Map<String, String> globalConfig = new HashMap<>();
                    globalConfig.put("elements", elements != null ? elements : "");
                    globalConfig.put("css_selectors", cssSelectors != null ? cssSelectors : "");
                    // Overwrites the whole global map in the same shape the admin servlet writes,
                    // so the admin page then shows these values.
                    pluginSettings.put(key, globalConfig);
                    log.info("Stored global hiding configuration");
                    break;
            }
        } catch (Exception e) {
            log.error("Error storing hiding configuration", e);
        }
    }
    
    private String generateHidingHTML(String cssRules) {
        StringBuilder html = new StringBuilder();
        
        // Method 1: CSS style injection
        html.append("<style type=\"text/css\">");
        html.append("/* UI Hide Macro - Generated CSS Rules */");
        // The rules are inserted here without change.
        html.append(cssRules);
        html.append("</style>");
        
        // Method 2: JavaScript-based style injection
        html.append("<script type=\"text/javascript\">");
        html.append("(function() {");
        html.append("  if (typeof window.UIHide === 'undefined') {");
        html.append("    window.UIHide = { rules: [] };");
        html.append("  }");
        // Single quotes are backslash-escaped so the rules fit in single-quoted script strings;
        // [href*='spaces'] becomes [href*=\'spaces\']. window.UIHide is created only when
        // undefined, so several macros on one page add to the same rules array.
        html.append("  window.UIHide.rules.push('").append(cssRules.replace("'", "\\'")).append("');");
        html.append("  var style = document.createElement('style');");
        html.append("  style.type = 'text/css';");
        html.append("  style.innerHTML = '").append(cssRules.replace("'", "\\'")).append("';");
        // Each macro instance appends its own style element, so every rule exists both in the
        // inline style block and in the head.
        html.append("  document.head.appendChild(style);");
        html.append("  console.log('UI Hide Macro: Applied hiding rules');");
        html.append("})();");
        html.append("</script>");
        
        // Method 3: Hidden marker element
        html.append("<div id=\"ui-hide-macro-active\" style=\"display: none;\" data-version=\"1.0\" data-rules=\"").append(cssRules.length()).append("\"></div>");
        
        // The marker div has a fixed id, and its data-rules attribute holds the character length
        // of the rule text, not the number of rules.
        return html.toString();
    }
    
    @Override
    public BodyType getBodyType() {
        // The macro takes no body, so the body argument to execute goes unused.
        return BodyType.NONE;
    }
    
    @Override
    public OutputType getOutputType() {
        // The output is rendered as a block element.
        return OutputType.BLOCK;
    }
}
