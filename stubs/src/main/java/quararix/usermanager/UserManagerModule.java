/*
 * Stand-in for the host server that loads the metadata index module: the user manager over t_user, t_group, t_user_role, t_role_func and t_funclist. Its licence source always refuses: no licence is ever granted.
 */
package quararix.usermanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import quararix.QuararixException;
import quararix.repository.DAOModule;
import quararix.state.IStateModule;
import quararix.user.IDepartment;
import quararix.user.IFunction;
import quararix.user.IUser;

public class UserManagerModule implements IUserManagerModule {
	public enum UserManagerErrorCode {
		FUNCTION_NOT_ACCESSIBLE
	}

	private final DAOModule daoModule;
	private final IStateModule stateModule;

	public UserManagerModule(DAOModule daoModule, IStateModule stateModule) {
		this.daoModule = daoModule;
		this.stateModule = stateModule;
	}

	public IUser getUserById(String userId) {
		final List<String[]> rows = daoModule.query("select c_userid from t_user where c_userid=?", userId);
		if (rows.isEmpty()) {
			return null;
		}
		return new IUser() {
			public String getId() {
				return rows.get(0)[0];
			}
		};
	}

	public boolean isCurUserFuncTypeAccessible(String funcId) {
		IUser user = stateModule.getCurrentUser();
		return user != null && !daoModule.query("select rf.c_funcid from t_user_role ur, t_role_func rf where ur.c_roleid=rf.c_roleid and ur.c_userid=? and rf.c_funcid=?", user.getId(), funcId).isEmpty();
	}

	public void assertCurFunctionAccessible(String funcId) {
		if (!isCurUserFuncTypeAccessible(funcId)) {
			throw new QuararixException(UserManagerErrorCode.FUNCTION_NOT_ACCESSIBLE).setDetail(funcId);
		}
	}

	/**
	 * An administrator holds the role ADMINS.
	 */
	public boolean isCurrentUserAdmin() {
		IUser user = stateModule.getCurrentUser();
		return user != null && !daoModule.query("select c_roleid from t_user_role where c_userid=? and c_roleid=?", user.getId(), "ADMINS").isEmpty();
	}

	public IFunction getFunctionById(String funcId) {
		final List<String[]> rows = daoModule.query("select c_funcid from t_funclist where c_funcid=?", funcId);
		if (rows.isEmpty()) {
			return null;
		}
		return new IFunction() {
			public String getId() {
				return rows.get(0)[0];
			}
		};
	}

	public List<? extends IDepartment> getSubDepartments(String groupId) {
		List<IDepartment> result = new ArrayList<IDepartment>();
		for (final String[] row : daoModule.query("select c_groupid, c_groupname, c_groupalias, c_groupdesc from t_group where c_parentgroupid=? order by c_groupid", groupId)) {
			result.add(new IDepartment() {
				public String getId() {
					return row[0];
				}

				public String getName() {
					return row[1];
				}

				public String getAlias() {
					return row[2];
				}

				public String getDesc() {
					return row[3];
				}
			});
		}
		return result;
	}

	/**
	 * The licence source always refuses: no module is licensed.
	 */
	public List<String> getLicenses() {
		return Collections.emptyList();
	}

	public boolean hasLicense(String moduleName) {
		return getLicenses().contains(moduleName);
	}
}
