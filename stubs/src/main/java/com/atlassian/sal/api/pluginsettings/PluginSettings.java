// Stand-in for the host's SAL API: only the members that the plugin uses.
package com.atlassian.sal.api.pluginsettings;

/**
 * A store of settings by key.
 */
public interface PluginSettings {

    /**
     * The value saved under the key, or null.
     */
    Object get(String key);

    /**
     * Saves the value under the key and answers the one it replaces.
     */
    Object put(String key, Object value);
}
