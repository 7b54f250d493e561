/*
 * Stand-in for the host server that loads the metadata index module: the index service's command types.
 */
package quararix.index;

public enum IndexCommandType {
	ADD_DOCUMENT,
	DELETE_DOCUMENT,
	CLEAN_INDEX,
	CLEAN_MANUAL_INDEX,
	REBUILD_INDEX_BEGIN,
	REBUILD_INDEX_COUNT,
	REBUILD_INDEX,
	REBUILD_INDEX_END
}
