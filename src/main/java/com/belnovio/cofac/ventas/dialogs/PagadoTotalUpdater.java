/*
 * Computes the sum of pagado over the selected rows of a PaymentsPanel table and writes it,
 * formatted, to a header label after each completed selection change; its logic matches
 * PagadoTotalListener line for line.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ventas.support.VentaDocumentoDtoSupport;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;

import javax.swing.event.ListSelectionEvent;

/**
 * Listener para calcular el total de pagos seleccionados.
 */
class PagadoTotalUpdater implements javax.swing.event.ListSelectionListener {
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

    PagadoTotalUpdater(PaymentsPanel owner, PojoTable<VentaDocumentoDtoSupport> table, TableHeaderLabel totalLabel) {
        this.owner = owner;
        this.table = table;
        this.totalLabel = totalLabel;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Skipping adjusting events avoids recomputing the sum on every intermediate row while the
        // user drags.
        if (e.getValueIsAdjusting()) {
            return;
        }
        // The reduction starts at BigDecimal.ZERO, so with nothing selected the label shows zero;
        // selecting rows paid 100 and 20.5 shows 120.5 in the six-digit format.
        BigDecimal total = table.<VentaDocumentoDtoSupport>getSelectedPojos().stream().map(VentaDocumentoDtoSupport::getPagado).reduce(BigDecimal.ZERO, BigDecimal::add);
        totalLabel.update(String.format(FormatUtils.MillionFormatSixDigits.format(total)));
    }
}
