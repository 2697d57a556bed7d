/*
 * Holds the client report as public fields, and toQueryString turns them into a URL query by
 * reflection. Adding a public field therefore adds a query parameter with no other change.
 */
package nxd.report;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The daily client report; every field is sent as a query parameter.
 */
public class ReportData {

    public String clientId = null;
    public String timestamp = null;
    public String nodeName = null;
    public String version = null;
    public String summary = null;
    public String status = null;
    public String message = null;
    public int reportType = 0;
    public int state = 0;
    public long dhcpClientCount = 0;
    public String dhcpServer = null;
    public long reqSum = 0;
    public int reqCnt = 0;
    public long blockSum = 0;
    public int blockCnt = 0;
    public int domainCnt = 0;
    public int userCnt = 0;
    public int cltIpCnt = 0;

    public String toQueryString() {
        StringBuilder sb = new StringBuilder();
        // Java does not guarantee the order in which getFields returns fields, so the receiver
        // must look parameters up by name, as ReportManagerTest does.
        for (Field f : getClass().getFields()) {
            try {
                // A null field is sent as the text "null" through String.valueOf. Values are
                // URL-encoded as UTF-8, so "rc=42," becomes "rc%3D42%2C".
                sb.append(sb.length() == 0 ? "" : "&").append(f.getName()).append('=')
                        .append(URLEncoder.encode(String.valueOf(f.get(this)), StandardCharsets.UTF_8));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return sb.toString();
    }
}
