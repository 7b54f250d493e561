/*
 * Stand-in for the host server that loads the metadata index module: a user group.
 */
package quararix.user;

public interface IDepartment {
	public String getId();

	public String getName();

	public String getAlias();

	public String getDesc();
}
