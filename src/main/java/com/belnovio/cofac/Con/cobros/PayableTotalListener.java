/*
 * Shows, in a table header label, the sum of getTotal over the selected payable accounts, and
 * refreshes it only when the selection settles.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class PayableTotalListener implements ListSelectionListener {
    final TableHeaderLabel totalLabel;
    final PayableAccountsPanel owner;

    PayableTotalListener(final PayableAccountsPanel owner, TableHeaderLabel totalLabel) {
        this.owner = owner;
        this.totalLabel = totalLabel;
    }

    public void valueChanged(ListSelectionEvent e) {
        if (e.getValueIsAdjusting()) {
            return;
        }
        List<CuentaPorPagarDto> selection = owner.getTable().getSelectedPojos();
        // The sum starts from zero, so an empty selection shows a formatted zero; for example,
        // selected totals 100.50 and 20.25 accumulate to 120.75 before formatting with
        // MillionFormatSixDigits.
        BigDecimal saldo = NumericUtils.ZERO;
        for (CuentaPorPagarDto each : selection) {
            saldo = NumericUtils.bgAdd(saldo, each.getTotal());
        }
        totalLabel.update(FormatUtils.MillionFormatSixDigits.format(saldo));
    }
}
