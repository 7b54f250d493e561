/*
 * Builds the module's starting state, version 0.0.1. It inserts the rebuild-index and
 * replace-index functions under MANAGE_TOOLKIT, grants both to ADMINS, and then creates the
 * t_metadata table. These are two separate try blocks, and an SQLException in the first returns
 * false before the table is created. UpgradeTask_0_0_1 later renames these two function ids and
 * moves them under MANAGE_METADATAANALYSIS.
 */
package quararix.metadata.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_New extends UpgradeTask
{
	private static final Logger log = Logger.getLogger(UpgradeTask_New.class);
	public boolean doUpgrade(Connection conn, DBType type)
	{
		String sql = null;
		try 
		{
			// Each row holds the function id, name, alias, description, system id and parent id,
			// in the insert's column order.
			String[][] funcs = new String[][]
			{
			    {"MANAGE_TOOLKIT_REBUILDINDEX", getProperty("Rebuildtheindex"), getProperty("Rebuildtheindex"), getProperty("Rebuildtheindex"), "DEFAULT_SYS", "MANAGE_TOOLKIT"},
			    {"MANAGE_TOOLKIT_REPLACEINDEX", getProperty("Promptindex"), getProperty("Promptindex"), getProperty("Promptindex"), "DEFAULT_SYS", "MANAGE_TOOLKIT"}
			};
			// 添加索引相关的功能节点
			sql = "insert into t_funclist(c_funcid,c_funcname,c_funcalias,c_funcdesc,c_sysid,c_pfuncid) values(?,?,?,?,?,?)";
			PreparedStatement prep = conn.prepareStatement(sql);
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
			
			// add role and function mapping
			sql = "insert into t_role_func(c_roleid, c_funcid) values(?,?)";
			prep = conn.prepareStatement(sql);
			// Both functions in funcs are granted to ADMINS in one batch.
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
		}
		catch (SQLException ex)
		{
			log.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
			// Returning here skips the table creation below.
			return false;
		}
		
		// 创建元数据表t_metadata
		try {
			Statement stat = conn.createStatement();
			// The column, type and boolean arrays are matched by position, so column i uses type i
			// and flag i. c_id alone goes in the last array, and c_affid is not among the columns
			// because UpgradeTask_0_0_3 adds it later.
			sql = UpgradeHelper.getCreateSQL(type, "t_metadata", new String[]{ "c_id", "c_name", "c_alias", "c_desc", "c_type", "c_path","c_content","c_refid","c_flag"},
					new ValueType[]{ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING,ValueType.ASCII,ValueType.ASCII,ValueType.STRING},
					new boolean[] { false, false, true, true, false, true,true,true,true },
					new String[] { "c_id" });
			try {
				stat.executeUpdate(sql);
			} finally {
				stat.close();
			}
			// True is returned only after both the function inserts and the table creation have
			// succeeded.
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
		return "0.0.1";
	}

}
