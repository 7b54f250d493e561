package quararix.metadata;

import org.junit.BeforeClass;

/**
 * Replication through the synchronous listener.
 */
public class ClusterSyncTest extends ClusterTestBase {
	@BeforeClass
	public static void start() throws Exception {
		startNodes("false");
	}
}
