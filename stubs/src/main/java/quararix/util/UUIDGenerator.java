/*
 * Stand-in for the host server that loads the metadata index module: id generation.
 */
package quararix.util;

import java.util.UUID;

public class UUIDGenerator {
	/**
	 * A random 32-character hex id.
	 */
	public static String generate() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
