// Stand-in for the host's template renderer API: only the member that the plugin uses.
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * Renders a template from the plugin's classpath.
 */
public interface TemplateRenderer {

    /**
     * Renders the named template with the context into the writer.
     */
    void render(String templateName, Map<String, Object> context, Writer writer) throws IOException;
}
