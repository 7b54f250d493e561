/*
 * Stand-in for the host server that loads the metadata index module: the catalog tree over t_restree.
 */
package quararix.catalogtree;

import java.util.List;

public interface ICatalogTreeModule {
	public List<? extends ICatalogElement> getAllElements();

	public List<? extends ICatalogElement> getCatalogElementByType(String type);

	public ICatalogElement getCatalogElementById(String id);

	public List<? extends ICatalogElement> getChildElements(String id);

	/**
	 * Every element below the given one, at any depth.
	 */
	public List<? extends ICatalogElement> getAllChildrenIgnorePurview(String id);

	public ICatalogElement getParentCatalogElement(String id);

	public ICatalogElement getParentElement(ICatalogElement element);

	/**
	 * The aliases from the root down to the element, joined by "/".
	 */
	public String getCatalogElementFullPath(String id);

	public boolean isCatalogElementAccessible(String id, String permission);

	public ResourceStatus getResourceTreeNodeStatus(String id);

	/**
	 * Keeps the importer; the exporter is not kept, as nothing here exports.
	 */
	public void registerExporter(Importer importer, Object exporter);

	/**
	 * Hands an upload to every registered importer.
	 */
	public void importByType(String type, Object[] params);
}
