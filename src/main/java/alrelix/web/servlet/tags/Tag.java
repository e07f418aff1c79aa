package alrelix.web.servlet.tags;

import java.io.IOException;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Base of the library's JSP tags.
 */
public class Tag extends TagSupport {
	private static final long serialVersionUID = 1L;

	/**
	 * Prints the text to the page.
	 */
	protected void printTagString(String text) throws JspTagException {
		try {
			pageContext.getOut().print(text);
		} catch (IOException e) {
			// The cause is kept, so tag methods need declare only the JSP exception.
			throw new JspTagException(e.getMessage(), e);
		}
	}
}
