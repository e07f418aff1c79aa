/*
 * Loads suspension rules in the constructor and files them in the inherited metaSourceMap under a
 * URL matcher or a method name, each key holding a list of SuspendConfig. Rows of type "DURATION"
 * become date-window configs and every other type becomes a cron config, so both forms can sit in
 * the same list.
 */
package alrelix.iam.access;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;

public class SuspendResourceMetaSource extends BaseMetaSource {
    private static final Logger LOGGER = LoggerFactory.getLogger(SuspendResourceMetaSource.class);
    
    public SuspendResourceMetaSource(DataSource dataSource, String query) {
        JdbcTemplate template = new JdbcTemplate(dataSource);
        
        template.query(query, new String[] {}, new RowMapper() {
            public Object mapRow(ResultSet resultSet, int rowNum) throws SQLException {
                // Column 1 is the resource and column 2 its kind. "URL" becomes an Ant-style
                // matcher; anything else, including null, becomes a method key.
                String type = resultSet.getString(2);

                Object cacheKey = null;

                if ("URL".equals(type)) {
                    cacheKey = new AntPathRequestMatcher(resultSet.getString(1));
                    urlMetaSource.add(cacheKey);
                } else {
                    cacheKey = resultSet.getString(1);
                    methodMetaSource.add(cacheKey);
                }

                // The key and its list are registered before the row's details are parsed. A row
                // whose dates fail to parse therefore still leaves the resource present, possibly
                // with an empty list.
                List<SuspendConfig> list = (List) metaSourceMap.get(cacheKey);
                if (list == null) {
                    list = new ArrayList<SuspendConfig>();
                    metaSourceMap.put(cacheKey, list);
                }

                String startDate = null;
                String endDate = null;

                // The remaining columns are: 3 the denied role, 4 the suspend type, 5 and 6 the
                // start and end, 7 the cron pattern, 8 a comma list of exempt roles and 9 the deny
                // message.
                try {
                    String role = resultSet.getString(3);
                    String suspendType = resultSet.getString(4);
                    String ignoreRole = resultSet.getString(8);
                    String denyMessage = resultSet.getString(9);
                    if ("DURATION".equals(suspendType)) {
                        startDate = resultSet.getString(5);
                        endDate = resultSet.getString(6);
                        // Both dates must be 14-digit text in year, month, day, hour, minute,
                        // second order.
                        list.add(new SuspendConfig(
                                role, 
                                suspendType, 
                                new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse(startDate), 
                                new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse(endDate), 
                                ignoreRole, denyMessage));
                    } else {
                        String cronPattern = resultSet.getString(7);
                        list.add(new SuspendConfig(role, suspendType, cronPattern, ignoreRole, denyMessage));
                    }
                } catch (ParseException e) {
                    LOGGER.error("Invalid suspend date {} ~ {}", startDate, endDate);
                }

                return null;
            }
        });
    }
}
