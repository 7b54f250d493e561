/*
 * Implements IIndexService with methods that do no work, for use where no real index is present.
 * Every write, delete, commit and setup method returns at once. The status is always AVAILABLE,
 * the rebuild progress is -1 and cleanManualIndex reports false. Every search and lookup method
 * returns null rather than an empty list, so callers have to check for null.
 */
package quararix.metadata.assist;

import java.io.IOException;
import java.util.List;

import quararix.index.IDocument;
import quararix.index.IIndexCommand;
import quararix.index.IIndexService;
import quararix.index.IndexStatus;

public class NullIndexService implements IIndexService {

	public void addCommand(IIndexCommand indexCommand)throws InterruptedException {
	}
	public void addDocument(IDocument doc) throws IOException {
	}
	public void addDocuments(List<IDocument> docs) throws IOException {
	}
	public void cleanIndex() throws IOException {
	}
	public boolean cleanManualIndex() throws IOException {
		return false;
	}
	public void commit() throws IOException {		
	}
	public void deleteDocument(String documentId) throws IOException {
	}
	public void deleteDocuments(List<IDocument> docs) throws IOException {
	}
	public String getIndexDirectory() throws IOException {
		return null;
	}
	public IndexStatus getIndexStatus() {
		// Reports AVAILABLE even though nothing is indexed, so status checks do not block callers.
		return IndexStatus.AVAILABLE;
	}
	public double getRebuildIndexProgress() {
		// Returns -1 as the rebuild progress because no rebuild ever runs here.
		return -1;
	}
	public List<String> presearch(String keywords, List<String> filters,
			String filterType) throws IOException {
		return null;
	}
	public List<IDocument> searchByFieldValue(String fieldName, String fieldValue)
			throws IOException {
		return null;
	}
	public List<IDocument> searchByKeywords(String keywords,
			List<String> filters, String filterType, int start, int size)
			throws IOException {
		return null;
	}
	public List<IDocument> searchByReferenced(IDocument srcDoc,
			List<String> filters, boolean recursive) throws IOException {
		return null;
	}
	public IDocument searchDocumentById(String docId) throws IOException {
		return null;
	}
	public List<IDocument> searchReferringTo(IDocument srcDoc,
			List<String> filters, boolean recursive) throws IOException {
		return null;
	}
	public void setIndexDirectory(String indexDir) throws IOException {
	}
	public void setReindexing(boolean reindexing) {
	}
	public void activate() {
	}

}
