package nxd;

import nxd.nodetalkie.NodeTalkie;
import nxd.report.ReportManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the node: loads the config, checks the master node, sets the state and starts the report thread.
 */
public class NxdMain {

    public static void main(String[] args) {
        Logger log = LoggerFactory.getLogger(NxdMain.class);
        AppConfig config = AppConfig.getInstance();
        NodeTalkie talkie = NodeTalkie.getInstance();
        talkie.masterDown = !talkie.ping();
        ServerSettings.getInstance().setState(talkie.masterDown ? ServerSettings.MASTER_DOWN : ServerSettings.RUNNING);
        log.info("NxdMain.main, node {} started, master down: {}", config.nodeName, talkie.masterDown);
        new ReportManager().start();
    }
}
