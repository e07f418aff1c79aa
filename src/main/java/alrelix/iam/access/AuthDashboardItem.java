/*
 * Holds one role's login and password settings, as read from one settings row.
 * JdbcBaseAccessDecisionManager reads only the duplicate-login flag; the password fields are
 * carried for other readers.
 */
package alrelix.iam.access;

public class AuthDashboardItem {
	/**
	 * True when this role asks for the duplicate-login session check. The check runs only when
	 * every reachable role of the user has an item with this flag set.
	 */
	private boolean dupLoginEnabled;
	private int passwordMinLength;
	private boolean passwordComplexityCheck;
	private int loginFailCountLimit;
	private int passwordModifyInterval;
	
	public boolean isDupLoginEnabled() {
		return dupLoginEnabled;
	}
	
	public void setDupLoginEnabled(boolean dupLoginEnabled) {
		this.dupLoginEnabled = dupLoginEnabled;
	}
	
	public int getPasswordMinLength() {
		return passwordMinLength;
	}
	
	public void setPasswordMinLength(int passwordMinLength) {
		this.passwordMinLength = passwordMinLength;
	}

	public boolean isPasswordComplexityCheck() {
		return passwordComplexityCheck;
	}
	
	public void setPasswordComplexityCheck(boolean passwordComplexityCheck) {
		this.passwordComplexityCheck = passwordComplexityCheck;
	}
	
	public int getLoginFailCountLimit() {
		return loginFailCountLimit;
	}
	
	public void setLoginFailCountLimit(int loginFailCountLimit) {
		this.loginFailCountLimit = loginFailCountLimit;
	}
	
	public int getPasswordModifyInterval() {
		return passwordModifyInterval;
	}
	
	public void setPasswordModifyInterval(int passwordModifyInterval) {
		this.passwordModifyInterval = passwordModifyInterval;
	}
}
