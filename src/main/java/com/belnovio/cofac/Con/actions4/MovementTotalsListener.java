/*
 * Selection listener for the voucher-movements report. It sums the charge (cargo) and credit
 * (abono) amounts of the selected rows and writes both totals into a table header label, formatted
 * with FormatUtils.MillionFormatSixDigits.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoConsultaDto;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Listener que actuliza el label con los totales.
 */
 class MovementTotalsListener implements ListSelectionListener {
   final PolizaMovimientosReport owner;
   final TableHeaderLabel totalsLabel;

   MovementTotalsListener(PolizaMovimientosReport owner, TableHeaderLabel totalsLabel) {
     this.owner = owner;
     this.totalsLabel = totalsLabel;
   }

   @Override
   public void valueChanged(ListSelectionEvent event) {
     // Intermediate events are skipped while the selection is still being adjusted, so the sums
     // run once per completed change.
     if (event.getValueIsAdjusting()) {
       return;
     }
     List<PolizaMovimientoConsultaDto> selected = owner.getTable().getSelectedPojos();
     // Both totals start at zero, so an empty selection shows zero for each.
     BigDecimal cargo = NumericUtils.ZERO;
     BigDecimal abono = NumericUtils.ZERO;
     for (PolizaMovimientoConsultaDto dto : selected) {
       // For each row, the running total and the row's amount, wrapped in a one-element array, go
       // to CfdiReportUtils.sumAmounts, and the result becomes the new running total.
       cargo = CfdiReportUtils.sumAmounts(cargo, new BigDecimal[]{dto.getCargo()});
       abono = CfdiReportUtils.sumAmounts(abono, new BigDecimal[]{dto.getAbono()});
     }
     totalsLabel.update(String.format("Total Cargo=%s, Total Abono=%s", FormatUtils.MillionFormatSixDigits.format(cargo), FormatUtils.MillionFormatSixDigits.format(abono)));
   }
 }
