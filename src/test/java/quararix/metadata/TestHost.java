/*
 * Starts the host on a new H2 database, index folder and config file, all under a fresh temporary
 * folder. It keeps the framework and module in static fields for the tests, so start() must run
 * before any helper that uses them. The sql and column helpers open a repository connection for
 * each call and close it afterwards. Row helpers write t_restree, t_user and t_user_role with H2
 * merge. Other helpers look up indexed documents and poll a condition until it holds.
 */
package quararix.metadata;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import quararix.framework.Framework;
import quararix.index.IDocument;
import quararix.metadata.assist.CategoryResource;
import quararix.util.DbUtil;

/**
 * Starts the module in the stand-in host on a new database and index folder, and writes the
 * resources, users and roles the tests need.
 */
public class TestHost {
	/**
	 * Holds the repository database, the index folders and config.properties; a new one is made on
	 * each start.
	 */
	public static File dir;
	public static Framework framework;
	public static MetadataModule module;

	public static void start() throws Exception {
		dir = Files.createTempDirectory("metadata").toFile();
		// These properties must be set before Framework.start, which reads them while starting.
		// AUTO_SERVER lets more than one process open the same database file.
		System.setProperty("quararix.db.url", "jdbc:h2:" + dir.getAbsolutePath() + "/repository;AUTO_SERVER=TRUE");
		System.setProperty("quararix.index.dir", new File(dir, "index").getPath());
		System.setProperty("quararix.configFile", new File(dir, "config.properties").getPath());
		// A port given by the caller is kept; otherwise a free one is used instead of the host's
		// default of 40001.
		if (System.getProperty("quararix.cache.port") == null) {
			System.setProperty("quararix.cache.port", Integer.toString(freePort()));
		}
		framework = Framework.start();
		module = MetadataModule.getInstance();
	}

	public static int freePort() throws IOException {
		// Port 0 lets the operating system choose a free port, which is read and then released.
		ServerSocket socket = new ServerSocket(0);
		try {
			return socket.getLocalPort();
		} finally {
			socket.close();
		}
	}

	/**
	 * Binds the parameters by position from 1 and returns the update count.
	 */
	public static int sql(String sql, Object... params) throws SQLException {
		Connection conn = DbUtil.getRepoConnection();
		try {
			PreparedStatement prep = conn.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				prep.setObject(i + 1, params[i]);
			}
			return prep.executeUpdate();
		} finally {
			conn.close();
		}
	}

	/**
	 * Returns the first column of each row as a string, in query order, or an empty list when no
	 * row matches.
	 */
	public static List<String> column(String sql, Object... params) throws SQLException {
		Connection conn = DbUtil.getRepoConnection();
		try {
			PreparedStatement prep = conn.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				prep.setObject(i + 1, params[i]);
			}
			ResultSet rs = prep.executeQuery();
			List<String> result = new ArrayList<String>();
			while (rs.next()) {
				result.add(rs.getString(1));
			}
			return result;
		} finally {
			conn.close();
		}
	}

	/**
	 * A t_restree row, modified at the given second.
	 */
	public static void resource(String id, String type, String pid, String desc, String refids, long second) throws SQLException {
		// The merge is keyed on c_resid, so an existing row is replaced. The name is the id in
		// lower case and the alias is the id plus " alias". Timestamp takes milliseconds, so for
		// example 1000 seconds becomes 1,000,000 ms.
		sql("merge into t_restree(c_resid, c_resname, c_resalias, c_resdesc, c_restype, c_pid, c_lastmodified, c_refids) key(c_resid) values(?,?,?,?,?,?,?,?)",
				id, id.toLowerCase(), id + " alias", desc, type, pid, new Timestamp(second * 1000), refids);
	}

	public static void user(String id, String... roles) throws SQLException {
		// The merge keys make repeated calls add no duplicate users or role links.
		sql("merge into t_user(c_userid, c_username) key(c_userid) values(?,?)", id, id.toLowerCase());
		for (String role : roles) {
			sql("merge into t_user_role(c_userid, c_roleid) key(c_userid, c_roleid) values(?,?)", id, role);
		}
	}

	public static void login(String userId) {
		framework.getStateModule().setCurrentUser(module.getUserManagerModule().getUserById(userId));
	}

	public static IDocument doc(String id) throws IOException {
		return framework.getIndexService().searchDocumentById(id);
	}

	public static CategoryResource res(String id, String type) {
		return new CategoryResource(id, id.toLowerCase(), null, null, type);
	}

	/**
	 * Keeps the documents' order.
	 */
	public static List<String> ids(List<? extends IDocument> docs) {
		List<String> ids = new ArrayList<String>();
		for (IDocument doc : docs) {
			ids.add(doc.getId());
		}
		return ids;
	}

	public static HashSet<String> set(String... values) {
		return new HashSet<String>(Arrays.asList(values));
	}

	/**
	 * Waits up to 20 seconds for the condition.
	 */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		// 200 tries at 100 ms apart gives the 20 seconds. On timeout it returns false rather than
		// throwing, so callers wrap it in assertTrue. Exceptions from the condition are passed on.
		for (int i = 0; i < 200; i++) {
			if (condition.call()) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}
}
