package nxd;

import nxd.util.DbConnection;

/**
 * Opens connections to the node's H2 databases; each open applies the schema that ships with the node.
 */
public class DbManager {

    private static DbManager instance = null;
    private AppConfig config = null;

    private DbManager() {
        config = AppConfig.getInstance();
    }

    public static DbManager getInstance() {
        if (instance == null) {
            instance = new DbManager();
        }
        return instance;
    }

    public DbConnection getConnection() {
        return new DbConnection(config.dbUrl + ";NON_KEYWORDS=USER;INIT=RUNSCRIPT FROM 'classpath:db/main.sql'");
    }

    public DbConnection getDomainConnection() {
        return new DbConnection(config.domainDbUrl + ";INIT=RUNSCRIPT FROM 'classpath:db/domain.sql'");
    }
}
