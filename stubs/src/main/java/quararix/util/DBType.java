/*
 * Stand-in for the host server that loads the metadata index module: the repository database types.
 */
package quararix.util;

public enum DBType {
	H2
}
