/*
 * Stand-in for the host server that loads the metadata index module: the index service's states.
 */
package quararix.index;

public enum IndexStatus {
	EMPTY,
	AVAILABLE,
	REINDEXING,
	INVALID
}
