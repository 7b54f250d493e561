/*
 * Turns listener properties into constructor arguments. Five boolean flags go unchanged to
 * whichever listener is built. The interval is read only on the asynchronous path, so on the
 * synchronous path it is ignored even when it is set.
 */
package quararix.metadata.cache;

import java.util.Properties;

import net.sf.ehcache.event.CacheEventListener;
import net.sf.ehcache.event.CacheEventListenerFactory;
import net.sf.ehcache.util.PropertyUtil;

/**
 * Creates the index cache's replicating listener from the properties in ehcache.xml: the
 * asynchronous one when replicateAsynchronously is true (the default), else the synchronous one.
 * Each replicate flag defaults to true.
 */
public class IndexRMICacheEventListenerFactory extends CacheEventListenerFactory {

	/**
	 * Used when asynchronousReplicationIntervalMillis is absent. A given value is trimmed before
	 * parsing, so " 500 " gives 500, and text that is not a number makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	private static final int DEFAULT_ASYNCHRONOUS_REPLICATION_INTERVAL_MILLIS = 1000;

	public CacheEventListener createCacheEventListener(Properties properties) {
		boolean replicatePuts = extractBoolean(properties, "replicatePuts");
		boolean replicatePutsViaCopy = extractBoolean(properties, "replicatePutsViaCopy");
		boolean replicateUpdates = extractBoolean(properties, "replicateUpdates");
		boolean replicateUpdatesViaCopy = extractBoolean(properties, "replicateUpdatesViaCopy");
		boolean replicateRemovals = extractBoolean(properties, "replicateRemovals");
		if (extractBoolean(properties, "replicateAsynchronously")) {
			String interval = PropertyUtil.extractAndLogProperty("asynchronousReplicationIntervalMillis", properties);
			int intervalMillis = interval == null ? DEFAULT_ASYNCHRONOUS_REPLICATION_INTERVAL_MILLIS : Integer.parseInt(interval.trim());
			return new IndexRMIAsynCacheEventListener(replicatePuts, replicatePutsViaCopy, replicateUpdates, replicateUpdatesViaCopy, replicateRemovals, intervalMillis);
		}
		return new IndexRMISyncCacheEventListener(replicatePuts, replicatePutsViaCopy, replicateUpdates, replicateUpdatesViaCopy, replicateRemovals);
	}

	/**
	 * A missing property counts as true, so only an explicit value that parseBoolean reads as
	 * false turns a flag off. For example, replicateRemovals=false disables removals while the
	 * other flags stay on.
	 */
	private boolean extractBoolean(Properties properties, String name) {
		String value = PropertyUtil.extractAndLogProperty(name, properties);
		return value == null || PropertyUtil.parseBoolean(value);
	}
}
