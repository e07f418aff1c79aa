package alrelix.iam.access.concurrency;

import alrelix.iam.access.handler.ServiceDenyHandler;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.support.MessageSourceAccessor;

/**
 * 동시접속 제어 Filter의 Delegate로 실질적인 필터의 역할을 수행한다.
 * 
 */
public class ConcurrencyControlFilterDelegate {

	/** 접속 제어 시 에러 메시지 **/
	protected String denyMessage = "Access Denied.";

	/** MessageSourceAccessor **/
	protected MessageSourceAccessor messageSourceAccessor;

	/** Deny Handler **/
	protected ServiceDenyHandler denyHandler = new ServiceDenyHandler();

	/** Concurrency Access 조건, Bean injection **/
	protected ConcurrencyCondition concurrencyCondition;

	/**
	 * URL Pattern이 대상 List에 있는지 매칭되는 resource/pattern 확인한다.
	 * 
	 * @param request 요청값
	 * @return  URL Pattern
	 */
	public String getMatchingUrlPattern(HttpServletRequest request) {
		return concurrencyCondition.getMatchingUrlPattern(request);
	}

	/**
	 * URL Pattern, Max Count 값을 확인하여 접속 여부를 판단.
	 * 
	 * @param request 요청값
	 * @param matchingUrlPattern 요청 URL 패턴
	 * @return true / false 요청값
	 */
	public boolean check(HttpServletRequest request, String matchingUrlPattern) {
		// The servlet path, not the matched pattern, is the service id, so distinct paths under
		// one pattern are counted separately against the same MAX_COUNT.
		return concurrencyCondition.check(request.getServletPath(), matchingUrlPattern);
	}

	/**
	 * Max Count 반환.
	 * 
	 * @param matchingUrlPattern 요청 URL 패턴
	 * @return Max Count
	 */
	public int getMaxCount(String matchingUrlPattern) {
		return concurrencyCondition.getMaxCount(matchingUrlPattern);
	}

	/**
	 * 요청 처리 후 서비스 아이디의 요청 건수를 하나 감소시킨다.
	 * 
	 * @param request 요청값
	 */
	public void clear(HttpServletRequest request) {
		concurrencyCondition.afterCheck(request.getServletPath());
	}

	/**
	 * 접속이 허가되지 않은 경우  에러 메시지를 반환한다.
	 * 
	 * @return 출력할 메시지
	 */
	public String getAccessDeniedMessage() {
		if (messageSourceAccessor != null) {
			// denyMessage is first treated as a message code; if the resolved text is blank, the
			// raw denyMessage is shown instead.
			String message = messageSourceAccessor.getMessage(denyMessage, "");
			if (!message.trim().equals("")) {
				return message;
			}
		}
		return denyMessage;
	}

	/**
	 *  접속이 허가되지 않은 경우 화면에 출력할 메시지를 등록.
	 * 
	 * @param denyMessage 출력할 메시지 또는 메시지 코드
	 */
	public void setDenyMessage(String denyMessage) {
		this.denyMessage = denyMessage;
	}

	/**
	 * MessageSourceAccessor를 등록.
	 * 
	 * @param messageSourceAccessor 사용할 MessageSourceAccessor
	 */
	public void setMessageSourceAccessor(MessageSourceAccessor messageSourceAccessor) {
		this.messageSourceAccessor = messageSourceAccessor;
	}

	/**
	 * DenyHandler를 반환.
	 */
	public ServiceDenyHandler getDenyHandler() {
		return denyHandler;
	}

	/**
	 * DenyHandler를 등록.
	 * 
	 * @param denyHandler 사용할 DenyHandler
	 */
	public void setDenyHandler(ServiceDenyHandler denyHandler) {
		this.denyHandler = denyHandler;
	}

	/**
	 * Concurrency Condition을 등록.
	 * 
	 * @param concurrencyCondition 사용할 ConcurrencyCondition
	 */
	public void setConcurrencyCondition(ConcurrencyCondition concurrencyCondition) {
		this.concurrencyCondition = concurrencyCondition;
	}

}
