package quararix.metadata.cache;

import net.sf.ehcache.event.CacheEventListener;

/**
 * A marker interface to identify distributed cache listener. 
 */
public interface IndexReplicator
  extends CacheEventListener {

}
