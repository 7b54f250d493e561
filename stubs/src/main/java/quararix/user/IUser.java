/*
 * Stand-in for the host server that loads the metadata index module: a user.
 */
package quararix.user;

public interface IUser {
	public String getId();
}
