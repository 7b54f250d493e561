/*
 * Stand-in for the host server that loads the metadata index module: a module told when the server has started.
 */
package quararix.framework;

public interface IFrameworkListener {
	/**
	 * Called after every module is activated.
	 */
	public void afterStartup();
}
