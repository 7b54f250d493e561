/*
 * Stand-in for the host server that loads the metadata index module: a module that is handed the framework.
 */
package quararix.framework;

public interface IFrameworkAware {
	public void setFramework(IFramework framework);
}
