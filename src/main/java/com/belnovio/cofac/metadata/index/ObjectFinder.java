package com.belnovio.cofac.metadata.index;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Interface to find any kind of metadata object.
 */
interface ObjectFinder<T extends SqlStatement> {

	/**
	 * Lists every object of this kind that belongs to the given schema.
	 */
	Iterable<T> listAll(Connection conn, SchemaDef schema) throws SQLException;

	/**
	 * find one SQL object with the given name
	 */
	T findOne(Connection connection, String fileName, SchemaDef schema) throws SQLException;
}
