/*
 * Stand-in for the host server that loads the metadata index module: repository database access (setting quararix.db.url).
 */
package quararix.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class DbUtil {
	private static final Logger log = Logger.getLogger(DbUtil.class);

	/**
	 * By default a file under ./data, open to other processes on this machine.
	 */
	public static String getRepoUrl() {
		return System.getProperty("quararix.db.url", "jdbc:h2:./data/repository;AUTO_SERVER=TRUE");
	}

	/**
	 * A new connection to the repository, autocommit on; the caller closes it. H2's reuse of a
	 * query's last result is off: a connection kept open would otherwise keep answering what it
	 * read while another connection's change was not yet committed.
	 */
	public static Connection getRepoConnection() throws SQLException {
		return DriverManager.getConnection(getRepoUrl() + ";OPTIMIZE_REUSE_RESULTS=0", "sa", "");
	}

	/**
	 * Closes whichever of the three is not null.
	 */
	public static void closeDBObject(ResultSet rs, Statement stat, Connection conn) {
		try {
			if (rs != null) {
				rs.close();
			}
			if (stat != null) {
				stat.close();
			}
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			log.warn(e.getMessage(), e);
		}
	}
}
