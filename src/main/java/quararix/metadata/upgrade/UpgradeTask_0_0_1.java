/*
 * Moves the MANAGE_METADATAANALYSIS function under MANAGE and sets its name, alias and description
 * from the MetadataManager property. It then moves the rebuild-index and replace-index functions
 * under that function by giving them new ids. Each change is one UPDATE run through doUpdate. The
 * first SQLException stops the sequence, is logged, and makes doUpgrade return false.
 */
package quararix.metadata.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_1 extends UpgradeTask
{
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_1.class);
	public boolean doUpgrade(Connection conn, DBType type)
	{
		try
		{
			doUpdate(conn,"t_funclist", "c_funcid", "MANAGE_METADATAANALYSIS", // 修改元数据分析的上级功能
					"c_pfuncid", "MANAGE"); 
			doUpdate(conn,"t_funclist", "c_funcid", "MANAGE_METADATAANALYSIS", // 修改元数据分析的名字
					"c_funcname", getProperty("MetadataManager")); 
			doUpdate(conn,"t_funclist", "c_funcid", "MANAGE_METADATAANALYSIS", // 修改元数据分析的别名
					"c_funcalias", getProperty("MetadataManager")); 
			doUpdate(conn,"t_funclist", "c_funcid", "MANAGE_METADATAANALYSIS", // 修改元数据分析的描述
					"c_funcdesc", getProperty("MetadataManager")); 
			String pid = "MANAGE_METADATAANALYSIS";
			String oldFuncId = "MANAGE_TOOLKIT_REBUILDINDEX";
			String newFuncId = "MANAGE_METADATAANALYSIS_REBUILDINDEX";
			// The id must be renamed before the next line, because that line finds the row by
			// newFuncId.
			doUpdate(conn,"t_funclist", "c_funcid", oldFuncId, "c_funcid", newFuncId); // 更新降级功能的FUNCID
			doUpdate(conn,"t_funclist", "c_funcid", newFuncId, "c_pfuncid", pid); // 更新降级功能的所属父目录
			// Role grants point to function ids, so they are renamed as well to keep roles tied to
			// the moved function.
			doUpdate(conn,"t_role_func", "c_funcid", oldFuncId, "c_funcid", newFuncId);// 更新角色与功能的关系FUNCID
			 
			// The same three steps are repeated for the replace-index function.
			oldFuncId = "MANAGE_TOOLKIT_REPLACEINDEX";
			newFuncId = "MANAGE_METADATAANALYSIS_REPLACEINDEX";
			doUpdate(conn,"t_funclist", "c_funcid", oldFuncId, "c_funcid", newFuncId); // 更新降级功能的FUNCID
			doUpdate(conn,"t_funclist", "c_funcid", newFuncId, "c_pfuncid", pid); // 更新降级功能的所属父目录
			doUpdate(conn,"t_role_func", "c_funcid", oldFuncId, "c_funcid", newFuncId);// 更新角色与功能的关系FUNCID
			return true;
		}
		catch (SQLException ex)
		{
			log.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
			return false;
		}
	}
	
	// 按条件更新指定表中的某一列
	private void doUpdate(Connection conn,String tableName,String conditionColName,String conditionValue,
			String updateColName,String updateValue) throws SQLException{
		// Table and column names cannot be bound as parameters, so they are joined into the SQL
		// text and only the two values are bound. For example, tableName t_funclist, updateColName
		// c_pfuncid and conditionColName c_funcid give "update t_funclist set c_pfuncid=? where
		// c_funcid=?".
		PreparedStatement prep = conn.prepareStatement("update "+tableName+" set "+updateColName+"=? where "+conditionColName+"=?");
		prep.setString(1, updateValue);
		prep.setString(2, conditionValue);
		try {
			// If no row matches, the update changes 0 rows and throws nothing, so the task still
			// succeeds.
			prep.executeUpdate();
		} finally {
			prep.close();
		}
	}

	public String getNewVersion()
	{
		// This is the version the module reaches after the task succeeds.
		return "0.0.2";
	}

}
