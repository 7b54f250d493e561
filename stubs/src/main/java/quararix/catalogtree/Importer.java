/*
 * Stand-in for the host server that loads the metadata index module: an importer registered with the catalog tree.
 */
package quararix.catalogtree;

public abstract class Importer {
	protected ICatalogTreeModule catalogTreeModule;

	public Importer(ICatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = catalogTreeModule;
	}

	public abstract boolean accept(ImportResourceItem item);

	public abstract void importResource(ImportResourceItem item, ICatalogElement parent);

	/**
	 * Handles an upload of the given import type, as the import screen hands it on.
	 */
	public abstract void importByType(String type, Object[] params);
}
