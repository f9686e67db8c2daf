/*
 * Selection listener that sums subtotal, discount and total over the selected EgresoDto rows each
 * time the selection settles. It shows the result in a table header label as a subtotal derived
 * from the first two sums, plus the total.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

@SuppressWarnings("all")
class SelectionTotalsListener implements ListSelectionListener {

    final PojoTable table;
    final TableHeaderLabel headerLabel;
    final ReceivedCfdis owner;
    
    SelectionTotalsListener(ReceivedCfdis outer, PojoTable table, TableHeaderLabel headerLabel) {
        this.owner = outer;
        this.table = table;
        this.headerLabel = headerLabel;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Intermediate events are skipped so the sums are rebuilt once per finished selection
        // change.
        if (e.getValueIsAdjusting()) {
            return;
        }
        List<EgresoDto> selection = this.table.getSelectedPojos();
        // With an empty selection all three sums stay at NumericUtils.ZERO, and the label is still
        // updated with those values.
        BigDecimal subtotal = NumericUtils.ZERO;
        BigDecimal descuento = NumericUtils.ZERO;
        BigDecimal total = NumericUtils.ZERO;
        for (EgresoDto l : selection) {
            subtotal = NumericUtils.bgAdd(subtotal, l.getSubtotal());
            // Only the discount is passed through safeBg before adding; subtotal and total go to
            // bgAdd as stored.
            descuento = NumericUtils.bgAdd(descuento, NumericUtils.safeBg(l.getDescuento()));
            total = NumericUtils.bgAdd(total, l.getTotal());
        }
        BigDecimal totalsub = NumericUtils.bgDel(subtotal, descuento);
        this.headerLabel.update(String.format("Subtotal=%s, Total=%s", FormatUtils.MillionFormatSixDigits.format(totalsub), FormatUtils.MillionFormatSixDigits.format(total)));
    }
}
