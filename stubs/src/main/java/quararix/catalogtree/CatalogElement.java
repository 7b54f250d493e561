/*
 * Stand-in for the host server that loads the metadata index module: an element of t_restree.
 */
package quararix.catalogtree;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import quararix.repository.IResourceDate;

public class CatalogElement implements ICatalogElement, IResourceDate {
	private final String[] row;

	/**
	 * @param row c_resid, c_resname, c_resalias, c_resdesc, c_restype, c_pid, c_lastmodified,
	 *            c_status, c_refids
	 */
	CatalogElement(String[] row) {
		this.row = row;
	}

	public String getId() {
		return row[0];
	}

	public String getName() {
		return row[1];
	}

	public String getAlias() {
		return row[2];
	}

	public String getDesc() {
		return row[3];
	}

	public String getType() {
		return row[4];
	}

	public String getParentId() {
		return row[5];
	}

	public Date getLastModifiedDate() {
		return row[6] == null ? null : Timestamp.valueOf(row[6]);
	}

	public ResourceStatus getStatus() {
		return row[7] == null ? ResourceStatus.NORMAL : ResourceStatus.valueOf(row[7]);
	}

	/**
	 * The ids in c_refids, which are separated by commas.
	 */
	public List<String> getRefIds() {
		List<String> ids = new ArrayList<String>();
		if (row[8] != null) {
			for (String id : row[8].split(",")) {
				if (id.trim().length() > 0) {
					ids.add(id.trim());
				}
			}
		}
		return ids;
	}

	/**
	 * t_restree keeps no extended data.
	 */
	public String getExtended() {
		return null;
	}
}
