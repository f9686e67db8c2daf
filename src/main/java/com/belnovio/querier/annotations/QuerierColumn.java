/*
 * Annotates a single DTO field with how its column is read and written; every member has a
 * default, so a bare annotation maps the field by its own name.
 */
package com.belnovio.querier.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * A column read into a DTO field: value is "alias.column" (the field's name by default), or sql
 * an expression; cast is the SQL type its value is written as.
 */
@Target(ElementType.FIELD)
public @interface QuerierColumn {

	String value() default "";

	String cast() default "";

	String sql() default "";

	boolean nullable() default false;

	boolean auxiliar() default false;
}
