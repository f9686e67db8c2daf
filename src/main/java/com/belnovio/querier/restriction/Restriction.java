/*
 * A single-method interface, so Restrictions builds each condition as a lambda over the query and
 * the argument list.
 */
package com.belnovio.querier.restriction;

import com.belnovio.querier.Query;

import java.util.List;

/**
 * One condition of a WHERE clause. It writes its SQL for the query that holds it and adds its
 * values, in order, to the query's parameters.
 */
public interface Restriction {

	String toSql(Query query, List<Object> args);
}
