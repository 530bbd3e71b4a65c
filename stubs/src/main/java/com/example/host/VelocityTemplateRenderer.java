// Stand-in for the host's template renderer: hands on to Apache Velocity, templates from the classpath.
package com.example.host;

import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.implement.EscapeHtmlReference;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Renders Velocity templates from the classpath, every inserted value HTML-escaped.
 */
public class VelocityTemplateRenderer implements TemplateRenderer {

    private final VelocityEngine engine = new VelocityEngine();

    public VelocityTemplateRenderer() {
        engine.setProperty("resource.loaders", "class");
        engine.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
        engine.setProperty("event_handler.reference_insertion.class", EscapeHtmlReference.class.getName());
        engine.init();
    }

    /**
     * Renders the named template with the context into the writer.
     */
    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
        engine.getTemplate(templateName, "UTF-8").merge(new VelocityContext(context), writer);
        writer.flush();
    }
}
