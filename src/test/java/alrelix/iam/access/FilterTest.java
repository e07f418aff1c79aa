/*
 * Runs the two servlet filters as a container would. Each filter finds its delegate as a bean in a
 * root web application context stored on the servlet context, then handles mock requests. The
 * concurrency filter is tried with its in-memory and database conditions, using nested requests
 * that hold a count while the next arrives and threads that start at once. The service control
 * filter is tried for skipped URLs, the forward to the login page, and denial output or a forward
 * to a deny page.
 */
package alrelix.iam.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import alrelix.iam.IamTestSupport;
import alrelix.iam.access.concurrency.ConcurrencyCondition;
import alrelix.iam.access.concurrency.ConcurrencyControlFilter;
import alrelix.iam.access.concurrency.ConcurrencyControlFilterDelegate;
import alrelix.iam.access.concurrency.JdbcConcurrencyCondition;
import alrelix.iam.access.handler.AbstractUserSessionCheckAdapter;
import alrelix.iam.access.handler.ServiceControlFilter;
import alrelix.iam.access.handler.ServiceControlFilterDelegate;
import alrelix.iam.access.handler.ServiceDenyHandler;
import alrelix.iam.context.JdbcBaseSecurityContextHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockRequestDispatcher;
import org.springframework.mock.web.MockServletContext;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

public class FilterTest extends IamTestSupport {

    /** Session check of a host application: logged in when the session holds a user id. */
    public static class SessionUserCheckAdapter extends AbstractUserSessionCheckAdapter {
        /**
         * When a user id is present, also puts that user into the security context with ROLE_USER,
         * so the decision manager has a user to judge; no user id means the session counts as
         * expired.
         */
        public boolean isUserSessionExpired(HttpServletRequest request, HttpServletResponse response, HttpSession session) {
            String userId = (String) session.getAttribute("userId");
            if (userId != null) {
                JdbcBaseSecurityContextHolder.setAuthenticatedUser(userId, userId, new String[] {"ROLE_USER"});
            }
            return userId == null;
        }
    }

    /**
     * One servlet context serves the filters, their bean context and every request.
     */
    private MockServletContext servletContext = new MockServletContext();
    private List<String> forwards = new ArrayList<String>();

    @Before
    public void setUp() {
        sql("INSERT INTO TDT_CONCURRENCY_RESOURCE VALUES('/report/**', 2)",
            "INSERT INTO TDT_ACTION VALUES('A1', '/admin/**', 'URL', 1)",
            "INSERT INTO TDT_ROLE_ACTION VALUES('ROLE_ADMIN', 'A1')");
    }

    private Filter filter(Filter filter, String delegateName, Object delegate) throws Exception {
        GenericWebApplicationContext context = new GenericWebApplicationContext(servletContext);
        context.getBeanFactory().registerSingleton(delegateName, delegate);
        context.refresh();
        // The context is stored under the root context attribute before init is called.
        servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
        filter.init(new MockFilterConfig(servletContext));
        return filter;
    }

    /** A request whose forwards note the path and the deny message set by then. */
    private MockHttpServletRequest request(String path) {
        MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "GET", path) {
            // Forwards are recorded instead of run, together with the 403 denial message present
            // at forward time.
            public RequestDispatcher getRequestDispatcher(String target) {
                return new MockRequestDispatcher(target) {
                    public void forward(ServletRequest request, ServletResponse response) {
                        Exception denial = (Exception) request.getAttribute("SPRING_SECURITY_403_EXCEPTION");
                        forwards.add(target + (denial == null ? "" : ": " + denial.getMessage()));
                    }
                };
            }
        };
        request.setServletPath(path);
        return request;
    }

    /** A chain that sends another request through the filter while the current one still runs. */
    private FilterChain nextRequest(Filter filter, MockHttpServletResponse response, FilterChain next) {
        // Runs inside the current request's chain, so the outer request still holds its count when
        // this one starts.
        return (request, ignored) -> filter.doFilter(request("/report/daily"), response, next);
    }

    /** Requests that start at once on one service id each take a count of their own: 1, 2, and so on. */
    private void requestsStartedAtOnce(ConcurrencyCondition condition) throws Exception {
        // In each of 50 rounds, eight threads released by one barrier start on a fresh service id.
        // The sorted counts must be exactly 1 to 8, so no two starts share a count and none is
        // lost.
        int requests = 8;
        List<Integer> expected = new ArrayList<Integer>();
        for (int i = 1; i <= requests; i++) {
            expected.add(i);
        }
        ExecutorService pool = Executors.newFixedThreadPool(requests);
        try {
            for (int round = 0; round < 50; round++) {
                String serviceId = "/report/at-once/" + round;
                CyclicBarrier barrier = new CyclicBarrier(requests);
                List<Future<Integer>> starts = new ArrayList<Future<Integer>>();
                for (int i = 0; i < requests; i++) {
                    starts.add(pool.submit(() -> {
                        barrier.await();
                        return condition.start(serviceId, "/report/**");
                    }));
                }
                List<Integer> counts = new ArrayList<Integer>();
                for (Future<Integer> start : starts) {
                    counts.add(start.get());
                }
                counts.sort(null);
                assertEquals(serviceId, expected, counts);
            }
        } finally {
            pool.shutdown();
        }
    }

    private String concurrentRequests(ConcurrencyCondition condition, String jspPath) throws Exception {
        condition.setDataSource(dataSource);
        condition.afterPropertiesSet();
        ConcurrencyControlFilterDelegate delegate = new ConcurrencyControlFilterDelegate();
        delegate.setConcurrencyCondition(condition);
        // In the deny message, # becomes the maximum count and \# a literal #, giving "Only 2
        // requests at once, # is busy."
        delegate.setDenyMessage("Only # requests at once, \\# is busy.");
        delegate.getDenyHandler().setJspPath(jspPath);
        Filter filter = filter(new ConcurrencyControlFilter(), "concurrencyControlFilterDelegate", delegate);

        // Three nested requests run on /report/daily: the first holds count 1, its chain sends the
        // second at 2, and that chain sends the third at 3. Three is past the maximum of 2, so
        // only the third is refused and its response receives the deny message.
        MockHttpServletResponse third = new MockHttpServletResponse();
        FilterChain secondChain = nextRequest(filter, third, new MockFilterChain());
        filter.doFilter(request("/report/daily"), new MockHttpServletResponse(),
                nextRequest(filter, new MockHttpServletResponse(), secondChain));

        // Once all three have ended, their counts are released and a new request passes;
        // /index.jsp matches no pattern and is never counted.
        MockFilterChain after = new MockFilterChain();
        filter.doFilter(request("/report/daily"), new MockHttpServletResponse(), after);
        assertTrue(after.getRequest() != null);
        MockFilterChain other = new MockFilterChain();
        filter.doFilter(request("/index.jsp"), new MockHttpServletResponse(), other);
        assertTrue(other.getRequest() != null);
        requestsStartedAtOnce(condition);
        return third.getContentAsString();
    }

    @Test
    public void concurrencyFilterRefusesBeyondMaxCountInMemory() throws Exception {
        // With no JSP path, the deny message is written to the response.
        assertEquals("Only 2 requests at once, # is busy.", concurrentRequests(new ConcurrencyCondition(), null));
    }

    @Test
    public void concurrencyFilterRefusesBeyondMaxCountInDatabase() throws Exception {
        JdbcConcurrencyCondition condition = new JdbcConcurrencyCondition();
        // Oracle gives a NUMBER column, as its INTEGER is, as a BigDecimal.
        condition.setTargetListQuery("SELECT RES_PATTERN, CAST(MAX_COUNT AS NUMBER(10)) MAX_COUNT FROM TDT_CONCURRENCY_RESOURCE");
        // With a JSP path, the response stays empty and the deny page gets the message instead;
        // afterwards the row for /report/daily is back at 0.
        assertEquals("", concurrentRequests(condition, "/denied.jsp"));
        assertEquals(Arrays.asList("/denied.jsp: Only 2 requests at once, # is busy."), forwards);
        assertEquals(Integer.valueOf(0), jdbc.queryForObject("SELECT REQUEST_COUNT FROM TDT_CONCURRENCY WHERE SERVICE_ID = '/report/daily'", Integer.class));
    }

    private Filter serviceControlFilter(String jspPath) throws Exception {
        SessionUserCheckAdapter adapter = new SessionUserCheckAdapter();
        // Pages among the skip URLs bypass the session check.
        adapter.setLoginPage("/login.jsp");
        adapter.setSkipUrls(Arrays.asList("/login.jsp", "/denied.jsp"));
        ServiceDenyHandler denyHandler = new ServiceDenyHandler();
        denyHandler.setJspPath(jspPath);
        ServiceControlFilterDelegate delegate = new ServiceControlFilterDelegate();
        delegate.setAccessDecisionManager(decisionManager());
        delegate.setLoginHandler(adapter);
        delegate.setDenyHandler(denyHandler);
        return filter(new ServiceControlFilter(), "serviceControlFilterDelegate", delegate);
    }

    @Test
    public void serviceControlFilterChecksSessionAndDecides() throws Exception {
        Filter filter = serviceControlFilter(null);
        MockFilterChain chain = new MockFilterChain();
        // A skipped page goes through the chain and leaves an anonymous authentication in the
        // context.
        filter.doFilter(request("/login.jsp"), new MockHttpServletResponse(), chain);
        assertTrue(chain.getRequest() != null);
        assertSame(AnonymousAuthenticationToken.class, SecurityContextHolder.getContext().getAuthentication().getClass());
        SecurityContextHolder.clearContext();

        chain = new MockFilterChain();
        // With no user in the session, the filter forwards to the login page and the chain is not
        // called.
        filter.doFilter(request("/admin/users"), new MockHttpServletResponse(), chain);
        assertNull(chain.getRequest());
        assertEquals(Arrays.asList("/login.jsp"), forwards);

        MockHttpServletRequest request = request("/admin/users");
        request.getSession().setAttribute("userId", "kim");
        MockHttpServletResponse response = new MockHttpServletResponse();
        filter.doFilter(request, response, chain);
        assertNull(chain.getRequest());
        assertEquals("Access is denied", response.getContentAsString());
    }

    @Test
    public void denyPageIsForwardedWithTheDenialAlreadySet() throws Exception {
        MockHttpServletRequest request = request("/admin/users");
        request.getSession().setAttribute("userId", "kim");
        // The deny page is forwarded to only after the denial is stored under the 403 attribute.
        serviceControlFilter("/denied.jsp").doFilter(request, new MockHttpServletResponse(), new MockFilterChain());
        assertEquals(Arrays.asList("/denied.jsp: Access is denied"), forwards);
    }
}
