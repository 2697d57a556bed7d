/*
 * Holds one int state in a lazily created shared object: it is 0 until NxdMain sets RUNNING or
 * MASTER_DOWN, depending on whether the master answered its ping.
 */
package nxd;

/**
 * The node's running state, set at start.
 */
public class ServerSettings {

    public static final int RUNNING = 1;
    public static final int MASTER_DOWN = 2;
    private static ServerSettings instance = null;
    private int state = 0;

    public static ServerSettings getInstance() {
        if (instance == null) {
            instance = new ServerSettings();
        }
        return instance;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
