package quararix.metadata;

import org.junit.BeforeClass;

/**
 * Replication through the asynchronous listener.
 */
public class ClusterAsyncTest extends ClusterTestBase {
	@BeforeClass
	public static void start() throws Exception {
		startNodes("true");
	}
}
