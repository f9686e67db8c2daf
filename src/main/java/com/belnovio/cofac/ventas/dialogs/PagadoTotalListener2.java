/*
 * Keeps a table header label showing the sum of getPagado over the selected sale documents. The
 * sum is recomputed each time a selection change finishes.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ventas.support.VentaDocumentoDtoSupport;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class PagadoTotalListener2 implements ListSelectionListener {

    final PojoTable<VentaDocumentoDtoSupport> table;
    final TableHeaderLabel label;

    PagadoTotalListener2(PaymentsPanel pt, PojoTable<VentaDocumentoDtoSupport> table, TableHeaderLabel label) {
        this.table = table;
        this.label = label;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Events fired while the selection is still adjusting return early, so the label updates
        // once per completed change.
        if (e.getValueIsAdjusting()) {
            return;
        }
        // Starts from BigDecimal.ZERO, so no selection shows zero; rows paid 40 and 60 give 100. A
        // null getPagado on a selected row makes add throw NullPointerException.
        BigDecimal total = 
                table.getSelectedPojos().stream().map(VentaDocumentoDtoSupport::getPagado).reduce(BigDecimal.ZERO, BigDecimal::add);
        label.update(String.format(FormatUtils.MillionFormatSixDigits.format(total)));
    }
}
