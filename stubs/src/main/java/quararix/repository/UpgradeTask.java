/*
 * Stand-in for the host server that loads the metadata index module: one step of a module's table upgrades, run by the start in version order.
 */
package quararix.repository;

import java.sql.Connection;

import quararix.CommonConfiguration;
import quararix.util.DBType;
import quararix.util.StringUtil;

public abstract class UpgradeTask {
	/**
	 * Upgrades on the given connection; the caller commits on true.
	 */
	public abstract boolean doUpgrade(Connection conn, DBType type);

	/**
	 * The version the module has after this task.
	 */
	public abstract String getNewVersion();

	/**
	 * The text of a language key.
	 */
	protected String getProperty(String key) {
		return StringUtil.getLanguageValue(key, CommonConfiguration.getInstance().getLocale());
	}
}
