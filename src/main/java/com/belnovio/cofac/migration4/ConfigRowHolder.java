/*
 * Mutable holder pairing a row count and a name with its owning ConceptoDescripcionUpdate.
 */
package com.belnovio.cofac.migration4;

class ConfigRowHolder {

	final ConceptoDescripcionUpdate owner;
	int count;
	String name;

	ConfigRowHolder(final ConceptoDescripcionUpdate owner) {
		this.owner = owner;
	}
}
