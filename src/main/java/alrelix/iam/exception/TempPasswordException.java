/*
 * A BadCredentialsException subtype that carries only a message, so a login handler can recognise
 * this case by its type.
 */
package alrelix.iam.exception;

import org.springframework.security.authentication.BadCredentialsException;

public class TempPasswordException extends BadCredentialsException {
	private static final long serialVersionUID = 7591357970331998957L;

	public TempPasswordException(String msg) {
		super(msg);
	}
}
