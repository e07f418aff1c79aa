/*
 * JSP tag that includes its body only when at least one role of the current user is granted the
 * command on the view. Each role is checked against JdbcBaseAccessDecisionManager's view-command
 * source.
 */
package alrelix.iam.tags;

import alrelix.iam.access.JdbcBaseAccessDecisionManager;
import alrelix.iam.context.JdbcBaseSecurityContextHolder;
import alrelix.web.servlet.tags.Tag;

import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

public class ViewCommandTag extends Tag {
	private static final long serialVersionUID = 1L;

	private String viewId;
	private String command;

	public void release() {
		super.release();
	}

	public int doStartTag() throws JspException {
		List<String> roles = JdbcBaseSecurityContextHolder.getRoles();
		// Stops at the first granted role. An unauthenticated user has an empty role list, so the
		// body is skipped. Users set through setAuthenticatedUser always hold ROLE_ANONYMOUS, so a
		// grant to that role shows the body to each of them.
		for (int i = 0; i < roles.size(); i++) {
			if (JdbcBaseAccessDecisionManager.getViewCommandMetaSource().isGranted(
					viewId, command, roles.get(i)))
				return EVAL_BODY_INCLUDE;
		}
		return SKIP_BODY;
	}

	public int doEndTag() throws JspTagException {
		release();
		return EVAL_PAGE;
	}

	public String getViewId() {
		return viewId;
	}

	public void setViewId(String viewId) {
		this.viewId = viewId;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}
}
