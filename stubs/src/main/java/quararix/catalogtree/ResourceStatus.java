/*
 * Stand-in for the host server that loads the metadata index module: the status of a catalog tree node (t_restree.c_status).
 */
package quararix.catalogtree;

public enum ResourceStatus {
	NORMAL,
	HIDDEN,
	IMPORTWAITING
}
