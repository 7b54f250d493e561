/*
 * Stand-in for the host server that loads the metadata index module: a module the server creates, wires and activates.
 */
package quararix.framework;

public interface IModule {
	/**
	 * Called once the module's dependencies are set.
	 */
	public void activate();
}
