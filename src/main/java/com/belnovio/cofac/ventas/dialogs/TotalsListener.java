/*
 * On each finished selection change in the owner's movimientosTable, adds up the quantity and the
 * cost (unit cost times quantity) of every selected output detail and writes both totals into a
 * header label. The table is read again on each event, so the label always matches the current
 * selection.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoSalidaDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Shows the quantity and the cost (cost times quantity) of the selected output details.
 */
class TotalsListener implements ListSelectionListener {

    final AjusteSalidaDialog owner;
    final TableHeaderLabel label;

    TotalsListener(AjusteSalidaDialog owner, TableHeaderLabel label) {
        this.owner = owner;
        this.label = label;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Intermediate events during a drag or shift-selection are skipped, so the totals are
        // computed once the selection settles.
        if (e.getValueIsAdjusting()) {
            return;
        }
        // An empty selection leaves both totals at zero.
        BigDecimal cantidad = NumericUtils.ZERO;
        BigDecimal costo = NumericUtils.ZERO;
        for (Object pojo : owner.movimientosTable.getSelectedPojos()) {
            ProductoMovimientoSalidaDto detalle = (ProductoMovimientoSalidaDto) pojo;
            cantidad = NumericUtils.bgAdd(cantidad, NumericUtils.safeBg(detalle.getCantidad()));
            // Cost is weighted per row: rows of 2 units at 10 and 3 units at 5 give Cantidad 5 and
            // Costo 2×10 + 3×5 = 35.
            costo = NumericUtils.bgAdd(costo, NumericUtils.bgMuliply(NumericUtils.safeBg(detalle.getCosto()), NumericUtils.safeBg(detalle.getCantidad())));
        }
        label.update(String.format("Cantidad: %s, Costo: %s", FormatUtils.MillionFormat.format(cantidad), FormatUtils.MillionFormat.format(costo)));
    }
}
