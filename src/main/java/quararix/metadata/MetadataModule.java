/*
 * Builds search-index documents from catalog tree elements, macro modules, licensed actions and
 * manually stored metadata rows, and sends them in batches of 20 as commands to an index service.
 * That service is either the injected local one or a remote one reached through a dynamic proxy
 * over HTTP. Most state is static and shared by every instance: the handler, the server URL, the
 * progress counters, the pending-id set, the disable flag and the deny types. Writes flow from
 * addDocuments, addCategoryResources and deleteDocuments through addDocsCmd and addToQueue to the
 * handler's addCommand, with a version bump in RemoteIndexNotifier when remote sync is needed.
 * Reads pass checkIndexStatus, query the handler, then filter results through
 * isDocumentAccessible. A full rebuild sends all documents between REBUILD_INDEX_BEGIN and
 * REBUILD_INDEX_END commands and releases reindexLatch when finished.
 */
package quararix.metadata;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import quararix.CommonConfiguration;
import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.ResourceStatus;
import quararix.config.ISystemConfigService;
import quararix.framework.IFramework;
import quararix.framework.IFrameworkAware;
import quararix.framework.IFrameworkListener;
import quararix.framework.IRequestListener;
import quararix.index.IDocument;
import quararix.index.IIndexCommand;
import quararix.index.IIndexService;
import quararix.index.IndexCommandType;
import quararix.index.IndexStatus;
import quararix.macro.IMacroModule;
import quararix.macro.IMacroService;
import quararix.metadata.assist.CategoryResource;
import quararix.metadata.assist.DocumentTypeComparator;
import quararix.metadata.assist.MockCatalogElement;
import quararix.metadata.assist.NullIndexService;
import quararix.metadata.assist.RefResource;
import quararix.metadata.cache.RemoteIndexNotifier;
import quararix.metadata.document.CatalogDocument;
import quararix.metadata.document.ICatalogDocument;
import quararix.metadata.document.IndexCommand;
import quararix.metadata.document.ManualDocument;
import quararix.metadata.repository.Metadata;
import quararix.metadata.repository.MetadataDAO;
import quararix.metadata.repository.MetadataDAOFactory;
import quararix.repository.IDAOModule;
import quararix.repository.IResourceDate;
import quararix.sdk.ClientConnector;
import quararix.sdk.RemoteInvocationHandler;
import quararix.state.IStateModule;
import quararix.user.IDepartment;
import quararix.user.IFunction;
import quararix.user.IUser;
import quararix.usermanager.IUserManagerModule;
import quararix.util.CatalogElementType;
import quararix.util.CommonUtil;
import quararix.util.ConfigHelper;
import quararix.util.DbUtil;
import quararix.util.StringUtil;

/**
 * 默认元数据信息管理模块实现
 * <p>
 * Process-wide singleton that turns catalog tree elements, macro modules, actions and manual
 * entries into index documents and sends them to a local or remote index service. Most state
 * is static, so every instance shares it.
 */
public class MetadataModule implements IMetadataModule, IFrameworkAware, IFrameworkListener {
	private static final Logger log = Logger.getLogger(MetadataModule.class);
	/**
	 * Set only by getInstance; getCatalogTreeDocuments and rebuildIndexByElementTypes read this
	 * field directly, so they depend on getInstance having run first.
	 */
	private static MetadataModule metadataModule;
	private IFramework framework;
	private IDAOModule daoModule;
	private ICatalogTreeModule catalogTreeModule;
	private IUserManagerModule userManagerModule;
	private IStateModule stateModule;
	private IMacroService macroService;
	private ISystemConfigService systemConfigService;
	/**
	 * Injected local service; setIndexServerUrl with a blank URL copies it into indexHandler,
	 * which is what getIndexHandler actually returns.
	 */
	private IIndexService indexService;
	/**
	 * Handler in use: the local service, or a proxy to the remote server. It is nulled when a
	 * remote connection probe fails, so the next getIndexHandler call rebuilds the proxy.
	 */
	private static IIndexService indexHandler;
	private static String indexServerUrl;
	/**
	 * Built lazily by getIndexHandler for the current URL and dropped whenever setIndexServerUrl
	 * changes mode or URL.
	 */
	private static ClientConnector connector;
	/**
	 * Processors that turn a catalog element into a RefResource; getCatalogDocument asks each one
	 * whose accept matches the element type.
	 */
	private static List<IReference> references = new ArrayList<IReference>();
	private static final String SERVLET_RELATIVE_PATH = "/vision/IndexServlet";
	/**
	 * Number of documents per index command; addDocsCmd splits 45 documents into commands of 20,
	 * 20 and 5.
	 */
	private static final int BATCH_SIZE = 20;
	/**
	 * Total items in the running build pass; -1 while the catalog tree is still being loaded,
	 * which getRebuildIndexProgress reports as "getting resource information".
	 */
	private static int documentCount = 0;
	/**
	 * Items processed so far; set equal to documentCount when a pass ends so progress reads 100%.
	 */
	private static int documentIndex = 0;
	/**
	 * Held only in memory; while true, every write returns early and getIndexHandler hands out
	 * nullIndexServie.
	 */
	private static boolean disableIndex = false;
	private static NullIndexService nullIndexServie = new NullIndexService();
	/**
	 * Nesting depth of beginAddCache/endAddCache; while it is non-zero, addDocuments parks ids in
	 * toAddIdSet instead of indexing them.
	 */
	private static int addCacheCounter = 0;
	private static Set<String> toAddIdSet = new HashSet<String>();
	/**
	 * Guards needSyncRemoteIndex across threads.
	 */
	public static final Object LOCK_SYNC_INDEX = new Object();
	private static boolean needSyncRemoteIndex = true;
	/**
	 * True only while rebuildIndex compares database timestamps with the index, so the progress
	 * text shows "getting resource information".
	 */
	private static boolean indexComparing = false;
	private boolean isNeedRebuildAllIndexAfterStartup = false;
	/**
	 * Replaced by a new latch at the start of each rebuild and counted down in its final block, so
	 * waiters on getReindexLatch are released even when the rebuild fails.
	 */
	private CountDownLatch reindexLatch;		// 重建全部索引计数器

	
	/**
	 * 是否需要同步远程实时索引
	 * 
	 * @return
	 */
	public static boolean isNeedSyncRemoteIndex() {
		// With a remote index server configured, this returns false without taking the lock, so
		// command versions go to RemoteIndexNotifier only in local mode.
		if (!StringUtil.isNullOrEmpty(indexServerUrl))
			return false;
		
		synchronized (MetadataModule.LOCK_SYNC_INDEX) {
			return needSyncRemoteIndex;
		}
	}

	/**
	 * 设置是否需要同步远程实时索引
	 * 
	 * @param needSyncRemoteIndex
	 */
	public static void setNeedSyncRemoteIndex(boolean needSyncRemoteIndex) {
		synchronized (MetadataModule.LOCK_SYNC_INDEX) {
			MetadataModule.needSyncRemoteIndex = needSyncRemoteIndex;
		}
	}

	/**
	 * 对于以下这些资源类型的资源、不加入索引、不作检索
	 */
	private static HashSet<String> INDEX_DENY_TYPES = new HashSet<String>(Arrays.asList("FREE_REPORT", "METRIC_REPORT", "OPTIONS", "ROW_PERMISSION", "MANAGEMENT_TOOL"));
	/**
	 * Filled on the first hasLicense call from the licenses present at that moment and then
	 * reused; it is never rebuilt afterwards.
	 */
	private static Set<String> licenseDenyTypes = null;

	protected MetadataModule() {
	}
	
	/**
	 * Synchronized so concurrent first calls cannot create two instances; the constructor is
	 * protected, so other code goes through here.
	 */
	public static synchronized MetadataModule getInstance() {
		if (metadataModule == null) {
			metadataModule = new MetadataModule();
		}
		return metadataModule;
	}

	@Override
	public void activate() {
		// Registers the Metadata entity with the DAO layer before the importer can use it.
		daoModule.addPOJOClass(Metadata.class);
		catalogTreeModule.registerExporter(new MetadataImporter(catalogTreeModule), null);
	}

	@Override
	public void afterStartup() {
		// 初始化索引通知cache
		RemoteIndexNotifier.getIndexCache();
	}
	
	/**
	 * 从配置文件中刷新是否禁用索引
	 */
	@Override
	public void refreshDisableIndexFromConfigFile() {
		// The property file name comes from ConfigHelper and is read through the servlet context,
		// so the framework must be set before this call.
		String indexConfigFile = ConfigHelper.getInstance().getConfigPropFileName();
		ServletContext sc = (ServletContext)framework.getServletContext();
		String value = CommonUtil.getInstance().getPropConfigValue(sc, indexConfigFile, "disableIndex");
		// Only the exact value "1" disables indexing; a missing value or any other text turns
		// indexing back on.
		setDisableIndex("1".equals(value));
	}
	
	@Override
	public void registerReference(IReference ref) {
		// No duplicate check, so registering the same reference twice makes getCatalogDocument
		// consult it twice.
		references.add(ref);
	}
	
	@Override
	public List<IReference> getReferences() {
		// Returns the shared static list itself, so callers see and can change the live
		// registrations.
		return references;
	}

	@Override
	public void unRegisterReference(IReference ref) {
		references.remove(ref);
	}

	/**
	 * Get the value of framework.
	 * @return Returns the framework.
	 */
	public IFramework getFramework() {
		return framework;
	}
	
	/**
	 * Set the framework.
	 * @param framework The framework to set.
	 */
	@Override
	public void setFramework(IFramework framework) {
		this.framework = framework;
	}	

	/**
	 * Get the DAO module.
	 * @return DAO module
	 */
	public IDAOModule getDaoModule() {
		return daoModule;
	}
	/**
	 * Set the DAO module.
	 * @param daoModule DAO module
	 */
	public void setDaoModule(IDAOModule daoModule) {
		this.daoModule = daoModule;
	}
	/**
	 * Get the catalog tree module.
	 * @return catalog tree module
	 */
	public ICatalogTreeModule getCatalogTreeModule() {
		return catalogTreeModule;
	}
	/**
	 * Set the catalog tree module.
	 * @param catalogTreeModule catalog tree module
	 */
	public void setCatalogTreeModule(ICatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = catalogTreeModule;
	}
	/**
	 * @return the userManagerModule
	 */
	public IUserManagerModule getUserManagerModule() {
		return userManagerModule;
	}

	/**
	 * @param userManagerModule
	 *            the userManagerModule to set
	 */
	public void setUserManagerModule(IUserManagerModule userManagerModule) {
		this.userManagerModule = userManagerModule;
	}

	/**
	 * @return the stateModule
	 */
	public IStateModule getStateModule() {
		return stateModule;
	}

	/**
	 * @param stateModule
	 *            the stateModule to set
	 */
	public void setStateModule(IStateModule stateModule) {
		this.stateModule = stateModule;
	}
	
	/**
	 * @return the macroService
	 */
	public IMacroService getMacroService() {
		return macroService;
	}

	/**
	 * @param macroService
	 *            the macroService to set
	 */
	public void setMacroService(IMacroService macroService) {
		this.macroService = macroService;
	}
	
	/**
	 * 设置系统选项缓存
	 * 
	 * @param systemConfigService
	 */
	public void setSystemConfigService(ISystemConfigService systemConfigService) {
		this.systemConfigService = systemConfigService;
	}

	/**
	 * 获取系统选项缓存
	 * 
	 * @return
	 */
	public ISystemConfigService getSystemConfigService() {
		return systemConfigService;
	}
	
	public IIndexService getIndexService() {
		return indexService;
	}

	public void setIndexService(IIndexService indexService) {
		this.indexService = indexService;
	}

	/**
	 * 是否禁用索引
	 * 
	 * 注意：禁用索引的设置并非保存到持久化中、而是保存在内存中；
	 */
	@Override
	public boolean isDisableIndex() {
		return disableIndex;
	}

	@Override
	public void setDisableIndex(boolean disableIndex) {
		MetadataModule.disableIndex = disableIndex;
	}
	
	/**
	 * 开始将元素添加到缓存
	 * 
	 */
	@Override
	public void beginAddCache() {
		updateAddCacheCounter(1);
	}

	/**
	 * 结束将元素添加到缓存
	 * 
	 */
	@Override
	public void endAddCache() {
		updateAddCacheCounter(-1);
	}
	
	/**
	 * Nested begin/end calls count up and down. When the count returns to zero, all ids gathered
	 * by addDocuments in the meantime are indexed in one pass. While indexing is disabled, neither
	 * the counter nor the pending set is touched. Both are guarded by the pending set, which
	 * addDocuments locks too.
	 */
	private synchronized void updateAddCacheCounter(int offset) {
		if (isDisableIndex())
			return;
		
		synchronized (toAddIdSet) {
			addCacheCounter += offset;
			if (addCacheCounter == 0 && toAddIdSet.size() > 0) {
				log.debug("Index information being updated."); //索引信息正在更新...
				// Because the counter is now zero, addDocuments takes the direct path instead of
				// parking the ids again; it re-enters the toAddIdSet lock, which Java monitors
				// allow from the same thread.
				addDocuments(toAddIdSet);
				
				log.debug("Update index done.");
				
				// Cleared only after addDocuments returns, so ids added by the nested call go to
				// the index service first.
				toAddIdSet.clear();
			}
		}
	}

	/**
	 * 获取索引对象，如果连不上索引服务器则抛出异常
	 * 
	 * @return
	 */
	public IIndexService getIndexHandler() {
		// While disabled, callers get a do-nothing service instead of an exception.
		if (isDisableIndex()) {
			log.warn("Index is disabled!");
			return nullIndexServie;
		}
		// Works on a local copy of the static URL so the checks below use one consistent value.
		String url = indexServerUrl;
		if (url != null) {
			if (connector == null) {
				connector = new ClientConnector(url,  SERVLET_RELATIVE_PATH, false);
				log.info("Reset ClientConnector.");
			}
			if (indexHandler == null) {
				// Every IIndexService method call on this proxy is forwarded by
				// RemoteInvocationHandler over the connector under the service name
				// "IndexService".
				indexHandler = (IIndexService) Proxy.newProxyInstance(IIndexService.class.getClassLoader(),
					new Class[] {IIndexService.class}, new RemoteInvocationHandler(connector, "IndexService"));
				log.info("Reset IndexHandler.");
			}

			// The probe runs on every call in remote mode, so each handler use can cost up to five
			// connection attempts. On failure the proxy is dropped so the next call builds a fresh
			// one.
			if (!isConnect(url + SERVLET_RELATIVE_PATH)) {
				indexHandler = null;
				log.debug("Reset indexHandler to null.");
				throw new QuararixException(MetadataErrorCode.INDEX_SERVER_CONNECT_FAIL).setDetail(url);
			}
		}
		// In local mode the handler stays null until setIndexServerUrl has been called with a
		// blank URL, so an unconfigured module fails here with INDEX_STATUS_UNKNOWN.
		if (indexHandler == null) {
			throw new QuararixException(MetadataErrorCode.INDEX_STATUS_UNKNOWN).setDetail(url);
		}
		return indexHandler;
	}
	
	/**
	 * 尝试连接url 得到是否连接
	 * @param url
	 * @return
	 */
	private boolean isConnect(String url) {
		// Returns false for a null or empty URL without trying to connect.
		if (StringUtil.isNullOrEmpty(url))
			return false;
		
		// Up to five attempts with a 200 ms pause after each failure, so an unreachable server
		// costs about one second of sleeping plus the connect timeouts.
		int count = 0;
		while (count++ < 5) {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection)new URL(url).openConnection();
				// Any HTTP response, including error statuses, counts as reachable; only an
				// exception counts as a failed attempt.
				conn.getResponseCode();
				
				return true;
			} catch (Exception e) {
				log.warn(e.getMessage(), e);
				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					
				}
			} finally {
				try {
					if (conn != null)
						conn.disconnect();
				} catch (Exception e) {
					
				}
			}
		}
		return false;
	}

	/**
	 * @see quararix.metadata.IMetadataModule#setIndexDirectory(java.lang.String)
	 */
	@Override
	public void setIndexDirectory(String indexDir) {
		try {
			getIndexHandler().setIndexDirectory(indexDir);
		} catch (java.io.IOException e) {
			throw new QuararixException(MetadataErrorCode.SET_INDEX_DIRECTORY_FAIL, e).setDetail(indexDir);
		}
	}
	
	/**
	 * @see quararix.metadata.IMetadataModule#getIndexDirectory()
	 */
	@Override
	public String getIndexDirectory() {
		try {
			return getIndexHandler().getIndexDirectory();
		} catch (java.io.IOException e) {
			throw new QuararixException(MetadataErrorCode.GET_INDEX_DIRECTORY_FAIL, e);
		}
	}
	
	/**
	 * 设置索引服务器url
	 * 如果url为null，则使用本地索引
	 *
	 * @param url 索引服务器url; 
	 * 	正确的格式为：http://[ip]:[port]/[项目名]
	 */	
	@Override
	public void setIndexServerUrl(String url) {
		if (url != null) {
			url = url.trim();
		}
		// A null or blank URL switches to local mode and installs the injected service as the
		// handler.
		if (url == null || "".equals(url.trim())) {
			indexServerUrl = null;
			connector = null;
			log.debug("Uses local index service.");
			indexHandler = getIndexService();

			return;
		}
		
		if (url.equals(indexServerUrl))
			return;
		
		// The slash is appended so the pattern can count path segments uniformly.
		if (!url.endsWith("/")) {
			url += "/";
		}

		String regex = "^http://([^/ ]+/){2}$";
		Pattern pat = Pattern.compile(regex);
		Matcher mat = pat.matcher(url);
		boolean invalid = !mat.find();

		url = url.substring(0, url.length() - 1);

		if (invalid) {
			throw new QuararixException(MetadataErrorCode.INDEX_SERVER_URL_INVALID).setDetail(url);
		}

		// The URL is stored before the connection test, so if getIndexHandler throws below, the
		// module stays in remote mode pointing at this URL with no handler.
		indexServerUrl = url;

		log.debug("Current index service url = " + indexServerUrl);
		connector = null;
		indexHandler = null;
		getIndexHandler(); // 初始化indexHandler

		log.info("Index handler inited.");
	}
	
	/**
	 * 是否使用本地索引服务
	 * @return 是则为true，否则为false
	 */	
	@Override
	public boolean isUseLocalIndexService() {
		return StringUtil.isNullOrEmpty(indexServerUrl)	;
	}
	
	/**
	 * 获取资源树下的所有节点对应的IndexDocument
	 * 
	 * @param excludeIds
	 *            需要排除的索引id集合
	 * 
	 * @return 资源树下的所有节点对应的IndexDocument
	 */
	private List<IDocument> getCatalogTreeDocuments(Set<String> excludeIds) {
		// Collects one document per catalog element not in excludeIds, plus one per extension
		// resource, while keeping the shared progress counters current for
		// getRebuildIndexProgress.
		Locale locale = CommonUtil.getInstance().getUserLocale(getInstance().getStateModule().getRequest());
		documentIndex = 0;
		// -1 marks the loading phase until the element list is back.
		documentCount = -1;
		List<? extends ICatalogElement> allElements = metadataModule.getCatalogTreeModule().getAllElements();
		// Commits the DAO transaction after the potentially large element load.
		daoModule.doCommit();
		
		documentCount = allElements.size();
		
		log.debug(StringUtil.replaceLanguage("${Resourcetreeinformation}", locale) + documentCount + StringUtil.replaceLanguage("${Row}", locale)); //资源树信息共:
		// Under 1000 elements it logs and commits every 10th element; above that it does so
		// roughly every 1%, e.g. 5000 elements give (4999 / 100) + 1 = 50.
		int logSize = (documentCount < 1000) ? 10 : ((documentCount - 1) / 100 + 1);
		List<IRequestListener> listeners = stateModule.getAttachedListeners();
		List<IDocument> docs = new ArrayList<IDocument>();
		// Reference processors drop their cached objects so the whole pass reads current data.
		for (IReference ref : getInstance().getReferences()) {
			ref.resetObjectCache();		// 重置缓存
		}
		
		// 重建全部开始事件
		for (IReference ref : getInstance().getReferences()) {
			if (ref instanceof IReference.RebuildAllIndexListener) {
				((IReference.RebuildAllIndexListener)ref).beforeRebuildAll();
			}
		}

		try
		{
			ICatalogElement element = null;
			// Walking from the end lets allElements.remove(i) drop processed entries without
			// shifting the positions still to be visited.
			for (int i = documentCount - 1; i >= 0; i--) {
				element = allElements.get(i);
				try {
					// Incremented before the skip checks, so excluded and null elements still
					// advance the progress percentage.
					documentIndex++;
					if (element == null || excludeIds.contains(element.getId())) {
						continue;
					}
					
					// Besides logging, this periodic commit keeps the DAO transaction from
					// spanning the whole tree.
					if (documentIndex % logSize == 0) {
						double docPercent = documentIndex * 100.0 / documentCount;
						String s = (new DecimalFormat("0.00")).format(docPercent);
						log.debug(StringUtil.replaceLanguage("${Resourcetreeinformationanalysis}", locale) + s + "%");
						
						// 定时提交事务
						daoModule.doCommit();
					}
					
					if (INDEX_DENY_TYPES.contains(element.getType())) // 禁止为某些资源类型加入索引
						continue;
					
					// 获取基本信息
					ICatalogDocument doc = getCatalogDocument(element);
					// A reference processor can refuse indexing for a resource, which
					// getCatalogDocument signals with null.
					if (doc == null) {
						// 有些特殊资源需要禁止创建索引、所以这里返回null
						allElements.remove(i);
						continue;
					}
					// Request listeners get their end-of-request callback after each element, so
					// per-request state does not build up over the whole pass.
					if (listeners != null) {
						// 执行所有的“本次请求访问要结束”事件
						for (IRequestListener listener : listeners) {
							listener.doEndRequest(stateModule.getRequest());
						}
					}
					
					// Rechecked against the document's own type, which can differ from the element
					// type tested above.
					if (!INDEX_DENY_TYPES.contains(doc.getType())) {
						docs.add(doc);
					}
	
					// 获取扩展信息
					List<CategoryResource> extList = doc.getExtResList();
					if (extList == null) {
						allElements.remove(i);
						continue;
					}
	
					// Each extension resource becomes its own document with flag "0", order -1 and
					// no reference ids, and deny types are skipped here too.
					for (CategoryResource res : extList) {
						if (INDEX_DENY_TYPES.contains(res.getType())) {
							continue;
						}
						MockCatalogElement mce = new MockCatalogElement(res);
						CatalogDocument cd = new CatalogDocument(mce);
						cd.setFlag("0");
						cd.setDocOrder(-1);
						cd.setRefid(null);
						docs.add(cd);
					}
					allElements.remove(i);
				} catch (Throwable e) {
					// Errors on one element are logged and the loop moves on, so a single bad
					// resource does not stop the rebuild.
					log.error("resource: " + element.getId() + ":" + element.getAlias(), e);
				}			
			}
		}
		finally
		{
			// 结束重建进行中的标记
			documentIndex = documentCount;
			
			// 重建全部结束事件
			for (IReference ref : getInstance().getReferences()) {
				// Listeners get afterRebuildAll even when the loop throws, matching the
				// beforeRebuildAll call made earlier.
				if (ref instanceof IReference.RebuildAllIndexListener) {
					((IReference.RebuildAllIndexListener)ref).afterRebuildAll();
				}
			}
		}
		return docs;
	}
	
	/**
	 * 重建全部索引
	 */
	@Override
	public void rebuildAllIndex() {
		// Only in remote mode is an already running rebuild detected and skipped; in local mode
		// the request goes straight to rebuildIndex.
		if (!StringUtil.isNullOrEmpty(indexServerUrl)) {
			if (getIndexStatus() == IndexStatus.REINDEXING) {
				log.debug("The index is rebuilding."); //索引正在重建中!
				return;
			}
		}
		
		rebuildIndex(false);
	}

	/**
	 * 清空所有索引，重建全部索引
	 */
	@Override
	public void cleanAndRebuildAllIndex() {
		rebuildIndex(true);
	}
	
	/**
	 * Synchronized on the singleton, so two rebuilds never overlap within this process.
	 */
	private synchronized void rebuildIndex(boolean cleanFirst) {
		Locale locale = CommonUtil.getInstance().getUserLocale(getInstance().getStateModule().getRequest());
		// Users holding the repository-restore function pass; everyone else must hold the
		// debug-tools function, or the assertion throws.
		if (!getUserManagerModule().isCurUserFuncTypeAccessible("MANAGE_TOOLKIT_REPOSITORYRESTORE")) { // 没有“知识库还原”权时校验“调试工具”权限
			assertCurFunctionAccessible("MANAGE_TOOLKIT_DEBUGTOOLS");
		}

		// Returns quietly only when indexing is disabled; a missing, invalid or rebuilding index
		// throws instead, so the rebuild starts only from an EMPTY or AVAILABLE index.
		if (!checkIndexStatus(true, true)) {
			return;
		}
		
		int spentTime = -1;
		try {
			reindexLatch = new CountDownLatch(1);
			
			long startTime = System.currentTimeMillis();
			// 索引已是最新的资源id，重建时排除
			Set<String> ids = new HashSet<String>();
			// Incremental mode excludes every resource whose database last-modified time equals
			// the time stored in its index document, so only changed or unindexed resources are
			// rebuilt.
			if (!cleanFirst) {
				log.debug("Compare resource lastModified begin.");

				String sql = "select c_resid,c_lastmodified from t_restree where c_lastmodified is not null";
				Connection conn = null;
				PreparedStatement prep = null;
				ResultSet rs = null;
				int count = 0;
				try {
					indexComparing = true;
					conn = DbUtil.getRepoConnection();
					prep = conn.prepareStatement(sql);
					rs = prep.executeQuery();
					long t1 = System.currentTimeMillis();
					while(rs.next()) {
						++count;
						String id = rs.getString(1);
						Date d = rs.getTimestamp(2);
						IDocument indexDoc = null;
						try {
							// A lookup that fails is treated as "not indexed", so that resource is
							// rebuilt.
							indexDoc = searchDocumentById(id);
						} catch (Exception ex) {
							// ignore
						}
						if (indexDoc != null && indexDoc.getLastModified() != null) {
							Date indexDate = null;
							try {
								synchronized (DATE_FORMAT) {
									// Parsed with the same shared format that getCatalogDocument
									// used to write the value, under its lock.
									indexDate = DATE_FORMAT.parse(indexDoc.getLastModified());
								}
							} catch (Exception e) {
								// ignore
							}
							if (indexDate != null && indexDate.compareTo(d) == 0) {
								ids.add(id);
							}
						}
						
						long t2 = System.currentTimeMillis();
						// Logs the compare progress at most once every five seconds.
						if (t2 - t1 > 5000) {
							t1 = t2;
							log.debug("Compared resources count: " + count);
						}
					}
				} catch (Exception e) {
					throw new QuararixException(MetadataErrorCode.SEARCH_DOCUMENT_FAIL, e).setDetail(sql);
				} finally {
					// Reset in the final block so the progress text cannot stay stuck on "getting
					// resource information" after an error.
					indexComparing = false;
					DbUtil.closeDBObject(rs, prep, conn);
				}
				
				long timeCompare = System.currentTimeMillis() - startTime;
				log.debug("Compare resource end(" + timeCompare + "ms), exclude/total=" + ids.size() + "/" + count);
			}
			
			// 1. 通知索引服务开始重建，并等待其进入重建状态
			log.debug(StringUtil.replaceLanguage("${Readytorebuildindex}", locale)); //准备开始重建索引...
			addQueueCmd(IndexCommandType.REBUILD_INDEX_BEGIN);
			
			int count = 0;
			// Polls every 500 ms for at most 20 sleeps, about ten seconds, then continues even if
			// the service has not reported REINDEXING.
			while (getIndexStatus() != IndexStatus.REINDEXING) {
				if (count++ >= 20)
					break;
				
				Thread.sleep(500);
			}
			
			// 2.1 耗时分析1：遍历资源树的所有节点，得到他的关联关系，以及构建IndexDocument
			log.debug(StringUtil.replaceLanguage("${Readytoanalyzeresourcetreeinformation}", locale)); //准备开始分析资源树信息...
			List<IDocument> docs = getCatalogTreeDocuments(ids);
			
			// 2.2 告知索引服务器分块数量
			int blockCount = (docs.size() - 1) / BATCH_SIZE + 1;
			addIntQueueCmd(IndexCommandType.REBUILD_INDEX_COUNT, blockCount);

			log.debug(StringUtil.replaceLanguage("${Needtocreateanindex}", locale) + docs.size() + StringUtil.replaceLanguage("${Row}", locale)); //需要建的索引共:
			
			// 2.3 耗时分析2：清空已有索引
			if (cleanFirst)
			{
				log.debug("Empty the existing index");
				// Cleaning happens after the count command but before any document command, so the
				// rebuilt documents land in an empty index.
				cleanIndex();
			}
			
			// 2.4 耗时分析3：建立所有索引
			log.debug(StringUtil.replaceLanguage("${Startrebuildingindex}", locale)); //开始创建索引...
			
			// Rebuild documents skip the per-command remote version bump; the version is aligned
			// once at the end instead.
			addDocsCmd(IndexCommandType.REBUILD_INDEX, docs, false);			
			
			// 2.5 耗时分析4：处理宏、用户管理、操作等资源模块
			log.debug(StringUtil.replaceLanguage("${Reconstructionofthegiantcollectionmodule}", locale));
			// 宏
			addCategoryResources(loadMacroModuleIndexData(), false);
			// 用户管理
			addCategoryResources(loadUserManagerIndexData(), false);
			// 操作
			addCategoryResources(loadActionIndexData(), false);
			
			// 3. 耗时分析5：处理手工加入的资源
			log.debug(StringUtil.replaceLanguage("${Thereductionofinformationcollection}", locale));
			// Manual entries go through addDocsCmd's default path, which does request remote sync.
			List<List<String>> datas = loadManualIndexData();
			addManualIndex(datas);
			
			// 增量索引
			RemoteIndexNotifier.setDocIndexVersion(RemoteIndexNotifier.getDBIndexVersion());
			
			spentTime = (int)(System.currentTimeMillis() - startTime);
		} catch (Exception e) {
			log.warn(e.getMessage(), e);
		} finally {
			try {
				// 4. 耗时分析6：通知索引服务器，完成索引
				addQueueCmd(IndexCommandType.REBUILD_INDEX_END);
				
				// 5. 耗时分析7：等待索引服务器完成所有指令
				int count = 0;
				// Waits at most about ten seconds for the service to leave REINDEXING before
				// logging the summary.
				while (getIndexStatus() == IndexStatus.REINDEXING) {
					if (count++ >= 20)
						break;
					
					Thread.sleep(500);
				}
				String s = StringUtil.replaceLanguage("${Indexcontentanalysis}", locale); //索引内容分析完毕
				DecimalFormat df = new DecimalFormat("00");
				// spentTime stays -1 on failure, so no duration is appended; 3725000 ms becomes
				// 3725 s and prints as 01:02:05.
				int second = spentTime / 1000;
				if (spentTime > 0) {
					s += ", " + StringUtil.replaceLanguage("${Schedule_Duration}", locale) + ": " + df.format(second / 3600) + ":" + df.format((second/60)%60) + ":" + df.format(second%60) + " ."; //耗时：
				}
				log.debug(s);
				
			} catch (InterruptedException e) {
				log.warn(e.getMessage(), e);
			} finally {
				if (reindexLatch != null)
				{
					reindexLatch.countDown();
				}
			}
		}
	}
	
	@Override
	public CountDownLatch getReindexLatch() {
		// Null until the first rebuild starts; after that, the latch of the most recent rebuild.
		return reindexLatch;
	}
	
	/**
	 * 按资源类型重建指定资源类型的索引
	 * 
	 * @param elementTypes 资源类型列表
	 */
	@Override
	public void rebuildIndexByElementTypes(List<String> elementTypes) {
		// Gathers ids for every element of the given types and hands them to addDocuments, which
		// may defer them while an add-cache bracket is open.
		if (elementTypes == null || elementTypes.size() == 0)
			return;
		
		if (isDisableIndex())
			return;
		
		Set<String> resIds = new HashSet<String>();
		ICatalogTreeModule treeModule = metadataModule.getCatalogTreeModule();
		for (String elType : elementTypes) {
			List<? extends ICatalogElement> els = treeModule.getCatalogElementByType(elType);
			if (els != null) {
				for (ICatalogElement el : els) {
					resIds.add(el.getId());
				}
			}
		}
		
		addDocuments(resIds);
	}
	
	/**
	 * 删除所有索引
	 */
	private void cleanIndex() {
		// Wraps interruption while queuing the clean command in a CLEAN_INDEX_FAIL error.
		try {
			addQueueCmd(IndexCommandType.CLEAN_INDEX);
		} catch (InterruptedException e) {
			throw new QuararixException(MetadataErrorCode.CLEAN_INDEX_FAIL, e);
		}
	}
	
	/**
	 * 为资源增加索引
	 * 
	 * @param resId 资源ID
	 */
	@Override
	public void addDocument(String resId) {
		Set<String> resIds = new HashSet<String>();
		resIds.add(resId);
		
		addDocuments(resIds);
	}
	
	/**
	 * 为资源集合增加索引
	 * 
	 * @param resIds 资源ID集合
	 */
	@Override
	public void addDocuments(Set<String> resIds) {
		// Empty or null input and a disabled index return before the pending-set lock is taken.
		if (resIds == null || resIds.size() == 0)
			return;
		
		if (isDisableIndex())
			return;
		
		synchronized (toAddIdSet) {
			// Inside a beginAddCache/endAddCache bracket, ids are only collected and are indexed
			// when the outermost endAddCache runs.
			if (addCacheCounter != 0) {
				toAddIdSet.addAll(resIds);

				return;
			}
		}
		
		int count = resIds.size();
		int i = 0;
		List<IDocument> docs = new ArrayList<IDocument>();
		for (String resId : resIds) {
			log.debug("Analye resource index: " + resId + ", " + (++i) + " / " + count);

			// Ids containing "_SCHEDULE" or "_TASK" anywhere are never indexed.
			if (notAddDoc(resId))
				continue;
			
			// Null when the element no longer exists or a reference processor forbade indexing it.
			CatalogDocument doc = getCatalogDocumentById(resId);
			if (doc == null)
				continue;
			
			List<CategoryResource> extList = doc.getExtResList();
			// Extension resources are added before the deny-type check on the parent, so they are
			// indexed even when the parent itself is not.
			if (extList != null)
			{
				for (CategoryResource res : extList) {
					if (INDEX_DENY_TYPES.contains(res.getType()))
						continue;
					
					MockCatalogElement mce = new MockCatalogElement(res);
					CatalogDocument cd = new CatalogDocument(mce);
					cd.setFlag("0");
					cd.setDocOrder(-1);
					cd.setRefid(null);
					docs.add(cd);
				}
			}
			
			if (INDEX_DENY_TYPES.contains(doc.getType()))
				continue;
			
			docs.add(doc);
		}
		
		try {
			log.debug("Resource index adding to index server.");
			addDocsCmd(IndexCommandType.ADD_DOCUMENT, docs);
		} catch (InterruptedException e) {
			throw new QuararixException(MetadataErrorCode.ADD_DOCUMENT_FAIL, e).setDetail(getSetString(resIds));
		}
	}

	/**
	 * A plain substring match, so the markers count wherever they appear in the id.
	 */
	private boolean notAddDoc(String resId) {
		//定时/任务不加入索引
		return resId.contains("_SCHEDULE") || resId.contains("_TASK");
	}
	
	/**
	 * 删除资源索引
	 * @param resId 资源ID
	 * @param resType 资源类型
	 */
	@Override
	public void deleteDocumentWithType(String resId, String resType) {
		Map<String, String> map = new HashMap<String, String>();
		map.put(resId, resType);
		
		deleteDocumentsWithType(map);
	}
	
	/**
	 * 删除资源索引
	 * @param data 以资源ID为键、资源类型为值的Map
	 */
	@Override
	public void deleteDocumentsWithType(Map<String, String> data) {
		// Each id is deleted, and a METRIC_REPORT also takes with it the referenced documents that
		// nothing else still references.
		if (data == null || data.size() == 0)
			return;
		
		if (isDisableIndex())
			return;
		
		Set<String> resIds = new HashSet<String>();
		for (String resId : data.keySet()) {
			String resType = data.get(resId);
			resIds.add(resId);

			if ("METRIC_REPORT".equals(resType)) {
				IDocument doc = searchDocumentById(resId);
				if (doc == null)
					continue;
				
				List<String> refIds = doc.getRefid();
				if (refIds == null || refIds.size() == 0)
					continue;
				
				for (String id : refIds) {
					IDocument delDoc = searchDocumentById(id);
					if (delDoc == null)
						continue;
					
					List<IDocument> chkDocs = searchDocumentsByRefId(id);
					// A referenced document is kept when other documents point to it: no
					// referrers, or only this report, means delete; this report plus any other
					// document means keep.
					if (chkDocs != null && chkDocs.size() != 0 && !(chkDocs.size() == 1 && resId.equals(chkDocs.get(0).getId())))
						continue;
					
					resIds.add(id);
				}
			}
		}
		
		deleteDocuments(resIds);
	}
	
	/**
	 * 删除资源索引
	 * @param resId 资源ID
	 */
	@Override
	public void deleteDocument(String resId) {
		Set<String> resIds = new HashSet<String>();
		resIds.add(resId);
		
		deleteDocuments(resIds);
	}
	
	/**
	 * 删除资源索引
	 * @param resIds 资源ID
	 */
	@Override
	public void deleteDocuments(Set<String> resIds) {
		// Deletion needs only the id, so each id is wrapped in an id-only ManualDocument.
		if (resIds == null || resIds.size() == 0)
			return;
		
		if (isDisableIndex())
			return;
		
		List<IDocument> docs = new ArrayList<IDocument>();
		for (String resId : resIds) {
			docs.add(new ManualDocument(resId));
		}
		
		try {
			addDocsCmd(IndexCommandType.DELETE_DOCUMENT, docs);
		} catch (InterruptedException e) {
			throw new QuararixException(MetadataErrorCode.DELETE_DOCUMENT_FAIL, e).setDetail(getSetString(resIds));
		}
	}
	
	/**
	 * Joins the ids with commas in the set's iteration order, e.g. "a,b,c", for error details.
	 */
	private String getSetString(Set<String> ss) {
		if (ss == null || ss.size() == 0)
			return "";
		
		StringBuilder buff = new StringBuilder();
		for (String s : ss) {
			if (buff.length() > 0) {
				buff.append(",");
			}
			
			buff.append(s);
		}
		return buff.toString();
	}

	/**
	 * 获取ID为docId的资源索引
	 * @param docId 资源ID
	 * @return 资源索引
	 */
	private IDocument searchDocumentById(String docId) {
		// Only IOException becomes null; errors from getIndexHandler itself, such as an
		// unreachable server, still propagate.
		try {
			return getIndexHandler().searchDocumentById(docId);
		} catch (java.io.IOException e) {
			log.warn(e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Finds the documents whose "refid" field contains the given id, i.e. those that reference it.
	 */
	private List<IDocument> searchDocumentsByRefId(String refId) {
		try {
			return getIndexHandler().searchByFieldValue("refid", refId);
		} catch (java.io.IOException e) {
			log.warn(e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * 根据关键字和筛选条件搜索符合条件的资源
	 * @param keywords 关键字，多个并列关键字之间用空格隔开
	 * @param filters 筛选条件
	 * @param filterType 筛选条件逻辑关系
	 * @param fromIndex 起始结果索引
	 * @param searchRowsPerPage 返回结果数
	 * @return 符合条件的资源列表
	 */
	@Override
	public List<IDocument> searchByKeywords(String keywords, List<String> filters, String filterType, int fromIndex, int searchRowsPerPage) {
		// Fetches twice as many hits as requested per round, leaving room for results removed by
		// the permission filter.
		return searchByKeywordsExactly(keywords, filters, filterType, fromIndex, searchRowsPerPage, 2.0);
	}
	
	/**
	 * 根据关键字和筛选条件搜索符合条件的资源
	 * @param keywords 关键字，多个并列关键字之间用空格隔开
	 * @param filters 筛选条件
	 * @param filterType 筛选条件逻辑关系
	 * @param fromIndex 起始结果索引
	 * @param searchRowsPerPage 返回结果数
	 * @param indexRatio 实际搜索个数/返回结果数
	 * @return 符合条件的资源列表
	 */
	@Override
	public List<IDocument> searchByKeywordsExactly(String keywords, List<String> filters, String filterType, int fromIndex, int searchRowsPerPage, double indexRatio) {
		// Without the Search license the result is null rather than an empty list.
		if (!userManagerModule.hasLicense("Search")) {
			return null;
		}
		
		if (!checkIndexStatus(true, true)) {
			return null;
		}
		
		// e.g. 10 rows at ratio 2.0 fetch 20 hits per round; the result is raised to at least 1 so
		// a zero page size still fetches something.
		int size = (int)(searchRowsPerPage * indexRatio);
		if (size < 1)
			size = 1;
		
		// A fromIndex of -1 requests the last page: everything is fetched in one round and the
		// tail is cut below.
		boolean isLastPage = fromIndex == -1;
		if (isLastPage) {
			fromIndex = 0;
			size = Integer.MAX_VALUE;
		}

		List<IDocument> result = new ArrayList<IDocument>();
		List<IDocument> rtn = null;
		int c = 0;
		// At most 1000 fetch rounds, so a search whose hits are mostly inaccessible still ends.
		while (++c <= 1000) {
			try {
				rtn = getIndexHandler().searchByKeywords(keywords, filters, filterType, fromIndex, size);
			} catch (java.io.IOException e) {
				throw new QuararixException(MetadataErrorCode.SEARCH_DOCUMENT_FAIL, e).setDetail(keywords);
			}
			if (rtn == null || rtn.size() <= 0)
				break;
			
			if (isLastPage == false) {
				boolean done = false;
				for (IDocument doc : rtn) {
					if (!isDocumentAccessible(doc)) {
						continue;
					}
					
					result.add(doc);
					if (result.size() >= searchRowsPerPage) {
						done = true;
						break;
					}
				}
				
				if (done)
					break;
				
				int len = rtn.size();
				if (len < size) //如果返回的长度小于搜索长度，说明结果已经搜索完，跳出，也防止死循环
					break;
				
				// The next round starts after the document order of the last hit, so docOrder is
				// treated as the hit's position in the result set.
				fromIndex = rtn.get(len - 1).getDocOrder() + 1;
			} else {
				List<IDocument> filterList = new ArrayList<IDocument>();
				for (IDocument doc : rtn) {
					if (isDocumentAccessible(doc))
						filterList.add(doc);
				}
				
				int end = filterList.size();
				int start;
				if (end <= searchRowsPerPage) {
					start = 0;
				} else {
					// The last page is the remainder after full pages: 23 accessible hits at 10
					// per page start at 20 and return 3; 30 hits start at 20 and return the last
					// 10; 7 hits return all 7.
					int remainder = end % searchRowsPerPage;
					if (remainder == 0)
						start = end - searchRowsPerPage;
					else
						start = end - remainder;
				}
				for (int i = start; i < end; ++i) {
					result.add(filterList.get(i));
				}
				break;
			}
		}
		
		return result;
	}

	/**
	 * 根据关键字和筛选条件搜索符合条件的资源
	 * @param keywords 关键字，多个并列关键字之间用空格隔开
	 * @param filters 筛选条件
	 * @param filterType 筛选条件逻辑关系
	 * @return List<String> 0:符合条件的资源个数，1:耗时如300ms
	 */
	@Override
	public List<String> presearch(String keywords, List<String> filters, String filterType) {
		// Runs the full search without paging, counts only accessible hits and returns [count,
		// elapsed milliseconds] as strings.
		if (!checkIndexStatus(true, true)) {
			return null;
		}
		
		Date start = new Date();
		List<IDocument> rtn;
		try {
			rtn = getIndexHandler().searchByKeywords(keywords, filters, filterType, 0, Integer.MAX_VALUE);
		} catch (java.io.IOException e) {
			throw new QuararixException(MetadataErrorCode.SEARCH_DOCUMENT_FAIL, e).setDetail(keywords);
		}
		
		int count = 0;
		if (rtn != null && rtn.size() > 0)
		{
			for (IDocument doc : rtn) {
				if (isDocumentAccessible(doc))
					++count;
			}
		}
		Date end = new Date();
		String time = Long.toString(end.getTime() - start.getTime());
		List<String> result = new ArrayList<String>();
		result.add(0, Integer.toString(count));
		result.add(1, time);
		return result;
	}
	
	/**
	 * 获取“用户”、“用户组”或其它资源的被引用信息
	 *
	 * @param res 者“用户”、“用户组”或其它资源索引ID
	 * @param filters “用户”、“用户组”或其它资源引用的类型列表，分别对应“筛选”中的类型；如果为null，则不过滤类型；
	 * @return 文档列表
	 */
	@Override
	public List<IDocument> searchByReferenced(CategoryResource res, List<String> filters) {
		if (!checkIndexStatus(true, true)) {
			return null;
		}
		
		// A null filter list means a direct, non-recursive lookup; an empty list means recursive
		// with no type restriction.
		boolean recursive = (filters != null);
		if (recursive && filters.size() == 0) {
			filters = null;
		}
		CatalogDocument doc = getCatalogDocument(res);
		if (doc == null) {
			return new ArrayList<IDocument>();
		}
		
		// Roles are answered from the user tables, not the index, so the filters are narrowed to
		// GROUP and USER, the only types that lookup handles.
		if ("ROLE".equals(res.getType())) {
			if (filters == null) {
				filters = new ArrayList<String>();
				filters.add("GROUP");
				filters.add("USER");
			} else {
				ArrayList<String> newFilters = new ArrayList<String>();
				for (String filter : filters) {
					if (filter.equals("GROUP")
							|| filter.equals("USER")) {
						newFilters.add(filter);
					}
				}
				filters = newFilters;
			}

			return searchRoleByReferenced(doc, filters, recursive);
		} else if ("GROUP".equals(res.getType())) {
			return searchGroupByReferenced(doc, filters, recursive);
		} else if ("USER".equals(res.getType())) {
			// Nothing is reported as referencing a user.
			return new ArrayList<IDocument>();
		}
		
		try {
			List<IDocument> result = getIndexHandler().searchByReferenced(doc, filters, recursive);
			List<IDocument> rtn = new ArrayList<IDocument>();
			
			// The index may return the resource itself, so it is removed before sorting by type.
			for(IDocument document : result){
				if (!StringUtil.equals(res.getId(), document.getId())){
					rtn.add(document);
				}
			}
			
			Collections.sort(rtn, new DocumentTypeComparator());
			return rtn;
		} catch (java.io.IOException e) {
			throw new QuararixException(MetadataErrorCode.SEARCH_DOCUMENT_FAIL, e).setDetail(res.getAlias());
		}
	}
	
	/**
	 * 角色被引用记录
	 * 
	 * @param doc
	 *            角色元数据索引对象
	 * @param filters
	 *            筛选的用户或者其它资源引用的类型列表
	 * @param recursive
	 *            是否递归地获取引用信息
	 * @return
	 */
	private List<IDocument> searchRoleByReferenced(CatalogDocument doc, List<String> filters, boolean recursive) {
		// Returns an empty list when no filters are given or no connection is available; SQL
		// errors are logged and whatever was collected so far is returned.
		List<IDocument> result = new ArrayList<IDocument>();
		if (filters == null || filters.size() == 0) {
			return result;
		}

		Connection conn = null;
		try {
			conn = DbUtil.getRepoConnection();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return result;
		}

		// One more than the 500 shown, so reaching it proves there is overflow and triggers the
		// "show more" entry below.
		int maxCount = 501;
		PreparedStatement prep = null;
		ResultSet rs = null;
		String sql = null;
		try {
			String roleId = doc.getId();
			if (filters.contains("GROUP")) {
				Set<String> groupIds = new HashSet<String>();
				sql = "select t1.c_groupid,t1.c_isdescend,t2.c_groupname,t2.c_groupalias,t2.c_groupdesc from t_group_role t1,t_group t2 where t1.c_groupid=t2.c_groupid and t1.c_roleid=?";
				prep = conn.prepareStatement(sql);
				prep.setString(1, roleId);
				rs = prep.executeQuery();
				while (rs.next()) {
					String id = rs.getString(1);
					// Only groups flagged as descending (value 1) have their sub-groups expanded,
					// and only in recursive mode.
					boolean descend = (rs.getInt(2) == 1);
					if (recursive && descend) {
						groupIds.add(id);
					}
					String name = rs.getString(3);
					String alias = rs.getString(4);
					String desc = rs.getString(5);
					ManualDocument md = new ManualDocument(id, name, alias, desc, "GROUP", null);
					result.add(md);
					if (result.size() >= maxCount) {
						break;
					}
				}
				// The first statement is closed here because the user query below reuses the same
				// variables.
				DbUtil.closeDBObject(rs, prep, null);
				rs = null;
				prep = null;
				if (recursive && groupIds.size() > 0) {
					for (String groupId : groupIds) {
						// Sub-groups are appended to the same list under the same cap.
						addSubGroups(groupId, result, recursive, maxCount);
					}
				}
			}
			if (filters.contains("USER")) {
				sql = "select t1.c_userid,t2.c_username,t2.c_useralias,t2.c_userdesc from t_user_role t1,t_user t2 where t1.c_userid=t2.c_userid and t1.c_roleid=?";
				prep = conn.prepareStatement(sql);
				prep.setString(1, roleId);
				rs = prep.executeQuery();
				while (rs.next()) {
					String id = rs.getString(1);
					String name = rs.getString(2);
					String alias = rs.getString(3);
					String desc = rs.getString(4);
					ManualDocument md = new ManualDocument(id, name, alias, desc, "USER", null);
					result.add(md);
					if (result.size() >= maxCount) {
						break;
					}
				}
			}
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
		} finally {
			DbUtil.closeDBObject(rs, prep, conn);
		}
		// With 501 entries, the first 500 are kept and a "max_count_limited" marker named from the
		// ShowMore text is appended, giving 501 items.
		if (maxCount > 1 && result.size() >= maxCount) {
			result = result.subList(0, maxCount - 1);
			Locale locale = CommonConfiguration.getInstance().getLocale();
			String name = StringUtil.replaceLanguage("${ShowMore}", locale);
			String id = "max_count_limited";
			ManualDocument md = new ManualDocument(id, name, null, null, null, null);
			result.add(md);
		}
		return result;
	}

	/**
	 * 把递归子组收集到list中
	 * 
	 * @param pgroupId
	 */
	private void addSubGroups(String pgroupId, List<IDocument> list, boolean recursive, int maxCount) {
		// Depth-first: each sub-group is added before its own children, and a maxCount of zero or
		// less disables the cap.
		List<? extends IDepartment> groups = userManagerModule.getSubDepartments(pgroupId);
		if (groups == null) {
			return;
		}
		for (IDepartment g : groups) {
			ManualDocument md = new ManualDocument(g.getId(), g.getName(), g.getAlias(), g.getDesc(), "GROUP", null);
			list.add(md);
			if (maxCount > 0 && list.size() >= maxCount) {
				break;
			}
			if (recursive) {
				addSubGroups(g.getId(), list, recursive, maxCount);
			}
		}
	}

	/**
	 * 组被引用记录
	 * 
	 * @param doc
	 *            组元数据索引对象
	 * @param filters
	 *            筛选的用户或者其它资源引用的类型列表
	 * @param recursive
	 *            是否递归地获取引用信息
	 * @return
	 */
	private List<IDocument> searchGroupByReferenced(CatalogDocument doc, List<String> filters, boolean recursive) {
		// Filters are ignored; a group's referencing entries are just its sub-groups, gathered
		// with no cap.
		List<IDocument> result = new ArrayList<IDocument>();
		String groupId = doc.getId();
		addSubGroups(groupId, result, recursive, -1);
		return result;
	}

	/**
	 * 获取“用户”、“用户组”或其它资源的被引用信息，包括它子节点的关联资源
	 *
	 * @param res 者“用户”、“用户组”或其它资源索引ID
	 * @param filters “用户”、“用户组”或其它资源引用的类型列表，分别对应“筛选”中的类型
	 * @param recursive 是否递归地获取引用信息
	 *
	 * @return 文档列表
	 */
	@Override
	public List<IDocument> searchByReferencedRecursive(CategoryResource res, List<String> filters, boolean recursive) {
		// Unlike searchByReferenced, the filters and the recursion flag are used exactly as
		// passed, including for roles.
		if (!checkIndexStatus(true, true)) {
			return null;
		}
		
		CatalogDocument doc = getCatalogDocument(res);
		if (doc == null) {
			return new ArrayList<IDocument>();
		}

		if ("ROLE".equals(res.getType())) {
			return searchRoleByReferenced(doc, filters, recursive);
		} else if ("GROUP".equals(res.getType())) {
			return searchGroupByReferenced(doc, filters, recursive);
		} else if ("USER".equals(res.getType())) {
			return new ArrayList<IDocument>();
		}
		
		try {
			List<IDocument> result = getIndexHandler().searchByReferenced(doc, filters, recursive);
			List<IDocument> rtn = new ArrayList<IDocument>();
			
			for(IDocument document : result){
				if (!StringUtil.equals(res.getId(), document.getId())){
					rtn.add(document);
				}
			}
			
			Collections.sort(rtn, new DocumentTypeComparator());
			return rtn;
		} catch (java.io.IOException e) {
			throw new QuararixException(MetadataErrorCode.SEARCH_DOCUMENT_FAIL, e).setDetail(res.getAlias());
		}
	}

	/**
	 * 获取引用过“用户”、“用户组”或其它资源的信息
	 *
	 * @param res 者“用户”、“用户组”或其它资源索引
	 * @param filters 引用过“用户”、“用户组”或其它资源的类型列表，分别对应“筛选”中的类型；如果为null，则不过滤类型；
	 * @return 文档列表
	 */
	@Override
	public List<IDocument> searchReferringTo(CategoryResource res, List<String> filters) {
		if (!checkIndexStatus(true, true)) {
			return null;
		}
		
		// Same null/empty filter convention as searchByReferenced.
		boolean recursive = (filters != null);
		if (recursive && filters.size() == 0) {
			filters = null;
		}
		CatalogDocument doc = getCatalogDocument(res);
		if (doc == null) {
			return new ArrayList<IDocument>();
		}

		try {
			List<IDocument> result = getIndexHandler().searchReferringTo(doc, filters, recursive);
			List<IDocument> rtn = new ArrayList<IDocument>();
			
			for(IDocument document : result){
				if (!StringUtil.equals(res.getId(), document.getId())){
					rtn.add(document);
				}
			}
			
			Collections.sort(rtn, new DocumentTypeComparator());
			return rtn;
		} catch (java.io.IOException e) {
			throw new QuararixException(MetadataErrorCode.SEARCH_DOCUMENT_FAIL, e).setDetail(res.getAlias());
		}
	}	

	/**
	 * 获取引用过“用户”、“用户组”或其它资源的信息
	 *
	 * @param res 者“用户”、“用户组”或其它资源索引
	 * @param filters 引用过“用户”、“用户组”或其它资源的类型列表，分别对应“筛选”中的类型；如果为null，则不过滤类型；
	 * @param recursive 是否递归地获取引用信息
	 *
	 * @return 文档列表
	 */
	@Override
	public List<IDocument> searchReferringToRecursive(CategoryResource res, List<String> filters, boolean recursive) {
		// This variant does not remove the resource itself from the results.
		if (!checkIndexStatus(true, true)) {
			return null;
		}
		
		CatalogDocument doc = getCatalogDocument(res);
		if (doc == null) {
			return new ArrayList<IDocument>();
		}

		try {
			List<IDocument> result = getIndexHandler().searchReferringTo(doc, filters, recursive);
			
			Collections.sort(result, new DocumentTypeComparator());
			return result;

		} catch (java.io.IOException e) {
			throw new QuararixException(MetadataErrorCode.SEARCH_DOCUMENT_FAIL, e).setDetail(res.getAlias());
		}
	}
	
	/**
	 * 获取有联系的资源
	 *
	 * @param res 资源索引
	 * @param filters 引用过“用户”、“用户组”或其它资源的类型列表，分别对应“筛选”中的类型；如果为null，则只获取直接关联的资源；
	 * @return 文档列表
	 */
	@Override
	public List<IDocument> getRelated(CategoryResource res, List<String> filters) {
		if (!checkIndexStatus(true, true)) {
			return null;
		}
		
		// A null filter list asks only for direct relations; otherwise relations are collected
		// through all descendants.
		List<IDocument> result = (filters == null) ? getRelatedInternal(res) : getAllRelatedInternal(res, filters);

		// 去除重复id
		HashSet<String> idSet = new HashSet<String>();
		// Walking backwards keeps the last occurrence of each id: [A, B, A] becomes [B, A].
		for (int i = result.size() - 1; i >= 0; i--) {
			String tempId = result.get(i).getId();
			if (idSet.contains(tempId))
				result.remove(i);
			else
				idSet.add(tempId);
		}
		
		Collections.sort(result, new DocumentTypeComparator());

		return result;
	}
	
	private List<IDocument> getRelatedInternal(CategoryResource res) 
	{
		List<IDocument> result = new ArrayList<IDocument>();
		
		CatalogDocument doc = getCatalogDocument(res);
		if (doc == null)
			return result;
		
		String docType = doc.getType();
		boolean isDenyType = INDEX_DENY_TYPES.contains(docType);
		boolean isPage = "PAGE".equals(docType);
		// Deny-listed types, pages and plain tree folders contribute their children, because they
		// have no useful index entry of their own.
		if (isDenyType || isPage || "DEFAULT_TREENODE".equals(docType)) {
			// 收集其所有子节点，可能产生重复的节点，由调用者统一去重
			List<? extends ICatalogElement> children = metadataModule.getCatalogTreeModule()
					.getAllChildrenIgnorePurview(doc.getId());

			if (children != null && children.size() > 0) {
				for (ICatalogElement child : children) {
					CatalogDocument catalog = new CatalogDocument(child);
					catalog.setPath(catalogTreeModule.getCatalogElementFullPath(child.getId()));

					result.add(catalog);
				}
			}
		}
		// Pages are the only type that gets both its children and its index references.
		if (!isDenyType || isPage) {
			// 对于页面类型也增加关联
			List<IDocument> ret;
			try {
				ret = getIndexHandler().searchByReferenced(doc, null, false);
			} catch (java.io.IOException e) {
				throw new QuararixException(MetadataErrorCode.SEARCH_DOCUMENT_FAIL, e).setDetail(res.getAlias());
			}
			if (ret != null && ret.size() > 0) {		// 有些资源没有加入索引、所以为空
				result.addAll(ret);
			}
		}

		return result;
		
	}
	
	/**
	 * 获取“用户”、“用户组”或其它资源的被引用信息，包括它子节点的关联资源
	 *
	 * @param res 者“用户”、“用户组”或其它资源索引
	 * @param filters 引用过“用户”、“用户组”或其它资源的类型列表；如果为null，则不过滤类型；
	 *
	 * @return 文档列表
	 */
	@Override
	public List<IDocument> getAllRelated(CategoryResource res, List<String> filters) {
		if (!checkIndexStatus(true, true)) {
			return null;
		}
		
		List<IDocument> result = getAllRelatedInternal(res, filters);

		// 去除重复id
		HashSet<String> idSet = new HashSet<String>();
		for (int i = result.size() - 1; i >= 0; i--) {
			String tempId = result.get(i).getId();
			if (idSet.contains(tempId))
				result.remove(i);
			else
				idSet.add(tempId);
		}
		
		Collections.sort(result, new DocumentTypeComparator());

		return result;
	}
	
	
	private List<IDocument> getAllRelatedInternal(CategoryResource res, List<String> filters) {
		List<IDocument> result = new ArrayList<IDocument>();
		
		CatalogDocument doc = getCatalogDocument(res);
		if (doc == null)
			return result;
		
		// Indexable types are answered by a recursive index search; an empty filter list becomes
		// null, meaning no type restriction.
		if (!(INDEX_DENY_TYPES.contains(doc.getType()) || "DEFAULT_TREENODE".equals(doc.getType()))) {
			// 对于允许的类型，直接调用接口；
			try {
				List<String> searchFilters = null;
				if (filters != null && filters.size() == 0) {
					searchFilters = null;
				} else {
					searchFilters = filters;
				}
				result = getIndexHandler().searchByReferenced(doc, searchFilters, true);
			} catch (java.io.IOException e) {
				throw new QuararixException(MetadataErrorCode.SEARCH_DOCUMENT_FAIL, e).setDetail(res.getAlias());
			}
		} else {
			// 对于禁止创建索引的类型和目录，递归收集其子节点的关联关系，可能产生重复的节点，由调用者统一去重
			List<? extends ICatalogElement> children = metadataModule.getCatalogTreeModule()
					.getAllChildrenIgnorePurview(doc.getId());

			if (children != null && children.size() > 0) {
				for (ICatalogElement child : children) {
					// Children of deny-listed or folder type are not listed themselves, but every
					// child is still searched recursively.
					if (!(INDEX_DENY_TYPES.contains(child.getType()) || "DEFAULT_TREENODE".equals(child.getType()))) {
						CatalogDocument catalog = new CatalogDocument(child);
						catalog.setPath(catalogTreeModule.getCatalogElementFullPath(child.getId()));

						result.add(catalog);
					}
				
					CategoryResource childRes = new CategoryResource(child.getId(), child.getName(), child.getAlias(), child.getDesc(), child.getType());
					result.addAll(getAllRelatedInternal(childRes, filters));
				}
			}
		}

		return result;
	}
	
	/**
	 * 检查用户对文档的权限
	 * @param docs 文档列表
	 * @return 顺序对应文档列表的权限信息
	 */
	@Override
	public List<Boolean> checkPermission(List<IDocument> docs) {
		List<Boolean> result = new ArrayList<Boolean>();
		// Works on a copy so the caller's list is left untouched; the result holds one flag per
		// document in the same order.
		List<IDocument> docList = new ArrayList<IDocument>(docs);
		Iterator<IDocument> it = docList.iterator();
		while(it.hasNext()) {
			IDocument doc = it.next();
			if (!isDocumentAccessible(doc)) {
				result.add(false);
				continue;
			}
			result.add(true);
		}

		return result;
	}
	
	/**
	 * 过滤不符合权限的文档
	 * @param docs 文档列表
	 * @return 权限过滤后的文档列表
	 */
	protected List<IDocument> filterByPermission(List<IDocument> docs) {		
		if (docs == null || docs.size() == 0)
			return new ArrayList<IDocument>();
		
		// Returns a new list; documents that fail isDocumentAccessible are removed from the copy
		// only.
		List<IDocument> result = new ArrayList<IDocument>(docs);
		Iterator<IDocument> it = result.iterator();
		while(it.hasNext()) {
			IDocument doc = it.next();
			if (!isDocumentAccessible(doc)) {
				it.remove();
			}
		}
		
		return result;
	}
	
	/**
	 * 判断用户是否有权打开文档
	 * @param doc 文档
	 * @return 有权打开返回true，否则返回false
	 */
	private boolean isDocumentAccessible(IDocument doc) {
		// Checks, in order: deny types, action function rights, type licenses, fixed hidden ids,
		// fixed rules per type, tree READ rights and status, self-folder ownership, and publish
		// catalogs.
		if(doc == null){
			return false;
		}
		
		String id = doc.getId();
		String type = doc.getType();
		if(INDEX_DENY_TYPES.contains(type)){
			return false;
		}
		
		if ("ACTION".equals(type)) { // 操作的权限验证
			// Action ids have the form "ACTION_<cmd>", so "ACTION_NEW_TASK" gives the command
			// "NEW_TASK".
			String cmd = id.substring(id.indexOf('_') + 1);
			String funcId = null;
			if ("ImportRepository".equals(cmd)) {
				funcId = "MANAGE_TOOLKIT_IMPORTRESOURCE";
			} else if ("ExportRepository".equals(cmd)) {
				funcId = "MANAGE_TOOLKIT_EXPORTRESOURCE";
			} else if ("RestoreRepository".equals(cmd)) {
				funcId = "MANAGE_TOOLKIT_REPOSITORYRESTORE";
			} else if ("BackupRepository".equals(cmd)) {
				funcId = "MANAGE_TOOLKIT_REPOSITORYBACKUP";
			} else if ("QueryLog".equals(cmd)) {
				funcId = "MANAGE_TOOLKIT_VIEWOPERATIONLOG";
			} else if ("ExportLog".equals(cmd)) {
				funcId = "MANAGE_TOOLKIT_EXPORTSYSTEMLOG";
			} else if ("SessionManagement".equals(cmd)) {
				funcId = "MANAGE_SESSION";
			} else if ("SystemOptions".equals(cmd)) {
				funcId = "MANAGE_TOOLKIT_SYSTEMOPTIONS";
			} else if ("DebugTools".equals(cmd)) {
				funcId = "MANAGE_TOOLKIT_DEBUGTOOLS";
			} else if ("ClearCache".equals(cmd)) {
				funcId = "MANAGE_TOOLKIT_CLEARCACHE";
			} else if ("MobileDeviceManager".equals(cmd)) {
				funcId = "MANAGER_DEVICE_MANAGER";
			} else if ("ViewErrorData".equals(cmd)) {
				funcId = "CUSTOM_DAQ_RECORD";
			} else if ("NewExcelImport".equals(cmd)) {
				funcId = "CUSTOM_DAQ_CREATE";
			} else if ("NEW_DASHBOARD".equals(cmd)) {
				funcId = "CUSTOM_DISPLAYCUSTOM_DASHBOARD";
			} else if ("NEW_MAPDASHBOARD".equals(cmd)) {
				funcId = "CUSTOM_DISPLAYCUSTOM_DASHBOARMAP";
			} else if ("NEW_ANALYSISREPORT".equals(cmd)) {
				funcId = "CUSTOM_DISPLAYCUSTOM_ANALYSISREPORT";
			} else if ("NEW_WEBLINK".equals(cmd)) {
				funcId = "CUSTOM_DISPLAYCUSTOM_WEBLINK";
			} else if ("NEW_PUBLICPAGE".equals(cmd)) {
				funcId = "CUSTOM_PORTALMANAGER";
			} else if ("NEW_INSIGHT".equals(cmd)) {
				funcId = "CUSTOM_DISPLAYCUSTOM_INSIGHT";
			} else if ("NEW_COMBINED_QUERY".equals(cmd)) {
				funcId = "CUSTOM_DISPLAYCUSTOM_COMBINEDQUERY";
			} else if ("NEW_TPDATASOURCE".equals(cmd)) {
				funcId = "CREATENEW_DATASOURCE_TP";
			} else if ("NEW_BUSINESSTHEME".equals(cmd)) {
				funcId = "CREATENEW_BUSINESSTHEME";
			} else if ("NEW_BIZVIEW".equals(cmd)) {
				funcId = "CUSTOM_DEFINEDATASET_VISUALQUERY";
			} else if ("NEW_RAWSQLQUERY".equals(cmd)) {
				funcId = "CUSTOM_DEFINEDATASET_RAWSQLQUERY";
			} else if ("NEW_TEXTQUERY".equals(cmd)) {
				funcId = "CUSTOM_DEFINEDATASET_SQLQUERY";
			} else if ("NEW_PROCQUERY".equals(cmd)) {
				funcId = "CUSTOM_DEFINEDATASET_PROCEDUREQUERY";
			} else if ("NEW_JAVAQUERY".equals(cmd)) {
				funcId = "CUSTOM_DEFINEDATASET_JAVAQUERY";
			} else if ("NEW_OLAPDATASET".equals(cmd)) {
				funcId = "CUSTOM_DEFINEDATASET_OLAPQUERY";
			} else if ("NEW_PARAMETER".equals(cmd)) {
				funcId = "CUSTOM_COMMONSETTINGS_PARAMETER";
			} else if ("SECURITY_MANAGER".equals(cmd)) {
				funcId = "MANAGE_USERMANAGEMENT";
			}else if ("NEW_PCPUBLISHTHEMES".equals(cmd)) {
				funcId = "CUSTOM_CATALOGPUBLISH";
			} else if ("NEW_TASK".equals(cmd)) {
				funcId = "CUSTOM_SCHEDULETASK_TASK";
			} else if ("NEW_PLAN".equals(cmd)) {
				funcId = "CUSTOM_SCHEDULETASK_SCHEDULE";
			} else if ("NEW_FLOW".equals(cmd)) {
				funcId = "MANAGE_CREATEREPORT_WORKFLOW";
			} else if ("NEW_DATAPACKAGE".equals(cmd)) {
				funcId = "CUSTOM_DISPLAYCUSTOM_DATAPACKAGE";
			} else if ("NEW_ROWPERMISSION".equals(cmd)) {
				funcId = "CREATENEW_DATASOURCE_DATAACCESS";
			}
			
			// Extension handlers are asked only when the built-in table has no mapping, and the
			// first non-null answer wins.
			if (funcId == null) {
				// Consulted only when the built-in table has no mapping. The first handler that
				// maps the action decides.
				for (IExtensionIndexHandler handler : extIndexHandlers) {
					if (funcId == null) {
						funcId = handler.getActionFuncId(cmd);
					}
				}
			}
			// With no function mapped, only the publish-catalog license rule in hasActionLicense
			// can refuse the action.
			if(funcId == null){
				if (!hasActionLicense(funcId, cmd))
					return false;
				
				return true;
			}

			if (!hasActionLicense(funcId, cmd))
				return false;
			
			IUserManagerModule userModule = getUserManagerModule();
			// Administrators need only the function to exist; other users need access rights to
			// it.
			if (userModule.isCurrentUserAdmin()) {
				// 如果是管理员、则只需功能存在即可；
				IFunction func = userModule.getFunctionById(funcId);
				return (func != null);
			} else {
				return userModule.isCurUserFuncTypeAccessible(funcId);
			}
		}
		
		if (!hasLicense(type))
		{
			return false;
		}
		
		// Everything up to and including the first underscore; an id without an underscore gives
		// an empty prefix.
		String idPrefix = id.substring(0, id.indexOf('_') + 1);
		if (StringUtils.equals(idPrefix, "TEMPSSR_")) { // 临时资源不纳入检索
			return false;
		}
		
		// 无会话管理授权时，隐藏相关资源
		if (!getUserManagerModule().hasLicense("SessionManager")) {
			if ("I2c94ea9f2567c7ec012567ef00b40046".equals(id) || "I2c94ea9f252e434c01252e5650430024".equals(id)) {
				return false;
			}
			List<? extends ICatalogElement> iceList = catalogTreeModule.getChildElements("I2c94ea9f252e434c01252e5650430024");
			if (iceList != null) {
				for (ICatalogElement childElement : iceList) {
					if (childElement.getId().equals(id)) {
						return false;
					}
				}
			}
		}
		
		// 无用户管理授权时，隐藏相关资源
		if (!getUserManagerModule().hasLicense("UserManager") && ("I2c94ea86298cbe6c01298cfd9ba900fa".equals(id)
				|| "I2c94ea86296db80801296dd20f12005a".equals(id) || "I2c94ea86298cbe6c01298ccfd6ed0039".equals(id)
				|| "I2c94ea86296db80801296e0be950015a".equals(id))) {
			return false;
		}
		
		// 无微信授权时，隐藏相关资源
		if (!getUserManagerModule().hasLicense("Weinxin") && ("I402882ee015870b470b49ced015870f418500237".equals(id)
				|| "I402882ee015870b470b49ced015870ec52290134".equals(id))) {
			return false;
		}
		
		// Roles are visible, while users and groups are never returned by searches.
		if("ROLE".equals(type)) {
			return true;
		}
		
		if("USER".equals(type)) {
			return false;
		}
		
		if("GROUP".equals(type)){
			return false;
		}
		
		// 这些类型不做进一步的权限判定
		if ("METRIC".equals(type)
				|| "ATTRIBUTE".equals(type)
				|| "MEASURE".equals(type)
				|| "MEMBER".equals(type)
				|| "FUNCTION".equals(type)
				|| "MACRO_MODULE".equals(type)) {
			return true;
		}
		
		// 自己的目录必须限制权限
		if ("SELF_TREENODE".equals(type)) {
			// A personal root folder is visible only to its owner, whose folder id is "SELF_" plus
			// the user id.
			if (id.startsWith("SELF_")) {
				IUser user = getStateModule().getCurrentUser();
				if (user == null || !(id.equals("SELF_" + user.getId())))
					return false;
			}
		} else if ("SELF_PORTAL_PAGE".equals(type)
			|| "SELF_PORTAL_REF".equals(type)
			|| "SELF_PAGES".equals(type)
			|| "PORTAL_PAGE".equals(type)
			|| "PUBLIC_PAGES".equals(type)) {
			return false;
		}
		
		ICatalogTreeModule treeModule = getCatalogTreeModule();
		// Requires READ rights on the tree node, then a status other than import-waiting or
		// hidden.
		boolean result = treeModule.isCatalogElementAccessible(id, "READ");
		if (result) {
			ResourceStatus status = treeModule.getResourceTreeNodeStatus(id);
			result = !ResourceStatus.IMPORTWAITING.equals(status) && !ResourceStatus.HIDDEN.equals(status); // “导入等待”、“隐藏”状态禁止在索引中显示
		}
		if (result) {
			// 判断上级是不是OLAP数据集引用资源，如果是则不可访问
			ICatalogElement parentElem = treeModule.getParentCatalogElement(id);
			if (parentElem != null && CatalogElementType.OLAP_DATASET_REF_RES.name().equals(parentElem.getType())) {
				result = false;
			}
		}
		if (result) {
			// 判断是不是自己的目录。。只要判断其根目录（不一定为用户自己的目录）就可以了
			String selfType = CatalogElementType.SELF_TREENODE.name();
			
			// For an element under a personal folder, the walk goes up to the root, which must be
			// the current user's "SELF_" folder.
			ICatalogElement elem = treeModule.getParentCatalogElement(id);
			if (elem == null)
				elem = treeModule.getCatalogElementById(id);
			if (elem != null && selfType.equals(elem.getType())) {
				IUser user = getStateModule().getCurrentUser();
				if (user == null) {
					result = false;
				} else {
					ICatalogElement currElem = null;
					while (elem != null) {
						currElem = elem;
						elem = treeModule.getParentCatalogElement(elem.getId());
					}

					if (!currElem.getId().equals("SELF_" + user.getId()))
						result = false;
				}
			}
		}
		
		if (result) {
			// The final gate: the element or one of its ancestors must be among the current user's
			// published catalogs.
			result = checkPublishCatalog(id);
		}
		
		return result;
	}

	/**
	 * 判断是否有某操作功能的授权
	 * @param action
	 * @param cmd
	 * @return
	 */
	private boolean hasActionLicense(String action, String cmd) {
		// Without the CatalogPublish license, the publish function and the ViewPublishCatalog
		// command are refused; everything else passes.
		List<String> licenses = getUserManagerModule().getLicenses();
		if (!licenses.contains("CatalogPublish")) {
			if ("CUSTOM_CATALOGPUBLISH".equals(action)) {
				return false;
			}
			if ("ViewPublishCatalog".equals(cmd)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 判断是否存在、某资源类型的使用权
	 * 
	 * @param elemType 资源类型
	 * @return 存在，则为true；否则为false；
	 */
	@Override
	public boolean hasLicense(String elemType) {
		// The cache is filled on first use from the licenses present then, so later license
		// changes do not affect this check.
		if (licenseDenyTypes == null) {
			List<String> licenses = getUserManagerModule().getLicenses();
			licenseDenyTypes = new HashSet<String>();
			// These three types are denied whatever licenses are present.
			licenseDenyTypes.add("DATATYPE_REF_PARAM");
			licenseDenyTypes.add("PUBLIC_PAGES");
			licenseDenyTypes.add("SELF_PAGES");

			if (!licenses.contains("Query")) {
				licenseDenyTypes.add("SIMPLE_REPORT");
			}
			if (!licenses.contains("MetricReport")) {
				licenseDenyTypes.add("METRIC_REPORT");
				licenseDenyTypes.add("METRICDATASOURCE");
			}
			if (!licenses.contains("ComplexReport")) {
				licenseDenyTypes.add("FREE_REPORT");
			}
			if (!licenses.contains("Chart")) {
				licenseDenyTypes.add("Dashboard");
			}
			if (!licenses.contains("Map")) {
				licenseDenyTypes.add("DashboardMap");
				licenseDenyTypes.add("MAPAREA_MANAGE");
				licenseDenyTypes.add("MAP_INTERVALCOLORS");
			}
			if (!licenses.contains("Page")) {
				licenseDenyTypes.add("PAGE_THEMES");
				licenseDenyTypes.add("PAGE_LAYOUTS");
				licenseDenyTypes.add("PAGE");
			}
			if (!licenses.contains("BI3Insight")) {
				licenseDenyTypes.add("BI3OLAP_REPORT");
			}
			if (!licenses.contains("Analysis")) {
				licenseDenyTypes.add("OLAP_DATASOURCE");
				licenseDenyTypes.add("OLAP_REPORT");
				licenseDenyTypes.add("OLAP_PARAM");
				licenseDenyTypes.add("MDXTEMPLATES");
				licenseDenyTypes.add("MDXTEMPLATE");
			}
			if (!licenses.contains("Analysis") && !licenses.contains("Insight")){
				licenseDenyTypes.add("AP_WARNING_STYLE_SETTTING");
				licenseDenyTypes.add("OLAP_WARNING_STYLE");
			}
			if (!licenses.contains("JavaQuery")) {
				licenseDenyTypes.add("JAVA_DATASOURCE");
				licenseDenyTypes.add("JAVA_QUERY_DEFINE");
				licenseDenyTypes.add("JAVA_QUERY_DEFINE_FIELDS");
				licenseDenyTypes.add("JAVA_QUERY_DEFINE_FIELD");
				licenseDenyTypes.add("JAVA_BUSINESS_VIEW");
			}
			if (!licenses.contains("VisualQuery")) {
				licenseDenyTypes.add("BUSINESS_VIEW");
			}
			if (!licenses.contains("SqlQuery")) {
				licenseDenyTypes.add("TEXT_BUSINESS_VIEW");
				licenseDenyTypes.add("RAWSQL_BUSINESS_VIEW");
			}
			if (!licenses.contains("OlapQuery")) {
				licenseDenyTypes.add("OLAP_DATASET");
				licenseDenyTypes.add("OLAP_DATASET_REF_RES");
			}
			if (!licenses.contains("ProcedureQuery")) {
				licenseDenyTypes.add("BASEPROCEDURE");
				licenseDenyTypes.add("PROC_FIELD");
				licenseDenyTypes.add("PROC_BUSINESS_VIEW");
			}
			if (!licenses.contains("Metadata")) {
				licenseDenyTypes.add("BUSINESS_THEMES");
				licenseDenyTypes.add("BUSINESS_THEME");
				licenseDenyTypes.add("BUSINESS_OBJECT");
				licenseDenyTypes.add("BUSINESS_ATTRIBUTE");
				licenseDenyTypes.add("DATATYPE_REF_PARAM");
			}
			if (!licenses.contains("FileManager")) {
				licenseDenyTypes.add("FILE_RESOURCE");
			}
			if (!licenses.contains("ScheduleTask")) {
				licenseDenyTypes.add("SCHEDULETASK");
				licenseDenyTypes.add("TASKS");
				licenseDenyTypes.add("TASK");
				licenseDenyTypes.add("SCHEDULES");
				licenseDenyTypes.add("SCHEDULE");
				licenseDenyTypes.add("SCHEDULEMANAGE");
			}
			if (!licenses.contains("UserManager")) {
				licenseDenyTypes.add("ROW_PERMISSION");
				licenseDenyTypes.add("SECURITY_MANAGER");
				licenseDenyTypes.add("GROUP");
				licenseDenyTypes.add("USER");
				licenseDenyTypes.add("ROLE_MANAGER");
				licenseDenyTypes.add("ROLE");
			}
			if (!licenses.contains("Macro")) {
				licenseDenyTypes.add("MACROS");
				licenseDenyTypes.add("MACRO");
				licenseDenyTypes.add("MACRO_PACKAGE");
				licenseDenyTypes.add("MACRO_LIBRARY");
				licenseDenyTypes.add("RESOURCE_PACKS");
				licenseDenyTypes.add("RESOURCE_PACK");
				licenseDenyTypes.add("MACRO_MODULE");
			}
			if (!licenses.contains("Insight")) {
				licenseDenyTypes.add("INSIGHT");
			}
			if (!licenses.contains("WizardQuery")) {
				licenseDenyTypes.add("COMBINED_QUERY");
			}
			if (!licenses.contains("SpreadSheetReport")) {
				licenseDenyTypes.add("SPREADSHEET_REPORT");
			}
			if (!licenses.contains("DataImport")) {
				licenseDenyTypes.add("DAQ_VALUE_LIST_SETTINGS");
				licenseDenyTypes.add("DAQ_VALUE_LIST_SETTING");
				licenseDenyTypes.add("DAQ_IMPORTCONFIGS");
				licenseDenyTypes.add("DAQ_IMPORTCONFIG");
				licenseDenyTypes.add("DAQ");
			}
			if (!licenses.contains("OfficeInWeb")) {
				licenseDenyTypes.add("OFFICE_REPORT");
			}
			// Workflow resources need both the WriteBack and ReportAudit licenses.
			if (!licenses.contains("WriteBack") || !licenses.contains("ReportAudit")) {
				licenseDenyTypes.add("WORKFLOW");
			}
			if (!licenses.contains("CatalogPublish")) {
				licenseDenyTypes.add("PUBLISH_THEMES");
				licenseDenyTypes.add("PUBLISH_THEME");
			}
		}
		
		return !licenseDenyTypes.contains(elemType);
	}

	/**
	 * 判断用户是否有浏览目录的权利
	 * 
	 * @param elemId
	 * @return
	 */
	private boolean checkPublishCatalog(String elemId) {
		// 非移动端且有管理权限的用户直接返回true
		String clientType = (String) stateModule.getSessionAttribute("mobileClientType");
		boolean isMobile = false;
		// Only the session client types "ipad" and "iphone", in any case, count as mobile.
		if ("ipad".equalsIgnoreCase(clientType) || "iphone".equalsIgnoreCase(clientType)) {
			isMobile = true;
		}
		// Users with the MANAGE function on a non-mobile client see everything.
		if (getUserManagerModule().isCurUserFuncTypeAccessible("MANAGE") && !isMobile) {
			return true;
		}

		// 通过反射调用,获取该对象
		String key = "publishElementIdsOfCurrentUser";
		// Published ids are cached as a request attribute, so the lookup runs once per request.
		@SuppressWarnings("unchecked")
		Set<String> pids = (Set<String>) getStateModule().getRequestAttribute(key);
		if (pids == null) {
			try {
				// The publish service is loaded by name at runtime; if loading or invoking fails,
				// the error is logged, nothing is cached and the element is treated as not
				// published.
				Class<?> clz = Class.forName("quararix.freequery.client.publish.CatalogPublishService");
				Method m = clz.getMethod("getInstance");
				Object instance = m.invoke(null);
				m = clz.getMethod("getPublishElementsOfCurrentUser");
				@SuppressWarnings("unchecked")
				List<ICatalogElement> elems = (List<ICatalogElement>) m.invoke(instance);
				pids = new HashSet<String>();
				if (elems != null) {
					for (ICatalogElement elem : elems) {
						pids.add(elem.getId());
					}
				}
				getStateModule().setRequestAttribute(key, pids);
			} catch (Exception e) {
				Logger.getLogger(this.getClass()).error(e.getMessage(), e);
			}
		}

		if (pids != null) {
			ICatalogElement elem = getCatalogTreeModule().getCatalogElementById(elemId);
			// Accessible when the element or any ancestor up to the root is published.
			while (elem != null) {
				if (pids.contains(elem.getId())) {
					return true;
				}
				elem = getCatalogTreeModule().getParentElement(elem);
			}
		}
		return false;
	}
	
	// 提交索引
	public void commit() {
		// Wraps an IOException from the handler's commit in a COMMIT_FAIL error.
		try {
			getIndexHandler().commit();
		} catch (java.io.IOException e) {
			throw new QuararixException(MetadataErrorCode.COMMIT_FAIL, e);
		}
	}

	/**
	 * 获取引用资源的类型
	 * @param res 资源
	 * @return 两个列表：被引用资源的类型、引用资源的类型
	 */
	@Override
	public List<List<String>> getFilterTypes(CategoryResource res) {
		// Returns two lists, referencing types and referenced types, each holding only licensed
		// types. An IOException leaves that half empty, and set ordering makes the order
		// unspecified.
		List<List<String>> result = new ArrayList<List<String>>();
		
		CatalogDocument doc = getCatalogDocument(res);
		HashSet<String> rtn0 = new HashSet<String>();
		
		if (doc != null) {
			try {
				// For roles, the referencing types are fixed to GROUP and USER, matching
				// searchByReferenced.
				if(res.getType().equals("ROLE")) {
					rtn0.add("GROUP");
					rtn0.add("USER");
				} else {
					List<IDocument> docs0 = getIndexHandler().searchByReferenced(doc, null, true);
					for (IDocument d0 : docs0) {
						if (hasLicense(d0.getType()))
							rtn0.add(d0.getType());
					}
				}
			} catch (java.io.IOException e) {
				log.warn(e.getMessage(), e);
			}
		}
		result.add(new ArrayList<String>(rtn0));
		
		HashSet<String> rtn1 = new HashSet<String>();
		if (doc != null) {
			try {
				List<IDocument> docs1 = getIndexHandler().searchReferringTo(doc, null, true);
				for (IDocument d1 : docs1) {
					if (hasLicense(d1.getType()))
						rtn1.add(d1.getType());
				}
			} catch (java.io.IOException e) {
				log.warn(e.getMessage(), e);
			}
		}
		result.add(new ArrayList<String>(rtn1));

		return result;
	}
	
	@Override
	public void addCategoryResource(CategoryResource res) {		
		List<CategoryResource> datas = new ArrayList<CategoryResource>();
		datas.add(res);
		addCategoryResources(datas);
	}
	
	/**
	 * 为一些没有加入资源树的资源增加索引，比如宏管理模块中的资源、操作
	 * @param datas
	 */
	@Override
	public void addCategoryResources(List<CategoryResource> datas) {
		addCategoryResources(datas, true);
	}
	
	/**
	 * 为一些没有加入资源树的资源增加索引，比如宏管理模块中的资源、操作
	 * @param datas
	 * @param syncRemoteIndex 是否需要同步远程实时索引
	 */
	public void addCategoryResources(List<CategoryResource> datas, boolean syncRemoteIndex) {
		// Uses the shared progress counters, so a concurrent rebuild and this call report through
		// the same fields.
		Locale locale = CommonUtil.getInstance().getUserLocale(getInstance().getStateModule().getRequest());
		if (datas == null || datas.size() == 0)
			return;
		
		if (isDisableIndex())
			return;
		
		List<IDocument> docs = new ArrayList<IDocument>();
		
		documentCount = datas.size();
		documentIndex = 0;
		try
		{			
			// Logging and committing every 10th item under 1000, else about every 1% capped at
			// every 200th: 50000 items give 500, capped to 200.
			int logSize = (documentCount < 1000) ? 10 : Math.min(((documentCount - 1) / 100 + 1), 200);
			long t1 = System.currentTimeMillis();
			for (CategoryResource data : datas) {
				try {
					documentIndex++;
					if (documentIndex % logSize == 0) {
						double docPercent = documentIndex * 100.0 / documentCount;
						String s = (new DecimalFormat("0.00")).format(docPercent);
						log.debug(StringUtil.replaceLanguage("${Resourcetreeinformationanalysis}", locale) + s + "%");
						
						// 定时提交事务
						daoModule.doCommit();
					} else {
						// Between those steps, progress is also logged at least every 30 seconds.
						long t2 = System.currentTimeMillis();
						if (t2 - t1 > 30 * 1000) {
							t1 = t2;
							log.debug(StringUtil.replaceLanguage("${Resourcetreeinformationanalysis}", locale) + documentIndex + "/" + documentCount);
						}
					}
					
					if (data == null)
						continue;
					
					MockCatalogElement element = new MockCatalogElement(data);
					CatalogDocument doc = null;
					// Actions become documents directly; other resources go through
					// getCatalogDocument, which adds only the basic fields.
					if ("ACTION".equals(data.getType())) {
						doc = new CatalogDocument(element);
					} else {
						doc = getCatalogDocument(element);
					}
					
					if (doc == null)
						continue;
					
					docs.add(doc);
				} catch (Throwable e) {
					log.error("resource: " + data.getId() + ":" + data.getAlias(), e);
				}			
			}
		}
		finally
		{
			// 结束重建进行中的标记
			documentIndex = documentCount;
		}

		
		try {
			// syncRemoteIndex is false during a full rebuild and true for ordinary additions.
			addDocsCmd(IndexCommandType.ADD_DOCUMENT, docs, syncRemoteIndex);
		} catch (Exception e) {
			throw new QuararixException(MetadataErrorCode.ADD_DOCUMENT_FAIL, e);
		}
	}
	
	/**
	 * 加载宏模块的数据
	 * @return 宏模块的数据列表
	 */
	private List<CategoryResource> loadMacroModuleIndexData() {
		List<CategoryResource> datas = new ArrayList<CategoryResource>();
		List<? extends IMacroModule> modules = macroService.getAllMacroModules();
		if(modules == null)
			return datas;
		
		for(IMacroModule module : modules){
			// The module name is used as both name and alias, and there is no description.
			CategoryResource data = new CategoryResource(module.getId(),
					module.getName(),
					module.getName(),
					null,
					"MACRO_MODULE");
			datas.add(data);
		}
		return datas;
	}
	
	/**
	 * Contributes no entries at present; the rebuild still calls it.
	 */
	private List<CategoryResource> loadUserManagerIndexData() {
		List<CategoryResource> datas = new ArrayList<CategoryResource>();
		
		return datas;		
	}
	
	/**
	 * 获取本地信息
	 * 
	 * @param key
	 * @return
	 */
	private String getProperty(String key) {
		// Labels use the configured system locale, not the current request's locale.
		return StringUtil.getLanguageValue(key, CommonConfiguration.getInstance().getLocale());
	}
	
	/**
	 * An instance field, unlike most state here, so it belongs to the singleton.
	 */
	private List<IExtensionIndexHandler> extIndexHandlers = new ArrayList<IExtensionIndexHandler>();
	@Override
	public void addExtensionIndexHandler(IExtensionIndexHandler handler) {
		// The handler's deny types join the static deny set permanently; removing the handler
		// later does not take them out.
		List<String> resTypes = handler.getIndexDenyTypes();
		if (resTypes != null && resTypes.size() > 0) {
			for (String type : resTypes) {
				addIndexDenyTypes(type);
			}
		}
		extIndexHandlers.add(handler);
	}

	@Override
	public void removeExtensionIndexHandler(IExtensionIndexHandler handler) {
		extIndexHandlers.remove(handler);
	}
	
	/**
	 * 添加操作类的索引
	 * @return
	 */
	private List<CategoryResource> loadActionIndexData() {
		List<CategoryResource> datas = new ArrayList<CategoryResource>();
		//操作功能 添加索引
		List<String> licenses = getUserManagerModule().getLicenses();
		//每行第四个参数可选，为所需的授权（多个用“&”连接），缺少授权则不加入索引
		String[][] actions = new String[][]{
				{"ImportRepository", getProperty("Importresources"), getProperty("Importresourcesintotheknowledgebase"), "Migration"},
				{"ExportRepository", getProperty("Exportresources"), getProperty("Theresourcestoexportfromrepository"), "Migration"},
				{"RestoreRepository", getProperty("Recoveryknowledgebase"), getProperty("ToolKitTaskPanel.js.s1"), "RepositoryBackup"},
				{"BackupRepository", getProperty("Backuptheknowledgebase"), getProperty("Makeabackupoftheentireknowledgebase"), "RepositoryBackup"},
				{"QueryLog", getProperty("Viewtheoperationslog"), getProperty("Viewtheoperationslog") + ", " + getProperty("Deletepartoftheoperationlog")},
				{"ExportLog", getProperty("Exportsystemlog"), getProperty("ToolKitTaskPanel.js.s2")},
				{"SessionManagement", getProperty("Sessionmanagement"), getProperty("Server") + getProperty("Sessionmanagement"), "SessionManager"},
				{"SystemOptions", getProperty("Systemoptions"), getProperty("Systemoptions") + getProperty("Settings")},
				{"ViewPublishCatalog", getProperty("CatalogPublishTaskPanelHandler.s2"),getProperty("CatalogPublishTaskPanelHandler.s3"), "CatalogPublish"},
				{"DebugTools", getProperty("Debuggingtools"), getProperty("Debuggingtools")},
				{"ClearCache", getProperty("Emptythecache"), getProperty("Theapplicationservercacheempty")},
				{"NEW_ANALYSISREPORT", getProperty("Multidimensionalanalysis"), getProperty("New") + getProperty("Multidimensionalanalysis"), "Analysis"},
				{"NEW_WEBLINK", getProperty("WebLink"), getProperty("New") + getProperty("WebLink")},
				{"NEW_TPDATASOURCE", getProperty("Datasourceconnection"), getProperty("New") + getProperty("Datasourceconnection")},
				{"NEW_BUSINESSTHEME", getProperty("Businesstheme"), getProperty("New") + getProperty("Businesstheme"), "Metadata"},
				{"NEW_ROWPERMISSION", getProperty("Dataaccess"), getProperty("Setdatapermissions")},
				{"NEW_BIZVIEW", getProperty("Visualquery"), getProperty("New") + getProperty("Visualquery"), "VisualQuery"},
				{"NEW_RAWSQLQUERY", getProperty("RawSQLQuery"), getProperty("New") + getProperty("RawSQLQuery"), "SqlQuery"},
				{"NEW_TEXTQUERY", getProperty("SQLQuery"), getProperty("New") + getProperty("SQLQuery"), "SqlQuery"},
				{"NEW_PROCQUERY", getProperty("Storedprocedurequery"), getProperty("New") + getProperty("Storedprocedurequery"), "ProcedureQuery"},
				{"NEW_JAVAQUERY", getProperty("JavaQuery"), getProperty("New") + getProperty("JavaQuery"), "JavaQuery"},
				{"NEW_OLAPDATASET", getProperty("MultidimensionalQuery"), getProperty("New") + getProperty("MultidimensionalQuery"), "OlapQuery"},
				{"NEW_PARAMETER", getProperty("Parameters"), getProperty("New") + getProperty("Parameters")},
				{"SECURITY_MANAGER", getProperty("Usermanagement"), getProperty("Usermanagement"), "UserManager"},
				{"NEW_PCPUBLISHTHEMES", getProperty("Publishpctheme"), getProperty("Publishpctheme"), "CatalogPublish"},
				{"NEW_TASK", getProperty("New") + getProperty("Task"), getProperty("Task"), "ScheduleTask"},
				{"NEW_PLAN", getProperty("New") + getProperty("Plan"), getProperty("Plan"), "ScheduleTask"},
				{"NEW_FLOW", getProperty("NewFlow"), getProperty("NewFlow") + getProperty("ProcessDefinition"), "WriteBack&ReportAudit"},
				{"NEW_DATAPACKAGE", getProperty("Loaddatapackage"), getProperty("Loaddatapackage2"), "LoadExcel"},
				{"NEW_DASHBOARD", getProperty("Instrumentanalysis"), getProperty("New") + getProperty("Instrumentanalysis"), "Chart"},
		};
		
		// When the HIDEFLEXIBLEANALYSIS option is exactly "true", a new-public-page action
		// requiring the Page license is appended.
		String hiddenFlexableFlag = systemConfigService.getValue("HIDEFLEXIBLEANALYSIS");
		if (hiddenFlexableFlag != null && "true".equals(hiddenFlexableFlag)) {
			actions = Arrays.copyOf(actions, actions.length + 1);
			String[] newPublicPage = new String[]{"NEW_PUBLICPAGE", getProperty("Page"), getProperty("New") + getProperty("Page"), "Page"};
			actions[actions.length - 1] = newPublicPage;
		}
		
		for (String[] action : actions) {
			addActionIndexData(datas, action);
		}
		
		for (IExtensionIndexHandler handler : extIndexHandlers) {
			String[][] eActions = handler.getActions();
			if (eActions != null && eActions.length > 0) {
				for (String[] action : eActions) {
					addActionIndexData(datas, action);
				}
			}
		}
		
		// These actions are added directly when their single license is present, bypassing
		// addActionIndexData.
		String type = "ACTION";
		if(licenses.contains("Insight")){
			String name = "NEW_INSIGHT";
			String alias = getProperty("Insight");
			String desc = getProperty("New") + getProperty("Insight");
			String id = type + "_" + name;
			CategoryResource data = new CategoryResource(id, name, alias, desc, type);
			datas.add(data);
		}
		
		if(licenses.contains("WizardQuery")){
			String name = "NEW_COMBINED_QUERY";
			String alias = getProperty("Combinedquery");
			String desc = getProperty("New") + getProperty("Combinedquery");
			String id = type + "_" + name;
			CategoryResource data = new CategoryResource(id, name, alias, desc, type);
			datas.add(data);
		}
		
		if (licenses.contains("Mobile")) {
			String name = "MobileDeviceManager";
			String alias = getProperty("MobileDeviceManager");
			String desc = getProperty("MobileDeviceManager");
			String id = type + "_" + name;
			CategoryResource data = new CategoryResource(id, name, alias, desc, type);
			datas.add(data);
		}
		
		if (licenses.contains("DataImport")) {
			String name = "ViewErrorData";
			String alias = getProperty("ImportErrorLogManager");
			String desc = getProperty("ImportErrorLogDesc");
			String id = type + "_" + name;
			CategoryResource data = new CategoryResource(id, name, alias, desc, type);
			datas.add(data);
			
			name = "NewExcelImport";
			alias = getProperty("ExcelImportTemplate");
			desc = getProperty("New") + getProperty("ExcelImportTemplate");
			id = type + "_" + name;
			data = new CategoryResource(id, name, alias, desc, type);
			datas.add(data);
		}
		
		// Handlers get the finished list and may add to, remove from or edit it in place.
		for (IExtensionIndexHandler handler : extIndexHandlers) {
			handler.processActionList(datas);
		}
		
		return datas;
	}
	
	private void addActionIndexData(List<CategoryResource> datas, String[] action) {
		String type = "ACTION";
		List<String> licenses = getUserManagerModule().getLicenses();
		// "WriteBack&ReportAudit" is split into two names, and checking stops at the first one
		// missing, leaving hasLicense false.
		if (action.length > 3) {
			// 字符串有“&”字符的说明需要同时判断多个license
			String[] licenseArray = action[3].split("&");
			boolean hasLicense = false;
			for (String license : licenseArray) {
				hasLicense = licenses.contains(license);
				if (!hasLicense) {
					break;
				}
			}
			// 对于控制的选项，如果不包含指定的权限则不添加索引
			if (!hasLicense) {
				return;
			}
		} else if (action.length < 3) {
			log.warn("Invalid action: " + action[0]);
			return;
		}
		String name = action[0];
		String alias = action[1];
		String desc = action[2];
		// Ids take the form "ACTION_<command>", which isDocumentAccessible splits apart again.
		String id = type + "_" + name;
		CategoryResource data = new CategoryResource(id, name, alias, desc, type);
		datas.add(data);
	}
	
	/**
	 * 为用户手动加入的资源增加索引
	 * @param datas
	 */
	public void addManualIndex(List<List<String>> datas) {		
		if (datas == null || datas.size() == 0)
			return;
		
		if (isDisableIndex())
			return;
		
		List<IDocument> docs = new ArrayList<IDocument>();
		for (List<String> data : datas) {
			// Rows need the nine fields in loadManualIndexData's order: id, name, alias, desc,
			// type, path, content, refid, affid.
			if (data.size() < 9)
				continue;
			
			String docType = data.get(4);
			if (INDEX_DENY_TYPES.contains(docType))
				continue;
			
			// Manual documents carry flag "1", while catalog-derived documents use "0".
			ManualDocument doc = new ManualDocument(data.get(0), data.get(1), data.get(2), data.get(3), docType, data.get(5), data.get(6), data.get(7), data.get(8), "1");
			docs.add(doc);
		}
		
		try {
			addDocsCmd(IndexCommandType.ADD_DOCUMENT, docs);
		} catch (Exception e) {
			throw new QuararixException(MetadataErrorCode.ADD_DOCUMENT_FAIL, e);
		}
	}
	
	/**
	 * 清除全部的手工建立的索引数据
	 * 
	 */
	@Override
	public boolean cleanManualIndex() {
		// When disabled it reports success without touching the database or the index.
		if (isDisableIndex())
			return true;

		// 清除手工索引数据记录
		MetadataDAO metadataDAO = MetadataDAO.getInstance();
		// Stored rows are deleted before the index command is sent, so a failed command returns
		// false with the rows already gone.
		metadataDAO.deleteAll(metadataDAO.findAll());
		
		try {
			// 清除索引中对应的内容
			addQueueCmd(IndexCommandType.CLEAN_MANUAL_INDEX);
			return true;
		} catch (Exception e) {
			log.warn(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * 从数据库里取出所有手工建立的索引数据
	 * 
	 * @return 手工加入的资源列表
	 */
	@Override
	public List<List<String>> loadManualIndexData() {
		// Returns null, not an empty list, when indexing is disabled or no rows exist;
		// addManualIndex treats both as nothing to do.
		if (isDisableIndex()) 
			return null;
		
		List<Metadata> data = MetadataDAOFactory.getMetadataDAO().findAll();
		if (data != null && data.size() > 0) {
			List<List<String>> result = new ArrayList<List<String>>();
			for (Metadata m : data) {
				List<String> row = new ArrayList<String>();
				row.add(m.getId());
				row.add(m.getName());
				row.add(m.getAlias());
				row.add(m.getDesc());
				row.add(m.getType());
				row.add(m.getPath());
				row.add(m.getContent());
				row.add(m.getRefid());
				row.add(m.getAffid());
				
				result.add(row);
			}

			return result;
		}

		return null;
	}
		
	// ########################## 以下为支持方法 ##################################
	
	private CatalogDocument getCatalogDocumentById(String resId) {
		ICatalogElement catalog = getCatalogTreeModule().getCatalogElementById(resId);
		if (catalog != null) {
			// Caches are reset for each id so the document reflects the current resource.
			for (IReference ref : getInstance().getReferences()) {
				ref.resetObjectCache(); // 重置缓存
			}
			
			return getCatalogDocument(catalog);
		}
		
		return null;
	}

	/**
	 * 获得一个类型资源的类型资源文档
	 * @param res
	 * @return
	 */
	private CatalogDocument getCatalogDocument(CategoryResource res) {
		// Builds a bare document from the resource's own fields, with no reference processors,
		// order -1 and flag "0".
		if(res == null){
			return null;
		}
		
		MockCatalogElement mce = new MockCatalogElement(res);
		CatalogDocument document = new CatalogDocument(mce);
		document.setDocOrder(-1);
		document.setFlag("0");
		return document;
	}
	
	/**
	 * 获取资源元素的索引文档
	 * @param catalog 资源元素
	 * @return 资源元素的索引文档，如果没有可用的分析结果或禁止创建索引，则返回null
	 */
	private CatalogDocument getCatalogDocument(ICatalogElement catalog) {
		if (catalog == null)
			return null;
		
		String type = catalog.getType();
		RefResource resource = null;
		boolean found = false;
		// The first matching processor supplies the resource and later matches are merged into it,
		// so several processors can contribute to one document.
		for (IReference ref : getInstance().getReferences()) {
			if (ref.accept(type)) {
				found = true;
				try {
					if (resource == null) {
						resource = ref.getResource(catalog);
						continue;
					}
					resource.merge(ref.getResource(catalog));
				} catch (Throwable ex) {
					// “严禁创建索引”异常直接跳出，不再创建索引
					if (ex instanceof QuararixException && ((QuararixException)ex).getErrorCode() == MetadataErrorCode.PROHIBIT_BUILD_INDEX) {
						return null;
					}
					
					log.error("resource: " + catalog.getId() + ":" + catalog.getAlias(), ex);
				}
			}
		}
		if (!found) {
			// A missing processor is warned about once per type per request, tracked in a request
			// attribute.
			@SuppressWarnings("unchecked")
                        Set<String> types = (Set<String>)stateModule.getRequestAttribute("REF_PROCESSOR_MISSING_TYPES");
			if (types == null) {
				types = new HashSet<String>();
				stateModule.setRequestAttribute("REF_PROCESSOR_MISSING_TYPES", types);
			}
			if (types.add(type)) {
				log.warn("Reference processor not found: " + type);
			}
		}
		
		// With no processor, or none that produced a resource, there is no document.
		if (resource == null)
			return null;
		
		// 在这里执行去重复动作
		resource.eliminateDuplicates();
		
		CatalogDocument document = new CatalogDocument(catalog);
		document.setPath(resource.getPath());
		document.setContent(resource.getContent());
		document.setRefid(resource.getRefIdList());
		document.setAffid(resource.getAffIdList());
		document.setFlag("0");
		document.setDocOrder(-1);
		document.setExtResList(resource.getExtResList());
		// The last-modified time is written with DATE_FORMAT so rebuildIndex can compare it with
		// the database value later.
		if (catalog instanceof IResourceDate) {
			Date elemDate = ((IResourceDate)catalog).getLastModifiedDate();
			if (elemDate != null) {
				synchronized (DATE_FORMAT) {
					document.setLastModified(DATE_FORMAT.format(elemDate));
				}
			}
		}
		
		return document;
	}
		
	/**
	 * 检查索引状态
	 * @param failOnError 无效或更新时抛出异常
	 * @param checkReindexing 是否把重建中视为不可用
	 * @return true 有效并未更新, false 索引不可用或更新
	 */
	private boolean checkIndexStatus(boolean failOnError, boolean checkReindexing) {
		// Disabled gives false; EMPTY and AVAILABLE give true; REINDEXING gives true only when it
		// is not being checked; otherwise it throws when failOnError is set and returns false when
		// not.
		if (isDisableIndex())
			return false;
		
		IndexStatus status = getIndexStatus();
		if (status == null) {
			if (failOnError) {
				throw new QuararixException(MetadataErrorCode.INDEX_STATUS_UNKNOWN);
			} else {
				return false;
			}
		}
		
		switch (status) {
			case EMPTY:
			case AVAILABLE:
				return true;
			case REINDEXING:
				if (!checkReindexing) {
					return true;
				}
				
				if (failOnError) {
					throw new QuararixException(MetadataErrorCode.INDEX_STATUS_REBUILDING);
				}
				break;
			case INVALID:
				if (failOnError) {
					throw new QuararixException(MetadataErrorCode.INDEX_STATUS_INVALID);
				}
				break;
			default:
				break;
		}
		
		return false;
	}
	
	/**
	 * 获取索引文件可用状态
	 * @return
	 */
	@Override
	public IndexStatus getIndexStatus() {
		// Goes through getIndexHandler, so a disabled index asks the null service and an
		// unreachable remote server throws.
		return getIndexHandler().getIndexStatus();
	}
	
	private void assertCurFunctionAccessible(String name) {
		userManagerModule.assertCurFunctionAccessible(name);
	}

	/**
	 * 取得重建索引的实时进度
	 * @return 进度描述
	 */
	@Override
	public String getRebuildIndexProgress() {
		// e.g. counts of -1, or a comparison in progress, give the loading text; 0 of 0 gives "";
		// 50 of 200 gives "25.00%" of local analysis; once local work reaches 100%, the index
		// service's own progress decides.
		Locale locale = CommonUtil.getInstance().getUserLocale(getInstance().getStateModule().getRequest());
		if (isDisableIndex()) {
			return StringUtil.replaceLanguage("${Indexdisabled}", locale);
		}
		
		double docPercent = 0;
		if (documentCount < 1) {
			docPercent = (documentCount == -1) ? -1 : 0;
		} else {
			docPercent = documentIndex * 100.0 / documentCount;
		}
		
		if (indexComparing || docPercent == -1) {
			return "<b>" + StringUtil.replaceLanguage("${Gettingresourceinformation}", locale) + "...</b>";
		}
		
		if (docPercent == 0) {
			return "";
		}
		
		if (docPercent > 0 && docPercent < 100) {
			String s = (new DecimalFormat("0.00")).format(docPercent);
			return "<b>" + StringUtil.replaceLanguage("${Initializingindexinformation}", locale) + "...(<font color='red'>" + s + "%</font>)</b>";
		}
		
		double percent = getIndexHandler().getRebuildIndexProgress();
		// The service reports -1 and 100 as special values for "rebuilding" and "succeeded";
		// anything else is shown as a percentage.
		if (percent == -1) {
			return StringUtil.replaceLanguage("${Rebuildtheindex}", locale);
		}
		if (percent == 100) {
			return StringUtil.replaceLanguage("${Rebuildtheindexsuccessfully}", locale);
		}
		
		String s = (new DecimalFormat("0.00")).format(percent);
		return "<b>" + StringUtil.replaceLanguage("${Rebuildingindexes}", locale) + "...(<font color='red'>" + s + "%</font>)</b>";
	}
	
	/**
	 * 发送索引命令
	 */
	private void addToQueue(IIndexCommand cmd) throws InterruptedException {
		addToQueue(cmd, true);
	}
	
	/**
	 * The command reaches the handler first, and the version is bumped only when the caller allows
	 * sync and the module is in local mode with sync enabled.
	 */
	private void addToQueue(IIndexCommand cmd, boolean syncRemoteIndex) throws InterruptedException {
		getIndexHandler().addCommand(cmd);
		
		if (syncRemoteIndex && isNeedSyncRemoteIndex()) {
			RemoteIndexNotifier.addIndexVersion(cmd);
		}
		
	}
	
	private void addQueueCmd(IndexCommandType cmdType) throws InterruptedException {
		addToQueue(new IndexCommand(cmdType));
	}
	
	private void addIntQueueCmd(IndexCommandType cmdType, int value) throws InterruptedException {
		addToQueue(new IndexCommand(cmdType, value));
	}
	
	
	protected void addStrQueueCmd(IndexCommandType cmdType, String value) throws InterruptedException {
		addToQueue(new IndexCommand(cmdType, value));
	}
	
	private void addDocsCmd(IndexCommandType cmdType, List<IDocument> docs) throws InterruptedException {
		addDocsCmd(cmdType, docs, true);
	}
	
	private void addDocsCmd(IndexCommandType cmdType, List<IDocument> docs, boolean syncRemoteIndex) throws InterruptedException {
		if (docs == null || docs.size() == 0) {
			return;
		}
		int totalSize = docs.size();
		// The ceiling of size / BATCH_SIZE: 45 documents give 3 commands and 40 give 2.
		int times = (totalSize - 1) / BATCH_SIZE + 1;
		for (int i = 0; i < times; i++) {
			log.debug("Add index to queue: " + (i + 1) + " / " + times);

			List<IDocument> tempDocs = new ArrayList<IDocument>();
			for (int j = 0; j < BATCH_SIZE; j++) {
				int index = (i * BATCH_SIZE) + j;
				if (index >= totalSize) {
					break;
				}
				tempDocs.add(docs.get(index));
			}
			addToQueue(new IndexCommand(cmdType, tempDocs), syncRemoteIndex);
		}
		
		// Clears the caller's list once every batch is queued, so callers must not reuse it
		// afterwards.
		docs.clear();
	}

	@Override
	public void addIndexDenyTypes(String resType) {
		// Changes the static set shared by every check in this module for the rest of the process.
		if (!INDEX_DENY_TYPES.contains(resType)) {
			INDEX_DENY_TYPES.add(resType);
		}
	}

	/**
	 * 获取文档索引版本号
	 * 
	 * @return
	 */
	@Override
	public long getDocIndexVersion() {
		// The document and database versions live in RemoteIndexNotifier; these methods only
		// delegate to it.
		return RemoteIndexNotifier.getDocIndexVersion();
	}
	
	/**
	 * 设置文档版本
	 */
	@Override
	public void setDocIndexVersion(long version) {
		RemoteIndexNotifier.setDocIndexVersion(version);
	}

	/**
	 * 获取数据库索引版本
	 * 
	 * @return
	 */
	@Override
	public long getDBIndexVersion() {
		return RemoteIndexNotifier.getDBIndexVersion();
	}
	
	/**
	 * 设置数据库版本号
	 */
	@Override
	public void setDBIndexVersion(long version) {
		RemoteIndexNotifier.setDBIndexVersion(version, false);
	}

	@Override
	public boolean isNeedRebuildAllIndexAfterStartup() {
		// Only stores the flag; this class never reads it itself.
		return isNeedRebuildAllIndexAfterStartup;
	}

	@Override
	public void setNeedRebuildAllIndexAfterStartup(boolean isNeed) {
		isNeedRebuildAllIndexAfterStartup = isNeed;
	}
	
	/**
	 * Whole-second precision. It is used both to write and to parse document lastModified values.
	 * SimpleDateFormat is not thread-safe, so each use synchronizes on it.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * 索引操作类型
	 */
	public static final String INDEX_TYPE_ACTION = "ACTION";

}
