/*
 * Stand-in for the host server that loads the metadata index module: the catalog tree over t_restree, read on the DAO module's connection.
 */
package quararix.catalogtree;

import java.util.ArrayList;
import java.util.List;

import quararix.repository.DAOModule;

public class CatalogTreeModule implements ICatalogTreeModule {
	private static final String SELECT = "select c_resid, c_resname, c_resalias, c_resdesc, c_restype, c_pid, c_lastmodified, c_status, c_refids from t_restree";
	private final DAOModule daoModule;
	private final List<Importer> importers = new ArrayList<Importer>();

	public CatalogTreeModule(DAOModule daoModule) {
		this.daoModule = daoModule;
	}

	private List<CatalogElement> select(String where, String... params) {
		List<CatalogElement> result = new ArrayList<CatalogElement>();
		for (String[] row : daoModule.query(SELECT + where + " order by c_resid", params)) {
			result.add(new CatalogElement(row));
		}
		return result;
	}

	public List<CatalogElement> getAllElements() {
		return select("");
	}

	public List<CatalogElement> getCatalogElementByType(String type) {
		return select(" where c_restype=?", type);
	}

	public CatalogElement getCatalogElementById(String id) {
		List<CatalogElement> list = select(" where c_resid=?", id);
		return list.isEmpty() ? null : list.get(0);
	}

	public List<CatalogElement> getChildElements(String id) {
		return select(" where c_pid=?", id);
	}

	public List<CatalogElement> getAllChildrenIgnorePurview(String id) {
		List<CatalogElement> result = new ArrayList<CatalogElement>();
		for (CatalogElement child : getChildElements(id)) {
			result.add(child);
			result.addAll(getAllChildrenIgnorePurview(child.getId()));
		}
		return result;
	}

	public CatalogElement getParentCatalogElement(String id) {
		CatalogElement element = getCatalogElementById(id);
		return element == null || element.getParentId() == null ? null : getCatalogElementById(element.getParentId());
	}

	public CatalogElement getParentElement(ICatalogElement element) {
		return getParentCatalogElement(element.getId());
	}

	public String getCatalogElementFullPath(String id) {
		StringBuilder path = new StringBuilder();
		for (CatalogElement e = getCatalogElementById(id); e != null; e = getParentCatalogElement(e.getId())) {
			path.insert(0, "/" + (e.getAlias() == null ? e.getName() : e.getAlias()));
		}
		return path.length() == 0 ? null : path.toString();
	}

	/**
	 * This stand-in keeps no resource permissions: every element in the tree may be read.
	 */
	public boolean isCatalogElementAccessible(String id, String permission) {
		return getCatalogElementById(id) != null;
	}

	public ResourceStatus getResourceTreeNodeStatus(String id) {
		CatalogElement element = getCatalogElementById(id);
		return element == null ? null : element.getStatus();
	}

	public synchronized void registerExporter(Importer importer, Object exporter) {
		importers.add(importer);
	}

	/**
	 * As the import screen does: every importer gets the upload, then the work is committed.
	 */
	public void importByType(String type, Object[] params) {
		List<Importer> list;
		synchronized (this) {
			list = new ArrayList<Importer>(importers);
		}
		for (Importer importer : list) {
			importer.importByType(type, params);
		}
		daoModule.doCommit();
	}
}
