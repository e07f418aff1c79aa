/*
 * Runs the query once in the constructor and appends every row to buffer, so getRoleHierarchy only
 * returns text that is already built.
 */
package alrelix.iam.access;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * Builds a role hierarchy string ("parent > child" per line) from the query rows.
 *
 */
public class RoleHierarchyMetaSource extends BaseMetaSource {
    private final StringBuffer buffer = new StringBuffer();

    public RoleHierarchyMetaSource(DataSource dataSource, String query) {
        JdbcTemplate template = new JdbcTemplate(dataSource);

        template.query(query, new String[] {}, new RowMapper() {
            @Override
            public Object mapRow(ResultSet resultSet, int rowNum) throws SQLException {
                // A newline goes before every line except the first, so the text has no trailing
                // newline, and no rows gives an empty string. Rows (A, B) and (B, C) give "A >
                // B\nB > C".
                if (buffer.length() != 0) {
                    buffer.append("\n");
                }

                buffer.append(resultSet.getString(1) + " > " + resultSet.getString(2));
                return null;
            }
        });
    }

    public String getRoleHierarchy() {
        return buffer.toString();
    }
}
