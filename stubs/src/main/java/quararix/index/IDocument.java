/*
 * Stand-in for the host server that loads the metadata index module: a document of the index service.
 */
package quararix.index;

import java.io.Serializable;
import java.util.List;

public interface IDocument extends Serializable {
	public String getId();

	public String getName();

	public String getAlias();

	public String getDesc();

	public String getType();

	public String getPath();

	public String getContent();

	/**
	 * "1" for manually imported documents, "0" for the others.
	 */
	public String getFlag();

	/**
	 * Ids of the documents this one refers to.
	 */
	public List<String> getRefid();

	/**
	 * "yyyy-MM-dd HH:mm:ss", or null.
	 */
	public String getLastModified();

	/**
	 * Position of the document in a search result, -1 outside one.
	 */
	public int getDocOrder();

	public void setDocOrder(int docOrder);
}
