package nxd.error;

/**
 * One error record kept by the master node under its token; its one-line form is "token nodeId text".
 */
public class ErrorInfo {

    public String token = null;
    public String nodeId = null;
    public String text = null;

    public ErrorInfo(String token, String nodeId, String text) {
        this.token = token;
        this.nodeId = nodeId;
        this.text = text;
    }

    // The error built locally while the master node is down: its text is not known here.
    public static ErrorInfo create(String errorToken, String nodeId) {
        return new ErrorInfo(errorToken, nodeId, "");
    }

    // Null when the line holds no token and node id.
    public static ErrorInfo parse(String line) {
        String[] p = line == null ? new String[0] : line.split(" ", 3);
        if (p.length < 2) {
            return null;
        }
        return new ErrorInfo(p[0], p[1], p.length > 2 ? p[2] : "");
    }

    public String toLine() {
        return String.format("%s %s %s", token, nodeId, text);
    }

    @Override
    public String toString() {
        return toLine();
    }
}
