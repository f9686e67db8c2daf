/*
 * Extends the read operations with writes, each acting on a single DTO instance.
 */
package com.belnovio.querier.jdbc;

/**
 * A CatalogDao that also writes its DTOs.
 */
public interface CrudDao<T> extends CatalogDao<T> {

	void create(T dto);

	void update(T dto);

	void delete(T dto);
}
