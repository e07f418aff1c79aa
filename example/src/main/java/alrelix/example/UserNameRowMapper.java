package alrelix.example;

import alrelix.iam.LoginUserRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The application's user object: the USER_NAME column of the users query.
 */
public class UserNameRowMapper implements LoginUserRowMapper {

    public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
        // The column is read by position, so the users query must return the user name fourth.
        return rs.getString(4);
    }
}
