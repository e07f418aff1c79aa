package alrelix.iam.exception;

import org.springframework.security.authentication.BadCredentialsException;

/**
 * Credential failure used when a login attempt is refused.
 */
public class LoginFailException extends BadCredentialsException {
	private static final long serialVersionUID = 7591357970331998957L;

	/**
	 * As a BadCredentialsException subtype, it is handled wherever Spring Security handles bad
	 * credentials.
	 */
	public LoginFailException(String msg) {
		super(msg);
	}

	public LoginFailException(String msg, Throwable t) {
		super(msg, t);
	}
}
