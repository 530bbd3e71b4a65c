// Stand-in for the host's SAL API: only the members that the plugin uses.
package com.atlassian.sal.api.user;

/**
 * A user of the host.
 */
public interface UserProfile {

    /**
     * The user's key.
     */
    UserKey getUserKey();

    /**
     * The user's login name.
     */
    String getUsername();
}
