/*
 * Adds a c_affid column to t_metadata with one statement. The DDL text is built by UpgradeHelper
 * for the given database type with the ASCII value type, so the SQL differs between databases. Any
 * SQLException is logged and makes doUpgrade return false.
 */
package quararix.metadata.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_0_0_3 extends UpgradeTask
{
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_3.class);
	public boolean doUpgrade(Connection conn, DBType type)
	{
		try
		{
			Statement stat = conn.createStatement();
			String sql;
			// 为t_metadata添加c_affid列
			sql = UpgradeHelper.getAddColumnSQL(type, "t_metadata", "c_affid", ValueType.ASCII, true);
			try
			{
				stat.executeUpdate(sql);
			}
			finally
			{
				// Closed in finally, so the statement is released even when the DDL fails.
				stat.close();
			}
			return true;
		}
		catch (SQLException ex)
		{
			log.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
			return false;
		}
	}

	public String getNewVersion()
	{
		return "0.0.4";
	}

}
