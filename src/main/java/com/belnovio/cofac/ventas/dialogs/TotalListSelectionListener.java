/*
 * Keeps a table header label showing the sum of getTotal over the selected product-sale rows,
 * recomputed when a selection change finishes.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TotalListSelectionListener implements ListSelectionListener {

    final PojoTable<ProductoVentaDto> table;
    final TableHeaderLabel label;

    TotalListSelectionListener(PaymentsPanel pt, PojoTable<ProductoVentaDto> table, TableHeaderLabel label) {
        this.table = table;
        this.label = label;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Events fired while the selection is still adjusting are skipped, so the sum is computed
        // once per completed change.
        if (e.getValueIsAdjusting()) {
            return;
        }
        // Sums with CfdiReportUtils.sumAmounts rather than BigDecimal.add, starting from
        // NumericUtils.ZERO; an empty selection shows that zero.
        BigDecimal total =
                table.getSelectedPojos().stream().map(dto -> dto.getTotal())
                        .reduce(NumericUtils.ZERO, (b1, b2) -> {
                            // Two selected rows with totals 10 and 5.25 reduce as
                            // sumAmounts(sumAmounts(ZERO, 10), 5.25).
                            return CfdiReportUtils.sumAmounts(b1, b2);
                        });
        // The formatted sum is passed straight to the label.
        label.update(FormatUtils.MillionFormatSixDigits.format(total));
    }
}
