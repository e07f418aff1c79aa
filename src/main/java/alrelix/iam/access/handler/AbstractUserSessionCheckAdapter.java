package alrelix.iam.access.handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

/**
 * 사용자 세션 체크 Adapter 추상 클래스.
 * {@link ServiceControlFilterDelegate}에서 사용되는 클래스이다.
 * 
 */
public abstract class AbstractUserSessionCheckAdapter {

	/** LoginPage(최초로그인, Exception 발생 시) **/
	private String loginPage;

	/** Skip URL List **/
	private List<String> skipUrls = new ArrayList<String>();
	/**
	 * Matchers are kept index-aligned with skipUrls; isSkipUrl loops over skipUrls' size but reads
	 * this list.
	 */
	private final List<AntPathRequestMatcher> skipUrlPatterns = new ArrayList<AntPathRequestMatcher>();

	/**
	 * 사용자 세션 만료 여부 체크.
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @param session HttpSession
	 * @return true(만료) / false(유지)
	 * @throws ServletException servlet 관련 exception
	 * @throws IOException IO 관련 exception
	 */
	public abstract boolean isUserSessionExpired(HttpServletRequest request, HttpServletResponse response, HttpSession session) throws ServletException, IOException;

	/**
	 * LoginPage URL 설정.
	 * @param loginPage LoginPage URL(최초로그인)
	 */
	public void setLoginPage(String loginPage) {
		this.loginPage = loginPage;
	}

	/**
	 * LoginPage로 이동(forward).
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @throws ServletException servlet 관련 exception
	 * @throws IOException IO 관련 exception
	 */
	public void forwardToLoginPage(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// loginPage must be set before any expired session is handled.
		request.getRequestDispatcher(loginPage).forward(request, response);
	}

	/**
	 * Skip URL 여부 확인.
	 * @param request HttpServletRequest
	 * @return true(Skip URL) / false(Skip URL 아님)
	 */
	public boolean isSkipUrl(HttpServletRequest request) {

		for (int i = 0; i < skipUrls.size(); i++) {
			// If skipUrls is reassigned without going through setSkipUrls, the sizes differ and
			// this can go out of range.
			if (skipUrlPatterns.get(i).matches(request)) { return true; }
		}

		return false;
	}

	/**
	 * Skip URL 설정.
	 * @param skipUrls Skip URL 리스트
	 */
	public void setSkipUrls(List<String> skipUrls) {

		this.skipUrls = skipUrls;

		for (int i = 0; i < skipUrls.size(); i++) {
			// Matchers are appended, not replaced, so calling the setter twice keeps the old
			// patterns and misaligns indexes.
			skipUrlPatterns.add(new AntPathRequestMatcher(skipUrls.get(i)));
		}
	}
}
