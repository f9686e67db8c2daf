/*
 * Placed on a repository type; persistence is on unless withPersist is set to false, and the two
 * function names stay empty unless given.
 */
package com.belnovio.querier.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a repository of a @QuerierTable DTO: withPersist for insert, update and delete,
 * schemaFunc the method that gives the schema, pkFunc the one that gives new ids.
 */
@Target(ElementType.TYPE)
public @interface QuerierJdbc {

	boolean withPersist() default true;

	String schemaFunc() default "";

	String pkFunc() default "";
}
