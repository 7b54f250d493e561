/*
 * Stand-in for the host server that loads the metadata index module: the system options over t_systemconfig (c_key, c_value), on the DAO module's connection.
 */
package quararix.config;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import quararix.repository.IDAOModule;

public class SystemConfigService implements ISystemConfigService {
	private final IDAOModule daoModule;

	public SystemConfigService(IDAOModule daoModule) {
		this.daoModule = daoModule;
	}

	public ISystemConfig getSystemConfig(String key) {
		final String value;
		try {
			PreparedStatement prep = daoModule.getConnection().prepareStatement("select c_value from t_systemconfig where c_key=?");
			try {
				prep.setString(1, key);
				ResultSet rs = prep.executeQuery();
				if (!rs.next()) {
					return null;
				}
				value = rs.getString(1);
			} finally {
				prep.close();
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return new ISystemConfig() {
			public String getValue() {
				return value;
			}
		};
	}

	public String getValue(String key) {
		ISystemConfig config = getSystemConfig(key);
		return config == null ? null : config.getValue();
	}

	/**
	 * The description is not kept: t_systemconfig holds keys and values only.
	 */
	public void updateSystemConfig(String key, String value, String desc) {
		try {
			PreparedStatement prep = daoModule.getConnection().prepareStatement("merge into t_systemconfig(c_key, c_value) key(c_key) values(?, ?)");
			try {
				prep.setString(1, key);
				prep.setString(2, value);
				prep.executeUpdate();
			} finally {
				prep.close();
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
