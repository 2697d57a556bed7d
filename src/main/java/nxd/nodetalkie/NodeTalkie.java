/*
 * Keeps one lazily opened TCP link to the master node and runs line-based request/reply exchanges
 * over it. Each request method opens the link if needed and writes one command line, and most of
 * them then read one reply line. Any write or read failure closes the link, so the next call
 * reconnects from scratch. Log and signal lines are queued in memory by addLog and addSignal and
 * are only sent when flush runs. The synchronized methods share the instance lock, which keeps
 * each command paired with its reply on the single socket; while masterDown is set, several
 * methods return a fixed result without using the network.
 */
package nxd.nodetalkie;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import nxd.AppConfig;
import nxd.RuntimeStats;
import nxd.error.ErrorInfo;
import nxd.util.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeTalkie implements NodeTalkieApi {

    /**
     * Created on the first getInstance call and shared by every caller after that.
     */
    private static NodeTalkie instance = null;
    /**
     * Never changes, so isAvailable always reports true.
     */
    private final boolean enabled = true;
    private Logger log = null;
    private AppConfig config = null;
    /**
     * Tracks whether the socket, reader and writer are live, so repeated open or close calls do
     * nothing.
     */
    private boolean connected = false;
    private Socket socket = null;
    private BufferedReader reader = null;
    private PrintWriter writer = null;
    /**
     * Pending /AL and /AS command lines waiting for flush, kept in the order they were added.
     */
    private List<String> buffer = null;
    private final int maxBufSize = 10000;
    // Set when the master node is down; remote calls are then skipped.
    public boolean masterDown = false;

    private NodeTalkie() {
        log = LoggerFactory.getLogger(getClass());
        config = AppConfig.getInstance();
        buffer = new ArrayList<>();
    }

    public static NodeTalkie getInstance() {
        if (instance == null) {
            instance = new NodeTalkie();
        }
        return instance;
    }

    @Override
    public boolean open() {
        if (masterDown) {
            return false;
        }
        if (connected) {
            return true;
        }
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(
                    InetAddress.getByName(config.masterHost),
                    config.masterPort), 2000);
            // Waits at most 5000 ms for each reply, so a stalled master does not hold the lock.
            socket.setSoTimeout(5000);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // Autoflush is on, so each println is pushed to the socket straight away.
            writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        } catch (Exception e) {
            log.error("NodeTalkie.open, {}", e.toString());
            return false;
        }
        // The flag is set only after both streams are built, so a failure partway leaves it false
        // and the next call tries again.
        connected = true;
        return true;
    }

    @Override
    public void close() {
        if (!connected) {
            return;
        }
        try {
            reader.close();
            writer.close();
            socket.close();
        } catch (Exception e) {
            // best-effort close
        }
        connected = false;
    }

    @Override
    public boolean isAvailable() {
        return enabled;
    }

    @Override
    public boolean printLine(String s) {
        log.debug("NodeTalkie.printLine, {}", s);
        try {
            writer.println(s);
            // PrintWriter keeps write errors to itself, so they are checked here.
            if (writer.checkError()) {
                throw new IOException("write failed");
            }
            return true;
        } catch (Exception e) {
            log.error("NodeTalkie.printLine, {}", e.toString());
            close();
            return false;
        }
    }

    @Override
    public String readLine() {
        String s = null;
        try {
            // Returns null at end of stream or after an error, and the link is then closed; callers
            // treat null as no reply.
            s = reader.readLine();
            if (s == null) {
                close();
            }
        } catch (Exception e) {
            log.error("NodeTalkie.readLine, {}", e.toString());
            close();
        }
        if (!Utils.isEmpty(s)) {
            log.debug("NodeTalkie.readLine, {}", s);
        }
        return s;
    }

    /**
     * Returns true only when the reply is exactly /OK; a failed open, a failed write or a null
     * reply all give false.
     */
    public synchronized boolean ping() {
        String s = null;
        if (open() && printLine("/PING")) {
            s = readLine();
        } else {
            close();
        }
        if (s != null && s.equals("/OK")) {
            return true;
        } else {
            return false;
        }
    }

    public synchronized String hello() {
        String sResp = null;
        RuntimeStats runtimeStats = RuntimeStats.getInstance();
        // Sends the four runtime counters. For example, 120 requests, 7 blocks, 3 users and 5
        // client IPs give /HELLO 120 7 3 5. The raw reply line, or null, is returned.
        String s = String.format("/HELLO %s %s %s %s",
                runtimeStats.getRequestCount(),
                runtimeStats.getBlockCount(),
                runtimeStats.getUserCount(),
                runtimeStats.getClientIpCount()
        );
        log.info("NodeTalkie.hello, " + s);
        if (open() && printLine(s)) {
            sResp = readLine();
        } else {
            close();
        }
        return sResp;
    }

    /**
     * Uses the same exchange as hello with a fixed command and returns the raw reply or null;
     * fetchRelayList, fetchZoneFile, fetchWhiteList and getNodeData work the same way.
     */
    public synchronized String fetchBlacklist() {
        String sResp = null;
        if (open() && printLine("/BLT")) {
            sResp = readLine();
        } else {
            close();
        }
        return sResp;
    }

    public synchronized String fetchRelayList() {
        String sResp = null;
        if (open() && printLine("/RLF")) {
            sResp = readLine();
        } else {
            close();
        }
        return sResp;
    }

    public synchronized String fetchZoneFile() {
        String sResp = null;
        if (open() && printLine("/RZF")) {
            sResp = readLine();
        } else {
            close();
        }
        return sResp;
    }

    public synchronized boolean isSessionActive(String sessionId) {
        String s = null;
        if (open() && printLine(String.format("/ISS %s", sessionId))) {
            s = readLine();
        } else {
            close();
        }
        // The reply must be exactly /TRUE; anything else, including no reply, counts as inactive.
        if (s != null && s.equals("/TRUE")) {
            return true;
        } else {
            return false;
        }
    }

    public synchronized String fetchWhiteList() {
        String sResp = null;
        if (open() && printLine("/BWO")) {
            sResp = readLine();
        } else {
            close();
        }
        return sResp;
    }

    /**
     * Reads no reply, so true only means the line was written. While masterDown is set it returns
     * true without sending anything.
     */
    public synchronized boolean addError(ErrorInfo errorInfo) {
        if (masterDown) {
            log.debug("NodeTalkie.addError, We don't add it as master node down.");
            return true;
        }
        log.debug("NodeTalkie.addError, Adding remote error, {}", errorInfo.toString());
        boolean bRet = false;
        if (open() && printLine("/AE " + errorInfo.toLine())) {
            bRet = true;
        } else {
            close();
        }
        return bRet;
    }

    /**
     * Returns 0 while masterDown is set; otherwise the reply line, which may be null, goes through
     * Utils.toInt.
     */
    public synchronized int addQuotaCount(String nxIp) {
        if (masterDown) {
            log.debug("NodeTalkie.addQuotaCount, We don't add it as master node down.");
            return 0;
        }
        String s = null;
        if (open() && printLine(String.format("/AQ %s", nxIp))) {
            s = readLine();
        } else {
            close();
        }
        return Utils.toInt(s);
    }

    /**
     * Unlike addError, returns false while masterDown is set. It reads no reply.
     */
    public synchronized boolean addNxRelayIp(String nxIp) {
        if (masterDown) {
            log.debug("NodeTalkie.addNxRelayIp, We don't add it as master node down.");
            return false;
        }
        boolean bRet = false;

        if (open() && printLine(String.format("/ARIP %s", nxIp))) {
            bRet = true;
        } else {
            close();
        }
        return bRet;
    }

    public synchronized int queryTrafficCount(String clientIp) {
        String s = null;
        if (open() && printLine(String.format("/QTC %s", clientIp))) {
            s = readLine();
        } else {
            close();
        }
        return Utils.toInt(s);
    }

    /**
     * Writes every queued line over one connection, in order. The buffer is cleared whether or not
     * all lines went out, so lines after a failed write are dropped, not retried. While masterDown
     * is set the queue is discarded unsent. If open fails, the buffer is kept for the next flush.
     */
    public synchronized void flush() {
        if (masterDown) {
            log.debug("NodeTalkie.flush, We just flush it as master node down.");
            buffer.clear();
            return;
        }
        if (buffer.isEmpty()) {
            return;
        }
        if (open()) {
            boolean end = false;
            for (String s : buffer) {
                if (!printLine(s)) {
                    end = true;
                    break;
                }
            }
            buffer.clear();
            if (end) {
                // printLine has already closed the link on failure, so this close then does
                // nothing.
                close();
            }
        } else {
            close();
        }
    }

    /**
     * Only queues the line; nothing is sent until flush.
     */
    public synchronized void addLog(String userHost) {
        if (masterDown) {
            log.debug("NodeTalkie.addLog, We don't add it as master node down.");
            return;
        }
        // The buffer holds up to maxBufSize lines; new ones are dropped after that.
        if (buffer.size() >= maxBufSize) {
            log.error("NodeTalkie.addLog, MAX_BUF_SIZE exceeded!");
            return;
        }
        buffer.add(String.format("/AL %s", userHost));
    }

    public synchronized void addSignal(String code) {
        if (masterDown) {
            log.debug("NodeTalkie.addSignal, We don't add it as master node down.");
            return;
        }
        if (buffer.size() >= maxBufSize) {
            log.error("NodeTalkie.addSignal, MAX_BUF_SIZE exceeded!");
            return;
        }
        buffer.add(String.format("/AS %s", code));
    }

    public synchronized String getNodeData() {
        String sResp = null;
        if (open() && printLine("/GND")) {
            sResp = readLine();
        } else {
            close();
        }
        return sResp;
    }

    /**
     * Writes /ACQ followed by p0 and reads no reply.
     */
    public synchronized boolean acquire(String p0) {
        boolean bRet = false;
        if (open() && printLine("/ACQ " + p0)) {
            bRet = true;
        } else {
            close();
        }
        return bRet;
    }

    /**
     * Closes the link after every call, whether it succeeded or not, so each traffic record uses a
     * fresh connection. Only an exact /OK reply gives true.
     */
    public synchronized boolean recordTraffic(String clientIp, String traffic) {
        if (clientIp.startsWith("0:0:0:0:0:0:0:1")) {
            clientIp = "127.0.0.1";
        }
        String s = null;
        if (open() && printLine(String.format("/LT %s %s", clientIp, traffic))) {
            s = readLine();
        }
        close();
        if (s != null && s.equals("/OK")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public synchronized boolean verifyUser(String userName, String userPwd) {
        return NodeTalkieRequests.verifyUser(this, userName, userPwd);
    }

    @Override
    public synchronized boolean addUser(String userName, String userHash) {
        return NodeTalkieRequests.addUser(this, userName, userHash);
    }

    @Override
    public synchronized boolean removeUser(String userHash) {
        return NodeTalkieRequests.removeUser(this, userHash);
    }

    @Override
    public synchronized ErrorInfo queryError(String errorToken, String nodeId) {
        if (masterDown) {
            return ErrorInfo.create(errorToken, nodeId);
        }
        return NodeTalkieRequests.queryError(this, errorToken, nodeId);
    }

    @Override
    public synchronized String findUser(String userIpHash) {
        if (masterDown) {
            log.debug("NodeTalkie.findUser, We don't find it as master node down.");
            return "";
        }
        return NodeTalkieRequests.findUser(this, userIpHash);
    }

}
