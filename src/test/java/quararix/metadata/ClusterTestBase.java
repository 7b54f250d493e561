/*
 * Shared setup for the replication tests. startNodes takes three free ports and points each node's
 * cache at the other's port. It starts this node in-process and a second JVM with the same class
 * path and database, then polls the second node over HTTP until its index answers. The test adds
 * and then deletes one resource here and waits until the second node shows each change.
 */
package quararix.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static quararix.metadata.TestHost.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Test;

import quararix.index.IIndexService;
import quararix.sdk.ClientConnector;
import quararix.sdk.RemoteInvocationHandler;

/**
 * Starts this node and a second one, as its own process, on the same database, each the other's
 * cache peer; the second node's index is read through its IndexServlet.
 */
public abstract class ClusterTestBase {
	private static Process node2;
	private static IIndexService index2;

	/**
	 * The same text goes to both nodes' quararix.cache.asynchronous, so the two nodes run the same
	 * listener kind.
	 */
	protected static void startNodes(String asynchronous) throws Exception {
		int cachePort = freePort();
		int cachePort2 = freePort();
		int httpPort2 = freePort();
		// These are set before TestHost.start. The second node gets the mirror image: its own port
		// cachePort2 and its peer cachePort.
		System.setProperty("quararix.cache.port", Integer.toString(cachePort));
		System.setProperty("quararix.cache.peers", "//localhost:" + cachePort2 + "/QUARARIX_INDEX_CACHE");
		System.setProperty("quararix.cache.asynchronous", asynchronous);
		TestHost.start();
		resource("R1", "TABLE", null, "replicated", null, 1000);

		ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"),
				"-Dquararix.db.url=" + System.getProperty("quararix.db.url"),
				"-Dquararix.index.dir=" + new File(dir, "index2").getPath(),
				"-Dquararix.http.port=" + httpPort2,
				"-Dquararix.cache.port=" + cachePort2,
				"-Dquararix.cache.peers=//localhost:" + cachePort + "/QUARARIX_INDEX_CACHE",
				"-Dquararix.cache.asynchronous=" + asynchronous,
				"quararix.framework.Framework");
		// The second node's output goes to node2.log in the test directory, where its startup
		// errors can be read when the wait below fails.
		builder.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "node2.log"));
		node2 = builder.start();
		index2 = (IIndexService) Proxy.newProxyInstance(IIndexService.class.getClassLoader(), new Class[] {IIndexService.class},
				new RemoteInvocationHandler(new ClientConnector("http://localhost:" + httpPort2 + "/quararix", "/vision/IndexServlet", false), "IndexService"));
		// Any exception while the second node is still starting counts as not ready, so waitFor
		// keeps polling instead of failing at once.
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				try {
					return index2.getIndexStatus() != null;
				} catch (Exception e) {
					return false;
				}
			}
		}));
	}

	@AfterClass
	public static void stopNode2() throws Exception {
		if (node2 != null) {
			node2.destroy();
			// Waiting after destroy makes sure the process has ended before the method returns.
			node2.waitFor();
		}
	}

	@Test
	public void indexCommandsReachTheOtherNode() throws Exception {
		final long before = module.getDBIndexVersion();
		module.addDocument("R1");
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return index2.searchDocumentById("R1") != null;
			}
		}));
		assertEquals("replicated", index2.searchDocumentById("R1").getContent());
		final long added = module.getDBIndexVersion();
		// Each index command raises the database index version by one. The add gives before + 1,
		// and the delete below gives added + 1.
		assertEquals(before + 1, added);

		module.deleteDocument("R1");
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The delete counts as reached only when the id is gone and the
				// DOC_ID_INDEX_VERSION document's name equals the new version, so the version
				// update has also arrived.
				return index2.searchDocumentById("R1") == null
						&& Long.toString(added + 1).equals(index2.searchDocumentById("DOC_ID_INDEX_VERSION").getName());
			}
		}));
		assertEquals(added + 1, module.getDBIndexVersion());
	}
}
