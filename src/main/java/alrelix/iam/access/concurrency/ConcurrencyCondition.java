package alrelix.iam.access.concurrency;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

/**
 * 동시접속 제어 조건을 확인하여 인증여부를 판단하는 클래스.
 * 
 */
public class ConcurrencyCondition implements InitializingBean {

	/** 서비스 아이디 & 접속된 요청 수 **/
	private static Map<String, Integer> map = new LinkedHashMap<String, Integer>();

	/** 동시접속 제어 대상 URL 패턴 목록 **/
	protected List<String> serviceIdList = new ArrayList<String>();

	/** 동시접속 제어 Max Count **/
	protected Map<String, Integer> maxCountMap = new HashMap<String, Integer>();

	/** DataSource **/
	protected DataSource dataSource;

	/** 동시접속 제어 대상을 가져오는 Query **/
	protected String targetListQuery = "SELECT RES_PATTERN, MAX_COUNT FROM TDT_CONCURRENCY_RESOURCE";

	/**
	 * Bean 등록시  {@link #refresh()} 호출하여  제어 대상을 도출하여 List에 담는다.
	 * 
	 */
	public void afterPropertiesSet() throws Exception {
		refresh();
	}

	/**
	 * 대상을 다시 로드하여  제어 조건 리스트를 갱신한다.
	 */
	public void refresh() {

		List<String> tempServiceIdList = new ArrayList<String>();
		Map<String, Integer> tempMaxCountMap = new HashMap<String, Integer>();
		// Every column value must be non-null and RES_PATTERN must be a String; a null cell throws
		// IllegalStateException and stops the whole reload.
		List list = new NamedParameterJdbcTemplate(dataSource).query(targetListQuery, new HashMap<String, Object>(), new ColumnMapRowMapper());

		for (int i = 0; i < list.size(); i++) {
			Map row = (Map) list.get(i);
			String[] columns = new String[] { "RES_PATTERN", "MAX_COUNT" };

			for (int j = 0; j < columns.length; j++) {
				if (row.get(columns[j]) == null) {
					throw new IllegalStateException("[" + this.getClass().getSimpleName() + "] There's no '" + columns[j] + "' column in targetListQuery.");
				}
			}

			String urlPattern = (String) row.get("RES_PATTERN");
			tempServiceIdList.add(urlPattern);
			if (row.get("MAX_COUNT") instanceof Number) {
				tempMaxCountMap.put(urlPattern, ((Number) row.get("MAX_COUNT")).intValue());
			} else {
				// MAX_COUNT comes back as a Number (Integer, Long, BigDecimal) or as a String,
				// depending on the column type.
				tempMaxCountMap.put(urlPattern, Integer.parseInt((String) row.get("MAX_COUNT")));
			}
		}

		// Both lists are built in temporaries and swapped in at the end, so a failed query or bad
		// row leaves the previous targets in place.
		serviceIdList = tempServiceIdList;
		maxCountMap = tempMaxCountMap;
	}

	/**
	 * URL Pattern가 대상 List에 있는지 매칭되는 resource/pattern 확인한다.
	 * 
	 * @param request 요청값
	 * @return  URL Pattern
	 */
	public String getMatchingUrlPattern(HttpServletRequest request) {
		for (int i = 0; i < serviceIdList.size(); i++) {
			// Patterns are tried in query order and the first match wins, so a broad pattern
			// listed before a narrower one hides the narrower one's MAX_COUNT.
			if (new AntPathRequestMatcher(serviceIdList.get(i)).matches(request)) {
				return serviceIdList.get(i);
			}
		}

		return null;
	}

	/**
	 * URL Pattern, Max Count 값을 확인하여 접속 여부를 판단.
	 * 
	 * @param serviceId 서비스 아이디
	 * @param matchingUrlPattern 요청 URL 패턴
	 * @return true / false 요청값
	 */
	public boolean check(String serviceId, String matchingUrlPattern) {

		int currentRequestCount = start(serviceId, matchingUrlPattern);
		// Unboxing throws NullPointerException if the pattern was dropped by a refresh between
		// matching and checking.
		int maxCount = maxCountMap.get(matchingUrlPattern);

		// Start has already counted this request, so with maxCount 3 the third concurrent call
		// sees 3 and passes and the fourth sees 4 and is denied.
		if (currentRequestCount <= maxCount)
			return true;
		else
			return false;
	}

	/**
	 * Max Count 반환.
	 * 
	 * @param matchingUrlPattern 요청 URL 패턴
	 * @return Max Count
	 */
	public int getMaxCount(String matchingUrlPattern) {
		return maxCountMap.get(matchingUrlPattern);
	}

	/**
	 * 서비스 아이디에 연결된 현재 요청된 건수를 하나 증가시킨다.
	 * 
	 * @param serviceId 서비스 아이디
	 * @param matchingUrlPattern 요청 URL 패턴
	 * @return Map에 등록된 현재 요청된 건수
	 */
	public int start(String serviceId, String matchingUrlPattern) {

		int currentRequestCount = 1;

		// The map is shared by every request, so the count is read and written under its lock.
		synchronized (map) {
			Integer value = map.get(serviceId);
			if (value != null) {
				currentRequestCount = value.intValue();
				currentRequestCount++;
			}

			map.put(serviceId, currentRequestCount);
		}

		return currentRequestCount;
	}

	/**
	 * 서비스 아이디에 매핑되어 있는 현재 요청된 건수를 하나 감소시킨다.
	 * 
	 * @param serviceId 서비스 아이디
	 */
	public void afterCheck(String serviceId) {
		synchronized (map) {
			Integer value = map.get(serviceId);
			if (value != null) {
				// Decrements run even for requests that were denied, which matches start counting
				// every attempt.
				map.put(serviceId, value.intValue() - 1);
			}
		}
	}

	/**
	 * 서비스 아이디에 해당하는 요청 커넥션 수를 반환
	 * 
	 * @param serviceId 서비스 아이디
	 * @return 요청 커넥션 수
	 */
	public int getCurrentRequestCount(String serviceId) {
		// A service id never seen returns -1, not 0.
		int currentRequestCount = -1;

		Integer value = map.get(serviceId);
		if (value != null) {
			currentRequestCount = value.intValue();
		}

		return currentRequestCount;
	}

	/**
	 * 동시접속 제어 대상을 가져오는  Query을 수정한다.
	 * 
	 * @param targetListQuery 동시접속 제어 대상 조회 쿼리
	 */
	public void setTargetListQuery(String targetListQuery) {
		this.targetListQuery = targetListQuery;
	}

	/**
	 * DataSource를 주입한다.
	 * 
	 * @param dataSource 사용할 DataSource
	 */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}
}
