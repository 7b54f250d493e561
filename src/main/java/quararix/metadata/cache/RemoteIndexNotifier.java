/*
 * Moves index commands between cluster nodes through the ehcache cache named by INDEX_CACHE_NAME,
 * and keeps an index version number both in system config and as a fixed-id document in the index.
 * addIndexVersion queues commands for a single background thread. That thread raises the stored
 * version, records it in the index, and puts the command into the cache under a key that starts
 * with this JVM's UID. dispatchNotification sends elements carrying the local UID on to the peers.
 * It treats every other element as a peer's command and applies it to the local index under
 * MetadataModule.LOCK_SYNC_INDEX.
 */
package quararix.metadata.cache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.distribution.CachePeer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.config.ISystemConfig;
import quararix.config.ISystemConfigService;
import quararix.fake.FakeHttpRequest;
import quararix.index.IDocument;
import quararix.index.IIndexCommand;
import quararix.index.IndexCommandType;
import quararix.metadata.MetadataErrorCode;
import quararix.metadata.MetadataModule;
import quararix.metadata.document.IndexCommand;
import quararix.metadata.document.ManualDocument;
import quararix.state.IStateModule;
import quararix.user.IUser;
import quararix.util.UUIDGenerator;

public class RemoteIndexNotifier {

	private static final Logger LOG = Logger.getLogger(RemoteIndexNotifier.class.getName());

	private static final String INDEX_CACHE_NAME = "QUARARIX_INDEX_CACHE";
	
	private static final String CONFIG_KEY_INDEX_VERSION = "INDEX_VERSION";
	
	private static final String DOC_ID_INDEX_VERSION = "DOC_ID_INDEX_VERSION";

	/**
	 * Generated once per class load. Because put prefixes every key with it, dispatchNotification
	 * can tell commands made here from commands received from peers.
	 */
	private static final String UID = UUIDGenerator.generate();
	/**
	 * put combines this with UID to make keys, e.g. UID_1, then UID_2.
	 */
	private static int KEY_COUNTER = 0;
	private static Thread addIndexVersionThread = null;
	private static BlockingQueue<IIndexCommand> cmdQueue = new LinkedBlockingQueue<IIndexCommand>();

	
	private RemoteIndexNotifier() {
	}
	
	/**
	 * Searches every CacheManager in the JVM and returns the first cache with the index cache
	 * name, or null after logging a warning.
	 */
	public static Cache getIndexCache() {
		List<CacheManager> managers = CacheManager.ALL_CACHE_MANAGERS;
		for(int i = 0; i < managers.size(); i++) {
			CacheManager manager = managers.get(i);
			Cache cache = manager.getCache(INDEX_CACHE_NAME);
			if(cache != null) {
				return cache;
			}
		}
		
		LOG.warn("Index cache not found: " + INDEX_CACHE_NAME);
		return null;
	}
	
	public static void dispatchNotification(final int event, final Ehcache cache, final Element element, final List<CachePeer> remotePeers)  {
		// A null element, such as the one sent for REMOVE_ALL, or a null value ends processing
		// here, so removals without a value are never forwarded.
		Object value = element == null? null : element.getObjectValue();
		if(value == null) {
			return;
		}
		
		if (value instanceof IndexCommand) {
			if(!MetadataModule.getInstance().isUseLocalIndexService()) {
				return;
			}
			String key = (String)element.getKey();
			if(key.startsWith(UID)) {
				// locally created command: send it to the remote peers
				for(CachePeer peer : remotePeers) {
					try {
						 peer.put(element);
					} catch (Throwable t) {
						LOG.log(Level.ERROR, "Exception on dispatchNotification of putNotification. "
								+ t.getMessage(), t);
					}
				}
			} else {
				// command from a remote node: apply it to the local index
		        synchronized(MetadataModule.LOCK_SYNC_INDEX) {
		        	// The calling thread may have no request, so a fake request is started here
		        	// and, only in that case, ended in the finally block.
		        	IStateModule stateModule = MetadataModule.getInstance().getStateModule();
		        	boolean startRequest = false;
		        	if(stateModule.getRequest() == null) {
		        		stateModule.doStartRequest(new FakeHttpRequest());
		        		startRequest = true;
		        	}
					if (stateModule.getSystemId() == null) {
						stateModule.setSystemId("DEFAULT_SYS");
					}
					// The current user is swapped for the SERVICE user while the command runs and
					// restored in the finally block, even if the command throws.
					IUser currUser = stateModule.getCurrentUser();
			        IUser serviceUser = MetadataModule.getInstance().getUserManagerModule().getUserById("SERVICE");
			        stateModule.setCurrentUser(serviceUser);
		        	try {
		        		// Cleared while the remote command is applied and set back to true in the
		        		// finally block.
		        		MetadataModule.setNeedSyncRemoteIndex(false);
		        		IndexCommand cmd = (IndexCommand)value;
		        		IndexCommandType cmdType = cmd.getIndexCommandType();
		        		// Command types other than the four listed do nothing here, but they still
		        		// update the local version document below.
		        		switch(cmdType) {
			            case CLEAN_INDEX:
			            	MetadataModule.getInstance().rebuildAllIndex();
			            	break;
			            case CLEAN_MANUAL_INDEX:
			            	MetadataModule.getInstance().cleanManualIndex();
			            	break;
			            case ADD_DOCUMENT:
			            case DELETE_DOCUMENT:
			            	try {
			            		MetadataModule.getInstance().getIndexHandler().addCommand(cmd);
			            	} catch (InterruptedException e) {
			            		// Joins the document ids for the error detail, e.g. ids a and b
			            		// give "a,b".
			            		StringBuilder buff = new StringBuilder();
			            		for(IDocument doc : cmd.getDocumentList()) {
			            			if(buff.length() > 0) {
			            				buff.append(",");
			            			}
			            			buff.append(doc.getId());
			            		}
			            		Enum errorCode = cmdType == IndexCommandType.ADD_DOCUMENT ? MetadataErrorCode.ADD_DOCUMENT_FAIL : MetadataErrorCode.DELETE_DOCUMENT_FAIL;
			            		throw new QuararixException(errorCode, e).setDetail(buff.toString());
			                }
			            	break;
		        		}
		        		
		        		// Copies the DB version into the local version document, so this node
		        		// records the version already set in config.
		        		long indexVersion = getDBIndexVersion();
		        		setDocIndexVersion(indexVersion);
					} finally {
						MetadataModule.setNeedSyncRemoteIndex(true);
						stateModule.setCurrentUser(currUser);
						if(startRequest) {
			        		stateModule.doEndRequest(stateModule.getRequest());
			        	}
					}
		        }
			}
		}
	}
	
	/**
	 * Stores the version as a decimal string; it is committed only when commit is true.
	 */
	public static void setDBIndexVersion(long indexVersion, boolean commit) {
		ISystemConfigService configService = MetadataModule.getInstance().getSystemConfigService();
		configService.updateSystemConfig(CONFIG_KEY_INDEX_VERSION, Long.toString(indexVersion), null);
		if(commit) {
			MetadataModule.getInstance().getDaoModule().doCommit();
		}
	}
	
	/**
	 * Defaults to 1. A missing or non-numeric config value is rewritten as 1 and committed before
	 * 1 is returned.
	 */
	public static long getDBIndexVersion() {
		long indexVersion = 1;
		ISystemConfigService configService = MetadataModule.getInstance().getSystemConfigService();
		ISystemConfig config = configService.getSystemConfig(CONFIG_KEY_INDEX_VERSION);
		if(config == null) {
			// 新装smartbi
			setDBIndexVersion(indexVersion, true);
		} else {
			try {
				indexVersion = Long.parseLong(config.getValue());
			} catch(NumberFormatException e) {
				indexVersion = 1;
				setDBIndexVersion(indexVersion, true);
			}
		}
		return indexVersion;
	}
	
	/**
	 * Queues the version, stored as the name of a ManualDocument with the fixed id
	 * DOC_ID_INDEX_VERSION, as an ADD_DOCUMENT command on the index handler.
	 */
	public static void setDocIndexVersion(long indexVersion) {
		List<IDocument> docList = new ArrayList<IDocument>();
		String id  = DOC_ID_INDEX_VERSION;
		String name =  Long.toString(indexVersion);
		IDocument doc = new ManualDocument(id, name, null, null, CONFIG_KEY_INDEX_VERSION, null);
		docList.add(doc);

		IIndexCommand cmd = new IndexCommand(IndexCommandType.ADD_DOCUMENT, docList);
    	try {
    		MetadataModule.getInstance().getIndexHandler().addCommand(cmd);
    	} catch (InterruptedException e) {
    		throw new QuararixException(MetadataErrorCode.ADD_DOCUMENT_FAIL).setDetail(id);
        }
	}
	
	
	/**
	 * Returns -1 when the version document is not found or the search throws IOException.
	 */
	public static long getDocIndexVersion() {
		long indexVersion = -1;
		try {
			String id = DOC_ID_INDEX_VERSION;
			IDocument doc = MetadataModule.getInstance().getIndexHandler().searchDocumentById(id);
			if(doc == null) {
				return indexVersion;
			}
			String name = doc.getName();
			indexVersion = Long.parseLong(name);
		} catch (IOException e) {
			LOG.warn("getDocIndexVersion fail: " + e.getMessage());
			indexVersion = -1;
		}
		return indexVersion;
	}

	
	public static void put(IIndexCommand cmd) throws IllegalArgumentException, IllegalStateException, CacheException {
		// The third call, for example, gives the key UID + "_3".
		final String key = UID + "_" + (++KEY_COUNTER);
		final Element element = new Element(key, cmd);
		getIndexCache().put(element);
	}
	
	/**
	 * Synchronized, so the worker thread is created at most once; later calls only enqueue.
	 */
	public static synchronized void addIndexVersion(IIndexCommand cmd) {
		if(addIndexVersionThread == null) {
			Runnable r = new Runnable() {
				public void run() {
					// 在start方法前已为addIndexVersionThread赋值!
					while(!addIndexVersionThread.isInterrupted()) {
						try {
							IIndexCommand cmd = cmdQueue.take();
							execute(cmd);
						} catch (InterruptedException e) {
							break;
						} catch(Exception e) {
							LOG.error(e.getMessage(), e);
						}
					}
				}
				
				// Reads, increments and commits the DB version (e.g. 5 becomes 6), records 6 in
				// the version document, and then puts the command into the index cache.
				private void execute(IIndexCommand cmd) {
					long indexVersion = getDBIndexVersion();
					indexVersion++;
					setDBIndexVersion(indexVersion, true);
					
					setDocIndexVersion(indexVersion);
					
					put(cmd);
				}
			};
			
			addIndexVersionThread = new Thread(r, "Add Index Version Thread"); 
			addIndexVersionThread.start();
		}
		try {
			// The queue is an unbounded LinkedBlockingQueue. If the put is interrupted, the
			// command is logged and dropped.
			cmdQueue.put(cmd);
		} catch (InterruptedException e) {
			LOG.error(e.getMessage(), e);
		}
	}
}
