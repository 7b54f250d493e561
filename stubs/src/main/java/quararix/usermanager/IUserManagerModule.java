/*
 * Stand-in for the host server that loads the metadata index module: the user manager.
 */
package quararix.usermanager;

import java.util.List;

import quararix.user.IDepartment;
import quararix.user.IFunction;
import quararix.user.IUser;

public interface IUserManagerModule {
	public IUser getUserById(String userId);

	/**
	 * Whether the current user holds the function through one of its roles.
	 */
	public boolean isCurUserFuncTypeAccessible(String funcId);

	/**
	 * Throws when the current user does not hold the function.
	 */
	public void assertCurFunctionAccessible(String funcId);

	public boolean isCurrentUserAdmin();

	public IFunction getFunctionById(String funcId);

	/**
	 * The direct child groups of a group.
	 */
	public List<? extends IDepartment> getSubDepartments(String groupId);

	/**
	 * The licensed module names.
	 */
	public List<String> getLicenses();

	public boolean hasLicense(String moduleName);
}
