package alrelix.iam.access;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.aop.framework.ReflectiveMethodInvocation;
import org.springframework.security.web.FilterInvocation;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.util.AntPathMatcher;

/**
 * Shared lookup for URL and method rules. Entries are checked in list order and the first match
 * wins, so subclasses must fill the lists in priority order.
 */
public class BaseMetaSource {
	protected List urlMetaSource = new ArrayList();
	protected List methodMetaSource = new ArrayList();
	protected Map metaSourceMap = new HashMap();
	protected AntPathMatcher antPathMatcher = new AntPathMatcher();
	
	/**
	 * 등록된 URL 또는 메소드 패턴 중 요청과 일치하는 첫 번째 패턴의 자원 정보를 반환한다.
	 * 일치하는 패턴이 없으면 null을 반환한다.
	 * 
	 * @param object request를 보내 온 resource object (URL 또는 메소드)
	 * @return 일치하는 패턴의 자원 정보, 없으면 null
	 */
	public Collection<?> getAttributes(Object object) {
		if (object instanceof FilterInvocation) {
			HttpServletRequest request = ((FilterInvocation)object).getRequest();
			for (int i =0;i < urlMetaSource.size(); i++) {
				RequestMatcher matcher = (RequestMatcher)urlMetaSource.get(i);
				// metaSourceMap is keyed by the matcher object itself, so the same instance must
				// be stored in both the list and the map.
				if(matcher.matches(request)) {
					return (Collection)metaSourceMap.get(matcher);
				}
			}
		} else if (object instanceof ReflectiveMethodInvocation) {
			Method targetMethod = ((ReflectiveMethodInvocation)object).getMethod();
			// Signature is "fully.qualified.Class.method" with no parameters, so overloads share
			// one rule.
			String signature = targetMethod.getDeclaringClass().getName()+"."+targetMethod.getName();
			for (int i=0;i<methodMetaSource.size(); i++ ) {
				if (antPathMatcher.match((String)methodMetaSource.get(i), signature)) {
					return (Collection)metaSourceMap.get(methodMetaSource.get(i));
				}
			}
		}
		
		// Also returned for any other object type, or when the lists are empty.
		return null;
	}
}
