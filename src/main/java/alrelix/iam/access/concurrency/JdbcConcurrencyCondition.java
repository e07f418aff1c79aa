package alrelix.iam.access.concurrency;

import java.util.HashMap;
import java.util.Map;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * JDBC Connection을 사용한 동시접속 사용자 수 제어 조건을 확인하여 인증여부를 판단하는 클래스.
 * 
 */
public class JdbcConcurrencyCondition extends ConcurrencyCondition {

	/** Select Query **/
	protected String selectQuery = "SELECT REQUEST_COUNT FROM TDT_CONCURRENCY WHERE SERVICE_ID = :SERVICE_ID";

	/** Insert Query **/
	protected String insertQuery = "INSERT INTO TDT_CONCURRENCY(SERVICE_ID, RES_PATTERN, REQUEST_COUNT) VALUES (:SERVICE_ID, :RES_PATTERN, :REQUEST_COUNT)";

	/** Increase Query **/
	protected String increaseQuery = "UPDATE TDT_CONCURRENCY SET REQUEST_COUNT = REQUEST_COUNT + 1 WHERE SERVICE_ID = :SERVICE_ID";

	/** Decrease Query **/
	protected String decreaseQuery = "UPDATE TDT_CONCURRENCY SET REQUEST_COUNT = REQUEST_COUNT - 1 WHERE SERVICE_ID = :SERVICE_ID";

	/**
	 * {@link #getCurrentRequestCount(String)} 를 통해서 얻은 요청 건수에 기반하여 1 증가시킨다.
	 * 
	 * @param serviceId 서비스 아이디
	 * @param matchingUrlPattern 요청 URL 패턴
	 * @return 증가된 요청 건수
	 */
	@Override
	public int start(final String serviceId, final String matchingUrlPattern) {
		// One transaction: the row that the increase locks holds other requests until this one has
		// read back its own count.
		return new TransactionTemplate(new DataSourceTransactionManager(dataSource)).execute(new TransactionCallback<Integer>() {
			public Integer doInTransaction(TransactionStatus status) {
				int currentRequestCount = getCurrentRequestCount(serviceId);
				Map<String, Object> input = new HashMap<String, Object>();
				input.put("SERVICE_ID", serviceId);

				// MIN_VALUE marks a missing row; of two first requests arriving together, the key
				// on SERVICE_ID lets one insert it and the other increases it.
				if (currentRequestCount == Integer.MIN_VALUE) {

					currentRequestCount = 1;

					input.put("RES_PATTERN", matchingUrlPattern);
					input.put("REQUEST_COUNT", currentRequestCount);

					try {
						new NamedParameterJdbcTemplate(dataSource).update(insertQuery, input);
						return currentRequestCount;
					} catch (DuplicateKeyException e) {
						// The other first request has inserted the row: this one increases it below.
					}
				}

				new NamedParameterJdbcTemplate(dataSource).update(increaseQuery, input);

				return getCurrentRequestCount(serviceId);
			}
		});
	}

	/**
	 * 서비스 아이디에 매핑되어 있는 현재 요청된 건수를 하나 감소시킨다. 
	 * 처리할 로우가 존재하지 않더라도 에러가 발생하지 않으므로 위와 같이 처리
	 * 
	 * @param serviceId 서비스 아이디
	 */
	@Override
	public void afterCheck(String serviceId) {
		Map<String, Object> input = new HashMap<String, Object>();
		input.put("SERVICE_ID", serviceId);

		// Decreasing a missing row updates nothing and raises no error.
		new NamedParameterJdbcTemplate(dataSource).update(decreaseQuery, input);
	}

	/**
	 * 서비스 아이디에 해당하는 요청 커넥션 수를 반환
	 * 
	 * @param serviceId 서비스 아이디
	 * @return 요청 커넥션 수, 로우가 없으면 Integer.MIN_VALUE
	 */
	@Override
	public int getCurrentRequestCount(String serviceId) {

		try {
			Map<String, Object> input = new HashMap<String, Object>();
			input.put("SERVICE_ID", serviceId);
			// Unboxing throws NullPointerException if REQUEST_COUNT is null in the row.
			return new NamedParameterJdbcTemplate(dataSource).queryForObject(selectQuery, input, Integer.class);
		} catch (EmptyResultDataAccessException e) {
			// 처리할 로우가 존재하지 않으면 위와 같이 에러 발생!
		}

		// Callers must treat MIN_VALUE as "no row", unlike the base class's -1.
		return Integer.MIN_VALUE;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// DB Query Setter Method
	//
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 접속 Count Query를 수정(선언)한다.
	 * 
	 * @param selectQuery 접속 개수 확인 쿼리
	 */
	public void setSelectQuery(String selectQuery) {
		this.selectQuery = selectQuery;
	}

	/**
	 * 증감을 위한 Increase Query를 수정(선언)한다.
	 * 
	 * @param increaseQuery 증가 업데이트 쿼리
	 */
	public void setIncreaseQuery(String increaseQuery) {
		this.increaseQuery = increaseQuery;
	}

	/**
	 * 증감을 위한 Decrease Query 를 수정(선언)한다.
	 * 
	 * @param decreaseQuery 감소 업데이트 쿼리
	 */
	public void setDecreaseQuery(String decreaseQuery) {
		this.decreaseQuery = decreaseQuery;
	}

	/**
	 * 증감을 위한 insertQuery를 수정(선언)한다.
	 * 
	 * @param insertQuery 동시접속 제어 등록 쿼리
	 */
	public void setInsertQuery(String insertQuery) {
		this.insertQuery = insertQuery;
	}
}
