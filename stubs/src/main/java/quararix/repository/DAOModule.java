/*
 * Stand-in for the host server that loads the metadata index module: the DAO module over the repository database.
 */
package quararix.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import quararix.util.DbUtil;

public class DAOModule implements IDAOModule {
	private final Set<Class<?>> pojoClasses = new HashSet<Class<?>>();
	private final ThreadLocal<Connection> connections = new ThreadLocal<Connection>();

	public synchronized void addPOJOClass(Class<?> clazz) {
		pojoClasses.add(clazz);
	}

	public synchronized boolean isPOJOClass(Class<?> clazz) {
		return pojoClasses.contains(clazz);
	}

	public Connection getConnection() {
		try {
			Connection conn = connections.get();
			if (conn == null || conn.isClosed()) {
				conn = DbUtil.getRepoConnection();
				conn.setAutoCommit(false);
				connections.set(conn);
			}
			return conn;
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public void doCommit() {
		try {
			getConnection().commit();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs a query on this thread's connection, values as parameters; each row as text.
	 */
	public List<String[]> query(String sql, String... params) {
		List<String[]> rows = new ArrayList<String[]>();
		try {
			PreparedStatement prep = getConnection().prepareStatement(sql);
			try {
				for (int i = 0; i < params.length; i++) {
					prep.setString(i + 1, params[i]);
				}
				ResultSet rs = prep.executeQuery();
				int columns = rs.getMetaData().getColumnCount();
				while (rs.next()) {
					String[] row = new String[columns];
					for (int i = 0; i < columns; i++) {
						row[i] = rs.getString(i + 1);
					}
					rows.add(row);
				}
			} finally {
				prep.close();
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return rows;
	}
}
