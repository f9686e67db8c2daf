/*
 * Shows the summed importe of the rows selected in the RealizarCobroDialog's partidas table on a
 * header label, recalculated whenever the selection settles. An empty selection displays zero.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectedImporteTotalListener implements ListSelectionListener
{
   final TableHeaderLabel totalLabel;
   final RealizarCobroDialog tablaPartidas;

   SelectedImporteTotalListener (RealizarCobroDialog tablaPartidas, TableHeaderLabel totalLabel)
   {
      this.tablaPartidas = tablaPartidas;
      this.totalLabel = totalLabel;
   }

   @Override
   public void valueChanged (ListSelectionEvent e)
   {
      // Intermediate events are skipped while the selection is still being adjusted, so the total
      // is computed once per final selection.
      if (e.getValueIsAdjusting()) return;
      List<PartidaIngresoDto> selectedList = tablaPartidas.partidasTable.getSelectedPojos();
      BigDecimal itemTotal;
      BigDecimal total = NumericUtils.ZERO;
      for (PartidaIngresoDto item : selectedList)
      {
         itemTotal = item.getImporte();
         total = NumericUtils.bgAdd(total, itemTotal);
      }
      this.totalLabel.update(String.format("Importe=%s", FormatUtils.MillionFormatSixDigits.format(total)));
   }
}
