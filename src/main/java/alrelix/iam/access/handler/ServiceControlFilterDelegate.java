package alrelix.iam.access.handler;

import alrelix.iam.access.JdbcBaseAccessDecisionManager;
import alrelix.iam.context.JdbcBaseSecurityContextHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.FilterInvocation;

/**
 * Service Control Filter의 Delegate.
 * 
 * <pre>
 * web.xml 에 아래와 같이 등록(이후 매핑되어야 하는 Filter는 뒤에 위치해야 함) 
 * 
 * &lt;filter&gt;
 *    &lt;filter-name&gt;ServiceControlFilter&lt;/filter-name&gt;
 *    &lt;filter-class&gt;alrelix.iam.access.handler.ServiceControlFilter&lt;/filter-class&gt;
 * &lt;/filter&gt;
 * &lt;filter-mapping&gt;
 *    &lt;filter-name&gt;ServiceControlFilter&lt;/filter-name&gt;
 * 	 &lt;url-pattern&gt;/*&lt;/url-pattern&gt;
 * &lt;/filter-mapping&gt;
 * 
 * </pre>
 * 
 */
public class ServiceControlFilterDelegate {

	/** Login Handler Adapter(Session Check Adapter) **/
	protected AbstractUserSessionCheckAdapter loginHandler;

	/** AccessDecisionManager **/
	protected JdbcBaseAccessDecisionManager accessDecisionManager;

	/** AccessDeniedHandler **/
	protected ServiceDenyHandler denyHandler = new ServiceDenyHandler();

	/**
	 * LoginHandlerAdapter 등록.
	 * @param loginHandler AbstractUserSessionCheckAdapter
	 */
	public void setLoginHandler(AbstractUserSessionCheckAdapter loginHandler) {
		this.loginHandler = loginHandler;
	}

	/**
	 * AccessDecisionManager 등록.
	 * @param accessDecisionManager JdbcBaseAccessDecisionManager
	 */
	public void setAccessDecisionManager(JdbcBaseAccessDecisionManager accessDecisionManager) {
		this.accessDecisionManager = accessDecisionManager;
	}

	/**
	 * DenyHandler 등록.
	 * @param denyHandler ServiceDenyHandler
	 */
	public void setDenyHandler(ServiceDenyHandler denyHandler) {
		this.denyHandler = denyHandler;
	}

	/**
	 * 필터링을 수행.
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @param chain FilterChain
	 * @throws IOException IO 관련 exception
	 * @throws ServletException servlet 관련 exception
	 */
	public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {

		if (loginHandler != null) {
			// Log In/Out 상태 체크.
			if (!loginHandler.isSkipUrl(request)) {
				// Calling getSession creates a session when none exists, so every checked request
				// ends up with one.
				boolean isExpired = loginHandler.isUserSessionExpired(request, response, request.getSession());
				Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

				// 세션 만료시, LoginPage로 forward.
				if (isExpired) {
					loginHandler.forwardToLoginPage(request, response);
					return;
				}
				// 인증객체가 없으면 Exception 발생
				else {
					// A non-expired session must have left an Authentication in the context;
					// otherwise it is a configuration error.
					if (authentication == null) { throw new IllegalStateException(loginHandler.getClass() + " must invoke " + JdbcBaseSecurityContextHolder.class.getSimpleName() + ".setAuthenticatedUser() method."); }
				}
			}
		}

		// 인증객체 얻어오기.
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

		// 객체가 없는 경우 생성
		if (authentication == null) {
			List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
			authorities.add(new SimpleGrantedAuthority("ROLE_ANONYMOUS"));

			// With no login handler, or on skip URLs, an anonymous token is installed so that
			// decide always receives a non-null authentication.
			authentication = new AnonymousAuthenticationToken("anonymous", new Object(), authorities);
			SecurityContextHolder.getContext().setAuthentication(authentication);
		}

		// Authenticated filter invocation.
		FilterInvocation filterInvocation = new FilterInvocation(request, response, chain);

		// ROLE_ANONYMOUS Config 속성을 생성한다.
		List<ConfigAttribute> configAttributes = new ArrayList<ConfigAttribute>();
		// The only config attribute passed is ROLE_ANONYMOUS; any real per-resource rules must
		// come from the decision manager itself.
		configAttributes.add(new SecurityConfig("ROLE_ANONYMOUS"));

		try {
			// Authentication/Authorization.
			accessDecisionManager.decide(authentication, filterInvocation, configAttributes);
			// chain.doFilter is inside the try, so an AccessDeniedException thrown further down
			// the chain is also turned into a deny response.
			chain.doFilter(request, response);
		} catch (AccessDeniedException e) {
			request.setAttribute("SPRING_SECURITY_403_EXCEPTION", e);
			denyHandler.execute(request, response, e.getMessage());
		}
	}
}
