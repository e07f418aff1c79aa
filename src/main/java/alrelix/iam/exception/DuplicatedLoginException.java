/*
 * A distinct AccessDeniedException subtype that carries only a message, so handlers can tell this
 * denial apart by its type.
 */
package alrelix.iam.exception;

import org.springframework.security.access.AccessDeniedException;

public class DuplicatedLoginException extends AccessDeniedException {
	private static final long serialVersionUID = 7591357970331998957L;

	public DuplicatedLoginException(String msg) {
		super(msg);
	}
}
