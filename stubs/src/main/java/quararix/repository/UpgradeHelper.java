/*
 * Stand-in for the host server that loads the metadata index module: DDL for upgrade tasks, written for H2.
 */
package quararix.repository;

import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeHelper {
	public static String getCreateSQL(DBType type, String tableName, String[] names, ValueType[] types, boolean[] nullables, String[] keys) {
		StringBuilder sql = new StringBuilder("create table ").append(tableName).append(" (");
		for (int i = 0; i < names.length; i++) {
			sql.append(names[i]).append(" ").append(getColumnType(types[i])).append(nullables[i] ? " null" : " not null").append(", ");
		}
		sql.append("primary key (");
		for (int i = 0; i < keys.length; i++) {
			sql.append(i > 0 ? ", " : "").append(keys[i]);
		}
		return sql.append("))").toString();
	}

	public static String getAddColumnSQL(DBType type, String tableName, String columnName, ValueType valueType, boolean nullable) {
		return "alter table " + tableName + " add column " + columnName + " " + getColumnType(valueType) + (nullable ? " null" : " not null");
	}

	private static String getColumnType(ValueType valueType) {
		return valueType == ValueType.ASCII ? "clob" : "varchar(255)";
	}
}
