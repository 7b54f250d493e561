package quararix.metadata.cache;

import java.net.UnknownHostException;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.distribution.CacheManagerPeerListener;
import net.sf.ehcache.distribution.RMICacheManagerPeerListenerFactory;

/**
 * Creates the peer listener that also exposes caches carrying an IndexReplicator to remote peers.
 * Named in ehcache.xml as the cacheManagerPeerListenerFactory.
 */
public class IndexRMICacheMgrPeerListenerFactory extends RMICacheManagerPeerListenerFactory {

	protected CacheManagerPeerListener doCreateCachePeerListener(String hostName, Integer port, Integer remoteObjectPort, CacheManager cacheManager, Integer socketTimeoutMillis) {
		try {
			return new IndexRMICacheMgrPeerListener(hostName, port, remoteObjectPort, cacheManager, socketTimeoutMillis);
		} catch (UnknownHostException e) {
			throw new CacheException("Unable to create CacheManagerPeerListener. Initial cause was " + e.getMessage(), e);
		}
	}
}
