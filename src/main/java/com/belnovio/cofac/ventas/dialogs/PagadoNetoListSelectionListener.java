/*
 * Keeps a table header label showing the net amount paid over the selected sale documents. The net
 * is recomputed each time a selection change finishes, and an empty selection shows
 * NumericUtils.ZERO.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ventas.support.VentaDocumentoDtoSupport;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class PagadoNetoListSelectionListener implements ListSelectionListener {

    final PojoTable<VentaDocumentoDtoSupport> table;
    final TableHeaderLabel label;

    PagadoNetoListSelectionListener(PaymentsPanel pt, PojoTable<VentaDocumentoDtoSupport> table, TableHeaderLabel label) {
        this.table = table;
        this.label = label;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Intermediate events while the selection is still adjusting are ignored, so the total is
        // worked out once per finished change.
        if (e.getValueIsAdjusting()) {
            return;
        }
        // returns are subtracted from the paid total
        BigDecimal total = 
                table.getSelectedPojos().stream().map(support -> "Devolución".equals(support.getDocumento()) ?
                                support.getPagado().negate() : support.getPagado())
                        .reduce(NumericUtils.ZERO, BigDecimal::add);
        // A sale paid 100 and a Devolución paid 30 give 70. Only an exact, case-sensitive
        // "Devolución" is negated, and a null documento counts as a payment.
        label.update(String.format(FormatUtils.MillionFormatSixDigits.format(total)));
    }
}
