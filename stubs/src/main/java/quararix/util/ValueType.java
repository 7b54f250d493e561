/*
 * Stand-in for the host server that loads the metadata index module: the column value types of upgrade DDL.
 */
package quararix.util;

public enum ValueType {
	/** Text up to 255 characters. */
	STRING,
	/** Long text. */
	ASCII
}
