/*
 * Loads the node's settings once, on the first getInstance call, from the properties file named by
 * the nxd.config system property, or conf/cfg.properties when that property is unset. Other
 * classes read the public fields directly, and the tests overwrite them at run time. If the file
 * cannot be read, the error is logged and every field keeps its fallback: an empty string, or 0
 * for the two numbers.
 */
package nxd;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import nxd.util.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Node settings, loaded once from conf/cfg.properties or the file named by -Dnxd.config.
 */
public class AppConfig {

    private static AppConfig instance = null;
    private Logger log = null;
    public String masterHost = null;
    public int masterPort = 0;
    public String reportUrl = null;
    public String dbUrl = null;
    public String domainDbUrl = null;
    public int serverMode = 0;
    public String serverId = null;
    public String clientId = null;
    public String nodeName = null;
    public String installToken = null;
    public String licenseCode = null;
    public String dhcpServer = null;

    private AppConfig() {
        log = LoggerFactory.getLogger(getClass());
        Properties p = new Properties();
        String path = System.getProperty("nxd.config", "conf/cfg.properties");
        try (Reader r = Files.newBufferedReader(Path.of(path))) {
            p.load(r);
        } catch (Exception e) {
            // Loading goes on with the empty Properties, so each getProperty below returns its
            // default instead of failing.
            log.error("AppConfig.load, {}", e.toString());
        }
        masterHost = p.getProperty("masterHost", "");
        // Utils.toInt trims before parsing, so " 8080 " gives 8080, while a missing key (null) or
        // a non-number gives 0.
        masterPort = Utils.toInt(p.getProperty("masterPort"));
        reportUrl = p.getProperty("reportUrl", "");
        dbUrl = p.getProperty("dbUrl", "");
        domainDbUrl = p.getProperty("domainDbUrl", "");
        serverMode = Utils.toInt(p.getProperty("serverMode"));
        serverId = p.getProperty("serverId", "");
        clientId = p.getProperty("clientId", "");
        nodeName = p.getProperty("nodeName", "");
        installToken = p.getProperty("installToken", "");
        licenseCode = p.getProperty("licenseCode", "");
        dhcpServer = p.getProperty("dhcpServer", "");
    }

    public static AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }
}
