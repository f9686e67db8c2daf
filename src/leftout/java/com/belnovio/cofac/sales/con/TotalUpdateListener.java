/*
 * Selection listener that writes the summed totals of the currently selected sales into a table
 * header label.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TotalUpdateListener
        implements ListSelectionListener {

    final TableHeaderLabel totalLabel;

    TotalUpdateListener(final VentaTicketPanel panel, TableHeaderLabel label) {
        this.panel = panel;
        this.totalLabel = label;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Events sent while the selection is still adjusting are skipped, so the sum is computed
        // once per settled selection.
        if (e.getValueIsAdjusting()) return;
        // An empty selection reduces to NumericUtils.ZERO; totals 10 and 5.5 are added with bgAdd
        // to 15.5 before formatting.
        List<VentaDto> ventas = panel.getTable().getSelectedPojos();
        // Shows the sum of the totals of the selected sales
        totalLabel.update(String.format(FormatUtils.MillionFormatSixDigits
                .format(ventas.stream()
                        .map(f -> f.getTotal())
                        .reduce(NumericUtils.ZERO, (a1, a2) -> NumericUtils.bgAdd(a1, a2))
                )
        ));
    }

    final VentaTicketPanel panel;
}
