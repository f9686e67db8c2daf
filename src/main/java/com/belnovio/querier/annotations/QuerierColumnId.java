/*
 * Marks the DTO field that holds the row id; left bare, the column is the field's own name.
 */
package com.belnovio.querier.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * The surrogate id column of a DTO (the field's name by default).
 */
@Target(ElementType.FIELD)
public @interface QuerierColumnId {

	String value() default "";
}
