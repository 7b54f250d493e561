/*
 * Starts a host serving HTTP on a free port and switches the index client between the served index
 * and the local one. setIndexServerUrl must reject a URL without the context path and one where
 * nothing listens, each with its own error code. It must accept the served URL, and a null URL
 * returns to the local index.
 */
package quararix.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static quararix.metadata.TestHost.*;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.QuararixException;

public class RemoteIndexTest {
	private static int port;

	@BeforeClass
	public static void startHost() throws Exception {
		port = freePort();
		// Set before TestHost.start so the host serves on this port.
		System.setProperty("quararix.http.port", Integer.toString(port));
		TestHost.start();
		login("ADMIN");
		resource("R1", "TABLE", null, "served", null, 1000);
	}

	@Test
	public void indexCallsGoToTheServedIndex() throws Exception {
		assertFails("http://localhost:" + port, MetadataErrorCode.INDEX_SERVER_URL_INVALID);
		// A fresh free port has nothing listening, so the connection check fails.
		assertFails("http://localhost:" + freePort() + "/quararix", MetadataErrorCode.INDEX_SERVER_CONNECT_FAIL);

		// A trailing slash after the context path is accepted.
		module.setIndexServerUrl("http://localhost:" + port + "/quararix/");
		assertFalse(module.isUseLocalIndexService());
		module.addDocument("R1");
		assertNotNull(doc("R1"));
		assertEquals("1", module.presearch("served", null, null).get(0));

		module.setIndexServerUrl(null);
		assertTrue(module.isUseLocalIndexService());
		// Local search still finds R1 because the served index was this host's own.
		assertEquals("1", module.presearch("served", null, null).get(0));
	}

	private static void assertFails(String url, MetadataErrorCode code) {
		try {
			module.setIndexServerUrl(url);
			fail();
		} catch (QuararixException e) {
			assertEquals(code, e.getErrorCode());
		}
	}
}
