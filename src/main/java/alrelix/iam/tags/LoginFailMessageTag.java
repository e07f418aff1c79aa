/*
 * JSP tag that prints the message of the last login exception. It checks the request attribute
 * first, then the session, and never evaluates its body.
 */
package alrelix.iam.tags;

import alrelix.web.servlet.tags.Tag;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

public class LoginFailMessageTag extends Tag {
	private static final long serialVersionUID = 1L;

	public void release() {
		super.release();
	}

	public int doStartTag() throws JspException {
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		// getSession() creates a session here when the request has none.
		HttpSession session = request.getSession();

		Exception exception = (Exception) request
				.getAttribute("SPRING_SECURITY_LAST_EXCEPTION");
		// Unlike getLoginFailException, this leaves the session copy in place, so the message
		// appears again on later pages.
		if (exception == null) {
			exception = (Exception) session.getAttribute("SPRING_SECURITY_LAST_EXCEPTION");
		}

		if (exception != null) {
			printTagString(exception.getMessage());
		}
		return SKIP_BODY;
	}

	public int doEndTag() throws JspTagException {
		release();
		return EVAL_PAGE;
	}

}
