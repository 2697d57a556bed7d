/*
 * Declares the line-level link operations together with the user lookup, error query and
 * availability calls that use them.
 */
package nxd.nodetalkie;

import nxd.error.ErrorInfo;

public interface NodeTalkieApi {

    boolean open();
    void close();
    boolean printLine(String s);
    String readLine();

    boolean verifyUser(String userName, String userPwd);
    boolean addUser(String userName, String userHash);
    boolean removeUser(String userHash);
    ErrorInfo queryError(String errorToken, String nodeId);
    boolean isAvailable();

    String findUser(String userIpHash);
}
