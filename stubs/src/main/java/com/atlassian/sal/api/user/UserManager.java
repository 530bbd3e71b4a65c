// Stand-in for the host's SAL API: only the members that the plugin uses.
package com.atlassian.sal.api.user;

import javax.servlet.http.HttpServletRequest;

/**
 * Tells who makes a request and what they may do.
 */
public interface UserManager {

    /**
     * The user logged in on the request, or null for anonymous.
     */
    UserProfile getRemoteUser(HttpServletRequest request);

    /**
     * The user logged in on the request being served, or null for anonymous.
     */
    UserProfile getRemoteUser();

    /**
     * Whether the user is a system administrator.
     */
    boolean isSystemAdmin(UserKey userKey);
}
