/*
 * Shows the net quantity and net cost of the rows selected in the inventory movement table in a
 * header label. It recomputes them from scratch each time the selection settles. Entrada rows add
 * to both totals and every other type subtracts.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoDto;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionTotalsListener implements ListSelectionListener {
    final TableHeaderLabel totalLabel;
    final InventoryMovementPanel controller;

    SelectionTotalsListener(InventoryMovementPanel controller, TableHeaderLabel totalLabel) {
        this.controller = controller;
        this.totalLabel = totalLabel;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Skipping adjusting events avoids recomputing on every step of a drag selection.
        if (e.getValueIsAdjusting()) {
            return;
        }
        List<ProductoMovimientoDto> productoSeleccionado = controller.getTable().getSelectedPojos();
        // Both totals start at zero, so an empty selection shows zero for each.
        BigDecimal totalCantidad = NumericUtils.ZERO;
        BigDecimal totalMonto = NumericUtils.ZERO;
        for (ProductoMovimientoDto productoMovimiento : productoSeleccionado) {
            // Any type other than Entrada, including null, counts as an exit.
            if ("Entrada".equals(productoMovimiento.getTipo())) {
                totalCantidad = CfdiReportUtils.sumAmounts(totalCantidad, productoMovimiento.getCantidad());
                // A row's cost is quantity times unit cost. Example: an entry of 2 at cost 10 and
                // an exit of 1 at cost 10 give Cantidad=1 and Costo=10.
                totalMonto = CfdiReportUtils.sumAmounts(totalMonto, NumericUtils.bgMuliply(productoMovimiento.getCantidad(),productoMovimiento.getCosto()));
            } else {
                totalCantidad = CfdiReportUtils.subtractAmounts(totalCantidad, productoMovimiento.getCantidad());
                totalMonto = CfdiReportUtils.subtractAmounts(totalMonto, NumericUtils.bgMuliply(productoMovimiento.getCantidad(),productoMovimiento.getCosto()));
            }
        }
        // The label is rewritten in full on each settled change, so it never holds a total from an
        // earlier selection.
        totalLabel.update(String.format("Cantidad=%s, Costo=%s",
                FormatUtils.MillionFormatSixDigits.format(totalCantidad),
                FormatUtils.MillionFormatSixDigits.format(totalMonto)));
    }
}
