/*
 * An AccessDeniedException subtype that carries only a message, so handlers can tell this denial
 * apart from the others by its type.
 */
package alrelix.iam.exception;

import org.springframework.security.access.AccessDeniedException;

public class RestrictedIpAddressException extends AccessDeniedException {
	private static final long serialVersionUID = 7591357970331998957L;

	public RestrictedIpAddressException(String msg) {
		super(msg);
	}
}
