package alrelix.iam.access;

import alrelix.iam.StrictPasswordLoginUserService;
import alrelix.iam.exception.DuplicatedLoginException;
import alrelix.iam.exception.RestrictedIpAddressException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.support.CronSequenceGenerator;
import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.hierarchicalroles.RoleHierarchyImpl;
import org.springframework.security.access.vote.AffirmativeBased;
import org.springframework.security.access.vote.RoleHierarchyVoter;
import org.springframework.security.access.vote.RoleVoter;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.web.FilterInvocation;

/**
 * 자원에 대한 접근 결정을 구현할 수 있는 AccessDecisionManager 클래스
 * 시큐어 리소스, 유예 쿼리문 작성 가능
 * 메시지 Exception 처리 가능
 * 
 * 발생예외
 * 1. AccessDeniedException
 * 1-1. RestrictedIpAddressException : 접속 권한이 부여되지 않은 IP
 * 1-2. DuplicatedLoginException : 중복 로그인 세션으로 인한 접속 불허
 */
public class JdbcBaseAccessDecisionManager extends AffirmativeBased {

private static final Logger LOGGER = LoggerFactory.getLogger(JdbcBaseAccessDecisionManager.class);
	
	protected boolean needExceptionTrace = false;
	
	/*접근제어*/
	protected DataSource dataSource;
	/*접근거부메시지*/
	protected MessageSourceAccessor messageSourceAccessor;
	
	/*거부메세지*/
	protected String denyMessage;
	protected String denyMessageForRestrictedIp = "IP address [{0}] is not allowed to access requested resource : {1}";
	protected String denyMessageForDuplicatedLogin = "Session has expired due to duplicated login.";
	
	
	protected SuspendResourceMetaSource suspendResourceMetaSource;
	protected SecuredResourceMetaSource securedResourceMetaSource;
	protected RestrictedIpAddressMetaSource restrictedIpAddressMetaSource;
	protected AuthDashboardMetaSource authDashboardMetaSource;
	
	protected boolean strictMode = true;
	
	protected String roleHierarchyQuery = "SELECT ROLE_ID, PARENT_ROLE_ID FROM TDT_ROLE WHERE PARENT_ROLE_ID IS NOT NULL";
	protected String securedResourceQuery = "SELECT A.ACTION_URL, A.ACTION_TYPE, RA.ROLE_ID FROM TDT_ROLE_ACTION RA JOIN TDT_ACTION A ON RA.ACTION_ID = A.ACTION_ID ORDER BY A.PRIORITY";
	protected String suspendResourceQuery = "SELECT RES_PATTERN, RES_TYPE, SUSPEND_ROLE, SUSPEND_TYPE, START_DATE, END_DATE, CRON_PATTERN, IGNORE_ROLE, DENY_MESSAGE FROM TDT_SUSPEND_RESOURCE WHERE ENABLED = 'true'";
	protected String viewCommandQuery = "SELECT VIEW_ID, VIEW_ROLE, COMMAND_VALUE FROM TDT_VIEW_ROLE";
	protected String restrictedIpAddressQuery = "SELECT ROLE_ID, IP_SEQ, IP_1, IP_2, IP_3, IP_4, IP_5, USE_YN FROM TDT_ALLOW_IP";
	protected String authDashboardQuery = "SELECT ROLE_ID, DUP_LOGIN_ALLOW_YN, PW_MIN_LENGTH, PW_ENG_NUM_MIX_YN, LOGIN_FAIL_CNT_LIMIT, PW_MODIFY_INTV FROM TDT_AUTH_SETUP";
	protected String viewCommandNames[] = new String[]{"CREATE","READ","UPDATE","DELETE","LIST","EXCEL","PRINT"};
	/**
	 * Static and replaced by every addDefaultVoter call, so it holds the voter list of the most
	 * recently built manager; refresh edits each manager's own list.
	 */
	protected static ArrayList<AccessDecisionVoter< ? extends Object>> decisionVoters ;
	protected static ViewCommandMetaSource viewCommandMetaSource;
	protected RoleHierarchyImpl roleHierarchy;
	protected boolean useHierarchy = false;
	
	public JdbcBaseAccessDecisionManager() {
        // useHierarchy is set after super() because the voter list must exist before the
        // superclass constructor runs.
        super(addDefaultVoter(true));
       	this.useHierarchy =true;
	}
	
	public JdbcBaseAccessDecisionManager(boolean useHierarchy) {
		super(addDefaultVoter(useHierarchy));
       	this.useHierarchy =useHierarchy;
	}
	
	
	/**
	 * DefaultVoter를 추가한다.
	 * @return
	 */
	protected static List<AccessDecisionVoter<? extends Object>> addDefaultVoter(boolean useHierarchy) {
		List<AccessDecisionVoter<? extends Object>> decisionVoters  = new ArrayList<AccessDecisionVoter<? extends Object>>();

		if (useHierarchy) {
	        // Placeholder hierarchy; refresh swaps this voter for one using the hierarchy loaded
	        // from the DB.
	        decisionVoters.add(0, new RoleHierarchyVoter(new RoleHierarchyImpl()));
		} else {
			decisionVoters.add(0, new RoleVoter());
		}
		JdbcBaseAccessDecisionManager.decisionVoters = (ArrayList<AccessDecisionVoter<?>>)decisionVoters;
		return decisionVoters;
	}
	
	/**
	 * With this constructor the static voter list is not set, and useHierarchy stays false unless
	 * a default-constructed instance already set it, so refresh does not touch the given voters.
	 */
	public JdbcBaseAccessDecisionManager(List<AccessDecisionVoter<? extends Object>> decisionVoters) {
		super(decisionVoters);
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		super.afterPropertiesSet();
		// Loads every rule set once all properties, including dataSource and queries, are
		// injected.
		refresh();
	}
	
	/**
	 * DB에서 접근제어 정보와 Role 계층구조를 다시 읽어 들인다.
	 */
	public void refresh() {
		SecuredResourceMetaSource securedResourceMetaSourceTemp = new SecuredResourceMetaSource(dataSource, securedResourceQuery);
		SuspendResourceMetaSource suspendResourceMetaSourceTemp = new SuspendResourceMetaSource(dataSource, suspendResourceQuery);
		ViewCommandMetaSource viewCommandMetaSourceTemp =  new ViewCommandMetaSource(dataSource, viewCommandNames, viewCommandQuery);
		RestrictedIpAddressMetaSource restrictedIpAddressMetaSourceTemp = null;
		AuthDashboardMetaSource authDashboardMetaSourceTemp = null;
		
		// Outside strictMode the IP and dashboard sources are never loaded and keep their old
		// value, possibly null.
		if (strictMode) {
			restrictedIpAddressMetaSourceTemp = new RestrictedIpAddressMetaSource(dataSource, restrictedIpAddressQuery);
			authDashboardMetaSourceTemp = new AuthDashboardMetaSource(dataSource, authDashboardQuery);
		}
		
		if (this.useHierarchy) {
			RoleHierarchyImpl roleHierarchyTemp = new  RoleHierarchyImpl();
			RoleHierarchyMetaSource roleHierarchyMetaSourceTemp = new RoleHierarchyMetaSource(dataSource, roleHierarchyQuery);
			roleHierarchyTemp.setHierarchy(roleHierarchyMetaSourceTemp.getRoleHierarchy());
			this.roleHierarchy = roleHierarchyTemp;
			// 기존 RoleHierarchyVoter를 새 계층구조를 쓰는 Voter로 교체한다.
	        for (int i = 0; i < getDecisionVoters().size(); i++){
	            if (getDecisionVoters().get(i) instanceof RoleHierarchyVoter){
	            	// The new voter takes the old one's place in one step, so a decide running
	            	// meanwhile sees one or the other; only the first RoleHierarchyVoter is replaced.
	            	getDecisionVoters().set(i, new RoleHierarchyVoter(this.roleHierarchy));
	                break;
	            }
	        }
		}
		this.securedResourceMetaSource = securedResourceMetaSourceTemp;
		this.suspendResourceMetaSource = suspendResourceMetaSourceTemp;
		if (strictMode) {
			this.restrictedIpAddressMetaSource = restrictedIpAddressMetaSourceTemp;
			this.authDashboardMetaSource =authDashboardMetaSourceTemp;
		}
		// Static, so the last refreshed instance defines the view commands for all callers.
		viewCommandMetaSource = viewCommandMetaSourceTemp;
	}
	
	/**
	 * 요청에 대한 접근 여부를 결정한다.<br>
	 * 1. strictMode에서 URL 요청이면 허용 IP와 중복 로그인을 확인한다.<br>
	 * 2. 유예정책테이블 TDT_SUSPEND_RESOURCE에 패턴이 일치한 유예이력이 있으면 기간 또는 cron 표현식으로 유예 여부를 확인한다.<br>
	 * 3. DB에 등록된 시큐어 리소스가 있으면 그 설정으로, 없으면 XML 설정으로 평가한다.
	 */
	@Override
	public void decide(Authentication authentication, Object object, Collection<ConfigAttribute> configAttributes) throws AccessDeniedException {
		// decisionType names the stage that was running when access was denied; it is only used in
		// the trace log.
		String decisionType = "xml-base-pattern"; // Default value is url pattern configured in XML.
		
		try {
			Collection<? extends GrantedAuthority> loginAuthorities = null; 
		
			if (useHierarchy) {
				// Expands the user's roles through the hierarchy so IP, dashboard and suspend
				// checks see inherited roles too.
				loginAuthorities = this.roleHierarchy.getReachableGrantedAuthorities(authentication.getAuthorities());
			} else {
				loginAuthorities = authentication.getAuthorities();
			}
			
			if (strictMode) {
				if (object instanceof FilterInvocation) {
					FilterInvocation filterInvocation = (FilterInvocation) object;
					HttpServletRequest request = filterInvocation.getRequest();
		
					decisionType = "restricted-ip-address";
					String userIp = request.getRemoteAddr();
					// Only FilterInvocation requests are IP-checked; method invocations skip both
					// strict checks.
					if (!restrictedIpAddressMetaSource.isAllowed(userIp, loginAuthorities)) {
						if (messageSourceAccessor != null) {
							// The message property is used as the message key; an empty resolved
							// message falls through to the raw text.
							String message = messageSourceAccessor.getMessage(denyMessageForRestrictedIp, new Object[] {userIp, filterInvocation.getRequestUrl()}, "");
		
							if (!message.trim().equals("")) {
								throw new RestrictedIpAddressException(message);
							}
						}
						
						// Fallback formatting: {0} is the client IP and {1} the request URL, both
						// put in as plain text.
						throw new RestrictedIpAddressException(denyMessageForRestrictedIp.replace("{0}", userIp).replace("{1}", filterInvocation.getRequestUrl()));
					}
					
					decisionType = "duplicated-login";
					checkDuplicatedLogin(request, authentication, loginAuthorities);
				}
			}
						
			// 유예 대상 자원인지 먼저 확인한다.
			List<SuspendConfig> suspendAttributes = (List<SuspendConfig>) suspendResourceMetaSource.getAttributes(object);
		
			if (suspendAttributes != null) {
				decisionType = "time-suspend";
				decideSuppend(loginAuthorities, suspendAttributes, new Date(System.currentTimeMillis()));
			}
		
			Collection<ConfigAttribute> finalConfigAttributes = configAttributes;
		
			List<ConfigAttribute> attributes = (List<ConfigAttribute>) securedResourceMetaSource.getAttributes(object);
		
			// Reset because the suspend stage may have changed the label without denying.
			decisionType = "xml-base-pattern"; // configured in XML
			// 시큐어 리소스테이블에 있으면 그걸로 안되면 설정한대로
			if (attributes != null) {
				decisionType = "db-base-pattern"; // configured in DB
				finalConfigAttributes = attributes;
			}
		
			try {
				// AffirmativeBased: one granting voter is enough.
				super.decide(authentication, object, finalConfigAttributes);
			} catch (AccessDeniedException e) {
				if (denyMessage != null ) {
					if (messageSourceAccessor != null) {
						String message = messageSourceAccessor.getMessage(denyMessage, "");
		
						if (!message.trim().equals("")) {
							throw new AccessDeniedException(message);
						}
					}
		
					throw new AccessDeniedException(denyMessage);
				}
		
				// 여기까지 오면 전부다 접근이 불가능한 것이다.
				throw e;
			}
		} catch (AccessDeniedException e) {
			if (needExceptionTrace) {
				printExceptionTrace(decisionType, object);
			}
			
			// Logging happens here so every denial path, including the specific exceptions, is
			// traced once.
			throw e;
		}
	}
	
	private void checkDuplicatedLogin(HttpServletRequest request, Authentication authentication, Collection<? extends GrantedAuthority> loginAuthorities) {
		boolean dupLoginCheckEnabled = false;
		
		// Checking is enabled only if every role has a setup row with dup-login set; one role
		// without it turns checking off. An empty authority list also leaves it off.
		for (GrantedAuthority auth : loginAuthorities) {
			/*
			 * 여기서 인증된 Role을 확인하여 중복 로그인 체크 여부 판단.
			 */	
			AuthDashboardItem item  = this.authDashboardMetaSource.getAuthDashboardItem(auth.getAuthority());
			
			if (item != null && item.isDupLoginEnabled()) {
				dupLoginCheckEnabled = true;
			} else {
				dupLoginCheckEnabled = false;
				
				break;
			}
		}
		
		if (!dupLoginCheckEnabled) {
			return;
		}
		
		String userId = authentication.getName();
		// getSession() creates a session if none exists, so the id is always available.
		String sessionId = request.getSession().getId();
		
		// 중복 로그인 체크 대상인 경우
		int count = selectLoginSessionCount("SELECT COUNT(*) FROM TDT_CURR_SESS WHERE USER_ID=? AND SESS_ID=?", userId, sessionId);
		
		if (count == 0) { // Login session id and request session id did not match.
			// 로그인은 성공했지만 세션 ID가 아직 기록되지 않은 경우 현재 세션 ID로 갱신한다.
			count = selectLoginSessionCount("SELECT COUNT(*) FROM TDT_CURR_SESS WHERE USER_ID=? AND SESS_ID=?", userId, StrictPasswordLoginUserService.DUP_LOGIN_CHECK_INIT_SESSION_ID);
			if (count == 1) {
				updateLoginSessionId("UPDATE TDT_CURR_SESS SET SESS_ID=? WHERE USER_ID=?", sessionId, userId);
			} else {
				// Make servlet session expired
				SecurityContextHolder.clearContext();
				
				if (messageSourceAccessor != null) {
					String message = messageSourceAccessor.getMessage(denyMessageForDuplicatedLogin, "");

					if (!message.trim().equals("")) {
						throw new DuplicatedLoginException(message);
					}
				}
				
				throw new DuplicatedLoginException(denyMessageForDuplicatedLogin);
			}
		}
	}
	
	protected int selectLoginSessionCount(String query, String userId, String sessionId) {
		// Uses a new JdbcTemplate per call; assumes COUNT(*) returns a non-null integer.
		return new JdbcTemplate(dataSource).queryForObject(query, Integer.class, new Object[] { userId, sessionId });
	}
	
	protected int updateLoginSessionId(String query, String sessionId, String userId) {
		return new JdbcTemplate(dataSource).update(query, new Object[] { sessionId, userId });
	}
	
	protected void printExceptionTrace(String decisionType, Object object) {
		// The context is empty after a duplicated login has cleared it; only User principals are
		// logged.
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		Object principal = authentication != null ? authentication.getPrincipal() : null;
		
		if (principal instanceof User) {
			User user = (User)principal;
			String message = "Access is denied" +
								"\n  Deny cause [type : " + decisionType + "] [" + object + "]" +
								"\n  Login info [user id : " + user.getUsername() + "] [user role : " + user.getAuthorities() + "]";

			LOGGER.error(message);
		}

	}

	/**
	 * 기간, 크론 표현식으로 작성된 시간을 확인하여 유예처리한다
	 * 
	 * @param loginAuthorities
	 * @param suspendAttributes
	 * @param now
	 */
	protected void decideSuppend(Collection<? extends GrantedAuthority> loginAuthorities, List<SuspendConfig> suspendAttributes, Date now) {
		for (int i = 0; i < suspendAttributes.size(); i++) {
			SuspendConfig attributes = suspendAttributes.get(i);
		
			if (attributes.getSuspendType().equals("DURATION")) { // '기간' 으로 등록된 이력은 
				Date startDate = attributes.getStartDate();
				Date endDate = attributes.getEndDate();
			
				// Bounds are exclusive: a request exactly at start or end is not suspended. A null
				// date would throw NullPointerException.
				if (now.after(startDate) && now.before(endDate)) {
					checkIsSuppendDenyRole(loginAuthorities, attributes);
				}
			} else if (attributes.getSuspendType().equals("CRON")) {
				String cronPattern = attributes.getCronPattern();
				// The pattern is parsed on every request; an invalid expression throws
				// IllegalArgumentException.
				CronSequenceGenerator cron = new CronSequenceGenerator(cronPattern);
				boolean isMatch = isCronPatternMatch(cron, now);
		
				if (isMatch) {
					checkIsSuppendDenyRole(loginAuthorities, attributes);
				}
			}
		}
	}

	
	/**
	 * 요청자의 Role이 유예 대상 Role이면 접근을 거부한다.
	 * ignoreRole 목록의 Role을 함께 가진 경우에는 거부하지 않으며, ROLE_ANONYMOUS는 항상 거부한다.
	 * 
	 * @param loginAuthorities 지연요청자
	 * @param suspendAttributes 지연처리Config
	 */
	protected void checkIsSuppendDenyRole(Collection<? extends GrantedAuthority> loginAuthorities, SuspendConfig suspendAttributes) {
		List<String> loginAuthoritiesStringList = new ArrayList<String>();
		
		for (GrantedAuthority loginAuthority : loginAuthorities) {
			// 인증된 role목록중에 ROLE_ANONYMOUS와 같다면 비정상 접근으로 처리한다
			if (loginAuthority.getAuthority().equals("ROLE_ANONYMOUS")) {
				// Anonymous users are denied during any active suspension before role matching.
				throwAccessDeniedException(suspendAttributes);
			}
			loginAuthoritiesStringList.add(loginAuthority.getAuthority());
		}
		
		for (String loginAuthorityStringType : loginAuthoritiesStringList ) {
			// indexOf on the suspend role list needs an exact, case-sensitive string match.
			if (suspendAttributes.getAttribute().indexOf(loginAuthorityStringType) == -1) {
				continue;
			}
			
			// 아래 로직은 유예권한 Role이면  확인하도록 함
			if (suspendAttributes.getIgnoreRole().size() > 0) {
				boolean isIgnore = false;
				for (int i = 0; i < suspendAttributes.getIgnoreRole().size(); i++) {
					// 인증된 role목록에 ignoreRole목록에 포함되어있다면  처리
					if (loginAuthoritiesStringList.contains(suspendAttributes.getIgnoreRole().get(i))) {
						isIgnore = true;
						break;
					}
				}
				
				// ignoreRole 설정된 권한이 있다면 유예 예외처리로 설정되어있으므로 체크하지 않는다.
				if (isIgnore) {
					continue;
				}
			}
			
			// 위 if문 처리에서 ignoreRole Role에 해당 되지 않다면 유예시간중 처리가 되지 않음을 알리도록 예외처리 한다
			throwAccessDeniedException(suspendAttributes);
		}
	}
	private void throwAccessDeniedException(SuspendConfig suspendAttributes) {
		if (messageSourceAccessor != null) {
			String message = messageSourceAccessor.getMessage(suspendAttributes.getDenyMessage(), "");
			if (!message.trim().equals("")) {
				throw new AccessDeniedException(message);
			}
		}
		
		// The deny message doubles as message key and fallback text.
		throw new AccessDeniedException(suspendAttributes.getDenyMessage());
	}
	
	/**
	 * cron에 해당하는 Suppend 여부 파악
	 * 
	 * @param cron
	 * @param now
	 * @return
	 */
	protected boolean isCronPatternMatch(CronSequenceGenerator cron, Date now) {
		// next() returns the first match strictly after now. Compared in whole seconds, a match
		// means now falls in the second just before a fire time, e.g. 09:59:59 for a pattern
		// firing at 10:00:00, so the suspension only covers that one second per occurrence.
		long nextMatchTime = (cron.next(now).getTime() / 1000);
		long nowTime = now.getTime() / 1000;
		return (nowTime + 1) == nextMatchTime; //1초 유예먼저 주고 확인한다.
	}
	
	
	/* Set / Get */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void setSecuredResourceQuery(String securedResourceQuery) {
		this.securedResourceQuery = securedResourceQuery;
	}

	public void setSuspendResourceQuery(String suspendResourceQuery) {
		this.suspendResourceQuery = suspendResourceQuery;
	}
	
	public void setViewCommandQuery(String viewCommandQuery) {
		this.viewCommandQuery = viewCommandQuery;
	}

	public void setRoleHierarchyQuery(String roleHierarchyQuery) {
		this.roleHierarchyQuery = roleHierarchyQuery;
	}
	
	public void setRestrictedIpAddressQuery(String restrictedIpAddressQuery) {
		this.restrictedIpAddressQuery = restrictedIpAddressQuery;
	}
	
	public void setAuthDashboardQuery(String authDashboardQuery) {
		this.authDashboardQuery = authDashboardQuery;
	}
	
	public void setViewCommandNames(String[] viewCommandNames) {
		this.viewCommandNames = viewCommandNames;
	}

	public void setNeedExceptionTrace(boolean needExceptionTrace) {
		this.needExceptionTrace = needExceptionTrace;
	}

	public void setMessageSourceAccessor(MessageSourceAccessor messageSourceAccessor) {
		this.messageSourceAccessor = messageSourceAccessor;
	}

	public MessageSourceAccessor getMessageSourceAccessor() {
		return messageSourceAccessor;
	}

	public void setDenyMessage(String denyMessage) {
		this.denyMessage = denyMessage;
	}

	public void setDenyMessageForRestrictedIp(String denyMessageForRestrictedIp) {
		this.denyMessageForRestrictedIp = denyMessageForRestrictedIp;
	}

	public void setDenyMessageForDuplicatedLogin(String denyMessageForDuplicatedLogin) {
		this.denyMessageForDuplicatedLogin = denyMessageForDuplicatedLogin;
	}

	public static ViewCommandMetaSource getViewCommandMetaSource() {
		return viewCommandMetaSource;
	}

	public AuthDashboardMetaSource getAuthDashboardMetaSource() {
		return authDashboardMetaSource;
	}

	public void setStrictMode(boolean strictMode) {
		this.strictMode = strictMode;
	}
}
