/*
 * Passes every request, cast to its HTTP types, to the serviceControlFilterDelegate bean, which
 * does the session and access checks. init stores the ServletContext, and the first doFilter uses
 * it to fetch the bean, so init must run before any request.
 */
package alrelix.iam.access.handler;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 서비스 접근 제어 Filter. web.xml 에 선언된 filter 가 root web application context에 선언된
 * delegate bean(serviceControlFilterDelegate)을 lookup하여 실제 처리를 위임한다.
 * delegate 는 최초 요청 시 한 번 얻어온다.
 * 
 */
public class ServiceControlFilter implements Filter {

	/**
	 * Stays null until the first request; nothing synchronizes the check and set, so simultaneous
	 * first requests may each fetch the bean.
	 */
	private ServiceControlFilterDelegate serviceControlFilterDelegate;

	private ServletContext servletContext;

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

		prepareFilterDelegate();

		// A request or response that is not HTTP fails this cast with a ClassCastException.
		serviceControlFilterDelegate.doFilter((HttpServletRequest) request, (HttpServletResponse) response, chain);
	}

	private void prepareFilterDelegate() {

		if (serviceControlFilterDelegate == null) {
			WebApplicationContext wac = WebApplicationContextUtils.getWebApplicationContext(servletContext);
			// The bean must be named exactly serviceControlFilterDelegate and be a
			// ServiceControlFilterDelegate, or getBean or the cast throws.
			serviceControlFilterDelegate = (ServiceControlFilterDelegate) wac.getBean("serviceControlFilterDelegate");
		}
	}

	public void init(FilterConfig config) throws ServletException {
		servletContext = config.getServletContext();
	}

	public void destroy() {
		servletContext = null;
		serviceControlFilterDelegate = null;
	}
}
