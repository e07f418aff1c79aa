/*
 * Decides, per view, whether a role may run a named command, using one Y/N flag string for each
 * view and role. The constructor numbers the command names by their array position in commandMap
 * and loads view, role and flag rows into metaSourceMap. isGranted then reads the flag at the
 * command's position.
 */
package alrelix.iam.access;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/**
 * For ViewCommand.
 * 
 * 
 */
public class ViewCommandMetaSource {
    private final Map<String, List<ViewCommandConfig>> metaSourceMap = new HashMap<String, List<ViewCommandConfig>>();
    /**
     * Maps each command name to its position in the flag string. A name given twice keeps its
     * later position.
     */
    private final Map<String, Integer> commandMap = new HashMap<String, Integer>();

    public ViewCommandMetaSource(DataSource dataSource, String[] viewCommandNames, String query) {
        for (int i = 0; i < viewCommandNames.length; i++) {
            commandMap.put(viewCommandNames[i], Integer.valueOf(i));
        }

        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);

        jdbcTemplate.query(query, new String[] {}, new RowMapper() {
            public Object mapRow(ResultSet resultSet, int rowNum) throws SQLException {
                List<ViewCommandConfig> list = metaSourceMap.get(resultSet.getString(1));

                if (list == null) {
                    list = new ArrayList<ViewCommandConfig>();
                    metaSourceMap.put(resultSet.getString(1), list);
                }

                list.add(new ViewCommandConfig(resultSet.getString(2), resultSet.getString(3)));

                return null;
            }
        });
    }

    /**
     * Only the first config whose role equals userRole is read. With names {READ, WRITE, DELETE}
     * and flags "YNY", DELETE reads position 2 and is granted, while WRITE reads "N" and is
     * refused. With flags "Y", WRITE is refused because position 1 is past the end.
     */
    public boolean isGranted(String viewName, String commandName, String userRole) {
        List<ViewCommandConfig> commandConfig = this.metaSourceMap.get(viewName);
        if (commandConfig == null) {
            return false;
        }

        for (int i = 0; i < commandConfig.size(); i++) {
            if (commandConfig.get(i).getAttribute().equals(userRole)) {
                String viewAuth = commandConfig.get(i).getViewAuth();
                Integer commandIndex = this.commandMap.get(commandName);
                int index = (commandIndex == null) ? -1 : commandIndex.intValue();
                if ((index != -1) && (index < viewAuth.length())) {
                    // The comparison is case-sensitive, so a lowercase "y" refuses.
                    return viewAuth.substring(index, index + 1).equals("Y");
                } else {
                    return false;
                }
            }
        }

        return false;
    }

}
