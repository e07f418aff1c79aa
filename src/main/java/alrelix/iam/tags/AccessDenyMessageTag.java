/*
 * JSP tag that prints the message of the exception stored in the request attribute
 * SPRING_SECURITY_403_EXCEPTION. It prints nothing when that attribute is absent and never
 * evaluates its body.
 */
package alrelix.iam.tags;

import alrelix.web.servlet.tags.Tag;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

public class AccessDenyMessageTag extends Tag {

	private static final long serialVersionUID = 1L;

	public void release() {
		super.release();
	}

	public int doStartTag() throws JspException {
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();

		Exception exception = (Exception) request.getAttribute("SPRING_SECURITY_403_EXCEPTION");
		if (exception != null) {
			printTagString(exception.getMessage());
		}

		return SKIP_BODY;
	}

	public int doEndTag() throws JspTagException {
		// Resets the tag's state before the rest of the page goes on.
		release();
		return EVAL_PAGE;
	}
}
