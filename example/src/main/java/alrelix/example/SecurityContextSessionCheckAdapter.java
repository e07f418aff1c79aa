/*
 * Lets the session check rely on the login state Spring Security keeps in the HTTP session, so the
 * host application keeps no login attribute of its own.
 */
package alrelix.example;

import alrelix.iam.access.handler.AbstractUserSessionCheckAdapter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;

/**
 * A session is expired when it holds no Spring Security context of a logged-in user.
 */
public class SecurityContextSessionCheckAdapter extends AbstractUserSessionCheckAdapter {

    public boolean isUserSessionExpired(HttpServletRequest request, HttpServletResponse response, HttpSession session) {
        // Reads the context under the key HttpSessionSecurityContextRepository stores it with.
        SecurityContext context = (SecurityContext) session.getAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY);
        // A stored context with no authentication also counts as expired.
        return context == null || context.getAuthentication() == null;
    }
}
