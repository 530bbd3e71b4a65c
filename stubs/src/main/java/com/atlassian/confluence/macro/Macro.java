// Stand-in for the host's macro API (Confluence): only the members that the plugin's macros use.
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.Map;

/**
 * A macro that renders part of a page from its parameters.
 */
public interface Macro {

    /** Whether the macro takes a body. */
    enum BodyType { NONE }

    /** How the macro's output is placed on the page. */
    enum OutputType { BLOCK }

    /**
     * Renders the macro.
     */
    String execute(Map<String, String> parameters, String body, ConversionContext conversionContext)
            throws MacroExecutionException;

    /**
     * The macro's body type.
     */
    BodyType getBodyType();

    /**
     * The macro's output type.
     */
    OutputType getOutputType();
}
