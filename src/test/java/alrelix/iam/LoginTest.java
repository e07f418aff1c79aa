/*
 * Tests login against the seeded database, using a JdbcBaseAuthenticationProvider over a
 * StrictPasswordLoginUserService. The one active user, kim, holds ROLE_USER under a setup row that
 * turns on the password rules. Each login binds a mock request to the thread and puts it in the
 * token details. The tests then check the Authentication, the session and failure rows written, or
 * the exact failure class and message. Further tests cover the digest encoder, the static security
 * context holder and the two message tags.
 */
package alrelix.iam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import alrelix.iam.context.JdbcBaseSecurityContextHolder;
import alrelix.iam.exception.LoginFailException;
import alrelix.iam.exception.MaxLoginFailException;
import alrelix.iam.exception.OldPasswordException;
import alrelix.iam.exception.TempPasswordException;
import alrelix.iam.tags.AccessDenyMessageTag;
import alrelix.iam.tags.LoginFailMessageTag;
import alrelix.web.servlet.tags.Tag;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class LoginTest extends IamTestSupport {

    /**
     * Returns the fourth column of the users query as the principal's authenticated user; the
     * tests expect that column to hold the name addUser stored.
     */
    public static class NameRowMapper implements LoginUserRowMapper {
        public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
            return rs.getString(4);
        }
    }

    private StrictPasswordLoginUserService service;
    private JdbcBaseAuthenticationProvider provider;

    @Before
    public void setUp() throws Exception {
        // The 8, 3 and 90 match what the tests below expect: new passwords of at least eight
        // characters, at most three failed logins, and passwords no older than 90 days.
        sql("INSERT INTO TDT_ROLE VALUES('ROLE_USER', NULL)",
            "INSERT INTO TDT_AUTH_SETUP VALUES('ROLE_USER', 'N', 8, 'Y', 3, 90)");
        addUser("kim", "secret1", "Y", "ROLE_USER");
        service = new StrictPasswordLoginUserService();
        service.setDataSource(dataSource);
        service.setAccessDecisionManager(decisionManager());
        service.setFailMessage("Wrong password given.");
        // {0} is filled with the login id, as the failures for nobody, lee and park show.
        service.setFailMessageForInvalidUserOrNoRole("No such user {0} or no role.");
        service.setFailUserDisabledMessage("User {0} is disabled.");
        service.setUsersByUsernameRowMapper(NameRowMapper.class);
        service.setNeedExceptionTrace(false);
        service.afterPropertiesSet();
        provider = provider(service);
    }

    /**
     * Built by hand as Spring would build it. The encoder algorithm must be the SHA-256 that
     * addUser stored passwords with, or even the right password would not match.
     */
    private JdbcBaseAuthenticationProvider provider(LoginUserService userService) throws Exception {
        JdbcBaseAuthenticationProvider authenticationProvider = new JdbcBaseAuthenticationProvider();
        authenticationProvider.setUserDetailsService(userService);
        authenticationProvider.setPasswordEncoderAlgorithm("SHA-256");
        authenticationProvider.afterPropertiesSet();
        return authenticationProvider;
    }

    private Authentication login(String userId, String password, String newPassword) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // This address later shows up as LOGIN_IP in the user's session row.
        request.setRemoteAddr("10.1.2.3");
        request.setParameter("j_newPassword", newPassword);
        // The request is bound to the thread as well as put in the details; IamTestSupport resets
        // the binding after each test.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(userId, password);
        token.setDetails(new WebAuthenticationDetails(request));
        return provider.authenticate(token);
    }

    /** The failure of a login; Spring wraps what loadUserByUsername throws, with its message. */
    private AuthenticationException failure(String userId, String password, String newPassword) {
        try {
            login(userId, password, newPassword);
        } catch (InternalAuthenticationServiceException e) {
            // Before unwrapping, checks that the wrapper kept the service's message unchanged.
            assertEquals(e.getMessage(), e.getCause().getMessage());
            return (AuthenticationException) e.getCause();
        } catch (AuthenticationException e) {
            return e;
        }
        // Reached only when login returned normally; fail always throws, so the return below never
        // runs.
        fail("login of " + userId + " succeeded");
        return null;
    }

    private void assertFailure(Class<?> type, String message, AuthenticationException e) {
        // An exact class match, so a subclass of the expected type fails here.
        assertSame(type, e.getClass());
        assertEquals(message, e.getMessage());
    }

    @Test
    public void passwordDigestEncodesAndMatches() {
        DigestPasswordEncoder encoder = new DigestPasswordEncoder("SHA-256");
        // The well-known SHA-256 test vector for abc, in lowercase hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", encoder.encode("abc"));
        assertTrue(encoder.matches("abc", encoder.encode("abc")));
        assertFalse(encoder.matches("abd", encoder.encode("abc")));
        // A null stored digest gives false rather than an exception.
        assertFalse(encoder.matches("abc", null));
        try {
            new DigestPasswordEncoder("NO-SUCH-DIGEST").encode("abc");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void loginGivesRolesMappedUserAndSessionRow() {
        Authentication authentication = login("kim", "secret1", null);
        assertEquals(AuthorityUtils.createAuthorityList("ROLE_USER"), authentication.getAuthorities());
        assertEquals("Name of kim", ((LoginUser) authentication.getPrincipal()).getAuthenticatedUser());
        // Login writes the client address and the placeholder NOT INITIALIZED as the session id;
        // the access decision tests show a later request filling in the real id.
        assertEquals(Arrays.asList("10.1.2.3", "NOT INITIALIZED"), jdbc.queryForObject(
                "SELECT LOGIN_IP, SESS_ID FROM TDT_CURR_SESS WHERE USER_ID = 'kim'",
                (rs, n) -> Arrays.asList(rs.getString(1), rs.getString(2))));
        // A second login, here with an empty new password, still leaves only one session row: the
        // earlier row is replaced, not joined by another.
        login("kim", "secret1", "");
        assertEquals(Integer.valueOf(1), jdbc.queryForObject("SELECT COUNT(*) FROM TDT_CURR_SESS", Integer.class));
    }

    @Test
    public void loginFailuresCarryTheirMessages() {
        addUser("lee", "secret1", "N", "ROLE_USER");
        // park is active but holds no role, and gets the same message as an id that does not
        // exist.
        addUser("park", "secret1", "Y");
        assertFailure(LoginFailException.class, "Wrong password given.", failure("kim", "wrong", null));
        assertFailure(LoginFailException.class, "No such user nobody or no role.", failure("nobody", "secret1", null));
        // lee's use flag N produces the disabled message.
        assertFailure(LoginFailException.class, "User lee is disabled.", failure("lee", "secret1", null));
        assertFailure(LoginFailException.class, "No such user park or no role.", failure("park", "secret1", null));
    }

    @Test
    public void messageSourceResolvesKeysAndKeepsLiteralText() {
        StaticMessageSource messages = new StaticMessageSource();
        messages.addMessage("login.invalid", Locale.getDefault(), "Unknown login {0}.");
        messages.addMessage("login.wrong", Locale.getDefault(), "Password mismatch.");
        // With a message source set, each message setting is first tried as a key. login.invalid
        // and login.wrong resolve to the source's texts, with {0} still filled. The disabled
        // message is not a key there, so it stays literal text.
        service.setMessageSourceAccessor(new MessageSourceAccessor(messages));
        service.setFailMessageForInvalidUserOrNoRole("login.invalid");
        service.setFailMessage("login.wrong");
        addUser("lee", "secret1", "N", "ROLE_USER");
        assertFailure(LoginFailException.class, "Unknown login nobody.", failure("nobody", "x", null));
        assertFailure(LoginFailException.class, "Password mismatch.", failure("kim", "wrong", null));
        assertFailure(LoginFailException.class, "User lee is disabled.", failure("lee", "secret1", null));
    }

    @Test
    public void plainLoginUserServiceLogsIn() throws Exception {
        // Needs only the data source. With no row mapper, the principal's name is the login id,
        // and failures use the service's default message.
        LoginUserService plain = new LoginUserService();
        plain.setDataSource(dataSource);
        plain.afterPropertiesSet();
        provider = provider(plain);
        assertEquals("kim", login("kim", "secret1", null).getName());
        assertFailure(LoginFailException.class, "Wrong password.", failure("kim", "wrong", null));
        // Unlike the strict service, it records no failed attempts.
        assertEquals(Integer.valueOf(0), jdbc.queryForObject("SELECT COUNT(*) FROM TDT_PW_FAIL", Integer.class));
    }

    @Test
    public void failCountLimitBlocksEvenTheRightPassword() {
        // Two failures stay under the limit of three, and the right password then succeeds and
        // clears the count, leaving no TDT_PW_FAIL row. Three more failures reach the limit, after
        // which even the right password is refused with MaxLoginFailException.
        failure("kim", "wrong", null);
        failure("kim", "wrong", null);
        login("kim", "secret1", null);
        assertEquals(Integer.valueOf(0), jdbc.queryForObject("SELECT COUNT(*) FROM TDT_PW_FAIL", Integer.class));
        for (int i = 0; i < 3; i++) {
            failure("kim", "wrong", null);
        }
        assertFailure(MaxLoginFailException.class, "Login fail count exceeded limitation : maximum 3 times.",
                failure("kim", "secret1", null));
    }

    @Test
    public void temporaryPasswordMustBeReplacedByAValidOne() {
        // With the temporary flag set, login demands a new password. No password, six characters,
        // letters only and digits only are each refused. better2day, ten characters mixing both,
        // is accepted, stored as its digest, and works for the next login.
        sql("UPDATE TDT_USER_INFO SET IS_TEMP_PASSWORD = 'Y' WHERE USER_ID = 'kim'");
        assertFailure(TempPasswordException.class, "Temporary password must be changed for security.",
                failure("kim", "secret1", null));
        assertFailure(TempPasswordException.class, "New password length is shorter than minimum length : 8",
                failure("kim", "secret1", "short1"));
        assertFailure(TempPasswordException.class, "New password must include both charactor and number.",
                failure("kim", "secret1", "lettersonly"));
        assertFailure(TempPasswordException.class, "New password must include both charactor and number.",
                failure("kim", "secret1", "12345678"));
        login("kim", "secret1", "better2day");
        assertEquals(new DigestPasswordEncoder("SHA-256").encode("better2day"),
                jdbc.queryForObject("SELECT PASSWORD FROM TDT_USER_INFO WHERE USER_ID = 'kim'", String.class));
        assertEquals("kim", login("kim", "better2day", null).getName());
    }

    @Test
    public void oldPasswordIsRefusedPastTheInterval() {
        // At 91 days after the last change the login is refused, while at exactly 90 days it
        // passes, so the limit is inclusive.
        sql("UPDATE TDT_USER_INFO SET PASSWORD_CHANGE_DATE = SYSDATE - 91 WHERE USER_ID = 'kim'");
        assertFailure(OldPasswordException.class, "Password not modified after 90days ago.", failure("kim", "secret1", null));
        sql("UPDATE TDT_USER_INFO SET PASSWORD_CHANGE_DATE = SYSDATE - 90 WHERE USER_ID = 'kim'");
        login("kim", "secret1", null);
    }

    @Test
    public void securityContextHolderKeepsTheUserAndMovesTheLoginFailure() {
        assertNull(JdbcBaseSecurityContextHolder.getAuthenticatedUser());
        assertFalse(JdbcBaseSecurityContextHolder.isAuthenticated());
        // Sets the login id, user object and roles without a provider; getRoles then lists
        // ROLE_ANONYMOUS ahead of the given role.
        JdbcBaseSecurityContextHolder.setAuthenticatedUser("kim", "user object", new String[] {"ROLE_USER"});
        assertEquals("user object", JdbcBaseSecurityContextHolder.getAuthenticatedUser());
        assertEquals(Arrays.asList("ROLE_ANONYMOUS", "ROLE_USER"), JdbcBaseSecurityContextHolder.getRoles());
        assertTrue(JdbcBaseSecurityContextHolder.hasRole("ROLE_USER"));
        assertFalse(JdbcBaseSecurityContextHolder.hasRole("ROLE_ADMIN"));
        assertTrue(JdbcBaseSecurityContextHolder.isAuthenticated());

        MockHttpServletRequest request = new MockHttpServletRequest();
        BadCredentialsException exception = new BadCredentialsException("bad");
        // The first read takes the exception out of the session, yet a second read of the same
        // request still returns it; a request without the attribute gives null.
        request.getSession().setAttribute("SPRING_SECURITY_LAST_EXCEPTION", exception);
        assertSame(exception, JdbcBaseSecurityContextHolder.getLoginFailException(request));
        assertNull(request.getSession().getAttribute("SPRING_SECURITY_LAST_EXCEPTION"));
        assertSame(exception, JdbcBaseSecurityContextHolder.getLoginFailException(request));
        assertNull(JdbcBaseSecurityContextHolder.getLoginFailException(new MockHttpServletRequest()));
    }

    /**
     * Puts the exception under the attribute in the session or the request, runs the tag from
     * start to end, and returns what it printed.
     */
    private String printed(Tag tag, String attribute, Exception exception, boolean inSession) throws Exception {
        MockPageContext pageContext = new MockPageContext();
        if (inSession) {
            pageContext.getSession().setAttribute(attribute, exception);
        } else {
            pageContext.getRequest().setAttribute(attribute, exception);
        }
        tag.setPageContext(pageContext);
        assertEquals(Tag.SKIP_BODY, tag.doStartTag());
        assertEquals(Tag.EVAL_PAGE, tag.doEndTag());
        return ((MockHttpServletResponse) pageContext.getResponse()).getContentAsString();
    }

    @Test
    public void messageTagsPrintTheExceptionOfTheirAttribute() throws Exception {
        Exception exception = new Exception("Denied here.");
        // AccessDenyMessageTag reads the 403 attribute of the request, and LoginFailMessageTag
        // reads the last-exception attribute from the session or the request. Under any other
        // attribute, both tags print nothing.
        assertEquals("Denied here.", printed(new AccessDenyMessageTag(), "SPRING_SECURITY_403_EXCEPTION", exception, false));
        assertEquals("", printed(new AccessDenyMessageTag(), "OTHER", exception, false));
        assertEquals("Denied here.", printed(new LoginFailMessageTag(), "SPRING_SECURITY_LAST_EXCEPTION", exception, true));
        assertEquals("Denied here.", printed(new LoginFailMessageTag(), "SPRING_SECURITY_LAST_EXCEPTION", exception, false));
        assertEquals("", printed(new LoginFailMessageTag(), "OTHER", exception, true));
    }
}
