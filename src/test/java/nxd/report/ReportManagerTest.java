/*
 * Points both databases at named in-memory H2 databases, seeds them, and sends reports to a local
 * HttpServer that keeps the raw query of the last request. The test then calls ReportManager's
 * sendReport by reflection and compares the decoded parameters with the seeded rows, the config
 * and the counters. The tables come from the schema script that DbManager adds to each connection
 * URL, since the test creates none itself.
 */
package nxd.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import nxd.AppConfig;
import nxd.DbManager;
import nxd.Endpoints;
import nxd.RuntimeStats;
import nxd.util.DbConnection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReportManagerTest {

    static HttpServer listener;
    static String lastQuery;

    @BeforeAll
    static void setUp() throws Exception {
        AppConfig config = AppConfig.getInstance();
        // DB_CLOSE_DELAY=-1 keeps an in-memory database alive after its connection closes, so the
        // seeded rows are still there for the connection sendReport opens.
        config.dbUrl = "jdbc:h2:mem:report-main;DB_CLOSE_DELAY=-1";
        config.domainDbUrl = "jdbc:h2:mem:report-domain;DB_CLOSE_DELAY=-1";
        try (DbConnection db = DbManager.getInstance().getConnection(); Statement st = db.conn.createStatement()) {
            st.execute("insert into user(name, ldap_id) values ('a', 1), ('b', 2), ('c', 0)");
            st.execute("insert into ldap(name, ldap_type) values ('azure', 4), ('ad', 1)");
            st.execute("insert into classifier_ruleset(name) values ('r1'), ('r2'), ('r3')");
            // Only the first three rows fall within the default one-day window: 5+3+4 gives reqSum
            // 12 and 2+0+1 gives blockSum 3. The three-day-old row with 100 and 100 must not
            // count.
            st.execute("insert into request_log values"
                    + " (dateadd(hour, -1, localtimestamp), 'x.com', 'a', '10.0.0.1', 5, 2),"
                    + " (dateadd(hour, -2, localtimestamp), 'y.com', 'b', '10.0.0.2', 3, 0),"
                    + " (dateadd(hour, -3, localtimestamp), 'x.com', 'a', '10.0.0.1', 4, 1),"
                    + " (dateadd(day, -3, localtimestamp), 'old.com', 'z', '10.0.0.9', 100, 100)");
        }
        try (DbConnection db = DbManager.getInstance().getDomainConnection(); Statement st = db.conn.createStatement()) {
            st.execute("insert into domain_jahas(domain) values ('j1.com'), ('j2.com')");
        }
        listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        listener.createContext("/", ex -> {
            lastQuery = ex.getRequestURI().getRawQuery();
            // The length 3 matches the "/OK" body written next.
            ex.sendResponseHeaders(200, 3);
            ex.getResponseBody().write("/OK".getBytes(StandardCharsets.UTF_8));
            ex.close();
        });
        listener.start();
        // The report URL is a static field that is not final, so the test can redirect it to the
        // local listener.
        Endpoints.clientReportUrl = "http://127.0.0.1:" + listener.getAddress().getPort() + "/report";
        // The status parameter is expected to begin "rc=42,".
        RuntimeStats.getInstance().requestCount.set(42);
    }

    @AfterAll
    static void tearDown() {
        listener.stop(0);
    }

    static Map<String, String> sendReport(int serverMode) throws Exception {
        // The mode is changed before each send, since sendReport reads it from the config.
        AppConfig.getInstance().serverMode = serverMode;
        lastQuery = null;
        // Invoking the method directly sends one report on the test thread, without starting the
        // report thread.
        Method send = ReportManager.class.getDeclaredMethod("sendReport");
        send.setAccessible(true);
        send.invoke(new ReportManager());
        Map<String, String> q = new HashMap<>();
        // Each pair is split at its first "=" and only the value is decoded. If no request
        // arrived, lastQuery stays null and the test fails here.
        for (String kv : lastQuery.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(p[0], URLDecoder.decode(p[1], StandardCharsets.UTF_8));
        }
        return q;
    }

    @Test
    void reportCarriesConfigCountsAndTraffic() throws Exception {
        Map<String, String> q = sendReport(5);
        AppConfig config = AppConfig.getInstance();
        assertEquals(config.clientId, q.get("clientId"));
        assertEquals(config.nodeName, q.get("nodeName"));
        String status = q.get("status");
        assertTrue(status.startsWith("rc=42,"), status);
        assertTrue(status.contains(",it=" + config.installToken.substring(0, 8) + ","), status);
        // rset=3 matches the three seeded rulesets and jc=2 the two seeded jahas domains; ad and
        // az come from the seeded user and ldap rows.
        assertTrue(status.endsWith(",rset=3,jc=2,ad=2,az=1"), status);
        assertEquals("12", q.get("reqSum"));
        assertEquals("3", q.get("reqCnt"));
        assertEquals("3", q.get("blockSum"));
        assertEquals("2", q.get("blockCnt"));
        // Among the rows in the window, x.com and y.com are the distinct domains, and users a and
        // b and two client IPs likewise give 2.
        assertEquals("2", q.get("domainCnt"));
        assertEquals("2", q.get("userCnt"));
        assertEquals("2", q.get("cltIpCnt"));
    }

    @Test
    void otherServerModeLeavesOutRulesetAndJahasCounts() throws Exception {
        // Mode 1 leaves out the ruleset and jahas counts but keeps ad and az.
        String status = sendReport(1).get("status");
        assertFalse(status.contains("rset=") || status.contains("jc="), status);
        assertTrue(status.endsWith(",ad=2,az=1"), status);
    }
}
