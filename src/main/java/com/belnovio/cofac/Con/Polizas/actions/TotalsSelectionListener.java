/*
 * Each time the selection of the owner's movement table settles, sums the cargo and abono of the
 * selected rows. It writes both totals to a header label in the six-digit million format.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TotalsSelectionListener implements ListSelectionListener {
    final TableHeaderLabel totalsLabel;

    final PolizaFormPanel owner;

    TotalsSelectionListener(PolizaFormPanel owner, TableHeaderLabel totalsLabel) {
        this.owner = owner;
        this.totalsLabel = totalsLabel;
    }

    public void valueChanged(ListSelectionEvent e) {
        // Events fired while the selection is still adjusting are skipped, so the totals are
        // computed once for the final selection.
        if (e.getValueIsAdjusting()) return;
        BigDecimal totalCargos = NumericUtils.ZERO;
        BigDecimal totalAbonos = NumericUtils.ZERO;

        // The raw double cast treats the selected pojos as movements. An empty selection shows
        // both totals as zero.
        for (PolizaMovimientoDto gpo : (List<PolizaMovimientoDto>) (List) owner.movimientosTable.getSelectedPojos()) {
            totalCargos = CfdiReportUtils.sumAmounts(totalCargos, gpo.getCargo());
            totalAbonos = CfdiReportUtils.sumAmounts(totalAbonos, gpo.getAbono());
        }

        totalsLabel.update(String.format("Cargos=%s, Abonos=%s", FormatUtils.MillionFormatSixDigits.format(totalCargos), FormatUtils.MillionFormatSixDigits.format(totalAbonos)));
    }
}
