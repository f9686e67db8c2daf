/*
 * Lets shared code read and set the version of any DTO that implements it.
 */
package com.belnovio.querier.jdbc;

/**
 * A DTO whose row carries a version number for optimistic locking.
 */
public interface Versionable {

	int getVersion();

	void setVersion(int version);
}
