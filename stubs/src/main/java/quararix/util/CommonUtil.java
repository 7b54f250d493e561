/*
 * Stand-in for the host server that loads the metadata index module: common helpers.
 */
package quararix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

import quararix.CommonConfiguration;
import quararix.fake.FakeHttpRequest;

public class CommonUtil {
	private static final Logger log = Logger.getLogger(CommonUtil.class);
	private static final CommonUtil instance = new CommonUtil();

	public static CommonUtil getInstance() {
		return instance;
	}

	/**
	 * A server-made request has no user locale of its own: the server's locale stands for it.
	 */
	public Locale getUserLocale(FakeHttpRequest request) {
		return CommonConfiguration.getInstance().getLocale();
	}

	/**
	 * Reads a value from a properties file under WEB-INF, or from the working folder without a
	 * servlet context. A missing file or key gives null.
	 */
	public String getPropConfigValue(ServletContext sc, String fileName, String key) {
		File file = sc == null ? new File(fileName) : new File(sc.getRealPath("/WEB-INF"), fileName);
		if (!file.isFile()) {
			return null;
		}
		Properties props = new Properties();
		try {
			InputStream in = new FileInputStream(file);
			try {
				props.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			log.warn(e.getMessage(), e);
			return null;
		}
		String value = props.getProperty(key);
		return value == null ? null : value.trim();
	}
}
