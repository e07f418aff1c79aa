package alrelix.iam.access.concurrency;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 동시접속 수를 제어하는 Filter 클래스. 
 * 사용자가 JSP 나 기타 리소스에 접속할 때 이 Filter가 적용된다.
 * 
 * <pre>
 * web.xml 에 아래와 같이 등록 
 * 
 * &lt;filter&gt;
 *    &lt;filter-name&gt;concurrencyControlFilter&lt;/filter-name&gt;
 *    &lt;filter-class&gt;alrelix.iam.access.concurrency.ConcurrencyControlFilter&lt;/filter-class&gt;
 * &lt;/filter&gt;
 * &lt;filter-mapping&gt;
 *    &lt;filter-name&gt;concurrencyControlFilter&lt;/filter-name&gt;
 * 	  &lt;url-pattern&gt;/*&lt;/url-pattern&gt;
 * &lt;/filter-mapping&gt;
 * 
 * </pre>
 * 
 */
public class ConcurrencyControlFilter implements Filter {

	protected ConcurrencyControlFilterDelegate concurrencyControlFilterDelegate;

	/** 서블릿 컨텍스트 **/
	protected ServletContext servletContext;

	/**
	 * 동시접속 수를 제어하고 접속 건수에 따라서 처리한다.
	 * <ol>
	 * <li>접속 건수를 제어할 서비스 또는 URL인지 확인한다.</li>
	 * <li>대상이 아니면,  다음 Filter에게 Request와 Response를 넘긴다.</li>
	 * <li>대상이면, Max Count보다 접속 건수가 크면 에러 메시지 처리를, 작으면, 다음 Filter에게 Request와 Response를 넘기고 
	 * 실행이 완료되면 Map에 연결된 카운터를 -1 감소시킨다.</li>
	 * </ol>
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

		prepareFilterDelegate();

		// Lookup happens outside the try, so a failure here skips the finally and no count is
		// released.
		String matchingUrlPattern = concurrencyControlFilterDelegate.getMatchingUrlPattern((HttpServletRequest) request);
		try {
			if (matchingUrlPattern != null) {

				boolean isOk = concurrencyControlFilterDelegate.check((HttpServletRequest) request, matchingUrlPattern);

				if (isOk) {
					chain.doFilter(request, response);
				} else {

					String denyMessage = concurrencyControlFilterDelegate.getAccessDeniedMessage();
					int maxCount = concurrencyControlFilterDelegate.getMaxCount(matchingUrlPattern);

					AccessDeniedException exception = new AccessDeniedException(replaceMaxCountChar(denyMessage, maxCount));

					request.setAttribute("SPRING_SECURITY_403_EXCEPTION", exception);
					concurrencyControlFilterDelegate.getDenyHandler().execute(request, response, exception.getMessage());
				}

			} else {
				chain.doFilter(request, response);
			}
		} catch (IOException e) {
			throw e;
		} catch (ServletException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} finally {
			if (matchingUrlPattern != null) {
				// Release runs for both allowed and denied requests, because check always
				// increments before deciding.
				concurrencyControlFilterDelegate.clear((HttpServletRequest) request);
			}
		}
	}

	/**
	 * 메시지의 '#' 문자를 Max Count 값으로 치환한다. '\#' 은 '#' 문자 그대로 남긴다.
	 */
	private static String replaceMaxCountChar(String denyMessage, int maxCount) {

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < denyMessage.length(); i++) {

			if (denyMessage.charAt(i) == '#') {

				// Only the backslash directly before '#' escapes it; "max \\# is #" with maxCount
				// 5 yields "max # is 5".
				if (i != 0 && denyMessage.charAt(i - 1) == '\\') { // \\#
					builder.deleteCharAt(builder.length() - 1);
					builder.append(denyMessage.charAt(i));

				} else {
					builder.append(maxCount);
				}

			} else {
				builder.append(denyMessage.charAt(i));
			}
		}

		return builder.toString();
	}

	/** 
	 * Filter delegate : web.xml 에 선언된 filter 가 
	 * web app의 root web application context에 선언해놓은 delegate bean을 lookup하여 호출하게 한다.
	 * delegate 는 최초 요청 시 한 번 얻어온다.
	 * 
	 */
	private void prepareFilterDelegate() {
		// Lazy lookup runs on the first request because the root context may not exist when init
		// runs; the unsynchronized check can let two first requests both look it up.
		if (concurrencyControlFilterDelegate == null) {
			WebApplicationContext wac = WebApplicationContextUtils.getWebApplicationContext(servletContext);
			concurrencyControlFilterDelegate = (ConcurrencyControlFilterDelegate) wac.getBean("concurrencyControlFilterDelegate");
		}
	}

	/**
	 * FilterConfig에서 ServletContext를 등록한다.
	 */
	public void init(FilterConfig config) throws ServletException {
		servletContext = config.getServletContext();
	}

	/**
	 * ServletContext와 delegate 를 null 처리한다.
	 */
	public void destroy() {
		servletContext = null;
		concurrencyControlFilterDelegate = null;
	}
}
