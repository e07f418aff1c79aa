/*
 * Authentication provider that extends Spring's DAO provider with account-policy steps around the
 * normal password check. When the user details service is a StrictPasswordLoginUserService, the
 * steps run in a fixed order: the fail-count limit is checked, then the password, then any
 * password update, then interval and temporary-password checks, then the session update and
 * fail-count reset. A failed password raises the fail count and may be turned into a
 * LoginFailException with a localized message. Setting an algorithm name swaps in a
 * DigestPasswordEncoder during bean initialisation.
 */
package alrelix.iam;

import alrelix.iam.exception.LoginFailException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.web.authentication.WebAuthenticationDetails;

public class JdbcBaseAuthenticationProvider extends DaoAuthenticationProvider implements InitializingBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(JdbcBaseAuthenticationProvider.class);
    /**
     * Optional; when null, the encoder configured on the parent provider is left as it is.
     */
    private String passwordEncoderAlgorithm;
 
    public void setPasswordEncoderAlgorithm(String passwordEncoderAlgorithm) {
        this.passwordEncoderAlgorithm = passwordEncoderAlgorithm;
    }

    @Override
    protected void additionalAuthenticationChecks(UserDetails userDetails, UsernamePasswordAuthenticationToken authentication) throws AuthenticationException {
        WebAuthenticationDetails details = (WebAuthenticationDetails) authentication.getDetails();
        StrictPasswordLoginUserService loginUserService = null;
        try {
            // If the service is not a StrictPasswordLoginUserService, the cast throws and is
            // caught below. The provider then falls back to the plain password check only.
            loginUserService =  (StrictPasswordLoginUserService) getUserDetailsService();
        } catch (Exception e) {
            LOGGER.debug(StrictPasswordLoginUserService.class.getName()
                    + ".class must not be aop-proxied. Check aop configuration. "
                    + "execution(* *..*Service.*(..)) or execution(* alrelix..*Service.*(..)) can cause this problem. "
                    + "Use execution(* com.your.package..*Service.*(..)) instead.");
            loginUserService = null;
        }
        
        if (loginUserService != null) {
            // Runs before the password is checked, so the fail-count limit is checked even when
            // the typed password is correct.
            loginUserService.checkLoginFailCountLimit(userDetails);
            doRealUsernameAndPasswordCheck(userDetails, authentication, details);
            // Any password change happens only after the credentials have been accepted. When it
            // reports a change, the interval and temporary-password checks are skipped for this
            // login.
            boolean passwordModified = loginUserService.updateNewPassword(userDetails, getPasswordEncoder());
            if (passwordModified == false) {
                loginUserService.checkPasswordModifyInterval(userDetails);
                loginUserService.checkTemporaryPassword(userDetails);
            }
            // Reached only when none of the earlier checks threw. A wrong password therefore keeps
            // its fail count and never updates the session.
            loginUserService.updateCurrentSession(userDetails, details);
            loginUserService.clearLoginFailCount(userDetails);
        } else {
            doRealUsernameAndPasswordCheck(userDetails, authentication, details);
        }
    }
    private void doRealUsernameAndPasswordCheck(UserDetails userDetails,
            UsernamePasswordAuthenticationToken authentication, WebAuthenticationDetails details) {
        
        try {
            // The parent throws BadCredentialsException when the password does not match the
            // encoder's result.
            super.additionalAuthenticationChecks(userDetails, authentication);
        } catch(BadCredentialsException e) {
            // The fail count is raised before the exception is replaced, so it grows even when a
            // LoginFailException is thrown instead.
            if (getUserDetailsService() instanceof StrictPasswordLoginUserService) {
                ((StrictPasswordLoginUserService) getUserDetailsService()).increaseLoginFailCount(userDetails, details);
            }
            
            if (getUserDetailsService() instanceof LoginUserService) {
                LoginUserService userService = (LoginUserService) getUserDetailsService();
                MessageSourceAccessor messageSourceAccessor = userService.getMessageSourceAccessor();
                String loginFailMessage = userService.getFailMessage();
                if (messageSourceAccessor != null) {
                    String message = messageSourceAccessor.getMessage(loginFailMessage, "");
                    if (!message.trim().equals("")) {
                        throw new LoginFailException(message);
                    }
                }
                throw new LoginFailException(loginFailMessage);
            }
            
            // For services that are not LoginUserService, the original BadCredentialsException
            // propagates unchanged.
            throw e;
        }
    }
    
    @Override
    protected void doAfterPropertiesSet() throws Exception {
        super.doAfterPropertiesSet();
        // Runs after the parent's own initialisation checks, and replaces any encoder set earlier.
        if (passwordEncoderAlgorithm != null) {
            setPasswordEncoder(new DigestPasswordEncoder(passwordEncoderAlgorithm));
        }
    }
}
