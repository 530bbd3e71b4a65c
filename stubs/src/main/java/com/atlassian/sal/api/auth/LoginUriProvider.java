// Stand-in for the host's SAL API: only the member that the plugin uses.
package com.atlassian.sal.api.auth;

import java.net.URI;

/**
 * Gives the address of the host's login page.
 */
public interface LoginUriProvider {

    /**
     * The login address that returns to the given one after login.
     */
    URI getLoginUri(URI returnUri);
}
