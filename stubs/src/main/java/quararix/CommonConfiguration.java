/*
 * Stand-in for the host server that loads the metadata index module: the server's common settings; the locale comes from the JVM.
 */
package quararix;

import java.util.Locale;

public class CommonConfiguration {
	private static final CommonConfiguration instance = new CommonConfiguration();

	public static CommonConfiguration getInstance() {
		return instance;
	}

	public Locale getLocale() {
		return Locale.getDefault();
	}
}
