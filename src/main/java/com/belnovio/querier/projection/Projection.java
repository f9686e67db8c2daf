/*
 * Implemented by single columns, SQL expressions and lists of them; because values go into a
 * shared list, the output order must match the order of the "?" marks.
 */
package com.belnovio.querier.projection;

import com.belnovio.querier.Query;

import java.util.List;

/**
 * One column, or a list of columns, of a SELECT. It writes its SQL for the query that holds it
 * and adds its values, in order, to the query's parameters.
 */
public interface Projection {

	/**
	 * The label of the column in the result set.
	 */
	String getAlias();

	String toSql(Query query, List<Object> args);
}
