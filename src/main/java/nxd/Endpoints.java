package nxd;

/**
 * Addresses of the remote services the node calls, taken from the config.
 */
public class Endpoints {

    public static String clientReportUrl = AppConfig.getInstance().reportUrl;
}
