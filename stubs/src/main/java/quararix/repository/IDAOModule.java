/*
 * Stand-in for the host server that loads the metadata index module: the DAO module: a repository connection per thread, autocommit off.
 */
package quararix.repository;

import java.sql.Connection;

public interface IDAOModule {
	/**
	 * Registers a persistent class; AbstractDAO serves registered classes only.
	 */
	public void addPOJOClass(Class<?> clazz);

	public boolean isPOJOClass(Class<?> clazz);

	/**
	 * This thread's connection.
	 */
	public Connection getConnection();

	/**
	 * Commits this thread's connection.
	 */
	public void doCommit();
}
