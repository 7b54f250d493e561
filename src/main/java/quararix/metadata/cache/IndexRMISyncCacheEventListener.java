package quararix.metadata.cache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.distribution.CacheManagerPeerProvider;
import net.sf.ehcache.distribution.CachePeer;
import net.sf.ehcache.distribution.EventMessage;
import net.sf.ehcache.distribution.RemoteCacheException;

/**
 * Sends each notification to the remote peers on the calling thread, so the cache operation waits
 * until RemoteIndexNotifier has handled every peer.
 */
public class IndexRMISyncCacheEventListener implements IndexReplicator {
	
	/**
	 * Event type used for element updates.
	 */
	public static final int EVENT_MESSAGE_UPDATE = -1;
	
	/**
	 * Indicates whether puts (adds) are replicated
	 */
	protected boolean replicatePuts;

	/**
	 * Indicates whether puts are replicated by copy, rather than invalidation
	 */
	protected boolean replicatePutsViaCopy;
	
	/**
	 * Indicates whether updates are replicated
	 */
	protected boolean replicateUpdates;
	
	/**
	 * Indicates whether updates are replicated by copy, rather than invalidation
	 */
	protected boolean replicateUpdatesViaCopy;
	
	/**
	 * Indicates whether removes are replicated
	 */
	protected boolean replicateRemovals;
	
	/**
	 * Status of the listener
	 */
	protected Status status;
	
	/**
	 * Constructor
	 */
	public IndexRMISyncCacheEventListener(boolean replicatePuts, boolean replicatePutsViaCopy, boolean replicateUpdates, boolean replicateUpdatesViaCopy, boolean replicateRemovals) {
		super();
		this.replicatePuts = replicatePuts;
		this.replicatePutsViaCopy = replicatePutsViaCopy;
		this.replicateUpdates = replicateUpdates;
		this.replicateUpdatesViaCopy = replicateUpdatesViaCopy;
		this.replicateRemovals = replicateRemovals;
		status = Status.STATUS_ALIVE;
	}
	
	/**
	 * Lists the remote peers of the given cache through the RMI peer provider.
	 *
	 * @param cache the cache whose peers are listed
	 */
	protected static List listRemoteCachePeers(final Ehcache cache) {
		// Peers come from the provider registered under the name "RMI" on the cache's manager.
		CacheManagerPeerProvider cmpp = cache.getCacheManager().getCacheManagerPeerProvider("RMI");
		return cmpp.listRemoteCachePeers(cache);
	}
	
	/**
	 * Returns without sending once disposed. List entries that are not CachePeer are skipped, and
	 * nothing is dispatched when no peer remains.
	 */
	protected void dispatchNotification(final int event, final Ehcache cache, final Element element) throws RemoteCacheException{
		// do not replicate once this listener is no longer alive
		if (notAlive()) {
			return;
		}
		List cachelist = listRemoteCachePeers(cache);
		List<CachePeer> peerlist = new ArrayList<CachePeer>();
		Iterator it = cachelist.iterator();
		while(it.hasNext()) {
			Object obj = it.next();
			if(obj instanceof CachePeer) {
				peerlist.add((CachePeer) obj);
			}
		}
		if (peerlist.size() > 0) {
			RemoteIndexNotifier.dispatchNotification(event, cache, element, peerlist);
		}
	}

	/**
	 * Called immediately after an element has been put into the cache. The {@link net.sf.ehcache.Cache#put(net.sf.ehcache.Element)} method
	 * will block until this method returns.
	 * <p/>
	 * Implementers may wish to have access to the Element's fields, including value, so the element is provided.
	 * Implementers should be careful not to modify the element. The effect of any modifications is undefined.
	 * <p/>
	 * This Listener only responds to put events during normal operation and not to put events occurring during loading
	 * or replication.
	 * <p/>
	 * Only required by active cache replication.
	 * <p/>
	 * This notification is received by all Events of any scope except CacheLoaded.
	 *
	 * @param cache   the cache emitting the notification
	 * @param element the element which was just put into the cache.
	 */
	public void notifyElementPut(final Ehcache cache, final Element element) throws CacheException {
		if (!replicatePuts) {
			return;
		}
		// The int code is passed through unchanged. RemoteIndexNotifier decides what to send from
		// the element value, not from the code.
		dispatchNotification(EventMessage.PUT, cache, element);
	}

	/**
	 * Called immediately after an element has been put into the cache and the element already
	 * existed in the cache. This is thus an update.
	 * <p/>
	 * The {@link net.sf.ehcache.Cache#put(net.sf.ehcache.Element)} method
	 * will block until this method returns.
	 * <p/>
	 * Implementers may wish to have access to the Element's fields, including value, so the element is provided.
	 * Implementers should be careful not to modify the element. The effect of any modifications is undefined.
	 * <p/>
	 * This Listener only responds to update events during normal operation and not to update events occurring
	 * during loading or replication.
	 * <p/>
	 * Only required by active cache replication.
	 * <p/>
	 * This notification is received by all Events of any scope except CacheLoaded.
	 *
	 * @param cache   the cache emitting the notification
	 * @param element the element which was just put into the cache.
	 */
	public void notifyElementUpdated(final Ehcache cache, final Element element) throws CacheException {
		if (!replicateUpdates) {
			return;
		}
		dispatchNotification(EVENT_MESSAGE_UPDATE, cache, element);
	}

	/**
	 * Called immediately after an element has been removed. The remove method will block until
	 * this method returns.
	 * <p/>
	 * This notification is received by all Events of any scope except CacheLoaded.
	 * <p/>
	 * Only required by active cache replication.
	 *
	 * @param cache   the Cache emitting the notification
	 * @param element the element which was just removed from the cache.
	 */
	public void notifyElementRemoved(final Ehcache cache, final Element element) throws CacheException {
		if (!replicateRemovals) {
			return;
		}
		dispatchNotification(EventMessage.REMOVE, cache, element);
	}

	/**
	 * Called when an element expires. Expiries are not replicated.
	 *
	 * @param cache   the cache emitting the notification
	 * @param element the element which has expired
	 */
	public void notifyElementExpired(final Ehcache cache, final Element element) {
	}

    /**
     * Called when the cache evicts an element. Evictions are not replicated.
     *
     * @param cache   the cache emitting the notification
     * @param element the element which has been evicted
     */
    public void notifyElementEvicted(final Ehcache cache, final Element element) {
    }


    /**
     * Called when all elements are removed from the cache; replicated when removals are replicated.
     * @param cache   the cache emitting the notification
     */
    public void notifyRemoveAll(final Ehcache cache) {
		if (!replicateRemovals) {
			return;
		}
		// Remove-all has no element, so RemoteIndexNotifier returns without sending anything.
		dispatchNotification(EventMessage.REMOVE_ALL, cache, null);
    }

	/**
	 * Marks this listener as shut down.
	 */
	public void dispose() {
		// Only the status changes. dispatchNotification checks it before every send, so a disposed
		// listener sends nothing.
		status = Status.STATUS_SHUTDOWN;
	}
	
	/**
	 * Creates a clone of this listener. This method will only be called by
	 * ehcache before a cache is initialized.
	 * <p/>
	 * 
	 * @return a clone
	 * @throws CloneNotSupportedException
	 *             if the listener could not be cloned.
	 */
	public Object clone() throws CloneNotSupportedException {
		super.clone();
		// The result of super.clone() is dropped. The returned copy is a new listener with the
		// same flags and an alive status.
		return new IndexRMISyncCacheEventListener(replicatePuts, replicatePutsViaCopy, replicateUpdates, replicateUpdatesViaCopy, replicateRemovals);
	}
	
	public boolean isReplicateUpdatesViaCopy() {
		return replicateUpdatesViaCopy;
	}
	
	/**
	 * Whether this listener is no longer alive.
	 *
	 * @return true if the status is not alive, false otherwise.
	 */
	public final boolean notAlive() {
		return !alive();
	}

	/**
	 * Whether this listener is alive.
	 *
	 * @return true if the status is alive, false otherwise.
	 */
	public final boolean alive() {
		// A listener whose status was never set counts as not alive and replicates nothing.
		if (status == null) {
			return false;
		} else {
			return status.equals(Status.STATUS_ALIVE);
		}
	}
}
