/*
 * Keeps a header label showing the sum of the paid amounts of the rows selected in a payments
 * table. As a selection listener, it recomputes that sum on each completed selection change.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ventas.support.VentaDocumentoDtoSupport;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectedTotalListener implements ListSelectionListener {
	
	final PojoTable<VentaDocumentoDtoSupport>	table;
	final TableHeaderLabel label;
	final PaymentsPanel owner;
	
	SelectedTotalListener(PaymentsPanel owner, PojoTable<VentaDocumentoDtoSupport> table, TableHeaderLabel label) {
		this.owner	= owner;
		this.table	= table;
		this.label	= label;
	}

	@Override
	public void valueChanged( ListSelectionEvent e ) {
		// Events marked as still adjusting are skipped, so the sum is computed once per finished
		// change.
		if(e.getValueIsAdjusting()) return;
        // Starts from zero, so an empty selection shows 0. For example, selected rows paid 10.50
        // and 4.25 give 14.75. Each selected row needs a non-null getPagado, or add throws.
        BigDecimal selectedTotal	= table.getSelectedPojos()
                .stream()
                .map(VentaDocumentoDtoSupport::getPagado)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
		label.update(String.format(FormatUtils.MillionFormatSixDigits.format(selectedTotal)));
	}
}
