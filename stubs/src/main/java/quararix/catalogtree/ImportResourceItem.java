/*
 * Stand-in for the host server that loads the metadata index module: an item of a repository import.
 */
package quararix.catalogtree;

public interface ImportResourceItem {
}
