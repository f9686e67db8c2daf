/*
 * Recomputes four totals over the rows currently selected in the table whenever the selection
 * settles: operation, taxed, exempt and withheld. It then writes them into the header label as a
 * single formatted string.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.cfdi.retencionpago.RetencionPagoRecibidoDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionTotalsListener implements ListSelectionListener {
   final PojoTable table;
   final TableHeaderLabel totalLabel;
   final  RetencionPagoRecibidaView owner;

   SelectionTotalsListener(RetencionPagoRecibidaView owner, PojoTable table, TableHeaderLabel totalLabel) {
      this.owner =owner;
      this.table=table;
      this.totalLabel = totalLabel;
   }

   @Override
   public void valueChanged(ListSelectionEvent event) {
      // Events fired while the selection is still changing are skipped, so the sums run once per
      // finished change.
      if (event.getValueIsAdjusting()) {
         return;
      }
      List<RetencionPagoRecibidoDto> selectedPojos = (List<RetencionPagoRecibidoDto>) table.getSelectedPojos();
      // Starting from zero means an empty selection shows all four totals as zero.
      BigDecimal selectedTotalOperacion = NumericUtils.ZERO;
      BigDecimal selectedTotalGravado = NumericUtils.ZERO;
      BigDecimal selectedTotalExento = NumericUtils.ZERO;
      BigDecimal selectedTotalRetenidos = NumericUtils.ZERO;
      // Each total is accumulated through CfdiReportUtils.sumAmounts. For example, two selected
      // rows with totalOperacion 100 and 50.5 give 150.5 for Operación.
      for (RetencionPagoRecibidoDto retencionPagoRecibidoDto : selectedPojos) {
         selectedTotalOperacion = CfdiReportUtils.sumAmounts(selectedTotalOperacion, retencionPagoRecibidoDto.getTotalOperacion());
         selectedTotalGravado = CfdiReportUtils.sumAmounts(selectedTotalGravado, retencionPagoRecibidoDto.getTotalGravado());
         selectedTotalExento = CfdiReportUtils.sumAmounts(selectedTotalExento, retencionPagoRecibidoDto.getTotalExento());
         selectedTotalRetenidos = CfdiReportUtils.sumAmounts(selectedTotalRetenidos, retencionPagoRecibidoDto.getTotalRetenido());
      }
      // All four values go through the same formatter, so they share one number format in the
      // label.
      totalLabel.update(String.format("Operación=%s, Gravado=%s, Exento=%s, Retenido=%s",
         FormatUtils.MillionFormatSixDigits.format(selectedTotalOperacion),
         FormatUtils.MillionFormatSixDigits.format(selectedTotalGravado),
         FormatUtils.MillionFormatSixDigits.format(selectedTotalExento),
         FormatUtils.MillionFormatSixDigits.format(selectedTotalRetenidos)));
   }
}
