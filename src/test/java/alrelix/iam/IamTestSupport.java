/*
 * Gives each test its own database plus helpers to seed it. JUnit runs createDatabase before every
 * test and clearContexts after it, so no rows or thread-bound security state carry over between
 * tests.
 */
package alrelix.iam;

import alrelix.iam.access.JdbcBaseAccessDecisionManager;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * A fresh H2 database in Oracle mode with schema.sql for every test, and the decision manager
 * built over it as Spring builds it.
 */
public abstract class IamTestSupport {
    /**
     * Keeps database names unique: with DB_CLOSE_DELAY=-1 an H2 in-memory database lives as long
     * as the JVM, so a reused name would bring back an earlier test's rows.
     */
    private static int databaseCount;

    protected DataSource dataSource;
    protected JdbcTemplate jdbc;

    @Before
    public void createDatabase() {
        dataSource = new DriverManagerDataSource("jdbc:h2:mem:iam" + (++databaseCount) + ";MODE=Oracle;DB_CLOSE_DELAY=-1");
        new ResourceDatabasePopulator(new ClassPathResource("alrelix/iam/schema.sql")).execute(dataSource);
        jdbc = new JdbcTemplate(dataSource);
    }

    @After
    public void clearContexts() {
        // Both holders bind to the thread, so anything a test leaves set would reach the next test
        // that runs on that thread.
        SecurityContextHolder.clearContext();
        RequestContextHolder.resetRequestAttributes();
    }

    protected void sql(String... statements) {
        for (String statement : statements) {
            jdbc.update(statement);
        }
    }

    protected void addUser(String userId, String password, String useFlag, String... roles) {
        // Stores the SHA-256 hex digest, which is the algorithm the login tests' provider checks
        // passwords with.
        jdbc.update("INSERT INTO TDT_USER_INFO VALUES(?, ?, ?, ?, SYSDATE, 'N')", userId,
                new DigestPasswordEncoder("SHA-256").encode(password), useFlag, "Name of " + userId);
        for (String role : roles) {
            jdbc.update("INSERT INTO TDT_ROLE_USER VALUES(?, ?)", userId, role);
        }
    }

    protected JdbcBaseAccessDecisionManager decisionManager() throws Exception {
        JdbcBaseAccessDecisionManager manager = new JdbcBaseAccessDecisionManager();
        manager.setDataSource(dataSource);
        // Outside a container nothing else calls afterPropertiesSet; rows added afterwards need
        // refresh.
        manager.afterPropertiesSet();
        return manager;
    }
}
