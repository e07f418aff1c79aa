/*
 * Tests JdbcBaseAccessDecisionManager against rules seeded in the database. The rules cover URLs
 * and methods with a role hierarchy, allowed IP ranges per role, one session per user, timed
 * suspensions, and view command grants read by ViewCommandTag. Most tests call decide directly
 * with a FilterInvocation over a mock request. Rows inserted after the manager was built apply
 * only after refresh.
 */
package alrelix.iam.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import alrelix.iam.IamTestSupport;
import alrelix.iam.context.JdbcBaseSecurityContextHolder;
import alrelix.iam.exception.DuplicatedLoginException;
import alrelix.iam.exception.RestrictedIpAddressException;
import alrelix.iam.tags.ViewCommandTag;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPageContext;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.access.intercept.aopalliance.MethodSecurityInterceptor;
import org.springframework.security.access.method.MapBasedMethodSecurityMetadataSource;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.FilterInvocation;

public class AccessDecisionTest extends IamTestSupport {

    private JdbcBaseAccessDecisionManager manager;

    @Before
    public void setUp() throws Exception {
        // ROLE_ADMIN names ROLE_USER in its second column, and the tests expect admins to pass
        // ROLE_USER rules, so it ranks above that role. A3 names a method by interface and method
        // name, and the interceptor test calls it through a proxy.
        sql("INSERT INTO TDT_ROLE VALUES('ROLE_USER', NULL)",
            "INSERT INTO TDT_ROLE VALUES('ROLE_ADMIN', 'ROLE_USER')",
            "INSERT INTO TDT_ACTION VALUES('A1', '/admin/**', 'URL', 1)",
            "INSERT INTO TDT_ACTION VALUES('A2', '/report/**', 'URL', 2)",
            "INSERT INTO TDT_ACTION VALUES('A3', 'java.util.function.Supplier.get', 'METHOD', 3)",
            "INSERT INTO TDT_ROLE_ACTION VALUES('ROLE_ADMIN', 'A1')",
            "INSERT INTO TDT_ROLE_ACTION VALUES('ROLE_USER', 'A2')",
            "INSERT INTO TDT_ROLE_ACTION VALUES('ROLE_ADMIN', 'A3')");
        // Built after the rows above, so it loads them without refresh.
        manager = decisionManager();
    }

    private static Authentication user(String... roles) {
        return new UsernamePasswordAuthenticationToken("kim", "", AuthorityUtils.createAuthorityList(roles));
    }

    private static MockHttpServletRequest request(String path, String remoteAddr, String sessionId) {
        // FilterInvocation builds the URL the rules match from the servlet path, which the mock
        // leaves empty. The session id is what the one-session test tracks.
        MockHttpServletRequest request = new MockHttpServletRequest("GET", path);
        request.setServletPath(path);
        request.setRemoteAddr(remoteAddr);
        request.setSession(new MockHttpSession(null, sessionId));
        return request;
    }

    private void decide(Authentication authentication, MockHttpServletRequest request, String... attributes) {
        manager.decide(authentication, new FilterInvocation(request, new MockHttpServletResponse(), new MockFilterChain()),
                SecurityConfig.createList(attributes));
    }

    private void decide(Authentication authentication, String path, String... attributes) {
        decide(authentication, request(path, "10.0.0.5", "S1"), attributes);
    }

    private AccessDeniedException denied(Authentication authentication, MockHttpServletRequest request, String... attributes) {
        try {
            decide(authentication, request, attributes);
        } catch (AccessDeniedException e) {
            return e;
        }
        fail(request.getServletPath() + " was granted");
        return null;
    }

    private AccessDeniedException denied(Authentication authentication, String path, String... attributes) {
        return denied(authentication, request(path, "10.0.0.5", "S1"), attributes);
    }

    @Test
    public void urlRuleDecidesInsteadOfPassedAttributes() {
        // A matching rule overrides the passed attributes both ways. ROLE_USER is denied
        // /admin/users although ROLE_USER is passed, and ROLE_ADMIN is granted it although only
        // ROLE_ANONYMOUS is passed. /index.jsp matches no rule, so the passed attribute decides
        // there.
        assertEquals("Access is denied", denied(user("ROLE_USER"), "/admin/users", "ROLE_USER").getMessage());
        decide(user("ROLE_ADMIN"), "/admin/users", "ROLE_ANONYMOUS");
        decide(user("ROLE_USER"), "/index.jsp", "ROLE_USER");
        denied(user("ROLE_USER"), "/index.jsp", "ROLE_ANONYMOUS");
    }

    @Test
    public void higherRolePassesLowerRoleRule() {
        decide(user("ROLE_ADMIN"), "/report/daily", "ROLE_ANONYMOUS");
        denied(user("ROLE_GUEST"), "/report/daily", "ROLE_ANONYMOUS");
    }

    @Test
    public void denyMessageReplacesTheDenialText() {
        manager.setDenyMessage("You may not go there.");
        assertEquals("You may not go there.", denied(user("ROLE_USER"), "/admin/users").getMessage());
    }

    @Test
    public void methodRuleDecidesCallThroughMethodSecurityInterceptor() throws Exception {
        MethodSecurityInterceptor interceptor = new MethodSecurityInterceptor();
        interceptor.setAccessDecisionManager(manager);
        // The authentication manager returns the token as given, so no real authentication takes
        // place.
        interceptor.setAuthenticationManager(authentication -> authentication);
        interceptor.setSecurityMetadataSource(new MapBasedMethodSecurityMetadataSource(
                Collections.singletonMap("java.util.function.Supplier.get", SecurityConfig.createList("ROLE_USER"))));
        interceptor.afterPropertiesSet();
        ProxyFactory factory = new ProxyFactory((Supplier<String>) () -> "report");
        factory.addAdvice(interceptor);
        @SuppressWarnings("unchecked")
        Supplier<String> proxy = (Supplier<String>) factory.getProxy();

        // ROLE_ADMIN passes and ROLE_USER is refused, although the interceptor's own metadata asks
        // only for ROLE_USER, because the database METHOD rule A3 decides instead.
        SecurityContextHolder.getContext().setAuthentication(user("ROLE_ADMIN"));
        assertEquals("report", proxy.get());
        SecurityContextHolder.getContext().setAuthentication(user("ROLE_USER"));
        try {
            proxy.get();
            fail();
        } catch (AccessDeniedException expected) {
        }
    }

    @Test
    public void refreshPicksUpRuleInsertedAfterStart() {
        // Before the rule exists, /board/list matches none and the passed ROLE_USER is enough;
        // after the insert and refresh, only ROLE_ADMIN passes.
        decide(user("ROLE_USER"), "/board/list", "ROLE_USER");
        sql("INSERT INTO TDT_ACTION VALUES('A4', '/board/**', 'URL', 4)",
            "INSERT INTO TDT_ROLE_ACTION VALUES('ROLE_ADMIN', 'A4')");
        manager.refresh();
        denied(user("ROLE_USER"), "/board/list", "ROLE_USER");
    }

    @Test
    public void roleWithIpRangesIsRefusedOutsideThem() {
        sql("INSERT INTO TDT_ALLOW_IP VALUES('ROLE_ADMIN', 1, 192, 168, 10, 1, 20, 'Y')",
            "INSERT INTO TDT_ALLOW_IP VALUES('ROLE_ADMIN', 2, 192, 168, 20, 1, 20, 'N')");
        manager.refresh();
        AccessDeniedException e = denied(user("ROLE_ADMIN"), request("/admin/users", "192.168.10.21", "S1"));
        assertSame(RestrictedIpAddressException.class, e.getClass());
        assertEquals("IP address [192.168.10.21] is not allowed to access requested resource : /admin/users", e.getMessage());
        decide(user("ROLE_ADMIN"), request("/admin/users", "192.168.10.20", "S1"));
        decide(user("ROLE_USER"), request("/report/daily", "10.9.9.9", "S1"));
        denied(user("ROLE_ADMIN"), request("/admin/users", "192.168.20.5", "S1"));
    }

    @Test
    public void newerSessionOfTheSameUserEndsTheOlderOne() {
        // Unlike the login tests' setup row, this one has Y in its second column, and the test
        // expects the one-session check to run for ROLE_USER. The session row holds the
        // placeholder that login writes.
        sql("INSERT INTO TDT_AUTH_SETUP VALUES('ROLE_USER', 'Y', 8, 'Y', 3, 90)",
            "INSERT INTO TDT_CURR_SESS VALUES('kim', SYSDATE, '10.0.0.5', 'NOT INITIALIZED')");
        manager.refresh();
        // The first request claims the placeholder for session S1, and a repeat from S1 keeps it.
        decide(user("ROLE_USER"), request("/report/daily", "10.0.0.5", "S1"));
        decide(user("ROLE_USER"), request("/report/daily", "10.0.0.5", "S1"));
        assertEquals("S1", jdbc.queryForObject("SELECT SESS_ID FROM TDT_CURR_SESS", String.class));

        // Resetting the placeholder, as a new login does, lets S2 claim the row. The older S1 is
        // then refused with DuplicatedLoginException and the security context is cleared, which is
        // why an authentication is set first.
        sql("UPDATE TDT_CURR_SESS SET SESS_ID = 'NOT INITIALIZED'");
        decide(user("ROLE_USER"), request("/report/daily", "10.0.0.6", "S2"));
        SecurityContextHolder.getContext().setAuthentication(user("ROLE_USER"));
        manager.setNeedExceptionTrace(true);
        AccessDeniedException e = denied(user("ROLE_USER"), request("/report/daily", "10.0.0.5", "S1"));
        assertSame(DuplicatedLoginException.class, e.getClass());
        assertEquals("Session has expired due to duplicated login.", e.getMessage());
        assertNull(SecurityContextHolder.getContext().getAuthentication());
    }

    @Test
    public void durationSuspensionRefusesItsRoleInsideTheWindow() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        long now = System.currentTimeMillis();
        jdbc.update("INSERT INTO TDT_SUSPEND_RESOURCE VALUES('/report/**', 'URL', 'ROLE_USER', 'DURATION', ?, ?, NULL, 'ROLE_AUDITOR', 'Reports are closed.', 'true')",
                format.format(new Date(now - 3600000)), format.format(new Date(now + 3600000)));
        jdbc.update("INSERT INTO TDT_SUSPEND_RESOURCE VALUES('/notice/**', 'URL', 'ROLE_USER', 'DURATION', ?, ?, NULL, NULL, 'Notices were closed.', 'true')",
                format.format(new Date(now - 7200000)), format.format(new Date(now - 3600000)));
        manager.refresh();
        // Inside the window, ROLE_USER and ROLE_ANONYMOUS both get the suspension's own message,
        // while a user who also holds ROLE_AUDITOR passes.
        assertEquals("Reports are closed.", denied(user("ROLE_USER"), "/report/daily").getMessage());
        decide(user("ROLE_USER", "ROLE_AUDITOR"), "/report/daily");
        assertEquals("Reports are closed.", denied(user("ROLE_ANONYMOUS"), "/report/daily").getMessage());
        decide(user("ROLE_USER"), "/notice/1", "ROLE_USER");
    }

    @Test
    public void cronSuspensionAppliesByItsPattern() {
        sql("INSERT INTO TDT_SUSPEND_RESOURCE VALUES('/report/**', 'URL', 'ROLE_USER', 'CRON', NULL, NULL, '* * * * * *', NULL, 'Closed every second.', 'true')",
            "INSERT INTO TDT_SUSPEND_RESOURCE VALUES('/admin/**', 'URL', 'ROLE_ADMIN', 'CRON', NULL, NULL, '0 0 0 1 1 ?', NULL, 'Closed on new year.', 'true')");
        manager.refresh();
        assertEquals("Closed every second.", denied(user("ROLE_USER"), "/report/daily").getMessage());
        decide(user("ROLE_ADMIN"), "/admin/users");
    }

    private boolean commandShown(String command) throws Exception {
        ViewCommandTag tag = new ViewCommandTag();
        tag.setPageContext(new MockPageContext());
        tag.setViewId("board");
        tag.setCommand(command);
        // The body is included only when the current user may run the command on the view.
        return tag.doStartTag() == ViewCommandTag.EVAL_BODY_INCLUDE;
    }

    @Test
    public void viewCommandTagShowsOnlyGrantedCommands() throws Exception {
        // ROLE_USER's NYN lets READ through and refuses CREATE, DELETE and APPROVE; ROLE_ADMIN's
        // seven Y letters grant DELETE.
        sql("INSERT INTO TDT_VIEW_ROLE VALUES('board', 'ROLE_USER', 'NYN')",
            "INSERT INTO TDT_VIEW_ROLE VALUES('board', 'ROLE_ADMIN', 'YYYYYYY')");
        manager.refresh();
        JdbcBaseSecurityContextHolder.setAuthenticatedUser("kim", "kim", new String[] {"ROLE_USER"});
        assertEquals(false, commandShown("CREATE"));
        assertEquals(true, commandShown("READ"));
        assertEquals(false, commandShown("DELETE"));
        assertEquals(false, commandShown("APPROVE"));
        JdbcBaseSecurityContextHolder.setAuthenticatedUser("lee", "lee", new String[] {"ROLE_ADMIN"});
        assertEquals(true, commandShown("DELETE"));
    }
}
