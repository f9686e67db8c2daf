/*
 * Composite projection whose SQL is its members' SQL joined by ", ", each member appending its
 * values in turn, so the parameters follow the column order.
 */
package com.belnovio.querier.projection;

import com.belnovio.querier.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The columns of a SELECT, in the order they are added.
 */
public class ProjectionList implements Projection {

	private final List<Projection> projections = new ArrayList<>();

	public ProjectionList add(Projection projection) {
		projections.add(projection);
		return this;
	}

	@Override
	public String getAlias() {
		// A list has no single label of its own.
		return null;
	}

	@Override
	public String toSql(Query query, List<Object> args) {
		return projections.stream().map(p -> p.toSql(query, args)).collect(Collectors.joining(", "));
	}
}
