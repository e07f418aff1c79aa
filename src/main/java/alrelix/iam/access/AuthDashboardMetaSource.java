/*
 * Builds per-role login settings once, in the constructor, by running the given query and turning
 * each row into an AuthDashboardItem keyed by role id. Columns are read by position, in the order
 * the item's fields are set.
 */
package alrelix.iam.access;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class AuthDashboardMetaSource extends BaseMetaSource {

	private Map<String, AuthDashboardItem> itemMap = new HashMap<String, AuthDashboardItem>();

	public AuthDashboardMetaSource(DataSource dataSource, String query) {
		JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);

		jdbcTemplate.query(query, new String[] {}, new RowMapper<Object>() {
			@Override
			public Object mapRow(ResultSet resultSet, int rowNum) throws SQLException {
				String roleId = resultSet.getString(1);
				String dupLoginEnabled = resultSet.getString(2);
				int passwordMinLength = resultSet.getInt(3);
				String passwordComplexityCheck = resultSet.getString(4);
				int loginFailCountLimit = resultSet.getInt(5);
				int passwordModifyInterval = resultSet.getInt(6);
				
				AuthDashboardItem item = new AuthDashboardItem();
				
				// Case is ignored, so "y" and "Y" both give true, and any other text gives false.
				item.setDupLoginEnabled("Y".equals(dupLoginEnabled.toUpperCase()));
				item.setPasswordMinLength(passwordMinLength);
				item.setPasswordComplexityCheck("Y".equals(passwordComplexityCheck.toUpperCase()));
				item.setLoginFailCountLimit(loginFailCountLimit);
				item.setPasswordModifyInterval(passwordModifyInterval);

				// A role id seen in two rows keeps the later row's item.
				itemMap.put(roleId, item);
				
				// Rows are collected through the map, so the list that query would return is not
				// used.
				return null;
			}
		});
	}

	public AuthDashboardItem getAuthDashboardItem(String roleId) {
		return itemMap.get(roleId);
	}
}
