// Stand-in for the host's rendering API (Confluence): only the member that the plugin's macros use.
package com.atlassian.confluence.content.render.xhtml;

/**
 * What a macro knows of the page it renders on.
 */
public interface ConversionContext {

    /**
     * The key of the page's space, or null.
     */
    String getSpaceKey();
}
