/*
 * Selection listener that shows, in a table header label, the sum of the totals of the quotation
 * items selected in the dialog's table.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.cofac.dto.empresa.cotizacion.PartidaCotizacionDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

@SuppressWarnings("unchecked")
class TotalSelectionListener implements ListSelectionListener {
  final TableHeaderLabel totalLabel;
  final CotizacionPartidasDialog grid;
    
  TotalSelectionListener(CotizacionPartidasDialog grid, TableHeaderLabel totalLabel) {
    this.grid = grid;
    this.totalLabel = totalLabel;
  }
  
  @Override
  public void valueChanged(ListSelectionEvent e) {
    // Skips intermediate events while a selection is still changing, so the sum is recomputed once
    // the selection settles.
    if(e.getValueIsAdjusting())
      return;
    List<PartidaCotizacionDto> selection = grid.table.getSelectedPojos();
    // Starts at zero, so an empty selection displays a zero total.
    BigDecimal total = NumericUtils.ZERO;
    for(PartidaCotizacionDto p : selection) {
      total = NumericUtils.bgAdd(total, p.getTotal());
    }
    // Formats the sum with FormatUtils.MillionFormat before updating the label.
    totalLabel.update(FormatUtils.MillionFormat.format(total));
  }
}
