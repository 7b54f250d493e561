package quararix.metadata;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import quararix.framework.IModule;
import quararix.index.IDocument;
import quararix.index.IndexStatus;
import quararix.metadata.assist.CategoryResource;

/**
 * 元数据索引模块对外提供的服务接口
 */
public interface IMetadataModule extends IModule {
	/**
	 * register reference.
	 * @param reference
	 */
	public void registerReference(IReference reference);
	/**
	 * get all references.
	 */
	public List<IReference> getReferences();
	/**
	 * unregister reference
	 * @param reference
	 */
	public void unRegisterReference(IReference reference);
	/**
	 * set index directory as param.
	 * @param indexDirectory
	 */
	public void setIndexDirectory(String indexDirectory);
	/**
	 * get index directory.
	 */
	public String getIndexDirectory();
	/**
	 * build index for whole repository task.
	 */
	public void rebuildAllIndex();
	
	/**
	 * get rebuild all index latch.
	 */
	public CountDownLatch getReindexLatch();
	
	/**
	 * build index for whole repository task.
	 */
	public void cleanAndRebuildAllIndex();
	/**
	 * add catalog tree element to index
	 * eg:context menu and other use.
	 * @param elementId
	 */
	public void addDocument(String elementId);
	/**
	 * add documens to index
	 * @param allElementIds
	 */
	public void addDocuments(Set<String> allElementIds);
	/**
	 * delete document form index by its element id
	 * @param elementId
	 */
	public void deleteDocument(String elementId);
	
	/**
	 * delete documents from index by its element ids
	 * @param elementIds
	 */
	public void deleteDocuments(Set<String> elementIds);
	
	/**
	 * presearch hit result by given keywords and filters.
	 * 
	 * @param keywords search text from input ,if empty only filters only works like home page of portal.
	 * @param filters selected filter types .
	 * @param hitText associated hit text for metadata element.
	 */
	public List<String> presearch(String keywords , List<String> filters, String hitText);
	
	/**
	 * common search method that will be used in search page -- element list.
	 * 
	 * @param keywords search text from input ,if empty only filters only works.
	 * @param filters selected filter types .
	 * @param hitText
	 * @param start
	 * @param size
	 * @return search result
	 */
	public List<IDocument> searchByKeywords(String keywords , List<String> filters, String hitText,int start,int size);
	/**
	 * common search method that will be used in search page -- element list.
	 * 
	 * @param keywords search text from input ,if empty only filters only works.
	 * @param filters selected filter types .
	 * @param hitText
	 * @param start
	 * @param size
	 * @param score the min hit score for common bussiness .
	 * @return search result
	 */
	public List<IDocument> searchByKeywordsExactly(String keywords , List<String> filters, String hitText,int start,int size,double score);
	
	/**
	 * 
	 * search method that will work in impact analysis.
	 * find out all originate element which related with given element. 
	 * 
	 * @param cre
	 * @param filters
	 */
	public List<IDocument> searchByReferenced(CategoryResource cre , List<String> filters);
	
	/**
	 * 
	 * search method that will work in impact analysis.
	 * find out all originate element which related with given element. 
	 * 
	 * @param cre
	 * @param filters
	 * @param recursive
	 */
	public List<IDocument> searchByReferencedRecursive(CategoryResource cre , List<String> filters , boolean recursive);
	
	/**
	 * 
	 * search method that will work in impact analysis.
	 * find out all relation element which originated from given element. 
	 * 
	 * @param cre
	 * @param filters
	 */
	public List<IDocument> searchReferringTo(CategoryResource cre , List<String> filters);
	
	/**
	 * 
	 * search method that will work in impact analysis.
	 * find out all relation element which originated from given element. 
	 * 
	 * @param cre
	 * @param filters
	 * @param recursive
	 */
	public List<IDocument> searchReferringToRecursive(CategoryResource cre , List<String> filters , boolean recursive);
	
	/**
	 * Clean manual linkage index .
	 */
	public boolean cleanManualIndex();
	/**
	 * Set manual linkage url.
	 * 
	 * @param indexServerUrl
	 */
	public void setIndexServerUrl(String indexServerUrl);
	/**
	 * Load manual index config and create manual linkage index.
	 */
	public List<List<String>> loadManualIndexData();
	/**
	 * Get search service status
	 */
	public IndexStatus getIndexStatus();
	/**
	 * return right side filter list.
	 * 
	 * @return List<List<String>>
	 */
	public List<List<String>> getFilterTypes(CategoryResource caResource);

	/**
	 * Adds a single category resource; addCategoryResources takes a list of them.
	 */
	public void addCategoryResource(CategoryResource cr);

	public void addCategoryResources(List<CategoryResource> crs);

	/**
	 * Both related-document queries take the same kind of type filter list as the search methods
	 * above.
	 */
	public List<IDocument> getAllRelated(CategoryResource caResource,List<String> filters);

	public List<IDocument> getRelated(CategoryResource caResource,List<String> filters);
	
	/**
	 * Progress comes back as a string here, not as a number.
	 */
	public String getRebuildIndexProgress();
	
	/**
	 * The map form of deleteDocumentsWithType takes many id and type pairs at once.
	 */
	public void deleteDocumentWithType(String id,String type);
	
	public void deleteDocumentsWithType(Map<String,String> allDocs);
	
	/**
	 * Used as a pair with endAddCache below.
	 */
	public void beginAddCache();
	
	public void endAddCache();
	
	public void rebuildIndexByElementTypes(List<String> types);
	
	/**
	 * The disable flag can be set directly or reloaded from the configuration file with
	 * refreshDisableIndexFromConfigFile.
	 */
	public boolean  isDisableIndex();
	public void setDisableIndex(boolean isDisableIndex);
	public void refreshDisableIndexFromConfigFile();
	
	public void addIndexDenyTypes(String indexDenyType);
	
	/**
	 * The database index version and the document index version are stored separately, and each
	 * has its own getter and setter.
	 */
	public long getDBIndexVersion();
	public void setDBIndexVersion(long indexVersion);
	
	public long getDocIndexVersion();
	public void setDocIndexVersion(long indexVersion);
	
	/**
	 * Flag that is checked after startup to decide whether a full rebuild is needed.
	 */
	public boolean isNeedRebuildAllIndexAfterStartup();
	public void setNeedRebuildAllIndexAfterStartup(boolean isNeedRebuildAllIndexAfterStartup);
	
	public boolean isUseLocalIndexService();
	/**
	 * @param documents
	 * @return boolean list.
	 */
	public List<Boolean> checkPermission(List<IDocument> documents);
		
	/**
	 * Extension handlers index content that is not metadata, such as attachments; see
	 * IExtensionIndexHandler.
	 */
	public void addExtensionIndexHandler(IExtensionIndexHandler handler);
	
	public void removeExtensionIndexHandler(IExtensionIndexHandler handler);
	
	/**
	 * The license check takes a module name.
	 */
	public boolean hasLicense(String moduleName);
	
}
