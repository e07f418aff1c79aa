package alrelix.iam.access.handler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * 접근 권한이 없는 것으로 판단될 때 호출되는 클래스.
 * 
 */
public class ServiceDenyHandler {

	/** 화면에 출력할 JSP Path **/
	private String jspPath;

	/** 문자열 인코딩 값 **/
	private String charset = "UTF-8";

	/**
	 * JSP Path가 존재하면 응답 화면, 없으면 메시지 출력.
	 * @param request ServletRequest
	 * @param response ServletResponse
	 * @param message 메시지
	 * @throws ServletException servlet 관련 exception
	 * @throws IOException IO 관련 exception
	 */
	public void execute(ServletRequest request, ServletResponse response, String message) throws ServletException, IOException {

		if (jspPath != null) {
			// When jspPath is set, the message is not written; the forward target must render it
			// from request state.
			request.getRequestDispatcher(jspPath).forward(request, response);

		} else {
			response.setContentType("text/html; charset=" + charset);
			response.setCharacterEncoding(charset);
			// The message is written as-is into text/html, so the response shows whatever the deny
			// message contains.
			response.getWriter().write(message);
		}
	}

	/**
	 * 화면에 출력할 경로를 등록한다.
	 * @param jspPath 화면에 출력할 JSP 명
	 */
	public void setJspPath(String jspPath) {
		this.jspPath = jspPath;
	}

	/**
	 * 적용할 문자열을 등록한다.(기본 UTF-8)
	 * @param charset 적용할 Charset
	 */
	public void setCharset(String charset) {
		this.charset = charset;
	}
}
