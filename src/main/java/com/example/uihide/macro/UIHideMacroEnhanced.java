/*
 * Turns the parameters of a Confluence macro into rules that hide page elements, and renders them
 * as a style block, a script and a hidden marker div. execute maps named elements to selector
 * lists from a static table and filters custom selectors through isValidCSSSelector. It can wrap
 * the rules in media queries and add conditional script when groups or a schedule are given. For
 * space or global scope it may save the raw configuration in global plugin settings before
 * rendering. When no rule is produced, an HTML comment with a hidden debug div is returned
 * instead.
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

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enhanced UI Hide Macro for Confluence
 * Provides advanced functionality in a single class
 */
public class UIHideMacroEnhanced implements Macro {
    
    private static final Logger log = LoggerFactory.getLogger(UIHideMacroEnhanced.class);
    
    /**
     * Used only by storeHidingConfiguration, and only to obtain the global settings store.
     */
    private final PluginSettingsFactory pluginSettingsFactory;
    /**
     * Used only for the global scope, to check that the current viewer is a system administrator
     * before saving.
     */
    private final UserManager userManager;
    
    // Predefined element mappings
    private static final Map<String, String> PREDEFINED_ELEMENTS = new HashMap<>();
    
    static {
        // Navigation elements
        PREDEFINED_ELEMENTS.put("header", "#header, .aui-header, .confluence-header, .aui-header-primary, .aui-header-inner");
        // Keys are looked up with the trimmed, lowercased names from the elements parameter, so
        // every key must stay lowercase. Each value is a comma-separated selector group copied
        // verbatim in front of the hiding declarations, so a selector that matches nothing does no
        // harm.
        PREDEFINED_ELEMENTS.put("sidebar", "#sidebar, .ia-splitter-left, .confluence-sidebar, .aui-sidebar, .ia-secondary-sidebar");
        PREDEFINED_ELEMENTS.put("comments", "#comments-section, .comments-section, .page-comments, #comments, .comment-threads");
        PREDEFINED_ELEMENTS.put("footer", "#footer, .aui-footer, .confluence-footer, .page-footer");
        PREDEFINED_ELEMENTS.put("breadcrumb", "#breadcrumb-section, .aui-nav-breadcrumbs, .breadcrumbs, .aui-page-header-breadcrumbs, .ia-breadcrumbs");
        PREDEFINED_ELEMENTS.put("title", "#title-text, .page-title, h1.pagetitle, .aui-page-header-main h1, .content-title");
        
        // Metadata and content
        PREDEFINED_ELEMENTS.put("labels", "#labels-section, .labels-section, .page-metadata .labels, .content-metadata-labels, .aui-label");
        PREDEFINED_ELEMENTS.put("likes", "#likes-section, .likes-section, .like-button, .content-metadata-likes, .like-count");
        PREDEFINED_ELEMENTS.put("metas", ".page-metadata, .content-metadata, .page-metadata-modification-info, .content-metadata-wrapper");
        PREDEFINED_ELEMENTS.put("page-info", ".page-info, .content-metadata-wrapper, .page-metadata-modification-info, .page-details");
        PREDEFINED_ELEMENTS.put("attachments", ".attachments-section, .page-attachments, #attachments, .attachment-list");
        PREDEFINED_ELEMENTS.put("confluence-logo", "#confluence-logo, .aui-header-logo, .logo, .aui-header-logo-link, .header-logo");
        
        // Header navigation
        PREDEFINED_ELEMENTS.put("spaces", "#space-menu-link, .aui-nav-link[href*='spaces'], .spaces-menu, .aui-header-primary .aui-nav-link[href*='spaces'], .space-directory");
        // The [href*='...'] parts match any navigation link whose href contains that text
        // anywhere, not just the matching menu.
        PREDEFINED_ELEMENTS.put("people", "#people-menu-link, .aui-nav-link[href*='people'], .people-menu, .aui-header-primary .aui-nav-link[href*='people'], .people-directory");
        PREDEFINED_ELEMENTS.put("create-button", "#create-menu, .aui-nav-link[href*='create'], .create-menu, .aui-header-primary .aui-button[href*='create'], .create-content-button");
        PREDEFINED_ELEMENTS.put("search", "#quick-search-query, .quick-search, .search-macro, .aui-header-primary .quick-search, .search-container");
        PREDEFINED_ELEMENTS.put("help", "#help-menu-link, .aui-nav-link[href*='help'], .help-menu, .aui-header-secondary .aui-nav-link[href*='help'], .help-button");
        PREDEFINED_ELEMENTS.put("admin", "#admin-menu-link, .aui-nav-link[href*='admin'], .admin-menu, .aui-header-secondary .aui-nav-link[href*='admin'], .admin-button");
        PREDEFINED_ELEMENTS.put("notifications", "#notifications-menu-link, .notifications, .notifications-menu, .aui-header-secondary .notifications, .notification-indicator");
        PREDEFINED_ELEMENTS.put("profile", "#user-menu-link, .aui-nav-link[href*='profile'], .user-menu, .aui-header-secondary .aui-nav-link[href*='profile'], .user-profile");
        
        // Page toolbar actions
        PREDEFINED_ELEMENTS.put("edit-button", "#editPageLink, .edit-link, .page-toolbar .edit, .aui-toolbar .edit-link, .edit-page-button");
        PREDEFINED_ELEMENTS.put("favorite", "#action-favourite-page, .favourite-page, .page-toolbar .favourite, .aui-toolbar .favourite, .star-button");
        PREDEFINED_ELEMENTS.put("watch", "#action-watch-page, .watch-page, .page-toolbar .watch, .aui-toolbar .watch, .watch-button");
        PREDEFINED_ELEMENTS.put("share", "#action-share-page, .share-page, .page-toolbar .share, .aui-toolbar .share, .share-button");
        PREDEFINED_ELEMENTS.put("tools", "#action-menu-link, .page-tools, .page-toolbar .tools, .aui-toolbar .tools, .page-tools-menu");
        
        // Page restrictions and comments
        PREDEFINED_ELEMENTS.put("restrictions", ".page-restrictions, .content-restrictions, .restriction-indicator");
        PREDEFINED_ELEMENTS.put("inline-comment", ".inline-comment-marker, .inline-comments, .confluence-inline-comment, .inline-comment-thread");
        
        // Specific macros and content
        PREDEFINED_ELEMENTS.put("jira-issue-link", ".jira-issue-link, .jira-issue, .confluence-jira-issue, .jira-macro");
        PREDEFINED_ELEMENTS.put("table-of-contents", ".toc-macro, .table-of-contents, .confluence-toc");
        PREDEFINED_ELEMENTS.put("page-tree", ".pagetree-macro, .page-tree, .confluence-page-tree");
        
        // Version and Space elements
        PREDEFINED_ELEMENTS.put("version-comment", ".version-comment, .page-version-comment, .version-info");
        PREDEFINED_ELEMENTS.put("space-tools", ".space-tools-section, .space-administration, .space-tools-menu");
        
        // Content macros
        PREDEFINED_ELEMENTS.put("recently-updated", ".recently-updated-macro, .recent-updates");
        PREDEFINED_ELEMENTS.put("children-display", ".children-macro, .child-pages, .page-children");
    }
    
    /**
     * Neither service is checked for null; a null one fails only inside storeHidingConfiguration,
     * where the exception is logged and swallowed.
     */
    public UIHideMacroEnhanced(PluginSettingsFactory pluginSettingsFactory, UserManager userManager) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.userManager = userManager;
    }
    
    /**
     * Builds CSS text and script text separately, then combines them in
     * generateEnhancedHidingHTML. For example, elements "Header, foo" gives one rule for the
     * header selectors, and "foo" is only logged. Any exception, including a null parameter map,
     * is rethrown as MacroExecutionException.
     */
    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) 
            throws MacroExecutionException {
        try {
            log.info("Enhanced UI Hide Macro executing with parameters: {}", parameters);
            
            // Extract configuration parameters
            String elements = parameters.get("elements");
            String cssSelectors = parameters.get("css_selectors");
            String scope = parameters.get("scope");
            String userGroups = parameters.get("user_groups");
            String deviceTypes = parameters.get("device_types");
            String hideSchedule = parameters.get("hide_schedule");
            
            // Validate input
            if (StringUtils.isBlank(elements) && StringUtils.isBlank(cssSelectors)) {
                log.warn("UI Hide Macro called without elements or css_selectors parameters");
                // This early return also skips storage, so a blank configuration never overwrites
                // a stored space or global one.
                return generateDebugOutput("No elements or selectors specified");
            }
            
            // Generate CSS rules
            StringBuilder cssRules = new StringBuilder();
            StringBuilder jsRules = new StringBuilder();
            
            // Process predefined elements
            if (StringUtils.isNotBlank(elements)) {
                // An empty piece, as in "header,,footer", becomes "", which is not a key and is
                // logged as unknown. A name given twice appends the same rule twice.
                for (String element : elements.split(",")) {
                    String trimmedElement = element.trim().toLowerCase();
                    String selector = PREDEFINED_ELEMENTS.get(trimmedElement);
                    if (selector != null) {
                        // The three declarations carry !important so they beat the page's own
                        // styles, and the element also takes no layout space.
                        cssRules.append(selector)
                               .append(" { display: none !important; visibility: hidden !important; opacity: 0 !important; } ");
                        log.debug("Added hiding rule for predefined element: {}", trimmedElement);
                    } else {
                        log.warn("Unknown predefined element: {}", trimmedElement);
                    }
                }
            }
            
            // Process custom CSS selectors with security validation
            if (StringUtils.isNotBlank(cssSelectors)) {
                // Splitting on commas validates each group member on its own, so "div.a, <b" keeps
                // "div.a" and drops "<b".
                for (String selector : cssSelectors.split(",")) {
                    String trimmedSelector = selector.trim();
                    if (StringUtils.isNotBlank(trimmedSelector)) {
                        // Enhanced CSS selector validation
                        if (isValidCSSSelector(trimmedSelector)) {
                            cssRules.append(trimmedSelector)
                                   .append(" { display: none !important; visibility: hidden !important; opacity: 0 !important; } ");
                            log.debug("Added hiding rule for custom selector: {}", trimmedSelector);
                        } else {
                            log.warn("Invalid CSS selector rejected: {}", trimmedSelector);
                        }
                    }
                }
            }
            
            // Add device-specific rules
            if (StringUtils.isNotBlank(deviceTypes)) {
                // The builder is replaced. If any device name is recognised, the unwrapped rules
                // are gone and only the media-query copies remain, so "mobile" alone leaves
                // desktop views untouched.
                cssRules = addDeviceSpecificRules(cssRules, deviceTypes);
            }
            
            // Add JavaScript-based conditional hiding
            if (StringUtils.isNotBlank(userGroups) || StringUtils.isNotBlank(hideSchedule)) {
                // The script part is filled only here, so output can consist of script with an
                // empty style block when every name and selector was rejected.
                jsRules.append(generateConditionalJS(userGroups, hideSchedule));
            }
            
            // Store configuration in plugin settings
            if (StringUtils.isNotBlank(scope) && !scope.equals("page")) {
                // "page" is compared case-sensitively here while storage lowercases, so "Page"
                // reaches storeHidingConfiguration but matches no case and stores nothing. The raw
                // parameter strings are stored, not the validated rules.
                storeHidingConfiguration(scope, elements, cssSelectors, conversionContext);
            }
            
            // Generate enhanced output HTML
            if (cssRules.length() > 0 || jsRules.length() > 0) {
                // The same CSS text is written into the style block and three times into the
                // script.
                String output = generateEnhancedHidingHTML(cssRules.toString(), jsRules.toString());
                log.info("Enhanced UI Hide Macro generated {} characters of CSS rules and {} characters of JS", 
                        cssRules.length(), jsRules.length());
                return output;
            } else {
                log.warn("UI Hide Macro: No valid elements or selectors specified");
                // Reached when every name was unknown, every selector was rejected and neither
                // groups nor schedule was given.
                return generateDebugOutput("No valid elements or selectors specified");
            }
            
        } catch (Exception e) {
            log.error("Error executing Enhanced UI Hide Macro", e);
            // The cause's message is copied into the macro error, so the page shows why rendering
            // failed.
            throw new MacroExecutionException("Error processing macro: " + e.getMessage(), e);
        }
    }
    
    /**
     * Enhanced CSS selector validation to prevent security issues
     */
    private boolean isValidCSSSelector(String selector) {
        // Check for dangerous patterns
        String lowerSelector = selector.toLowerCase();
        // The blocklist is checked on a lowercased copy, so "URL(" is caught too. The whitelist
        // regex then runs on the original text and allows only letters, digits, whitespace and
        // common selector punctuation. For example, "div.note > p" passes, "a{color:red}" fails on
        // the braces, and "url(" is refused here even though the regex allows parentheses.
        if (lowerSelector.contains("javascript:") || 
            lowerSelector.contains("<script") ||
            lowerSelector.contains("expression(") ||
            lowerSelector.contains("@import") ||
            lowerSelector.contains("url(") ||
            lowerSelector.contains("behavior:") ||
            lowerSelector.contains("-moz-binding") ||
            lowerSelector.contains("vbscript:")) {
            return false;
        }
        
        // Basic CSS selector pattern validation
        return selector.matches("[a-zA-Z0-9\\s\\-_#\\.\\[\\]\\(\\):,>+~*=\\\"'\\\\]+");
    }
    
    /**
     * Add device-specific hiding rules
     */
    private StringBuilder addDeviceSpecificRules(StringBuilder cssRules, String deviceTypes) {
        // Each recognised device appends a full copy of all rules inside its own media query;
        // "mobile,desktop" yields two wrapped copies.
        StringBuilder deviceRules = new StringBuilder();
        
        for (String device : deviceTypes.split(",")) {
            String trimmedDevice = device.trim().toLowerCase();
            switch (trimmedDevice) {
                case "mobile":
                    // The three width ranges meet without overlapping: up to 768, 769 to 1024, and
                    // from 1025 pixels.
                    deviceRules.append("@media (max-width: 768px) { ")
                              .append(cssRules)
                              .append(" } ");
                    break;
                case "tablet":
                    deviceRules.append("@media (min-width: 769px) and (max-width: 1024px) { ")
                              .append(cssRules)
                              .append(" } ");
                    break;
                case "desktop":
                    deviceRules.append("@media (min-width: 1025px) { ")
                              .append(cssRules)
                              .append(" } ");
                    break;
                default:
                    log.warn("Unknown device type: {}", trimmedDevice);
            }
        }
        
        // If every device name was unknown, the unwrapped rules come back unchanged.
        return deviceRules.length() > 0 ? deviceRules : cssRules;
    }
    
    /**
     * Generate conditional JavaScript for user groups and scheduling
     */
    private String generateConditionalJS(String userGroups, String hideSchedule) {
        // Emits an immediately invoked function as mostly single-line text. shouldHide starts
        // true, and the styles are removed only if it ends up false.
        StringBuilder js = new StringBuilder();
        
        js.append("(function() {");
        js.append("  var shouldHide = true;");
        
        // User group checking; line comments need a line break so they don't swallow the rest of the script
        if (StringUtils.isNotBlank(userGroups)) {
            js.append("  // User group checking would be implemented here\n");
            // escapeEcmaScript makes the group list safe inside the single-quoted JavaScript
            // literal it is placed in.
            js.append("  // shouldHide = shouldHide && checkUserGroups('").append(StringEscapeUtils.escapeEcmaScript(userGroups)).append("');\n");
        }
        
        // Schedule checking
        if (StringUtils.isNotBlank(hideSchedule)) {
            js.append("  // Schedule checking\n");
            js.append("  var now = new Date();");
            js.append("  // shouldHide = shouldHide && checkSchedule('").append(StringEscapeUtils.escapeEcmaScript(hideSchedule)).append("', now);\n");
        }
        
        js.append("  if (!shouldHide) {");
        // The attribute-presence selector matches any value, so it catches both the static block
        // marked "true" and the dynamic copy marked "dynamic". The dynamic copy is appended
        // earlier in the same script, so it exists by the time this runs.
        js.append("    var styles = document.querySelectorAll('style[data-ui-hide]');");
        js.append("    styles.forEach(function(style) { style.remove(); });");
        js.append("  }");
        js.append("})();");
        
        return js.toString();
    }
    
    /**
     * Store hiding configuration in plugin settings
     */
    private void storeHidingConfiguration(String scope, String elements, String cssSelectors, ConversionContext conversionContext) {
        // Every failure here is logged and swallowed, so a settings problem never stops the page
        // from rendering.
        try {
            // All keys go into the single global store and are kept apart only by their "ui-hide."
            // prefixes.
            PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
            
            // Store based on scope
            switch (scope.toLowerCase()) {
                case "space":
                    // Without a space key nothing is stored and nothing is logged.
                    if (conversionContext.getSpaceKey() != null) {
                        // For example, space key DEV gives the key "ui-hide.space.DEV". Each
                        // render of a page with this scope overwrites the previous entry for that
                        // space.
                        String key = "ui-hide.space." + conversionContext.getSpaceKey();
                        Map<String, String> spaceConfig = new HashMap<>();
                        // Null parameters are stored as empty strings so the map never holds null
                        // values.
                        spaceConfig.put("elements", elements != null ? elements : "");
                        spaceConfig.put("css_selectors", cssSelectors != null ? cssSelectors : "");
                        // The timestamp is epoch milliseconds at render time, so it changes on
                        // every render that saves.
                        spaceConfig.put("timestamp", String.valueOf(System.currentTimeMillis()));
                        pluginSettings.put(key, spaceConfig);
                        log.info("Stored space-level hiding configuration for space: {}", conversionContext.getSpaceKey());
                    }
                    break;
                case "global":
                    // Only a system administrator's view of the page may change the global configuration
                    UserProfile user = userManager.getRemoteUser();
                    // Anonymous viewers and any user who is not a system administrator leave the
                    // stored global entry untouched.
                    if (user == null || !userManager.isSystemAdmin(user.getUserKey())) {
                        log.warn("Global hiding configuration not stored: the page is not viewed by a system administrator");
                        break;
                    }
                    String key = "ui-hide.global";
                    Map<String, String> globalConfig = new HashMap<>();
                    globalConfig.put("elements", elements != null ? elements : "");
                    globalConfig.put("css_selectors", cssSelectors != null ? cssSelectors : "");
                    globalConfig.put("timestamp", String.valueOf(System.currentTimeMillis()));
                    // Whichever administrator's view renders last wins; there is a single global
                    // key.
                    pluginSettings.put(key, globalConfig);
                    log.info("Stored global hiding configuration");
                    break;
                // Any other scope stores nothing
            }
            
        } catch (Exception e) {
            log.error("Error storing hiding configuration", e);
        }
    }
    
    /**
     * Generate enhanced HTML output with CSS hiding rules and JavaScript
     */
    private String generateEnhancedHidingHTML(String cssRules, String jsRules) {
        // Output order is the style block, the script, then a hidden marker div.
        StringBuilder html = new StringBuilder();
        
        // Add CSS hiding rules
        html.append("<style type=\"text/css\" data-ui-hide=\"true\">");
        html.append("/* Enhanced UI Hide Macro - Generated CSS Rules */");
        html.append("/* Add smooth transitions for better UX */");
        // This transition applies to every element on the page, not only the hidden ones.
        html.append("* { transition: opacity 0.3s ease-out, visibility 0.3s ease-out; }");
        html.append(cssRules);
        html.append("</style>");
        
        // Add JavaScript for enhanced functionality
        html.append("<script type=\"text/javascript\" data-ui-hide=\"true\">");
        html.append("(function() {");
        html.append("  try {");
        html.append("    if (typeof window.UIHide === 'undefined') {");
        html.append("      window.UIHide = { rules: [], version: '2.0', debug: false };");
        html.append("    }");
        // Backslashes are doubled before quotes are escaped; the reverse order would double the
        // backslash just added before each quote. For example, [title='x'] becomes [title=\'x\']
        // inside the literal.
        html.append("    window.UIHide.rules.push('").append(cssRules.replace("\\", "\\\\").replace("'", "\\'")).append("');");
        // Debug mode comes only from the ui-hide-debug=true query parameter of the current page.
        html.append("    if (window.location.search.includes('ui-hide-debug=true')) {");
        html.append("      window.UIHide.debug = true;");
        html.append("      console.log('UI Hide Macro Debug Mode Enabled');");
        html.append("      console.log('Applied CSS Rules:', '").append(cssRules.replace("\\", "\\\\").replace("'", "\\'")).append("');");
        html.append("    }");
        html.append("    var style = document.createElement('style');");
        html.append("    style.type = 'text/css';");
        html.append("    style.setAttribute('data-ui-hide', 'dynamic');");
        // This second copy in the document head keeps the rules applied even if the inline block
        // is removed elsewhere.
        html.append("    style.innerHTML = '").append(cssRules.replace("\\", "\\\\").replace("'", "\\'")).append("';");
        html.append("    document.head.appendChild(style);");
        
        // Add JavaScript conditional logic
        if (StringUtils.isNotBlank(jsRules)) {
            // The conditional script is placed inside the try, so its errors are caught and logged
            // to the console as well.
            html.append(jsRules);
        }
        
        // Add debug functionality
        html.append("    if (window.UIHide.debug) {");
        // Defining the picker only assigns a function; clicks are intercepted only after
        // enableElementPicker is called from the console.
        html.append("      window.UIHide.enableElementPicker = function() {");
        html.append("        document.addEventListener('click', function(e) {");
        html.append("          if (e.ctrlKey && e.shiftKey) {");
        html.append("            e.preventDefault();");
        html.append("            var selector = generateSelector(e.target);");
        html.append("            console.log('Element selector:', selector);");
        html.append("            prompt('CSS Selector for clicked element:', selector);");
        html.append("          }");
        html.append("        });");
        html.append("        console.log('Element picker enabled. Ctrl+Shift+Click to get selectors.');");
        html.append("      };");
        html.append("      function generateSelector(el) {");
        // An id wins, so id "main" gives "#main"; otherwise class "a b" gives ".a.b", and
        // otherwise the lowercased tag name is used.
        html.append("        if (el.id) return '#' + el.id;");
        html.append("        if (el.className) return '.' + el.className.split(' ').join('.');");
        html.append("        return el.tagName.toLowerCase();");
        html.append("      }");
        html.append("    }");
        
        html.append("    if (window.UIHide.debug) {");
        html.append("      console.log('Enhanced UI Hide Macro v2.0 loaded successfully');");
        html.append("    }");
        html.append("  } catch (error) {");
        html.append("    console.error('UI Hide Macro Error:', error);");
        html.append("  }");
        html.append("})();");
        html.append("</script>");
        
        // Add status indicator
        html.append("<div id=\"ui-hide-macro-active\" style=\"display: none;\" ");
        html.append("data-version=\"2.0\" ");
        // data-rules holds the length of the CSS text in characters, not a count of rules.
        html.append("data-rules=\"").append(cssRules.length()).append("\" ");
        html.append("data-timestamp=\"").append(System.currentTimeMillis()).append("\" ");
        html.append("data-enhanced=\"true\">");
        html.append("</div>");
        
        return html.toString();
    }
    
    /**
     * Generate debug output when no hiding rules can be produced
     */
    private String generateDebugOutput(String message) {
        // The message goes unescaped into both a comment and an attribute; every caller in this
        // class passes a fixed string.
        return "<!-- UI Hide Macro Debug: " + message + " -->" +
               "<div style=\"display: none;\" data-ui-hide-debug=\"" + message + "\"></div>";
    }
    
    @Override
    public Macro.BodyType getBodyType() {
        // With no body, the body argument of execute is never used.
        return Macro.BodyType.NONE;
    }
    
    @Override
    public Macro.OutputType getOutputType() {
        // Block output renders the generated markup as its own block rather than inline in a
        // paragraph.
        return Macro.OutputType.BLOCK;
    }
}
