/*
 * Stand-in for the host server that loads the metadata index module: one entry of t_systemconfig.
 */
package quararix.config;

public interface ISystemConfig {
	public String getValue();
}
