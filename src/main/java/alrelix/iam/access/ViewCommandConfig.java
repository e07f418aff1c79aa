package alrelix.iam.access;

import org.springframework.security.access.SecurityConfig;

/**
 * For ViewCommand
 * Pairs a role with its view permission flags.
 * 
 */
public class ViewCommandConfig extends SecurityConfig {
    private static final long serialVersionUID = 6159495492572058788L;
    private final String viewAuth;

    public ViewCommandConfig(String role, String viewAuth) {
        super(role);
        // Each character of viewAuth is a flag for one command, in the order of the configured
        // command names.
        this.viewAuth = viewAuth;
    }

    public String getViewAuth() {
        return viewAuth;
    }
}
