/*
 * Stand-in for the host server that loads the metadata index module: the catalog element types the module names.
 */
package quararix.util;

public enum CatalogElementType {
	DEFAULT_TREENODE,
	SELF_TREENODE,
	OLAP_DATASET_REF_RES
}
