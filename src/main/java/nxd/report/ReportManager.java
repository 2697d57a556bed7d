/*
 * Runs as a background thread that, each day in the 11:10 to 11:19 window, builds a report and
 * sends it as an HTTP GET query string to the client report endpoint. The report holds node
 * identity, runtime counters, configuration codes and database counts. run polls the clock every
 * second and calls sendReport, which uses buildReport; buildReport fills ReportData from config,
 * RuntimeStats and ServerSettings, then adds the status string and the traffic totals from the
 * report DAO. The reply is only logged, and a failed send is not retried.
 */
package nxd.report;

import java.util.Random;

import nxd.AppConfig;
import nxd.DbManager;
import nxd.Endpoints;
import nxd.ServerSettings;
import nxd.RuntimeStats;
import nxd.dao.D1ReportDao;
import nxd.data.ReportStatsData;
import nxd.util.DateUtil;
import nxd.util.DbConnection;
import nxd.util.HttpUtil;
import nxd.util.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportManager extends Thread {

    private Logger log = null;
    private AppConfig config = null;
    private ServerSettings appState = null;

    public ReportManager() {
        setName("ReportMan");
        config = AppConfig.getInstance();
        log = LoggerFactory.getLogger(getClass());
        appState = ServerSettings.getInstance();
    }

    /**
     * Copies the aggregate totals from D1ReportDao.getStats into the report. If the stats are
     * null, the fields keep the values a new ReportData starts with.
     */
    private void fillTrafficData(ReportData rd) {
        D1ReportDao reportDao = new D1ReportDao("", "");
        ReportStatsData statsData = reportDao.getStats();
        if (statsData == null) {
            log.error("ReportManager.fillTrafficData, Null data!");
            return;
        }
        rd.reqSum = statsData.reqSum;
        rd.reqCnt = statsData.reqCnt;
        rd.blockSum = statsData.blockSum;
        rd.blockCnt = statsData.blockCnt;
        rd.domainCnt = statsData.domainCnt;
        rd.userCnt = statsData.userCnt;
        rd.cltIpCnt = statsData.cltIpCnt;
    }

    /**
     * Builds comma-separated key=value pairs such as rc=10,bc=2,...,dhs=...,ad=0,az=0, with rset
     * and jc placed before ad only when serverMode is 5. Each count opens its own connection in
     * try-with-resources, so the connection is released after its single queryInt.
     */
    private String buildStatusString() {
        RuntimeStats rs = RuntimeStats.getInstance();
        String s = String.format("rc=%s,bc=%s,dc=%s,uc=%s,ic=%s,tc=%s,nxr=%s," +
                "bo=%s,tm=%s,it=%s,lc=%s,os=%s,si=%s,dhc=%s,dhs=%s",
                rs.getRequestCount(),
                rs.getBlockCount(),
                rs.getDomainCount(),
                rs.getUserCount(),
                rs.getClientIpCount(),
                rs.getTrafficCount(),
                rs.getNxRelayCount(),
                config.serverMode,
                DateUtil.format("yyyyMMdd"),
                Utils.left(config.installToken, 8),
                config.licenseCode,
                Utils.left(System.getProperty("os.name"), 3),
                config.serverId,
                rs.getDhcpClientCount(),
                config.dhcpServer);
        if (config.serverMode == 5) {
            try (DbConnection conn = DbManager.getInstance().getConnection()) {
                int nSize = conn.queryInt("select count(*) from classifier_ruleset");
                s = s + String.format(",rset=%s", nSize);
            }
        }
        if (config.serverMode == 5) {
            // Counts through the domain connection, not the main one used by the other counts.
            try (DbConnection conn = DbManager.getInstance().getDomainConnection()) {
                int nSize = conn.queryInt("select count(*) from domain_jahas");
                s = s + String.format(",jc=%s", nSize);
            }
        }
        try (DbConnection conn = DbManager.getInstance().getConnection()) {
            int nAdUserSize = conn.queryInt("select count(*) from user where ldap_id > 0");
            s = s + String.format(",ad=%s", nAdUserSize);
        }
        try (DbConnection conn = DbManager.getInstance().getConnection()) {
            int nAzureUserSize = conn.queryInt("select count(*) from ldap where ldap_type = 4");
            s = s + String.format(",az=%s", nAzureUserSize);
        }
        return s;
    }

    private ReportData buildReport() {
        ReportData rd = new ReportData();
        RuntimeStats rs = RuntimeStats.getInstance();
        rd.clientId = config.clientId;
        // The timestamp has second resolution, in the form yyyyMMddHHmmss.
        rd.timestamp = DateUtil.format("yyyyMMddHHmmss");
        rd.nodeName = config.nodeName;
        rd.version = "4.6.3.9";
        rd.summary = rs.getSummary();
        rd.status = buildStatusString();
        rd.message = "";
        rd.reportType = 1;
        rd.state = appState.getState();
        rd.dhcpClientCount = rs.getDhcpClientCount();
        rd.dhcpServer = config.dhcpServer;
        fillTrafficData(rd);
        return rd;
    }

    private void sendReport() {
        ReportData rd = buildReport();
        String r = HttpUtil.get(Endpoints.clientReportUrl + "?" + rd.toQueryString(), 20);
        // Any reply other than an exact /OK, including null, is logged as a failure at debug
        // level; the done line is logged in both cases.
        if (r == null || !r.equals("/OK")) {
            log.debug("ReportManager.sendReport, Client report failed!");
        }
        log.debug("ReportManager.sendReport, Client report done, {}", Utils.asString(r));
    }

    // Sends the client report once while the time is 11:1x, after a random delay.
    @Override
    public void run() {
        // Limits the report to one send per window: the flag is set after sending and cleared on
        // the first check outside the window.
        boolean startFlag = false;
        while (true) {
            Utils.sleep(1000);
            String s = DateUtil.format("HHmm");
            // Only HHmm values 1110 to 1119 start with 111; every other minute clears the flag.
            if (!s.startsWith("111")) {
                startFlag = false;
                continue;
            }
            if (!startFlag) {
                // nextInt(240) gives 0 to 239, times 1000 ms, so the send happens 0 to 239 seconds
                // after the window is first seen.
                Utils.sleep(1000 * new Random().nextInt(240/*sec*/));
                sendReport();
                startFlag = true;
            }
        }
    }

}
