/*
 * Spring Security user whose only flag taken from the caller is enabled; it also carries an
 * optional application-specific user object.
 */
package alrelix.iam;

import java.util.Collection;

import org.springframework.security.core.userdetails.User;

public class LoginUser extends User {

    private static final long serialVersionUID = -5923853347318728311L;

    private final Object authenticatedUser;

    public LoginUser(String userId, String password, boolean enabled, Collection authorities, Object authenticatedUser) throws IllegalArgumentException {
        // The account-non-expired, credentials-non-expired and non-locked flags are always true.
        super(userId, password, enabled, true, true, true, authorities);
        
        this.authenticatedUser = authenticatedUser;
    }
    
    public Object getAuthenticatedUser() {
        // With no user object supplied, the LoginUser itself is returned, so callers never receive
        // null here.
        return this.authenticatedUser != null ? this.authenticatedUser : this;
    }
}
