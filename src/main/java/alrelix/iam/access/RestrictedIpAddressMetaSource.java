/*
 * Loads per-role IP restriction rows once, at construction, and then answers whether a login
 * address may use the authorities it holds. The constructor groups each row under its role id in
 * itemMap, and isAllowed reads only that map afterwards. A role that has rows acts as an allow
 * list: the login passes when any active row of any held role matches, fails when the held roles
 * have rows but none match, and passes when no held role has rows.
 */
package alrelix.iam.access;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.security.core.GrantedAuthority;

public class RestrictedIpAddressMetaSource extends BaseMetaSource {

    private static final Logger LOGGER = LoggerFactory.getLogger(JdbcBaseAccessDecisionManager.class);

    /**
     * Maps each role id to its restriction rows in query order. Only the constructor fills it.
     */
    private Map<String, List<RestrictIpItem>> itemMap = new HashMap<String, List<RestrictIpItem>>();

    public RestrictedIpAddressMetaSource(DataSource dataSource, String query) {
        JdbcTemplate template = new JdbcTemplate(dataSource);
        // Columns are read in this order: role id, sequence, the first three octets, the low and
        // high bounds of the last octet, then a Y/N active flag checked without regard to case.
        // mapRow returns null because it keeps each row by adding it to itemMap.
        template.query(query, new String[] {}, new RowMapper() {
            public Object mapRow(ResultSet resultSet, int rowNum) throws SQLException {
                String roleId = resultSet.getString(1);
                int ipSeq = resultSet.getInt(2);
                int ip1 = resultSet.getInt(3);
                int ip2 = resultSet.getInt(4);
                int ip3 = resultSet.getInt(5);
                int ip4 = resultSet.getInt(6);
                int ip5 = resultSet.getInt(7);
                String useYn = resultSet.getString(8);

                RestrictIpItem item = new RestrictIpItem();
                item.setIpSeq(ipSeq);
                item.setIp1(ip1);
                item.setIp2(ip2);
                item.setIp3(ip3);
                item.setIp4(ip4);
                item.setIp5(ip5);
                item.setUseYn("Y".equals(useYn.toUpperCase()));

                List<RestrictIpItem> list = itemMap.get(roleId);
                if (list == null) {
                    list = new ArrayList<RestrictIpItem>();
                    itemMap.put(roleId, list);
                }
                list.add(item);
                return null;
            }
        });
    }

    public boolean isAllowed(String loginIp, Collection<? extends GrantedAuthority> loginAuthorities) {
        // If no rows were loaded at all, every address passes.
        if (itemMap.size() == 0) {
            return true;
        }

        // The dot is written as a character class because split takes a regex. An address that
        // does not split into exactly four parts never reaches the matching loop.
        String[] loginIps = loginIp.split("[.]");
        boolean isIpv4 = loginIps.length == 4;
        if (!isIpv4) {
            LOGGER.debug("IPv6 isn't supported. Remote user IP : [{}]", loginIp);
        }

        boolean isChecked = false;
        for (GrantedAuthority auth : loginAuthorities) {
            List<RestrictIpItem> userAuthIpInfo = itemMap.get(auth.getAuthority());

            if (userAuthIpInfo == null) {
                continue;
            }

            // This is set before the IPv4 check, so a non-IPv4 address used with a restricted role
            // ends up refused.
            isChecked = true;

            if (!isIpv4) {
                continue;
            }

            String loginIp1 = loginIps[0];
            String loginIp2 = loginIps[1];
            String loginIp3 = loginIps[2];

            RestrictIpItem item = null;
            String ip1 = null;
            String ip2 = null;
            String ip3 = null;
            int ip4 = 0;
            int ip5 = 0;
            // If the last part is not a number, parseInt throws NumberFormatException out of this
            // method.
            int loginIp4 = Integer.parseInt(loginIps[3]);

            for (int i = 0; i < userAuthIpInfo.size(); i++) {
                item = userAuthIpInfo.get(i);
                ip1 = String.valueOf(item.getIp1());
                ip2 = String.valueOf(item.getIp2());
                ip3 = String.valueOf(item.getIp3());
                ip4 = item.getIp4();
                ip5 = item.getIp5();
                if (item.isUseYn() && loginIp1.equals(ip1) && loginIp2.equals(ip2) && loginIp3.equals(ip3) && loginIp4 >= ip4
                    && loginIp4 <= ip5) {
                    return true;
                }
            }
        }

        if (isChecked) {
            return false;
        } else {
            return true;
        }
    }
}
