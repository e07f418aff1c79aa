/*
 * A BadCredentialsException subtype that carries only a message, so a handler can single out this
 * credential failure by its type.
 */
package alrelix.iam.exception;

import org.springframework.security.authentication.BadCredentialsException;

public class OldPasswordException extends BadCredentialsException {
	private static final long serialVersionUID = 7591357970331998957L;

	public OldPasswordException(String msg) {
		super(msg);
	}
}
