/*
 * Stand-in for the host server that loads the metadata index module: a command sent to the index service.
 */
package quararix.index;

import java.io.Serializable;
import java.util.List;

public interface IIndexCommand extends Serializable {
	public IndexCommandType getIndexCommandType();

	public int getIntValue();

	public String getStringValue();

	public List<IDocument> getDocumentList();
}
