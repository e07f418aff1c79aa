/*
 * Runs the query once in the constructor and fills the inherited urlMetaSource, methodMetaSource
 * and metaSourceMap. As a result, each resource key maps to a ConfigAttribute list built from its
 * rows.
 */
package alrelix.iam.access;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

/**
 * Loads secured URL and method resources together with the roles configured for them.
 * 
 */
public class SecuredResourceMetaSource extends BaseMetaSource {
    public SecuredResourceMetaSource(DataSource dataSource, String query) {
        JdbcTemplate template = new JdbcTemplate(dataSource);

        template.query(query, new String[] {}, new RowMapper() {
            @Override
            public Object mapRow(ResultSet resultSet, int rowNum) throws SQLException {
                // Column 1 is the resource, column 2 its kind and column 3 a role. Only "URL"
                // produces an Ant-style matcher; any other kind keeps the raw string as a method
                // key.
                String type = resultSet.getString(2);

                Object cacheKey = null;

                if (type.equals("URL")) {
                    cacheKey = new AntPathRequestMatcher(resultSet.getString(1));
                    urlMetaSource.add(cacheKey);
                } else {
                    cacheKey = resultSet.getString(1);
                    methodMetaSource.add(cacheKey);
                }

                String role = resultSet.getString(3);

                // A later row reuses an earlier list only when its key equals the earlier key,
                // which is how several rows add roles to one resource.
                List<ConfigAttribute> roleList = (List) metaSourceMap.get(cacheKey);
                if (roleList == null) {
                    roleList = new ArrayList<ConfigAttribute>();
                    metaSourceMap.put(cacheKey, roleList);
                }

                // A blank role still leaves the resource in metaSourceMap, with an empty list if
                // no other row gives it a role.
                if (!role.trim().equals("")) {
                    roleList.add(new SecurityConfig(role.trim()));
                }

                return null;
            }
        });
    }
}
