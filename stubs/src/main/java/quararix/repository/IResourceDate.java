/*
 * Stand-in for the host server that loads the metadata index module: a resource with a modification date.
 */
package quararix.repository;

import java.util.Date;

public interface IResourceDate {
	public Date getLastModifiedDate();
}
