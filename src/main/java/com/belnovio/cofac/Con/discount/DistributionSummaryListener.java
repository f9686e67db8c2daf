/*
 * Rebuilds a one-line tax summary whenever the selection in the owning dialog's impuestosTable
 * settles. It sums the ISR base, the general IVA and four net IVA bases over the selected
 * DistribucionImpuestos rows, then pushes the formatted text into a header label. No totals are
 * kept between events: each event starts from zero and rereads the table's current selection.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.cofac.dto.empresa.bancos.support.DistribucionImpuestos;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class DistributionSummaryListener implements ListSelectionListener {
   final TableHeaderLabel summaryLabel;
   final PagoMultipleDialog distributionPanel;

   DistributionSummaryListener(PagoMultipleDialog panel, TableHeaderLabel label) {
      this.distributionPanel = panel;
      this.summaryLabel = label;
   }

   @Override
   public void valueChanged(ListSelectionEvent e) {
      // Skips intermediate events while the user is still dragging the selection, so the sums are
      // rebuilt once per settled selection instead of once per row crossed.
      if (e.getValueIsAdjusting()) return;
      List<DistribucionImpuestos> list = distributionPanel.impuestosTable.getSelectedPojos();
      BigDecimal baseIsr = NumericUtils.ZERO;
      BigDecimal iva = NumericUtils.ZERO;

      BigDecimal baseIvaGral = NumericUtils.ZERO;
      BigDecimal baseIvaZfn = NumericUtils.ZERO;
      BigDecimal baseIvaCero = NumericUtils.ZERO;
      BigDecimal baseIvaExento = NumericUtils.ZERO;

      // With an empty selection the loop does nothing, and the label shows the zero starting
      // values.
      for (DistribucionImpuestos di : list) {
         baseIsr = NumericUtils.bgAdd(baseIsr, di.getBaseIsr());
         // Only the IVA getter is passed through safeBg before adding; the base getters go
         // straight to bgAdd.
         iva = NumericUtils.bgAdd(iva, NumericUtils.safeBg(di.getIvaGral()));

         baseIvaGral = NumericUtils.bgAdd(baseIvaGral, di.getBaseNetaIvaGral());
         baseIvaZfn = NumericUtils.bgAdd(baseIvaZfn, di.getBaseNetaIvaZfn());
         baseIvaCero = NumericUtils.bgAdd(baseIvaCero, di.getBaseNetaIvaCero());
         baseIvaExento = NumericUtils.bgAdd(baseIvaExento, di.getBaseNetaIvaExento());
      }

      // Example: two selected rows with ISR bases 100 and 50 produce B.ISR=150 in the label; every
      // value goes through the same six-decimal MillionFormatSixDigits format.
      String mensaje = String.format("B.ISR=%s, IVA=%s, B.IVA Gral=%s, B.IVA ZFN=%s, B" +
                    ".IVA Cero=%s," +
                    " B" +
                    ".IVA " +
                    "Exento=%s",
              FormatUtils.MillionFormatSixDigits.format(baseIsr),
              FormatUtils.MillionFormatSixDigits.format(iva),
              FormatUtils.MillionFormatSixDigits.format(baseIvaGral),
              FormatUtils.MillionFormatSixDigits.format(baseIvaZfn),
              FormatUtils.MillionFormatSixDigits.format(baseIvaCero),
              FormatUtils.MillionFormatSixDigits.format(baseIvaExento));

      summaryLabel.update(mensaje);

   }
}
