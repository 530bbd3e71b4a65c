// Stand-in for the host's macro API (Confluence): the failure a macro reports.
package com.atlassian.confluence.macro;

/**
 * Thrown when a macro cannot render.
 */
public class MacroExecutionException extends Exception {

    public MacroExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
