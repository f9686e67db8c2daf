/*
 * Mutable holder for a row's id, position, amount, total and label, tied to its owning
 * VentaImpuestosMigration.
 */
package com.belnovio.cofac.migration4;

import java.math.BigDecimal;

class PayrollRowHolder {

	final VentaImpuestosMigration owner;
	int rowId;
	int position;
	BigDecimal amount;
	BigDecimal total;
	String label;

	PayrollRowHolder(final VentaImpuestosMigration owner) {
		this.owner = owner;
	}
}
