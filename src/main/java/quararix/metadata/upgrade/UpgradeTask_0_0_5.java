/*
 * Deletes the INDEX_SAVE_DIRECTORY entry from t_systemconfig. Any SQLException is logged and makes
 * doUpgrade return false.
 */
package quararix.metadata.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_5 extends UpgradeTask
{
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_5.class);
	public boolean doUpgrade(Connection conn, DBType type)
	{
		try {
			PreparedStatement prep = conn.prepareStatement("delete from t_systemconfig where c_key=?");
			prep.setString(1, "INDEX_SAVE_DIRECTORY");
			try {
				// If the key does not exist, nothing is deleted and the task still succeeds.
				prep.executeUpdate();
			} finally {
				prep.close();
			}
			return true;
		} catch (SQLException ex) {
			log.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
			return false;
		}
	}

	public String getNewVersion()
	{
		return "0.0.6";
	}

}
