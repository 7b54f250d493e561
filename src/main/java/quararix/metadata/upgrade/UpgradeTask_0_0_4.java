/*
 * Sets the name, alias and description of MANAGE_METADATAANALYSIS to the Metadataanalysis
 * property, replacing the MetadataManager text that UpgradeTask_0_0_1 wrote. This is done in one
 * UPDATE.
 */
package quararix.metadata.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_4 extends UpgradeTask
{
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_4.class);
	public boolean doUpgrade(Connection conn, DBType type)
	{
		try 
		{
			// 更新元数据分析功能的名字、别名和描述
			PreparedStatement prep = conn.prepareStatement("update t_funclist set c_funcname=?,c_funcalias=?,c_funcdesc=? where c_funcid=?");
			prep.setString(1, getProperty("Metadataanalysis"));
			prep.setString(2, getProperty("Metadataanalysis"));
			prep.setString(3, getProperty("Metadataanalysis"));
			// The bound values follow the placeholder order: the three text columns first, then
			// the id in the where clause.
			prep.setString(4, "MANAGE_METADATAANALYSIS");
			try
			{
				// If no row has this id, 0 rows change and the task still returns true.
				prep.executeUpdate();
			}
			finally
			{
				prep.close();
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
		return "0.0.5";
	}

}
