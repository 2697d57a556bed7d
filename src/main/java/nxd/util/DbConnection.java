/*
 * Wraps one JDBC connection opened in the constructor. If the open fails, the error is logged and
 * conn stays null, so the first use throws NullPointerException, which callers such as D1ReportDao
 * catch. close accepts a null conn and never throws.
 */
package nxd.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One JDBC connection, closed by try-with-resources.
 */
public class DbConnection implements AutoCloseable {

    private Logger log = null;
    public Connection conn = null;

    public DbConnection(String url) {
        log = LoggerFactory.getLogger(getClass());
        try {
            conn = DriverManager.getConnection(url);
        } catch (Exception e) {
            log.error("DbConnection.open, {}", e.toString());
        }
    }

    // First column of the first row; 0 when there is none or on an error.
    public int queryInt(String sql) {
        // With a null conn, createStatement throws, and the catch returns 0, so 0 can mean a real
        // zero, no row or a failure.
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getInt(1) : 0;
        } catch (Exception e) {
            log.error("DbConnection.queryInt, {}", e.toString());
            return 0;
        }
    }

    @Override
    public void close() {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception e) {
            // best-effort close
        }
    }
}
