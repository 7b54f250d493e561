/*
 * Stand-in for the host server that loads the metadata index module: the system options over t_systemconfig.
 */
package quararix.config;

public interface ISystemConfigService {
	/**
	 * The entry, or null.
	 */
	public ISystemConfig getSystemConfig(String key);

	/**
	 * The entry's value, or null.
	 */
	public String getValue(String key);

	/**
	 * Creates or updates the entry on this thread's connection, without committing.
	 */
	public void updateSystemConfig(String key, String value, String desc);
}
