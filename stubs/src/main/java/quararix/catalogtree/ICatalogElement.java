/*
 * Stand-in for the host server that loads the metadata index module: an element of the catalog tree.
 */
package quararix.catalogtree;

public interface ICatalogElement {
	public String getId();

	public String getName();

	public String getAlias();

	public String getDesc();

	public String getType();

	public String getExtended();
}
