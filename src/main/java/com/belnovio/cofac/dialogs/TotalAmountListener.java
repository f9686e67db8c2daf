/*
 * Keeps a header label showing the sum of importe over the rows currently selected in the owning
 * PartidasDialog table. The sum is recomputed from scratch on each finished selection change and
 * formatted with MillionFormat.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.cofac.dto.empresa.PartidaEgresoDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TotalAmountListener implements ListSelectionListener {

    final TableHeaderLabel totalLabel;
    final PartidasDialog owner;

    TotalAmountListener(PartidasDialog view, TableHeaderLabel label) {
        this.owner = view;
        this.totalLabel = label;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Intermediate events during a drag are skipped, so the total is summed once per change.
        if (e.getValueIsAdjusting()) {
            return;
        }
        List<PartidaEgresoDto> selected = owner.partidasTable.getSelectedPojos();
        // Starting at zero means an empty selection shows a zero total; bgAdd accumulates each
        // selected row's importe.
        BigDecimal total = NumericUtils.ZERO;
        for (PartidaEgresoDto p : selected) {
            total = NumericUtils.bgAdd(total, p.getImporte());
        }
        totalLabel.update(FormatUtils.MillionFormat.format(total));
    }
}
