// Stand-in for the host's SAL API: the key that names a user.
package com.atlassian.sal.api.user;

/**
 * The key of a user.
 */
public record UserKey(String stringValue) {
}
