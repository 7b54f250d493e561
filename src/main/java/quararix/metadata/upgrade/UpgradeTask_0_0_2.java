/*
 * Adds a metadata-search function under MANAGE_METADATAANALYSIS and grants it to the ADMINS role,
 * using two batched inserts. The function rows are inserted before the role rows that name them.
 * Any SQLException is logged and makes doUpgrade return false.
 */
package quararix.metadata.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_2 extends UpgradeTask
{
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_2.class);
	public boolean doUpgrade(Connection conn, DBType type)
	{
		String sql = null;
		try 
		{
			// The six values in each row follow the insert's column order: function id, name,
			// alias, description, system id and parent function id.
			String[][] funcs = new String[][]
			{
			    {"MANAGE_METADATAANALYSIS_METADATASEARCH", getProperty("Metadatasearch"), getProperty("Metadatasearch"), getProperty("Metadatasearch"), "DEFAULT_SYS", "MANAGE_METADATAANALYSIS"}
			};
			// 添加元数据搜索的功能节点
			sql = "insert into t_funclist(c_funcid,c_funcname,c_funcalias,c_funcdesc,c_sysid,c_pfuncid) values(?,?,?,?,?,?)";
			PreparedStatement prep = conn.prepareStatement(sql);
			// One batch entry is added per row of funcs, so more functions can be added just by
			// adding rows.
			for (int i = 0; i < funcs.length; i++)
			{
				prep.setString(1, funcs[i][0]);
				prep.setString(2, funcs[i][1]);
				prep.setString(3, funcs[i][2]);
				prep.setString(4, funcs[i][3]);
				prep.setString(5, funcs[i][4]);
				prep.setString(6, funcs[i][5]);
				prep.addBatch();
			}
			try
			{
				prep.executeBatch();
			}
			finally
			{
				prep.close();
			}
			
			// 管理员对应添加元数据搜索的权限
			sql = "insert into t_role_func(c_roleid, c_funcid) values(?,?)";
			prep = conn.prepareStatement(sql);
			// Each function in funcs is granted to ADMINS, using the id in column 0 of its row.
			for (int i = 0; i < funcs.length; i++)
			{
				prep.setString(1, "ADMINS");
				prep.setString(2, funcs[i][0]);
				prep.addBatch();
			}
			try
			{
				prep.executeBatch();
			}
			finally
			{
				prep.close();
			}
			return true;
		}
		catch (SQLException ex)
		{
			// The log line names the package and the target version, for example "... to 0.0.3
			// fail.".
			log.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
			return false;
		}
	}

	public String getNewVersion()
	{
		return "0.0.3";
	}

}
