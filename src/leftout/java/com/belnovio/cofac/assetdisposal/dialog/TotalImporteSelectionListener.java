/*
 * Whenever the selection in the owner's partidas table settles, sums the importe of the selected
 * CFDI line items. It writes the result into a table header label as "Importe=" followed by the
 * formatted total.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import com.belnovio.cofac.dto.empresa.support.CfdiPartidaDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TotalImporteSelectionListener implements ListSelectionListener {
  final TableHeaderLabel header;
  final PolizaViewDialog owner;
  TotalImporteSelectionListener(PolizaViewDialog owner,TableHeaderLabel header) {
    this.owner = owner;
    this.header = header;
  }
  @Override
  public void valueChanged(ListSelectionEvent evt) {
    if (evt.getValueIsAdjusting())
      return;
    List<CfdiPartidaDto> partidas = owner.partidasTable.getSelectedPojos();
    // The sum starts at zero, so an empty selection shows a zero total. For example, selecting
    // rows with importe 10.50 and 4.25 accumulates 14.75 through bgAdd.
    BigDecimal total = NumericUtils.ZERO;
    for(CfdiPartidaDto p : partidas)
      total = NumericUtils.bgAdd(total,p.getImporte());
    header.update(String.format("Importe=%s",FormatUtils.MillionFormatSixDigits.format(total)));
  }
}
