package alrelix.iam;

import alrelix.iam.exception.LoginFailException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.core.userdetails.jdbc.JdbcDaoImpl;

/**
 * JdbcDaoImpl that reads the TDT_ user and role tables. Unknown users and disabled accounts become
 * LoginFailException.
 */
public class LoginUserService extends JdbcDaoImpl {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoginUserService.class);

    /**
     * Column order matters: mapRow reads id, password and enable flag by index 1 to 3, and
     * USER_NAME is read only by a custom row mapper.
     */
    private static final String USERS_BY_USERNAME_QUERY = "SELECT USER_ID, PASSWORD, USE_FLAG, USER_NAME FROM TDT_USER_INFO WHERE USER_ID = ?";
    private static final String AUTHORITIES_BY_USERNAME_QUERY = "SELECT A.USER_ID, B.ROLE_ID FROM TDT_ROLE B, TDT_ROLE_USER A WHERE A.ROLE_ID = B.ROLE_ID AND A.USER_ID = ?";

    protected MessageSourceAccessor messageSourceAccessor;
    protected boolean needExceptionTrace = true;
    protected boolean useEnableFlagAsYN = true;
    
    /**
     * Used by the authentication provider on a wrong password; it can be a message key or literal
     * text.
     */
    protected String failMessage = "Wrong password.";
    protected String failMessageForInvalidUserOrNoRole;
    protected String failUserDisabledMessage;
    
    protected LoginUserRowMapper usersByUsernameRowMapper;

    public LoginUserService() {
        super.setUsersByUsernameQuery(USERS_BY_USERNAME_QUERY);
        super.setAuthoritiesByUsernameQuery(AUTHORITIES_BY_USERNAME_QUERY);
    }

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        UserDetails userDetails = null;

        try {
            userDetails = super.loadUserByUsername(username);
        } catch (UsernameNotFoundException e) {
            if (needExceptionTrace) {
                LOGGER.error("Username not found", e);
            }

            // The text is tried as a message key first, then used literally with {0} replaced by
            // the username. For example, "No user {0}" with username u1 gives "No user u1".
            if (failMessageForInvalidUserOrNoRole != null) {
                if (messageSourceAccessor != null) {
                    // An empty default makes a missing key fall through to the literal text.
                    String message = messageSourceAccessor.getMessage(failMessageForInvalidUserOrNoRole, new Object[] { username }, "");
                    if (!message.trim().equals("")) {
                        throw new LoginFailException(message);
                    }
                }
                throw new LoginFailException(failMessageForInvalidUserOrNoRole.replace("{0}", username));
            } else {
                throw new LoginFailException(e.getMessage(), e);
            }
        }
        
        // Disabled accounts are rejected while loading, before any password comparison.
        if (!userDetails.isEnabled()) {
            if (failUserDisabledMessage != null) {
                if (messageSourceAccessor != null) {
                    String message = messageSourceAccessor.getMessage(failUserDisabledMessage, new Object[] { username }, "");
                    if (!message.trim().equals("")) {
                        throw new LoginFailException(message);
                    }
                }
                throw new LoginFailException(failUserDisabledMessage.replace("{0}", username));
            } else {
                throw new LoginFailException("User is disabled.");
            }
        }

        return userDetails;
    }

    @Override
    protected List<UserDetails> loadUsersByUsername(String username) {
        return getJdbcTemplate().query(super.getUsersByUsernameQuery(), new String[] { username }, new RowMapper<UserDetails>() {
            public UserDetails mapRow(ResultSet rs, int rowNum) throws SQLException {
                String username = rs.getString(1);
                String password = rs.getString(2);
                boolean enabled = true;
                
                if (useEnableFlagAsYN) {
                    // NULL or any value other than Y or y counts as disabled.
                    enabled = "Y".equalsIgnoreCase(rs.getString(3));
                } else {
                    // getBoolean reads SQL NULL as false, so the account is disabled.
                    enabled = rs.getBoolean(3);
                }
                
                Object authenticatedUser = null;
                if (usersByUsernameRowMapper != null) {
                    authenticatedUser = usersByUsernameRowMapper.mapRow(rs, rowNum);
                }
                
                // Authorities stay empty here; JdbcDaoImpl loads them separately and passes them
                // to createUserDetails.
                return new LoginUser(username, password, enabled, AuthorityUtils.NO_AUTHORITIES, authenticatedUser);
            }
        });
    }

    @Override
    protected UserDetails createUserDetails(String username, UserDetails userFromUserQuery, List<GrantedAuthority> combinedAuthorities) {
        // The cast holds because loadUsersByUsername only builds LoginUser instances.
        LoginUser loginUser = (LoginUser) userFromUserQuery;
        // Without a mapped user the one from the query stands for itself; the new one then does.
        Object authenticatedUser = loginUser.getAuthenticatedUser();

        String returnUsername = userFromUserQuery.getUsername();

        // When the username is not the primary key, the name as typed is returned instead of the
        // stored one.
        if (!super.isUsernameBasedPrimaryKey()) {
            returnUsername = username;
        }

        // Passing null when no mapped object existed makes the new LoginUser return itself, not
        // the query-time instance.
        return new LoginUser(returnUsername, userFromUserQuery.getPassword(), userFromUserQuery.isEnabled(), combinedAuthorities, authenticatedUser != loginUser ? authenticatedUser : null);
    }

    public void setUsersByUsernameRowMapper(Class<?> usersByUsernameRowMapper) throws InstantiationException, IllegalAccessException {
        // The class needs an accessible no-arg constructor and must implement LoginUserRowMapper;
        // otherwise the cast throws ClassCastException.
        this.usersByUsernameRowMapper = (LoginUserRowMapper) usersByUsernameRowMapper.newInstance();
    }

    public void setNeedExceptionTrace(boolean needExceptionTrace) {
        this.needExceptionTrace = needExceptionTrace;
    }

    public void setMessageSourceAccessor(MessageSourceAccessor messageSourceAccessor) {
        this.messageSourceAccessor = messageSourceAccessor;
    }

    public MessageSourceAccessor getMessageSourceAccessor() {
        return this.messageSourceAccessor;
    }

    public void setFailMessage(String failMessage) {
        this.failMessage = failMessage;
    }

    public String getFailMessage() {
        return failMessage;
    }

    public void setFailMessageForInvalidUserOrNoRole(String failMessageForInvalidUserOrNoRole) {
        this.failMessageForInvalidUserOrNoRole = failMessageForInvalidUserOrNoRole;
    }

    public void setFailUserDisabledMessage(String failUserDisabledMessage) {
        this.failUserDisabledMessage = failUserDisabledMessage;
    }

    public void setUseEnableFlagAsYN(boolean useEnableFlagAsYN) {
        this.useEnableFlagAsYN = useEnableFlagAsYN;
    }
}
