/*
 * Starts the MasterNode stub as a separate Java process on a free port. A daemon thread copies its
 * output into a list the tests can scan. The tests then drive the one shared NodeTalkie against
 * the stub through each kind of request. All tests share one master and one talkie, so what one
 * test stores stays in place for the others; each test therefore uses its own IPs, tokens and
 * hashes. Fire-and-forget commands are checked through the lines the stub prints.
 */
package nxd.nodetalkie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nxd.AppConfig;
import nxd.RuntimeStats;
import nxd.error.ErrorInfo;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NodeTalkieTest {

    static Process master;
    static final List<String> masterOutput = new CopyOnWriteArrayList<>();
    /**
     * The instance exists before startMaster sets masterPort, so these tests expect NodeTalkie to
     * read the port each time it opens a link; the port switches in the last test depend on this.
     */
    static NodeTalkie talkie = NodeTalkie.getInstance();

    @BeforeAll
    static void startMaster() throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Port "0" lets the system pick a free port. The list arguments become the stub's replies
        // to /BLT, /BWO and /RZF, and the user argument gives alice her password. Stderr is merged
        // so that stub exceptions also show up in masterOutput.
        master = new ProcessBuilder(java, "stubs/MasterNode.java", "0", "/BLT=ads.example,bad.example",
                "/BWO=good.example", "/RZF=zone.example", "user=alice:secret").redirectErrorStream(true).start();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(master.getInputStream()))
                .lines().forEach(masterOutput::add));
        // As a daemon, the reader never keeps the test JVM alive after the master process is
        // destroyed.
        reader.setDaemon(true);
        reader.start();
        String first = awaitLine("MasterNode listening");
        AppConfig.getInstance().masterPort = Integer.parseInt(first.substring(first.lastIndexOf(':') + 1));
    }

    @AfterAll
    static void stopMaster() {
        talkie.close();
        master.destroy();
    }

    static String awaitLine(String prefix) throws InterruptedException {
        // 300 rounds of 100 ms wait about 30 seconds. CopyOnWriteArrayList lets this loop iterate
        // while the reader thread appends.
        for (int i = 0; i < 300; i++) {
            for (String line : masterOutput) {
                if (line.startsWith(prefix)) {
                    return line;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("master did not print " + prefix + ": " + masterOutput);
    }

    @Test
    void pingHelloAndNodeData() {
        RuntimeStats rs = RuntimeStats.getInstance();
        rs.requestCount.set(11);
        rs.blockCount.set(3);
        rs.userCount.set(2);
        rs.clientIpCount.set(5);
        assertTrue(talkie.ping());
        assertEquals("/OK", talkie.hello());
        // The stub returns whatever /HELLO sent, so this shows that hello sends the request,
        // block, user and client-IP counts in that order.
        assertEquals("11 3 2 5", talkie.getNodeData());
    }

    @Test
    void lists() {
        assertEquals("ads.example,bad.example", talkie.fetchBlacklist());
        assertEquals("good.example", talkie.fetchWhiteList());
        assertEquals("zone.example", talkie.fetchZoneFile());
        assertTrue(talkie.addNxRelayIp("10.1.1.1"));
        assertTrue(talkie.addNxRelayIp("10.1.1.2"));
        assertEquals("10.1.1.1,10.1.1.2", talkie.fetchRelayList());
    }

    @Test
    void quotaAndTraffic() {
        // The stub counts each call, so the same IP gives 1 and then 2.
        assertEquals(1, talkie.addQuotaCount("10.2.0.1"));
        assertEquals(2, talkie.addQuotaCount("10.2.0.1"));
        assertTrue(talkie.recordTraffic("10.2.0.1", "100"));
        assertTrue(talkie.recordTraffic("10.2.0.1", "50"));
        assertEquals(150, talkie.queryTrafficCount("10.2.0.1"));
        assertTrue(talkie.recordTraffic("0:0:0:0:0:0:0:1", "7"));
        assertEquals(7, talkie.queryTrafficCount("127.0.0.1"));
    }

    @Test
    void addAndQueryError() {
        assertTrue(talkie.addError(new ErrorInfo("tok1", "node1", "blocked by rule 4")));
        ErrorInfo e = talkie.queryError("tok1", "node1");
        assertEquals("node1", e.nodeId);
        assertEquals("blocked by rule 4", e.text);
        // The stub answers an unknown token with an empty line; ErrorInfo.parse gets a single part
        // from it and returns null.
        assertNull(talkie.queryError("unknown", "node1"));
    }

    @Test
    void userRequests() {
        assertTrue(talkie.addUser("alice", "hash1"));
        assertEquals("alice", talkie.findUser("hash1"));
        assertTrue(talkie.isSessionActive("hash1"));
        assertTrue(talkie.verifyUser("alice", "secret"));
        assertFalse(talkie.verifyUser("alice", "wrong"));
        assertEquals("", talkie.findUser("unknownHash"));
        assertTrue(talkie.removeUser("hash1"));
        assertFalse(talkie.isSessionActive("hash1"));
        // The hash was just removed, so the stub answers "/FALSE" and the second removal reports
        // false.
        assertFalse(talkie.removeUser("hash1"));
    }

    @Test
    void logsAndSignalsReachMasterOnFlushUpToBufferSize() throws Exception {
        // 10005 logs are added before one flush, but only 10000 reach the master, ending at
        // host9999. The signal added while the buffer is full is lost as well.
        for (int i = 0; i < 10005; i++) {
            talkie.addLog("host" + i);
        }
        talkie.addSignal("dropped");
        talkie.flush();
        talkie.addSignal("end");
        talkie.flush();
        // The stub handles one connection line by line, so once "/AS end" is printed, every line
        // sent before it has been printed too, and the count below is complete.
        awaitLine("/AS end");
        assertEquals(10000, masterOutput.stream().filter(l -> l.startsWith("/AL host")).count());
        assertTrue(masterOutput.contains("/AL host9999"));
        assertFalse(masterOutput.contains("/AS dropped"));
    }

    @Test
    void masterDownFailsFast() throws Exception {
        // The finally block clears the flag even if an assertion fails, so the other tests still
        // reach the master.
        talkie.masterDown = true;
        try {
            assertFalse(talkie.ping());
            assertNull(talkie.fetchBlacklist());
            assertFalse(talkie.addNxRelayIp("10.3.0.1"));
            assertTrue(talkie.addError(new ErrorInfo("tok2", "node2", "lost")));
            assertEquals(0, talkie.addQuotaCount("10.3.0.1"));
            assertEquals("", talkie.findUser("hash2"));
            ErrorInfo local = talkie.queryError("tok2", "node2");
            // While the master is down, queryError builds a local error with empty text, so the
            // line ends in a space.
            assertEquals("tok2 node2 ", local.toLine());
            talkie.addLog("downhost");
            talkie.flush();
        } finally {
            talkie.masterDown = false;
        }
        talkie.addSignal("up");
        talkie.flush();
        awaitLine("/AS up");
        // The log added while down never reaches the master, and the error added while down was
        // never stored there, so the query after recovery finds nothing.
        assertFalse(masterOutput.contains("/AL downhost"));
        assertNull(talkie.queryError("tok2", "node2"));
    }

    @Test
    void closedBrokenOrStalledLinkIsDropped() throws Exception {
        AppConfig config = AppConfig.getInstance();
        int port = config.masterPort;
        // A loopback listener on a free port stands in for a master that accepts the link and then
        // misbehaves.
        try (ServerSocket fake = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            config.masterPort = fake.getLocalPort();
            talkie.close();
            assertTrue(talkie.open());
            try (Socket s = fake.accept()) {
                // Shutting down output sends end-of-stream, so the request reads no reply and gets
                // null. The next request, made with the real port, succeeds, which shows the dead
                // link was dropped and opened again.
                s.shutdownOutput();
                assertNull(talkie.fetchZoneFile());
                config.masterPort = port;
                assertEquals("zone.example", talkie.fetchZoneFile());
            }
            config.masterPort = fake.getLocalPort();
            talkie.close();
            assertTrue(talkie.open());
            Socket s = fake.accept();
            // A linger time of 0 makes close reset the connection, so the relay request fails
            // instead of hanging.
            s.setSoLinger(true, 0);
            s.close();
            assertFalse(talkie.addNxRelayIp("10.4.0.1"));
            talkie.close();
            // The fake listener still queues the connection but never answers. Here ping must give
            // up through NodeTalkie's own timeout and return false within 20 seconds.
            assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertFalse(talkie.ping()));
        } finally {
            config.masterPort = port;
        }
    }
}
