/*
 * Holds one suspension rule as a SecurityConfig whose attribute is the denied role, together with
 * the suspend type, a deny message and the roles exempt from the rule. The date constructor leaves
 * cronPattern null and the cron constructor leaves both dates null, so a reader can tell which
 * form it has from the fields that are set. Every field is final and is set only in the
 * constructors.
 */
package alrelix.iam.access;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.security.access.SecurityConfig;

/**
 * For Suspend attributes.
 * Carries one suspension rule: either a start and end date window or a cron pattern, never
 * both.
 */
public class SuspendConfig extends SecurityConfig {
    private static final long serialVersionUID = 6628717026979160751L;
    
    private final String suspendType;
    private final Date startDate;
    private final Date endDate;
    private final String cronPattern;
    private final String denyMessage;
    /**
     * Holds the names of roles exempt from the rule, parsed once from a comma list.
     */
    private final List<String> ignoreRole;

    public SuspendConfig(
        String deniedRole, String suspendType, Date startDate, Date endDate, String ignoreRole, String denyMessage) {
        super(deniedRole);
        
        this.suspendType = suspendType;
        this.startDate = startDate;
        this.endDate = endDate;
        this.cronPattern = null;
        this.denyMessage = denyMessage;
        this.ignoreRole = resolveIgnoreRole(ignoreRole);
    }
    
    public SuspendConfig(
        String deniedRole, String suspendType, String cronPattern, String ignoreRole, String denyMessage) {
        super(deniedRole);
        
        this.suspendType = suspendType;
        this.startDate = null;
        this.endDate = null;
        this.cronPattern = cronPattern;
        this.denyMessage = denyMessage;
        this.ignoreRole = resolveIgnoreRole(ignoreRole);
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * Returns the list built in the constructor itself, so any change made through it shows in
     * this config.
     */
    public List<String> getIgnoreRole() {
        return ignoreRole;
    }

    public String getSuspendType() {
        return suspendType;
    }

    public String getCronPattern() {
        return cronPattern;
    }

    public String getDenyMessage() {
        return denyMessage;
    }

    /**
     * Splits the text on commas, trims each part and drops blank parts; null gives an empty list.
     * For " ROLE_A, ,ROLE_B " the result is [ROLE_A, ROLE_B].
     */
    private List resolveIgnoreRole(String ignoreRole) {
        List list = new ArrayList();

        if (ignoreRole != null) {
            String[] roles = ignoreRole.split(",");
            for (int i = 0; i < roles.length; i++) {
                if (!roles[i].trim().equals("")) {
                    list.add(roles[i].trim());
                }
            }
        }
        
        return list;
    }
}
