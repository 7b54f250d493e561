package quararix.metadata.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.distribution.EventMessage;

/**
 * Asynchronous variant of the synchronous listener. The cache thread only queues each
 * notification, and one daemon thread sends them to peers, so cache operations do not wait on
 * remote calls.
 */
public class IndexRMIAsynCacheEventListener extends IndexRMISyncCacheEventListener {

	private static final Logger LOG = Logger.getLogger(IndexRMIAsynCacheEventListener.class.getName());

	/**
	 * This thread handles asynchronous replication of cache entries. Replications are placed in a linked
	 * queue and forwarded on to the remote peers periodically.
	 */
	protected Thread replicationThread = new ReplicationThread();

	/**
	 * A list to hold replication events while they are waiting to be replicated asynchronously.
	 */
	protected final List<CacheEventMessage> replicationQueue = new LinkedList<CacheEventMessage>();

	/**
	 * The number of milliseconds between attempts to replicate the queue of changes.
	 */
	protected int asynchronousReplicationInterval;

	/**
	 * Constructor
	 */
	public IndexRMIAsynCacheEventListener(boolean replicatePuts, boolean replicatePutsViaCopy,
			boolean replicateUpdates, boolean replicateUpdatesViaCopy, boolean replicateRemovals,
			int asynchronousReplicationInterval) {
		super(replicatePuts, replicatePutsViaCopy, replicateUpdates, replicateUpdatesViaCopy, replicateRemovals);
		// This is the sleep time in milliseconds whenever the queue is found empty. With 0 the
		// thread polls without pausing.
		this.asynchronousReplicationInterval = asynchronousReplicationInterval;

		// Initialise and start the thread which takes care of asynchronous sending
		status = Status.STATUS_ALIVE;
		// The thread leaves its loop as soon as it sees a non-alive status, so status must be
		// alive before start(). Every constructed listener starts its own thread.
		replicationThread.start();
	}

	/**
	 * Run the replication thread until the cache is disposed.
	 */
	private void replicationThreadMain() {
		// The thread sleeps only when the queue is empty. While events keep arriving, the queue is
		// flushed back to back.
		while (true) {
			// Sleep while the queue is empty, but keep looping so the thread can exit once disposed
			if (alive() && ((replicationQueue != null) && (replicationQueue.size() == 0))) {
				try {
					Thread.sleep(asynchronousReplicationInterval);
				} catch (InterruptedException e) {
					// interruptions are ok
					LOG.log(Level.FINE, "Spool Thread interrupted.");
					// An interrupt ends the thread for good. Later events are then dropped by
					// addToReplicationQueue, and anything still queued is not sent by this thread.
					break;
				}
			}
			// This is checked after the sleep, so dispose() stops the thread within about one
			// interval.
			if (notAlive()) {
				// break out if it is time to
				break;
			}
			try {
				// see if there is some there now.
				if (replicationQueue.size() != 0) {
					flushReplicationQueue();
				}
			} catch (Throwable e) {
				// Throwable is caught so a failed send does not kill the thread. The messages of
				// that flush were already taken off the queue and are not retried.
				LOG.log(Level.SEVERE,
						"Exception on flushing of replication queue: " + e.getMessage() + ". Continuing...", e);
			}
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
	 * This notification is received by all Events of any scope except CacheLoaded.
	 *
	 * @param cache   the cache emitting the notification
	 * @param element the element which was just put into the cache.
	 */
	public final void notifyElementPut(final Ehcache cache, final Element element) throws CacheException {
		if (!replicatePuts) {
			return;
		}
		addToReplicationQueue(new CacheEventMessage(EventMessage.PUT, cache, element));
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
	 *
	 * @param cache   the cache emitting the notification
	 * @param element the element which was just put into the cache.
	 */
	public final void notifyElementUpdated(final Ehcache cache, final Element element) throws CacheException {
		if (!replicateUpdates) {
			return;
		}
		// for asynchronous events we will update the current entry when we drain the replication queue
		addToReplicationQueue(new CacheEventMessage(EVENT_MESSAGE_UPDATE, cache, element));
	}

	/**
	 * Called immediately after an element has been removed. The remove method will block until
	 * this method returns.
	 * <p/>
	 * This notification is received by all Events of any scope except CacheLoaded.
	 *
	 * @param cache   the cache emitting the notification
	 * @param element the element which was just removed from the cache.
	 */
	public final void notifyElementRemoved(final Ehcache cache, final Element element) throws CacheException {
		if (!replicateRemovals) {
			return;
		}
		addToReplicationQueue(new CacheEventMessage(EventMessage.REMOVE, cache, element));
	}

	/**
	 * Cache is removing all elements
	 *
	 * @param cache
	 */
	public void notifyRemoveAll(Ehcache cache) {
		if (!replicateRemovals) {
			return;
		}
		// Remove-all carries no element, so its message has a null key.
		addToReplicationQueue(new CacheEventMessage(EventMessage.REMOVE_ALL, cache, null));
	}

	/**
	 * Adds a CacheEventMessage to the replication queue.
	 *
	 * @param cacheEventMessage
	 */
	protected void addToReplicationQueue(final CacheEventMessage cacheEventMessage) {
		if (notAlive()) {
			return;
		}
		// Once the thread has died, the event is only logged and dropped, because nothing else
		// drains the queue.
		if (!replicationThread.isAlive()) {
			LOG.log(Level.SEVERE, "CacheEventMessages cannot be added to the replication queue because the "
					+ "replication thread has died.");
		} else {
			// The queue is a plain LinkedList, so every add and the copy-and-clear in
			// flushReplicationQueue hold its monitor.
			synchronized (replicationQueue) {
				replicationQueue.add(cacheEventMessage);
			}
		}
	}

	private void flushReplicationQueue() {
		List<CacheEventMessage> replicationQueueCopy = null;
		int eventMessagesNotResolved = 0;
		//lock and copy. The normal situation. Use a fairly strong lock.
		synchronized (replicationQueue) {
			if (replicationQueue.size() == 0) {
				return;
			}
			// Copying and then clearing under the lock lets the remote calls below run without
			// holding it. Messages go out in the order they were queued.
			replicationQueueCopy = new ArrayList<CacheEventMessage>(replicationQueue);
			replicationQueue.clear();
		}

		//Send
		for (int i = 0; i < replicationQueueCopy.size(); i++) {
			CacheEventMessage cacheMessage = replicationQueueCopy.get(i);
			EventMessage eventMessage = (cacheMessage == null ? null : cacheMessage.getEventMessage());
			// because we hold with soft references negatives can be expected
			if (eventMessage == null || !eventMessage.isValid()) {
				// Skipped messages are only counted for the warning below; they are not resent.
				eventMessagesNotResolved++;
				continue;
			}

			// by now we should have a valid eventMessage
			dispatchNotification(eventMessage.getEvent(), cacheMessage.getCache(), eventMessage.getElement());
		}

		if (LOG.isLoggable(Level.WARNING) && eventMessagesNotResolved > 0) {
			LOG.log(Level.WARNING, eventMessagesNotResolved
					+ " messages were discarded on replicate due to reclamation of "
					+ "SoftReferences by the VM. Consider increasing the maximum heap size and/or setting the "
					+ "starting heap size to a higher value.");
		}

	}

	/**
	 * The asynchronous replication thread.
	 */
	private final class ReplicationThread extends Thread {

		/**
		 * Construct the thread, making sure it is a daemon and with normal priority.
		 */
		public ReplicationThread() {
			// The thread is a daemon, so a pending queue does not keep the JVM from exiting.
			super("IndexRMIAsynchronousCacheEventListener Replication Thread");
			setDaemon(true);
			setPriority(Thread.NORM_PRIORITY);
		}

		/**
		 * The main processing method for the ReplicationThread
		 */
		public final void run() {
			replicationThreadMain();
		}
	}

	/**
	 * A simple struct for a cache and element pair.
	 *
	 */
	private static class CacheEventMessage {

		private final Ehcache cache;
		private final EventMessage eventMessage;

		/**
		 * Constructor
		 */
		public CacheEventMessage(int event, final Ehcache cache, final Element element) {
			// Keys must be Serializable. getKey throws CacheException for any other key type, on
			// the thread that changed the cache.
			Serializable key = (element == null ? null : element.getKey());
			//removes on expiry will be null for either serialized or local
			this.eventMessage = new EventMessage(event, key, element);
			this.cache = cache;
		}

		/**
		 * The event message
		 */
		public final EventMessage getEventMessage() {
			return eventMessage;
		}

		/**
		 * The cache
		 */
		public final Ehcache getCache() {
			return this.cache;
		}
	}

	/**
	 * Flushes the replication queue as the last act before disposing.
	 */
	public final void dispose() {
		// Status goes to shutdown first, so the replication thread leaves its loop and
		// addToReplicationQueue rejects new events.
		status = Status.STATUS_SHUTDOWN;
		flushReplicationQueue();
	}

	/**
	 * Creates a clone of this listener. This method will only be called by ehcache before a cache is initialized.
	 * <p/>
	 *
	 * @return a clone
	 * @throws CloneNotSupportedException if the listener could not be cloned.
	 */
	public Object clone() throws CloneNotSupportedException {
		super.clone();
		// The result of super.clone() is discarded. The copy is a new listener with the same
		// flags, its own queue and its own started thread.
		return new IndexRMIAsynCacheEventListener(replicatePuts, replicatePutsViaCopy, replicateUpdates, replicateUpdatesViaCopy, replicateRemovals, asynchronousReplicationInterval);
	}

}
