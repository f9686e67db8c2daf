/*
 * Placed on a DTO type; joins defaults to empty, so a table with no joins needs only a name and an
 * alias.
 */
package com.belnovio.querier.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * The table of a DTO, its alias in queries and the tables joined to it.
 */
@Target(ElementType.TYPE)
public @interface QuerierTable {

	String name();

	String alias();

	QuerierJoin[] joins() default {};
}
