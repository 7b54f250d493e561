/*
 * Stand-in for the host server that loads the metadata index module: the catalog publishing service: the elements published to each user, from t_publish (c_userid, c_elementid).
 */
package quararix.freequery.client.publish;

import java.util.ArrayList;
import java.util.List;

import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.repository.DAOModule;
import quararix.state.IStateModule;
import quararix.user.IUser;

public class CatalogPublishService {
	private static CatalogPublishService instance;
	private final DAOModule daoModule;
	private final ICatalogTreeModule catalogTreeModule;
	private final IStateModule stateModule;

	/**
	 * The start creates the one instance.
	 */
	public CatalogPublishService(DAOModule daoModule, ICatalogTreeModule catalogTreeModule, IStateModule stateModule) {
		this.daoModule = daoModule;
		this.catalogTreeModule = catalogTreeModule;
		this.stateModule = stateModule;
		instance = this;
	}

	public static CatalogPublishService getInstance() {
		return instance;
	}

	/**
	 * The elements published to the current user that are still in the tree.
	 */
	public List<ICatalogElement> getPublishElementsOfCurrentUser() {
		List<ICatalogElement> result = new ArrayList<ICatalogElement>();
		IUser user = stateModule.getCurrentUser();
		if (user == null) {
			return result;
		}
		for (String[] row : daoModule.query("select c_elementid from t_publish where c_userid=? order by c_elementid", user.getId())) {
			ICatalogElement element = catalogTreeModule.getCatalogElementById(row[0]);
			if (element != null) {
				result.add(element);
			}
		}
		return result;
	}
}
