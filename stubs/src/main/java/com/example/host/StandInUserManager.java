// Stand-in for the host's user management (SAL UserManager): users by HTTP Basic from a users file.
// Sign-in itself is not rebuilt.
package com.example.host;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Users from a file of lines {@code name=password[,sysadmin]}, known by HTTP Basic credentials.
 */
public class StandInUserManager implements UserManager {
    private static final Logger log = LoggerFactory.getLogger(StandInUserManager.class);

    private final Properties users = new Properties();

    /** The request the host is serving on this thread, set by the host around a page view. */
    final ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<>();

    public StandInUserManager(Path usersFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(usersFile)) {
            users.load(reader);
        }
    }

    /**
     * The user whose Basic credentials the request carries, or null when there are none or they are wrong.
     */
    @Override
    public UserProfile getRemoteUser(HttpServletRequest request) {
        String header = request.getHeader("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        } catch (IllegalArgumentException e) {
            return null;
        }
        String entry = users.getProperty(credentials[0]);
        if (entry == null || credentials.length < 2 || !entry.split(",")[0].equals(credentials[1])) {
            log.warn("Wrong credentials for user: {}", credentials[0]);
            return null;
        }
        String username = credentials[0];
        UserKey userKey = new UserKey(username);
        return new UserProfile() {
            @Override
            public UserKey getUserKey() {
                return userKey;
            }

            @Override
            public String getUsername() {
                return username;
            }
        };
    }

    /**
     * The user of the request the host is serving on this thread, or null.
     */
    @Override
    public UserProfile getRemoteUser() {
        HttpServletRequest request = currentRequest.get();
        return request == null ? null : getRemoteUser(request);
    }

    /**
     * True only for users the file marks {@code sysadmin}.
     */
    @Override
    public boolean isSystemAdmin(UserKey userKey) {
        String[] entry = users.getProperty(userKey.stringValue(), "").split(",");
        return Arrays.asList(entry).subList(1, entry.length).contains("sysadmin");
    }
}
