/*
 * Stand-in for the host server that loads the metadata index module: a DAO by reflection: class Foo is table t_foo, text field x is column c_x, field id the key.
 */
package quararix.repository;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDAO<T, ID> {
	private final IDAOModule daoModule;
	private final Class<T> clazz;
	private final List<Field> fields = new ArrayList<Field>();
	private final String table;
	private Field idField;

	@SuppressWarnings("unchecked")
	protected AbstractDAO(IDAOModule daoModule) {
		this.daoModule = daoModule;
		this.clazz = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		this.table = "t_" + clazz.getSimpleName().toLowerCase();
		for (Field f : clazz.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers())) {
				f.setAccessible(true);
				fields.add(f);
				if ("id".equals(f.getName())) {
					idField = f;
				}
			}
		}
	}

	/**
	 * The object with this id, or null.
	 */
	public T load(ID id) {
		List<T> list = query(" where c_id=?", id);
		return list.isEmpty() ? null : list.get(0);
	}

	public List<T> findAll() {
		return query("", null);
	}

	public void save(T obj) {
		StringBuilder cols = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for (Field f : fields) {
			cols.append(cols.length() > 0 ? "," : "").append("c_").append(f.getName());
			marks.append(marks.length() > 0 ? "," : "").append("?");
		}
		execute("insert into " + table + "(" + cols + ") values(" + marks + ")", obj, false);
	}

	public void update(T obj) {
		StringBuilder sets = new StringBuilder();
		for (Field f : fields) {
			sets.append(sets.length() > 0 ? "," : "").append("c_").append(f.getName()).append("=?");
		}
		execute("update " + table + " set " + sets + " where c_id=?", obj, true);
	}

	public void deleteAll(List<T> objs) {
		for (T obj : objs) {
			try {
				PreparedStatement prep = connection().prepareStatement("delete from " + table + " where c_id=?");
				try {
					prep.setObject(1, idField.get(obj));
					prep.executeUpdate();
				} finally {
					prep.close();
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private Connection connection() {
		if (!daoModule.isPOJOClass(clazz)) {
			throw new IllegalStateException("Not a registered POJO class: " + clazz.getName());
		}
		return daoModule.getConnection();
	}

	private List<T> query(String where, ID id) {
		List<T> result = new ArrayList<T>();
		try {
			PreparedStatement prep = connection().prepareStatement("select * from " + table + where + " order by c_id");
			try {
				if (id != null) {
					prep.setObject(1, id);
				}
				ResultSet rs = prep.executeQuery();
				while (rs.next()) {
					T obj = clazz.newInstance();
					for (Field f : fields) {
						f.set(obj, rs.getString("c_" + f.getName()));
					}
					result.add(obj);
				}
			} finally {
				prep.close();
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return result;
	}

	/**
	 * Binds every field in declared order, then the id again when asked.
	 */
	private void execute(String sql, T obj, boolean idLast) {
		try {
			PreparedStatement prep = connection().prepareStatement(sql);
			try {
				int i = 0;
				for (Field f : fields) {
					prep.setObject(++i, f.get(obj));
				}
				if (idLast) {
					prep.setObject(++i, idField.get(obj));
				}
				prep.executeUpdate();
			} finally {
				prep.close();
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
