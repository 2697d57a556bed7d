package nxd.nodetalkie;

import nxd.error.ErrorInfo;

/**
 * User and error requests to the master node, sent through the link that NodeTalkie hands in.
 */
public class NodeTalkieRequests {

    private static String request(NodeTalkieApi api, String line) {
        String s = null;
        if (api.open() && api.printLine(line)) {
            s = api.readLine();
        } else {
            api.close();
        }
        return s;
    }

    public static boolean verifyUser(NodeTalkieApi api, String userName, String userPwd) {
        return "/TRUE".equals(request(api, String.format("/VU %s %s", userName, userPwd)));
    }

    public static boolean addUser(NodeTalkieApi api, String userName, String userHash) {
        return "/OK".equals(request(api, String.format("/AU %s %s", userName, userHash)));
    }

    public static boolean removeUser(NodeTalkieApi api, String userHash) {
        return "/OK".equals(request(api, String.format("/RU %s", userHash)));
    }

    // Null when the master node has no error under the token.
    public static ErrorInfo queryError(NodeTalkieApi api, String errorToken, String nodeId) {
        return ErrorInfo.parse(request(api, String.format("/QE %s %s", errorToken, nodeId)));
    }

    // The user name, or an empty string for an unknown hash.
    public static String findUser(NodeTalkieApi api, String userIpHash) {
        return request(api, String.format("/FU %s", userIpHash));
    }
}
