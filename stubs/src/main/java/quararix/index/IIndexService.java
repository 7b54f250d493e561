/*
 * Stand-in for the host server that loads the metadata index module: the index service, local or reached over HTTP.
 */
package quararix.index;

import java.io.IOException;
import java.util.List;

public interface IIndexService {
	public void addCommand(IIndexCommand indexCommand) throws InterruptedException;

	public void commit() throws IOException;

	public String getIndexDirectory() throws IOException;

	public void setIndexDirectory(String indexDir) throws IOException;

	public IndexStatus getIndexStatus();

	/**
	 * -1 before any rebuild, else the percent of the announced blocks received.
	 */
	public double getRebuildIndexProgress();

	public IDocument searchDocumentById(String docId) throws IOException;

	public List<IDocument> searchByFieldValue(String fieldName, String fieldValue) throws IOException;

	/**
	 * @param keywords space-separated keywords that must all occur
	 * @param filters the types kept, or null for all
	 */
	public List<IDocument> searchByKeywords(String keywords, List<String> filters, String filterType, int start, int size) throws IOException;

	/**
	 * The documents that refer to srcDoc.
	 */
	public List<IDocument> searchByReferenced(IDocument srcDoc, List<String> filters, boolean recursive) throws IOException;

	/**
	 * The documents srcDoc refers to.
	 */
	public List<IDocument> searchReferringTo(IDocument srcDoc, List<String> filters, boolean recursive) throws IOException;
}
