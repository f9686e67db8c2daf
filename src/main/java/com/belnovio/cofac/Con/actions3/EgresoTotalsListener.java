/*
 * Keeps a table header label showing the subtotal, discount and total summed over the selected
 * received-expense rows. Each settled selection change re-reads the selected pojos and rebuilds
 * the whole text, so no running totals are kept between events.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class EgresoTotalsListener implements ListSelectionListener {
    EgresoTotalsListener(ComprobantesRecibidosPanel owner1, PojoTable table, TableHeaderLabel totalLabel) {
        this.owner = owner1;
        this.table = table;
        this.totalLabel = totalLabel;
    }

    @Override
    public void valueChanged(ListSelectionEvent listSelectionEvent) {
        // Intermediate events during a drag are ignored; only the final selection is summed.
        if (listSelectionEvent.getValueIsAdjusting()) {
            return;
        }
        final List<EgresoDto> selectedEgresos = this.table.getSelectedPojos();
        // With nothing selected the loop is skipped and all three figures stay zero.
        BigDecimal subtotal = NumericUtils.ZERO;
        BigDecimal descuento = NumericUtils.ZERO;
        BigDecimal total = NumericUtils.ZERO;
        for (EgresoDto egreso : selectedEgresos) {
            subtotal = NumericUtils.bgAdd(subtotal, egreso.getSubtotal());
            // Only the discount goes through safeBg before adding; for example, discounts 10 and 5
            // with totals 100 and 50.5 give Descuento 15 and Total 150.5 before formatting.
            descuento = NumericUtils.bgAdd(descuento, NumericUtils.safeBg(egreso.getDescuento()));
            total = NumericUtils.bgAdd(total, egreso.getTotal());
        }
        this.totalLabel.update(String.format("Subtotal=%s, Descuento=%s, Total=%s", FormatUtils.MillionFormatSixDigits.format(subtotal), FormatUtils.MillionFormatSixDigits.format(descuento), FormatUtils.MillionFormatSixDigits.format(total)));
    }

    final ComprobantesRecibidosPanel owner;
    final PojoTable table;
    final TableHeaderLabel totalLabel;
}
