/*
 * Keeps the node's running counters as AtomicLong fields in one lazily created shared object.
 * Request handling adds to the public fields directly, and the getters and getSummary read them
 * back. Because the fields are atomic, several threads can add to them without a lock.
 */
package nxd;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The node's running counters, added to by the request handling.
 */
public class RuntimeStats {

    private static RuntimeStats instance = null;
    /**
     * The references are final but the values are not: callers use set or increment on them, as
     * NodeTalkieTest and ReportManagerTest do.
     */
    public final AtomicLong requestCount = new AtomicLong();
    public final AtomicLong blockCount = new AtomicLong();
    public final AtomicLong domainCount = new AtomicLong();
    public final AtomicLong userCount = new AtomicLong();
    public final AtomicLong clientIpCount = new AtomicLong();
    public final AtomicLong trafficCount = new AtomicLong();
    public final AtomicLong nxRelayCount = new AtomicLong();
    public final AtomicLong dhcpClientCount = new AtomicLong();

    public static RuntimeStats getInstance() {
        if (instance == null) {
            instance = new RuntimeStats();
        }
        return instance;
    }

    public long getRequestCount() {
        return requestCount.get();
    }

    public long getBlockCount() {
        return blockCount.get();
    }

    public long getDomainCount() {
        return domainCount.get();
    }

    public long getUserCount() {
        return userCount.get();
    }

    public long getClientIpCount() {
        return clientIpCount.get();
    }

    public long getTrafficCount() {
        return trafficCount.get();
    }

    public long getNxRelayCount() {
        return nxRelayCount.get();
    }

    public long getDhcpClientCount() {
        return dhcpClientCount.get();
    }

    public String getSummary() {
        // Each counter is read on its own, so the line is not a single snapshot and can mix values
        // from before and after a concurrent add; with only requestCount at 42 it begins
        // "requests=42 blocks=0".
        return String.format("requests=%s blocks=%s domains=%s users=%s clientIps=%s traffic=%s nxRelays=%s dhcpClients=%s",
                getRequestCount(), getBlockCount(), getDomainCount(), getUserCount(),
                getClientIpCount(), getTrafficCount(), getNxRelayCount(), getDhcpClientCount());
    }
}
