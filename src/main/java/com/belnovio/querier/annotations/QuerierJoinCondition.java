/*
 * Like QuerierJoin, it is usable only nested, here as the entries of a join's conditions.
 */
package com.belnovio.querier.annotations;

import java.lang.annotation.Target;

/**
 * One condition of a join, target = source; an empty target is the joined table's id column.
 */
@Target({})
public @interface QuerierJoinCondition {

	String target() default "";

	String source();
}
