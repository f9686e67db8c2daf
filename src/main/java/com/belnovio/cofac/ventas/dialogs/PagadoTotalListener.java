/*
 * Keeps a header label showing the sum of the pagado amounts of the rows selected in a
 * PaymentsPanel table, recomputing it each time the selection settles.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ventas.support.VentaDocumentoDtoSupport;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class PagadoTotalListener implements ListSelectionListener {
    /**
     * Propietario
     */
    final PaymentsPanel owner;
    /**
     * Tabla
     */
    final PojoTable<VentaDocumentoDtoSupport> table;
    /**
     * Etiqueta de total.
     */
    final TableHeaderLabel totalLabel;

    PagadoTotalListener(PaymentsPanel owner, PojoTable<VentaDocumentoDtoSupport> table, TableHeaderLabel totalLabel) {
        this.owner = owner;
        this.table = table;
        this.totalLabel = totalLabel;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Events fired while the user is still dragging are ignored, so the sum is computed once
        // per finished selection.
        if (e.getValueIsAdjusting()) {
            return;
        }
        // Sums pagado over the selected rows starting from zero, so an empty selection shows 0;
        // rows paid 10.50 and 4.25 give 14.75. A null pagado makes BigDecimal.add throw.
        BigDecimal total = table.<VentaDocumentoDtoSupport>getSelectedPojos().stream().map(VentaDocumentoDtoSupport::getPagado).reduce(BigDecimal.ZERO, BigDecimal::add);
        totalLabel.update(String.format(FormatUtils.MillionFormatSixDigits.format(total)));
    }
}
