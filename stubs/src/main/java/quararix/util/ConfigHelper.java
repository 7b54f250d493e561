/*
 * Stand-in for the host server that loads the metadata index module: names the server's properties file (setting quararix.configFile, default config.properties).
 */
package quararix.util;

public class ConfigHelper {
	private static final ConfigHelper instance = new ConfigHelper();

	public static ConfigHelper getInstance() {
		return instance;
	}

	public String getConfigPropFileName() {
		return System.getProperty("quararix.configFile", "config.properties");
	}
}
