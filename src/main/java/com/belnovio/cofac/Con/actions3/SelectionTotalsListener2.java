/*
 * Selection listener that sums the subtotal, discount and total of the rows selected in the
 * panel's table. It shows the three sums in the header label using the six-digit million format.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionTotalsListener2 implements ListSelectionListener {

    SelectionTotalsListener2(IngresosEmitidosPanel src, TableHeaderLabel label) {
        this.panel = src;
        this.totalsLabel = label;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Skips intermediate events while a selection change is still adjusting, so the totals are
        // recomputed once for the final selection.
        if (e.getValueIsAdjusting()) { return;}
        List pojos = panel.getTable().getSelectedPojos();
        var subtotal = NumericUtils.ZERO;
        var discount = NumericUtils.ZERO;
        var total = NumericUtils.ZERO;
        for (var pojo : (List<IngresoDto>) pojos) {
            subtotal = NumericUtils.bgAdd(subtotal, pojo.getSubtotal());
            // The discount is passed through safeBg before it is added, while the subtotal and
            // total are added as returned.
            discount = NumericUtils.bgAdd(discount, NumericUtils.safeBg(pojo.getDescuento()));
            total = NumericUtils.bgAdd(total, pojo.getTotal());
        }
        // An empty selection shows all three sums as formatted zero.
        this.totalsLabel.update(String.format("Subtotal=%s, Descuento=%s, Total=%s",
           FormatUtils.MillionFormatSixDigits.format(subtotal),
           FormatUtils.MillionFormatSixDigits.format(discount),
           FormatUtils.MillionFormatSixDigits.format(total)));
    }

    final TableHeaderLabel totalsLabel;
    final IngresosEmitidosPanel panel;

}
