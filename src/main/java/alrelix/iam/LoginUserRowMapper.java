/*
 * Contract for turning one JDBC result row into a login user object.
 */
package alrelix.iam;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface LoginUserRowMapper {
    Object mapRow(ResultSet rs, int rowNum) throws SQLException;
}
