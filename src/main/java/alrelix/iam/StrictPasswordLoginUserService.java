/*
 * Adds JDBC-backed login policy checks on top of the login user service. These cover failed-login
 * counting, password age, checking and storing a new password taken from the current request, and
 * blocking logins flagged as temporary-password. Per-role limits come from dashboard items looked
 * up for each granted authority through the access decision manager, which initDao requires and
 * from which it takes the message source accessor. The fail-count, password-age and short-password
 * checks throw a message resolved through that accessor when it is non-blank, otherwise the
 * configured template with {0} replaced. updateCurrentSession writes a session row holding the
 * placeholder session id, and every SQL statement and message can be replaced through setters.
 */
package alrelix.iam;

import alrelix.iam.access.AuthDashboardItem;
import alrelix.iam.access.AuthDashboardMetaSource;
import alrelix.iam.access.JdbcBaseAccessDecisionManager;
import alrelix.iam.exception.MaxLoginFailException;
import alrelix.iam.exception.OldPasswordException;
import alrelix.iam.exception.TempPasswordException;
import alrelix.util.NullUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextException;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * {@link LoginUserService}를 상속받아 로그인 실패 횟수, 비밀번호 변경 주기, 임시 비밀번호를 검사하고
 * 로그인한 사용자의 세션 정보를 'DUP_LOGIN_CHECK_INIT_SESSION_ID' 초기값과 함께 DB 테이블에 등록하는 클래스.
 */
public class StrictPasswordLoginUserService extends LoginUserService {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(StrictPasswordLoginUserService.class);
	
	/** db에 등록할 session의 초기 id. */
	public static final String DUP_LOGIN_CHECK_INIT_SESSION_ID = "NOT INITIALIZED";
	
	public static final String TEMPORARY_PASSWORD = "NOT INITIALIZED";
	
	/** db에 사용자 로그인 실패 기록을 삽입하는 쿼리문. */
	protected String insertLoginFailCountQuery = "INSERT INTO TDT_PW_FAIL VALUES(?, '1', SYSDATE, ?)";
	/** db에 특정 사용자의 로그인 실패 횟수를 확인하는 쿼리문. */
	protected String selectLoginFailCountByUserQuery = "SELECT COUNT(*) FROM TDT_PW_FAIL WHERE USER_ID = ?";
	/** db에 특정 사용자의 로그인 실패 횟수를 초기화하는 쿼리문. */
	protected String deleteLoginFailCountQuery = "DELETE FROM TDT_PW_FAIL WHERE USER_ID = ?";
	
	/** db에 특정 사용자의 세션 기록이 있는지 확인하는 쿼리문. */
	protected String selectUserSessionQuery = "SELECT COUNT(*) FROM TDT_CURR_SESS WHERE USER_ID = ?";
	/** db에 로그인한 사용자의 로그인 시간과 아이피, 세션id를 갱신하는 쿼리문. */
	protected String updateUserSessionQuery = "UPDATE TDT_CURR_SESS SET LOGIN_DATE=SYSDATE, LOGIN_IP=?, SESS_ID=? WHERE USER_ID = ?";
	/** db에 로그인한 사용자의 기록을 삽입하는 쿼리문. */
	protected String insertUserSessionQuery = "INSERT INTO TDT_CURR_SESS VALUES(?, SYSDATE, ?, ?)";
	
	/** db에서 사용자의 마지막 비밀번호 변경일을 조회하는 쿼리문. 오랫동안 비밀번호를 변경하지 않은 사용자 검사에 쓰임.*/
	protected String selectPasswordModifyDateQuery = "SELECT PASSWORD_CHANGE_DATE FROM TDT_USER_INFO WHERE USER_ID = ?";
	
	/**
	 * Parameters are the new password then the user id; besides storing the password it stamps the
	 * change date and resets the temporary flag to 'N'.
	 */
	protected String updateUserPasswordQuery = "UPDATE TDT_USER_INFO SET PASSWORD=?, PASSWORD_CHANGE_DATE=SYSDATE, IS_TEMP_PASSWORD='N' WHERE USER_ID = ?";
	/**
	 * checkTemporaryPassword treats a case-insensitive "Y" from this column as a temporary
	 * password.
	 */
	protected String selectTemporaryPasswordYnQuery = "SELECT IS_TEMP_PASSWORD FROM TDT_USER_INFO WHERE USER_ID = ?";
	
	/**
	 * Required: initDao fails when it is missing or has no dashboard meta source, and every
	 * per-role policy lookup goes through it.
	 */
	protected JdbcBaseAccessDecisionManager accessDecisionManager;
	/**
	 * Taken from the access decision manager in initDao; while null, the checks fall back to their
	 * own message templates.
	 */
	protected MessageSourceAccessor messageSourceAccessor;
	
	/**
	 * The three templates below double as message codes for the accessor lookup and as fallback
	 * text whose {0} is replaced with the limit.
	 */
	protected String failMessageForMaxLoginFail = "Login fail count exceeded limitation : maximum {0} times.";
	protected String failMessageForOldPassword = "Password not modified after {0}days ago.";
	protected String failMessageForShortPassword = "New password length is shorter than minimum length : {0}";
	/**
	 * This message and the next are thrown as they are, with no accessor lookup.
	 */
	protected String failMessageForNotComplexPassword = "New password must include both charactor and number.";
	protected String failMessageForTemporaryPassword = "Temporary password must be changed for security.";
	
	@Override
	protected void initDao() throws ApplicationContextException {
		super.initDao();
		
		if (accessDecisionManager == null) {
			throw new IllegalArgumentException("'accessDecisionManager' is required");
		}
		// A null meta source is treated as the manager running with strictMode=false; failing here
		// stops each later policy lookup from dereferencing null.
		if (accessDecisionManager.getAuthDashboardMetaSource() == null) {
			throw new IllegalArgumentException("'accessDecisionManager' is set as 'strictMode=false'. "+getClass().getSimpleName()+" requires accessDecisionManager to be set 'strictMode=true'");
		}
			
		messageSourceAccessor = accessDecisionManager.getMessageSourceAccessor();
	}
	
	/**
	 * Increase login fail count of user.
	 * Query : {@link #insertLoginFailCountQuery}
	 */
	public void increaseLoginFailCount(UserDetails userDetails, WebAuthenticationDetails details) {
		// Each failure inserts a separate row rather than incrementing a counter, so the fail
		// count is the number of rows for the user, which checkLoginFailCountLimit counts and
		// clearLoginFailCount deletes.
		getJdbcTemplate().update(insertLoginFailCountQuery, new Object[] {userDetails.getUsername(), details.getRemoteAddress()});
	}

	/**
	 * Check if login fail count exceed limitation
	 * Query : {@link #selectLoginFailCountByUserQuery}
	 */
	public void checkLoginFailCountLimit(UserDetails userDetails) {
		// -1 marks that no dashboard item has been seen; the smallest limit among the user's roles
		// wins, e.g. roles with limits 5 and 3 give 3.
		int failCountLimit = -1;
		for (GrantedAuthority auth : userDetails.getAuthorities()) {
			AuthDashboardMetaSource authDashboardMetaSource = accessDecisionManager.getAuthDashboardMetaSource();
			AuthDashboardItem item = authDashboardMetaSource.getAuthDashboardItem(auth.getAuthority());
			if (item != null) {
				int failCountLimitTemp = item.getLoginFailCountLimit();
				if (failCountLimit == -1) {
					failCountLimit = failCountLimitTemp;
					continue;
				} else {
					if (failCountLimitTemp < failCountLimit) {
						failCountLimit = failCountLimitTemp;
					}
				}
			}
		}
		// A minimum of zero or less, or no matching item, disables the check; e.g. limits 0 and 5
		// keep 0 and skip the query.
		if (failCountLimit > 0) {
			int failCount = getJdbcTemplate().queryForObject(selectLoginFailCountByUserQuery, Integer.class, new Object[] {userDetails.getUsername()});
			// Reaching the limit is enough: with a limit of 3, three recorded failures already
			// throw.
			if (failCount >= failCountLimit) {
				if (messageSourceAccessor != null) {
					// The template is passed as the code with an empty default, so an unknown code
					// yields a blank message and falls through to the template text.
					String message = messageSourceAccessor.getMessage(failMessageForMaxLoginFail, new Object[] {failCountLimit}, "");
					if (!message.trim().equals("")) {
						throw new MaxLoginFailException(message);
					}
				}
				throw new MaxLoginFailException(failMessageForMaxLoginFail.replaceAll("\\{0\\}", failCountLimit+""));
			}
		}
	}
	
	
	/**
	 * Clear login fail count of user.
	 * Query : {@link #deleteLoginFailCountQuery}
	 */
	public void clearLoginFailCount(UserDetails userDetails) {
		// Deleting all of the user's rows resets the count checked by checkLoginFailCountLimit to
		// zero.
		getJdbcTemplate().update(deleteLoginFailCountQuery, new Object[] {userDetails.getUsername()});
	}
	
	/**
	 * Record the session data of presently logged in user.
	 * Query : {@link #updateUserSessionQuery} or {@link #insertUserSessionQuery}
	 */
	public void updateCurrentSession(UserDetails userDetails, WebAuthenticationDetails details) {
		// The row count decides between updating the existing session row and inserting a first
		// one.
		int loginCount = getJdbcTemplate().queryForObject(selectUserSessionQuery, Integer.class, new Object[] {userDetails.getUsername()});
		if (loginCount > 0) {
			// The stored session id is reset to the placeholder on every login; parameters are IP,
			// session id, then user id.
			getJdbcTemplate().update(updateUserSessionQuery, new Object[] {details.getRemoteAddress(), DUP_LOGIN_CHECK_INIT_SESSION_ID, userDetails.getUsername()});
		} else {
			// Parameter order follows VALUES(user, SYSDATE, ip, session id).
			getJdbcTemplate().update(insertUserSessionQuery, new Object[] {userDetails.getUsername(), details.getRemoteAddress(), DUP_LOGIN_CHECK_INIT_SESSION_ID});
		}
	}
	
	/**
	 * Check if user didn't change password for a long time 
	 * Query : {@link #selectPasswordModifyDateQuery}
	 */
	public void checkPasswordModifyInterval(UserDetails userDetails) {
		// Unlike the fail limit, the largest interval among the roles wins, so the most lenient
		// role applies: 30 and 90 give 90.
		int interval = -1;
		for (GrantedAuthority auth : userDetails.getAuthorities()) {
			AuthDashboardMetaSource authDashboardMetaSource = accessDecisionManager.getAuthDashboardMetaSource();
			AuthDashboardItem item = authDashboardMetaSource.getAuthDashboardItem(auth.getAuthority());
			if (item != null) {
				int intervalTemp = item.getPasswordModifyInterval();
				if (interval == -1) {
					interval = intervalTemp;
					continue;
				} else {
					if (intervalTemp > interval) {
						interval = intervalTemp;
					}
				}
			}
		}
		// Zero, a negative value, or no matching item turns the age check off.
		if (interval <= 0) {
			return ;
		}
		
		Date lastPasswordModifiedDate = getJdbcTemplate().queryForObject(selectPasswordModifyDateQuery, Date.class, new Object[]{userDetails.getUsername()});
		boolean isOldPassword = false;
		// A user with no recorded change date is always treated as having an old password.
		if (lastPasswordModifiedDate == null) {
			isOldPassword = true;
		} else {
			// Formatting both dates as yyyyMMdd and parsing them back drops the time of day, so
			// the gap counts calendar days: changed on the 1st at 23:00 and checked on the 3rd at
			// 01:00 gives 2.
			String dbDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(lastPasswordModifiedDate); 
			String nowDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()); 
			long gap = 0;
			try {
				gap = (new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).parse(nowDate).getTime() - 
						new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).parse(dbDate).getTime()) / 1000 / 60 / 60 / 24;
			} catch (ParseException e) {
				// On a parse failure the gap stays 0, so the password is not treated as old.
				LOGGER.error("Invalid password modified date : {}", dbDate);
			}
			// The comparison is strict: with an interval of 90, a gap of 90 days passes and 91
			// throws.
			if (gap > interval) {
				isOldPassword = true;
			}
		}
		
		if (isOldPassword) {
			if (messageSourceAccessor != null) {
				String message = messageSourceAccessor.getMessage(failMessageForOldPassword, new Object[] {interval}, "");
				if (!message.trim().equals("")) {
					throw new OldPasswordException(message);
				}
			}
			throw new OldPasswordException(failMessageForOldPassword.replaceAll("\\{0\\}", interval+""));
		}
	}
	
	
	/**
	 * Update user password with the request parameter 'j_newPassword'.
	 * Throws {@link TempPasswordException} if the new password violates the password policy.
	 * Query : {@link #updateUserPasswordQuery}
	 */
	public boolean updateNewPassword(UserDetails userDetails, PasswordEncoder passwordEncoder) {
		// The new password is read from the current request, which is reachable only when a
		// RequestContextFilter has bound it to the thread.
		if (RequestContextHolder.getRequestAttributes() == null) {
			throw new IllegalArgumentException(this.getClass().getSimpleName()+" requires 'org.springframework.web.filter.RequestContextFilter' to be set as <security:custom-filter/>.");
		}
		
		// The largest minimum among the roles wins, e.g. 8 and 10 give 10; with no matching item
		// it stays -1, so any non-empty password passes the length check.
		int minPasswordLength = -1;
		for (GrantedAuthority auth : userDetails.getAuthorities()) {
			AuthDashboardMetaSource authDashboardMetaSource = accessDecisionManager.getAuthDashboardMetaSource();
			AuthDashboardItem item = authDashboardMetaSource.getAuthDashboardItem(auth.getAuthority());
			if (item != null) {
				int minPasswordLengthTemp = item.getPasswordMinLength();
				if (minPasswordLength == -1) {
					minPasswordLength = minPasswordLengthTemp;
					continue;
				} else {
					if (minPasswordLengthTemp > minPasswordLength) {
						minPasswordLength = minPasswordLengthTemp;
					}
				}
			}
		}
		
		//password complexity check will be executed if any of roles checks it.
		boolean passwordComplexityCheck = false;
		for (GrantedAuthority auth : userDetails.getAuthorities()) {
			AuthDashboardMetaSource authDashboardMetaSource = accessDecisionManager.getAuthDashboardMetaSource();
			AuthDashboardItem item = authDashboardMetaSource.getAuthDashboardItem(auth.getAuthority());
			if (item != null) {
				boolean passwordComplexityCheckTemp = item.isPasswordComplexityCheck();
				if (passwordComplexityCheckTemp) {
					passwordComplexityCheck = true;
					break;
				}
			}
		}

		HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
		String newPassword = request.getParameter("j_newPassword");
		
		// When NullUtil.isNone reports no new password, nothing is validated or written and the
		// method returns false.
		if (!NullUtil.isNone(newPassword)) {
			if (newPassword.length() < minPasswordLength) {
				if (messageSourceAccessor != null) {
					String message = messageSourceAccessor.getMessage(failMessageForShortPassword, new Object[] {minPasswordLength}, "");
					if (!message.trim().equals("")) {
						throw new TempPasswordException(message);
					}
				}
				throw new TempPasswordException(failMessageForShortPassword.replaceAll("\\{0\\}", minPasswordLength+""));
			}

			if (passwordComplexityCheck) {
				boolean includeNumber = false;
				boolean includeLetter = false;
				// A character counts as a digit first, otherwise as any Unicode letter; symbols
				// count as neither, so "abc123" passes while "abcdef" and "123!!!" throw.
				for (int i=0; i<newPassword.length(); i++) {
					if (Character.isDigit(newPassword.charAt(i))) {
						includeNumber = true;
					} else if (Character.isLetter(newPassword.charAt(i))) {
						includeLetter = true;
					}
				}
				if (!includeNumber || !includeLetter) {
					throw new TempPasswordException(failMessageForNotComplexPassword);
				}
			}
			// Without an encoder the password is stored as typed.
			if (passwordEncoder != null) {
				newPassword = passwordEncoder.encode(newPassword);
			}
			// Because the update query also resets the temporary flag, a later
			// checkTemporaryPassword for this user passes.
			getJdbcTemplate().update(updateUserPasswordQuery, new Object[] {newPassword, userDetails.getUsername()});
			return true;
		}
		return false;
	}
	
	/**
	 * Check if a user login with a temporary password
	 * Query : {@link #selectTemporaryPasswordYnQuery}
	 */
	public void checkTemporaryPassword(UserDetails userDetails) {
		// Any letter case of "Y" blocks the login; null or any other value lets it continue.
		String isTemporaryPassword = getJdbcTemplate().queryForObject(selectTemporaryPasswordYnQuery, String.class, new Object[]{userDetails.getUsername()});
		if (isTemporaryPassword != null && "Y".equals(isTemporaryPassword.toUpperCase())) {
			throw new TempPasswordException(failMessageForTemporaryPassword);
		}
	}
	
	/**
	 * setter
	 */
	public void setInsertLoginFailCountQuery(String insertLoginFailCountQuery) {
		this.insertLoginFailCountQuery = insertLoginFailCountQuery;
	}
	public void setSelectLoginFailCountByUserQuery(String selectLoginFailCountByUserQuery) {
		this.selectLoginFailCountByUserQuery = selectLoginFailCountByUserQuery;
	}
	public void setDeleteLoginFailCountQuery(String deleteLoginFailCountQuery) {
		this.deleteLoginFailCountQuery = deleteLoginFailCountQuery;
	}
	public void setSelectUserSessionQuery(String selectUserSessionQuery) {
		this.selectUserSessionQuery = selectUserSessionQuery;
	}
	public void setUpdateUserSessionQuery(String updateUserSessionQuery) {
		this.updateUserSessionQuery = updateUserSessionQuery;
	}
	public void setInsertUserSessionQuery(String insertUserSessionQuery) {
		this.insertUserSessionQuery = insertUserSessionQuery;
	}
	public void setSelectPasswordModifyDateQuery(
			String selectPasswordModifyDateQuery) {
		this.selectPasswordModifyDateQuery = selectPasswordModifyDateQuery;
	}
	public void setUpdateUserPasswordQuery(String updateUserPasswordQuery) {
		this.updateUserPasswordQuery = updateUserPasswordQuery;
	}
	public void setSelectTemporaryPasswordYnQuery(
			String selectTemporaryPasswordYnQuery) {
		this.selectTemporaryPasswordYnQuery = selectTemporaryPasswordYnQuery;
	}
	/**
	 * Must be set before initDao runs, since initDao rejects a missing manager and reads the
	 * message source accessor from it.
	 */
	public void setAccessDecisionManager(
			JdbcBaseAccessDecisionManager accessDecisionManager) {
		this.accessDecisionManager = accessDecisionManager;
	}
	/**
	 * Each message setter replaces both the lookup code and the fallback template used by its
	 * check.
	 */
	public void setFailMessageForMaxLoginFail(String failMessageForMaxLoginFail) {
		this.failMessageForMaxLoginFail = failMessageForMaxLoginFail;
	}
	public void setFailMessageForOldPassword(String failMessageForOldPassword) {
		this.failMessageForOldPassword = failMessageForOldPassword;
	}
	public void setFailMessageForShortPassword(String failMessageForShortPassword) {
		this.failMessageForShortPassword = failMessageForShortPassword;
	}
	public void setFailMessageForNotComplexPassword(
			String failMessageForNotComplexPassword) {
		this.failMessageForNotComplexPassword = failMessageForNotComplexPassword;
	}
	public void setFailMessageForTemporaryPassword(String failMessageForTemporaryPassword) {
		this.failMessageForTemporaryPassword = failMessageForTemporaryPassword;
	}

	
	
}
