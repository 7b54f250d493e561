/*
 * Stand-in for the host server that loads the metadata index module: a function of t_funclist.
 */
package quararix.user;

public interface IFunction {
	public String getId();
}
