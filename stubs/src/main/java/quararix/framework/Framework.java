/*
 * Stand-in for the host server that loads the metadata index module: the server's start. It opens the repository database, creates the host tables, runs the module's upgrade tasks, builds the stand-in services and the index cache, wires and starts MetadataModule as the server does, and serves the local index over HTTP when a port is set.
 */
package quararix.framework;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Scanner;

import net.sf.ehcache.CacheManager;

import org.apache.log4j.Logger;

import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.CatalogTreeReference;
import quararix.config.SystemConfigService;
import quararix.freequery.client.publish.CatalogPublishService;
import quararix.index.LocalIndexService;
import quararix.macro.MacroService;
import quararix.metadata.MetadataModule;
import quararix.repository.DAOModule;
import quararix.repository.UpgradeTask;
import quararix.sdk.ServiceServer;
import quararix.state.StateModule;
import quararix.usermanager.UserManagerModule;
import quararix.util.DBType;

/**
 * Settings, as system properties: quararix.db.url (the repository), quararix.index.dir (the local
 * index folder, default ./data/index), quararix.index.serverUrl (another node's index, default
 * the local one), quararix.http.port and quararix.http.context (serving the local index, default
 * none and quararix), quararix.cache.port, quararix.cache.peers and quararix.cache.asynchronous
 * (the replicated index cache, default 40001, no peers and false), quararix.configFile.
 */
public class Framework implements IFramework {
	private static final Logger log = Logger.getLogger(Framework.class);
	private static final String UPGRADE_VERSION_KEY = "MODULE_VERSION_quararix.metadata";
	private final DAOModule daoModule = new DAOModule();
	private final StateModule stateModule = new StateModule();
	private final SystemConfigService systemConfigService = new SystemConfigService(daoModule);
	private final UserManagerModule userManagerModule = new UserManagerModule(daoModule, stateModule);
	private final CatalogTreeModule catalogTreeModule = new CatalogTreeModule(daoModule);
	private final LocalIndexService indexService = new LocalIndexService();
	private ServiceServer serviceServer;

	public static void main(String[] args) throws Exception {
		start();
		log.info("Started.");
		synchronized (Framework.class) {
			Framework.class.wait();
		}
	}

	public static Framework start() throws Exception {
		Framework framework = new Framework();
		framework.doStart();
		return framework;
	}

	private void doStart() throws Exception {
		Connection conn = daoModule.getConnection();
		ResultSet rs = conn.getMetaData().getTables(null, null, "T_RESTREE", null);
		boolean exists = rs.next();
		rs.close();
		if (!exists) {
			createHostTables(conn);
		}
		upgrade(conn);

		new CatalogPublishService(daoModule, catalogTreeModule, stateModule);
		defaultProperty("quararix.cache.port", "40001");
		defaultProperty("quararix.cache.peers", "");
		defaultProperty("quararix.cache.asynchronous", "false");
		CacheManager.create();

		String port = System.getProperty("quararix.http.port");
		if (port != null) {
			serviceServer = new ServiceServer(Integer.parseInt(port), System.getProperty("quararix.http.context", "quararix"),
					Collections.<String, Object>singletonMap("IndexService", indexService));
		}

		MetadataModule module = MetadataModule.getInstance();
		module.setDaoModule(daoModule);
		module.setCatalogTreeModule(catalogTreeModule);
		module.setUserManagerModule(userManagerModule);
		module.setStateModule(stateModule);
		module.setMacroService(new MacroService(daoModule));
		module.setSystemConfigService(systemConfigService);
		module.setIndexService(indexService);
		module.setFramework(this);
		module.activate();
		module.registerReference(new CatalogTreeReference(catalogTreeModule));
		module.setIndexServerUrl(System.getProperty("quararix.index.serverUrl"));
		module.setIndexDirectory(System.getProperty("quararix.index.dir", "./data/index"));
		module.refreshDisableIndexFromConfigFile();
		module.afterStartup();
		daoModule.doCommit();
	}

	private static void defaultProperty(String key, String value) {
		if (System.getProperty(key) == null) {
			System.setProperty(key, value);
		}
	}

	private void createHostTables(Connection conn) throws SQLException {
		InputStream in = Framework.class.getResourceAsStream("/schema.sql");
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter(";\\s*");
		Statement stat = conn.createStatement();
		try {
			while (scanner.hasNext()) {
				String sql = scanner.next().replaceAll("(?m)^--.*$", "").trim();
				if (sql.length() > 0) {
					stat.executeUpdate(sql);
				}
			}
		} finally {
			stat.close();
			scanner.close();
		}
		conn.commit();
	}

	/**
	 * Runs UpgradeTask_New on a new database, then each UpgradeTask_x_y_z named by the version the
	 * previous one reached, keeping that version so a restart runs none again.
	 */
	private void upgrade(Connection conn) throws Exception {
		String version = systemConfigService.getValue(UPGRADE_VERSION_KEY);
		UpgradeTask task = loadUpgradeTask(version == null ? "New" : version.replace('.', '_'));
		while (task != null) {
			if (!task.doUpgrade(conn, DBType.H2)) {
				conn.rollback();
				throw new IllegalStateException("Upgrade to " + task.getNewVersion() + " failed.");
			}
			version = task.getNewVersion();
			systemConfigService.updateSystemConfig(UPGRADE_VERSION_KEY, version, null);
			conn.commit();
			log.info("Module quararix.metadata upgraded to " + version);
			task = loadUpgradeTask(version.replace('.', '_'));
		}
	}

	private static UpgradeTask loadUpgradeTask(String suffix) throws Exception {
		try {
			return (UpgradeTask) Class.forName("quararix.metadata.upgrade.UpgradeTask_" + suffix).newInstance();
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * There is no servlet container.
	 */
	public Object getServletContext() {
		return null;
	}

	public DAOModule getDaoModule() {
		return daoModule;
	}

	public StateModule getStateModule() {
		return stateModule;
	}

	public CatalogTreeModule getCatalogTreeModule() {
		return catalogTreeModule;
	}

	public LocalIndexService getIndexService() {
		return indexService;
	}

	public ServiceServer getServiceServer() {
		return serviceServer;
	}
}
