/*
 * Has an empty target list, so it can only be written nested inside another annotation, as the
 * entries of QuerierTable's joins.
 */
package com.belnovio.querier.annotations;

import java.lang.annotation.Target;

/**
 * A table joined to a DTO's table: type is "left", "inner", "right" or "full".
 */
@Target({})
public @interface QuerierJoin {

	String name();

	String alias();

	String type() default "left";

	QuerierJoinCondition[] conditions();
}
