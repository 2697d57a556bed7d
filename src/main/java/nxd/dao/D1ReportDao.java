/*
 * Runs one aggregate query over request_log for a time window and copies its seven columns into a
 * ReportStatsData. The constructor only stores the bounds. getStats opens a fresh connection
 * through DbManager, turns the bounds into timestamps and runs the query, and the connection is
 * closed when it returns.
 */
package nxd.dao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import nxd.DbManager;
import nxd.data.ReportStatsData;
import nxd.util.DbConnection;
import nxd.util.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the traffic figures of a period (yyyyMMddHHmmss; empty strings: the last day) from the request log.
 */
public class D1ReportDao {

    /**
     * The coalesce calls give 0 instead of null when no row falls in the window. blockSum adds up
     * block_cnt, while blockCnt counts only the rows with at least one block: block_cnt values 2,
     * 0 and 1 give blockSum 3 and blockCnt 2.
     */
    private static final String STATS_SQL = "select coalesce(sum(req_cnt), 0), count(*),"
            + " coalesce(sum(block_cnt), 0), count(case when block_cnt > 0 then 1 end),"
            + " count(distinct domain), count(distinct user_name), count(distinct client_ip)"
            + " from request_log where ctime >= ? and ctime < ?";
    private Logger log = null;
    private String start = null;
    private String end = null;

    public D1ReportDao(String start, String end) {
        log = LoggerFactory.getLogger(getClass());
        this.start = start;
        this.end = end;
    }

    // Null on a database error.
    public ReportStatsData getStats() {
        try (DbConnection conn = DbManager.getInstance().getConnection();
             PreparedStatement ps = conn.conn.prepareStatement(STATS_SQL)) {
            DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
            // A non-empty end must match the 14-digit pattern. Anything else throws
            // DateTimeParseException, which the catch below turns into a null result.
            LocalDateTime to = Utils.isEmpty(end) ? LocalDateTime.now() : LocalDateTime.parse(end, fmt);
            // An empty start means 24 hours before the end, whether the end was given or defaulted
            // to now.
            LocalDateTime from = Utils.isEmpty(start) ? to.minusDays(1) : LocalDateTime.parse(start, fmt);
            // The window is half-open: rows at exactly "from" count, rows at "to" do not.
            ps.setTimestamp(1, Timestamp.valueOf(from));
            ps.setTimestamp(2, Timestamp.valueOf(to));
            try (ResultSet rs = ps.executeQuery()) {
                // An aggregate query with no group by returns exactly one row, so the result of
                // next() needs no check.
                rs.next();
                ReportStatsData data = new ReportStatsData();
                data.reqSum = rs.getLong(1);
                data.reqCnt = rs.getInt(2);
                data.blockSum = rs.getLong(3);
                data.blockCnt = rs.getInt(4);
                data.domainCnt = rs.getInt(5);
                data.userCnt = rs.getInt(6);
                data.cltIpCnt = rs.getInt(7);
                return data;
            }
        } catch (Exception e) {
            log.error("D1ReportDao.getStats, {}", e.toString());
            return null;
        }
    }
}
