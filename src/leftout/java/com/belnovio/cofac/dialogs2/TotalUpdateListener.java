/*
 * Keeps a table-header label showing the sum of the total column over every selected row of the
 * owner's partidasTable, formatted with MillionFormat. The sum is rebuilt from scratch on each
 * finished selection change. Events whose value is still adjusting are skipped, so dragging a
 * selection does not recompute at every intermediate step. An empty selection leaves the
 * accumulator at ZERO and shows zero formatted.
 */
package com.belnovio.cofac.dialogs2;

import com.belnovio.cofac.dto.empresa.cotizacion.PartidaCotizacionDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TotalUpdateListener implements ListSelectionListener {
  final TableHeaderLabel label;
  final PartidasCotizacionDialog owner;

  TotalUpdateListener(PartidasCotizacionDialog owner, TableHeaderLabel label) {
    this.owner = owner;
    this.label = label;
  }

  @Override
  public void valueChanged(ListSelectionEvent e) {
    if (e.getValueIsAdjusting()) {
      return;
    }
    List<PartidaCotizacionDto> selected = owner.partidasTable.getSelectedPojos();
    BigDecimal acc = NumericUtils.ZERO;
    for (PartidaCotizacionDto one : selected) {
      acc = NumericUtils.bgAdd(acc, one.getTotal());
    }
    label.update(FormatUtils.MillionFormat.format(acc));
  }
}
