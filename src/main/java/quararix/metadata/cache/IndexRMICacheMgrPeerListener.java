/*
 * Counts a cache as distributed when it has a replicating listener, accepting this program's
 * IndexReplicator listeners as well as ehcache's own CacheReplicator ones.
 */
package quararix.metadata.cache;

import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Set;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.distribution.CacheReplicator;
import net.sf.ehcache.distribution.RMICacheManagerPeerListener;
import net.sf.ehcache.event.CacheEventListener;

public class IndexRMICacheMgrPeerListener extends RMICacheManagerPeerListener {

	public IndexRMICacheMgrPeerListener(String hostName, Integer port, Integer remoteObjectPort, CacheManager cacheManager, Integer socketTimeoutMillis) throws UnknownHostException {
		super(hostName, port, remoteObjectPort, cacheManager, socketTimeoutMillis);
	}

	/**
	 * Returns true at the first listener that is a CacheReplicator or an IndexReplicator. For
	 * example, a cache whose only listener is an IndexRMISyncCacheEventListener counts as
	 * distributed, and a cache with no listeners returns false.
	 */
	protected boolean isDistributed(Ehcache cache) {
		Set cacheEventListeners = cache.getCacheEventNotificationService().getCacheEventListeners();
		Iterator it = cacheEventListeners.iterator();
		while(it.hasNext()) {
			CacheEventListener cachelistener = (CacheEventListener)it.next();
			if(cachelistener instanceof CacheReplicator || cachelistener instanceof IndexReplicator) {
				return true;
			}
		}
		return false;
	}
}
