/*
 * Shows the cargo and abono totals of the movements selected in the poliza detail table in a
 * header label, each time the selection settles.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TotalesSelectionListener implements ListSelectionListener {

    final PolizaDetailPanel movimientosPanel;
    final TableHeaderLabel totalesLabel;

    TotalesSelectionListener(PolizaDetailPanel movimientosPanel, TableHeaderLabel totalesLabel) {
        this.movimientosPanel = movimientosPanel;
        this.totalesLabel = totalesLabel;
    }

    @Override
    public void valueChanged(ListSelectionEvent event) {
        if (event.getValueIsAdjusting()) {
            return;
        }
        // Starting from zero makes an empty selection show both totals as zero.
        BigDecimal totalcargo = NumericUtils.ZERO;
        BigDecimal totalabono = NumericUtils.ZERO;
        for (PolizaMovimientoDto movimiento : movimientosPanel.movimientosTable.getSelectedPojos()) {
            // Two selected rows with cargos 100 and 50 sum to 150. The sums go through
            // CfdiReportUtils.sumAmounts, not BigDecimal.add.
            totalcargo = CfdiReportUtils.sumAmounts(totalcargo, movimiento.getCargo());
            totalabono = CfdiReportUtils.sumAmounts(totalabono, movimiento.getAbono());
        }
        // Both totals use the same six-digit million format.
        totalesLabel.update(String.format("Cargos=%s, Abonos=%s", FormatUtils.MillionFormatSixDigits.format(totalcargo),
                FormatUtils.MillionFormatSixDigits.format(totalabono)));
    }

}
