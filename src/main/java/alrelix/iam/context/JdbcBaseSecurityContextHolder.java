/*
 * Static helpers over Spring Security's thread-bound context. setAuthenticatedUser builds a
 * LoginUser principal and token and installs them, and the getters read that same Authentication
 * back to get the user object, the authority strings and role checks. getAuthenticatedUser and
 * hasRole cast the principal to LoginUser, so they expect a context filled through
 * setAuthenticatedUser. getLoginFailException reads the last login exception from the request and
 * falls back to the session.
 */
package alrelix.iam.context;

import alrelix.iam.LoginUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

public class JdbcBaseSecurityContextHolder {

    @SuppressWarnings("unchecked")
    public static <T> T getAuthenticatedUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null)
            return null;
        LoginUser principal = (LoginUser) authentication.getPrincipal();
        return (T) principal.getAuthenticatedUser();
    }

    public static boolean isAuthenticated() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null)
            return false;
        return authentication.isAuthenticated();
    }

    /**
     * Builds a new list on each call, and returns an empty one when the context holds no
     * authentication.
     */
    public static List<String> getRoles() {
        List<String> result = new ArrayList<String>();
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

        if (authentication == null) {
            return new ArrayList<String>();
        }

        Collection<? extends GrantedAuthority> collection = authentication.getAuthorities();

        for (GrantedAuthority auth : collection) {
            result.add(auth.getAuthority());
        }

        return result;
    }

    public static boolean hasRole(String roleName) {

        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

        if (authentication == null)
            return false;

        LoginUser principal = (LoginUser) authentication.getPrincipal();
        // Matching is by exact authority text, so roleName must be the stored form, such as
        // "ROLE_ADMIN", and not "ADMIN".
        return principal.getAuthorities().contains(new SimpleGrantedAuthority(roleName));
    }

    public static void setAuthenticatedUser(String userId, Object user) {
        setAuthenticatedUser(userId, user, null);
    }

    public static void setAuthenticatedUser(String userId, Object user, String[] roles) {
        List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
        // ROLE_ANONYMOUS always comes first. Roles {"ROLE_ADMIN"} yield [ROLE_ANONYMOUS,
        // ROLE_ADMIN], and null roles yield only ROLE_ANONYMOUS.
        authorities.add(new SimpleGrantedAuthority("ROLE_ANONYMOUS"));

        if (roles != null) {
            for (int i = 0; i < roles.length; i++) {
                authorities.add(new SimpleGrantedAuthority(roles[i]));
            }
        }

        LoginUser loginUser = new LoginUser(userId, "", true, authorities, user);
        // The constructor that takes authorities marks the token as authenticated, so
        // isAuthenticated returns true afterwards.
        Authentication authentication = new UsernamePasswordAuthenticationToken(loginUser, "", authorities);
        SecurityContextHolder.getContext().setAuthentication(authentication);
    }

    public static Exception getLoginFailException(HttpServletRequest request) {
        Exception exception = (Exception) request.getAttribute("SPRING_SECURITY_LAST_EXCEPTION");
        if (exception == null) {
            // Move the exception from the session into the request so it is reported only once
            exception = (Exception) request.getSession().getAttribute(
                    "SPRING_SECURITY_LAST_EXCEPTION");
            // Copying the value to the request keeps it visible for the rest of this request after
            // the session copy is removed. The copied value may be null.
            request.setAttribute("SPRING_SECURITY_LAST_EXCEPTION", exception);
            request.getSession().removeAttribute("SPRING_SECURITY_LAST_EXCEPTION");
        }

        return exception;
    }
}
