/*
 * Shows, in the product table's header label, the sum of the totals of the currently selected
 * rows, recomputed each time the selection settles; an empty selection shows a formatted zero.
 */
package com.belnovio.cofac.Con.regularizacion;

import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaReporteSupport;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TotalSeleccionListener implements ListSelectionListener {
    final TableHeaderLabel header;
    final RegularizarVentasDialog dialog;

    TotalSeleccionListener(RegularizarVentasDialog dialog, TableHeaderLabel h){
        this.dialog = dialog;
        header = h;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (e.getValueIsAdjusting())
            return;
        // Reads the whole current selection from the dialog's table instead of the event's index
        // range, so the sum always covers every selected row.
        List<ProductoVentaReporteSupport> seleccionados = (List<ProductoVentaReporteSupport>) dialog.productosTable.getSelectedPojos();
        BigDecimal total = NumericUtils.ZERO;
        for (ProductoVentaReporteSupport o : seleccionados) {
            total = NumericUtils.bgAdd(total, o.getTotal());
        }
        // The sum is formatted with MillionFormatSixDigits before it reaches the header.
        header.update(String.format(FormatUtils.MillionFormatSixDigits.format(total)));
    }
}
