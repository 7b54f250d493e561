/*
 * Gives access to one shared MetadataDAO, whose Metadata records have String keys, built on the
 * DAO module of the metadata module.
 */
package quararix.metadata.repository;

import quararix.metadata.MetadataModule;
import quararix.repository.AbstractDAO;

public class MetadataDAO extends AbstractDAO<Metadata, String> {

	/**
	 * Created when the class is initialised, so MetadataModule.getInstance() must already work at
	 * that point.
	 */
	private static MetadataDAO instance = new MetadataDAO();

	public static MetadataDAO getInstance() {
		return instance;
	}

	/**
	 * Package-private, so MetadataDAOFactory can build its own instance as well.
	 */
	MetadataDAO() {
		super(MetadataModule.getInstance().getDaoModule());
	}
}
