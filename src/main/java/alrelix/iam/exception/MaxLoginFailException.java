/*
 * A BadCredentialsException subtype that carries only a message, so a login handler can tell this
 * failure apart by its type.
 */
package alrelix.iam.exception;

import org.springframework.security.authentication.BadCredentialsException;

public class MaxLoginFailException extends BadCredentialsException {
	private static final long serialVersionUID = 7591357970331998957L;

	public MaxLoginFailException(String msg) {
		super(msg);
	}
}
