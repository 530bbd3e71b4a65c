// Stand-in for the host's SAL API: only the member that the plugin uses.
package com.atlassian.sal.api.pluginsettings;

/**
 * Hands out the host's settings store.
 */
public interface PluginSettingsFactory {

    /**
     * The settings shared by the whole host.
     */
    PluginSettings createGlobalSettings();
}
