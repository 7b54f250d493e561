/*
 * Holds its own eagerly built MetadataDAO, which is a different object from the one
 * MetadataDAO.getInstance() returns.
 */
package quararix.metadata.repository;

public class MetadataDAOFactory
{
	private MetadataDAOFactory(){}
	private static final MetadataDAO metadataDAO = new MetadataDAO();
	
	public static MetadataDAO getMetadataDAO()
	{
		return metadataDAO;
	}
}
