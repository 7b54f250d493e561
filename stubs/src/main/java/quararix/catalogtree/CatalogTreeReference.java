/*
 * Stand-in for the host server that loads the metadata index module: the reference processor for catalog tree elements: path is the full path in the tree, content the description, referenced ids those in c_refids.
 */
package quararix.catalogtree;

import java.util.HashMap;
import java.util.Map;

import quararix.metadata.IReference;
import quararix.metadata.assist.RefResource;

public class CatalogTreeReference implements IReference {
	private final CatalogTreeModule catalogTreeModule;
	private final Map<String, String> pathCache = new HashMap<String, String>();

	public CatalogTreeReference(CatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = catalogTreeModule;
	}

	public boolean accept(String type) {
		return true;
	}

	public synchronized RefResource getResource(ICatalogElement element) {
		RefResource resource = new RefResource();
		resource.setContent(element.getDesc());
		CatalogElement stored = catalogTreeModule.getCatalogElementById(element.getId());
		if (stored != null) {
			String path = pathCache.get(stored.getId());
			if (path == null) {
				path = catalogTreeModule.getCatalogElementFullPath(stored.getId());
				pathCache.put(stored.getId(), path);
			}
			resource.setPath(path);
			resource.setRefIdList(stored.getRefIds());
		}
		return resource;
	}

	public synchronized void resetObjectCache() {
		pathCache.clear();
	}
}
