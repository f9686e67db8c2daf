/*
 * Keeps a table header label showing the sum of the paid amounts of the rows selected in a
 * sales-document table.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ventas.support.VentaDocumentoDtoSupport;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionTotalListener implements ListSelectionListener {

    final PojoTable<VentaDocumentoDtoSupport> table;
    final TableHeaderLabel totalLabel;

    final PaymentsPanel owner;

    SelectionTotalListener(PaymentsPanel parent, PojoTable<VentaDocumentoDtoSupport> table, TableHeaderLabel totalLabel) {
        this.owner = parent;
        this.table = table;
        this.totalLabel = totalLabel;
    }

    @Override
    public void valueChanged(ListSelectionEvent listSelectionEvent) {
        // Skips events fired while the selection is still changing, so the sum is computed once
        // the selection settles.
        if (listSelectionEvent.getValueIsAdjusting()) return;
        // Adds getPagado across every selected row starting from zero, so rows paid 100 and 50.5
        // give 150.5, and an empty selection shows zero.
        BigDecimal total = table.getSelectedPojos().stream()
                .map(VentaDocumentoDtoSupport::getPagado)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        totalLabel.update(String.format(FormatUtils.MillionFormatSixDigits.format(total)));
    }

}
