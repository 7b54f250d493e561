/*
 * Stand-in for the host server that loads the metadata index module: the server framework as a module sees it.
 */
package quararix.framework;

public interface IFramework {
	/**
	 * The servlet context the server runs in, or null without a servlet container.
	 */
	public Object getServletContext();
}
