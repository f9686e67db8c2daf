/*
 * Selection listener on CobroMultipleDialog's line-item table that writes the total importe of the
 * selected rows into a header label.
 */
package com.belnovio.cofac.cobro.ui;

import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Calcula el total de importe de las partidas seleccionadas
 *
 */
class ImporteSumListener implements ListSelectionListener {

  final TableHeaderLabel headerLabel;
  final CobroMultipleDialog dialog;

  ImporteSumListener(CobroMultipleDialog dialog, TableHeaderLabel headerLabel) {
    this.dialog = dialog;
    this.headerLabel = headerLabel;
  }

  @Override
  public void valueChanged(ListSelectionEvent event) {
    // Events fired mid-drag are skipped, so the total is computed once per finished selection.
    if (event.getValueIsAdjusting()) {
      return;
    }
    List<PartidaIngresoDto> partidas = dialog.partidasTable.getSelectedPojos();
    BigDecimal total = NumericUtils.ZERO;
    for (PartidaIngresoDto partida : partidas) {
      total = NumericUtils.bgAdd(total, partida.getImporte());
    }
    // The label shows "Importe=" followed by the total in six-decimal format. An empty selection
    // leaves the sum at NumericUtils.ZERO.
    headerLabel.update(String.format(
        "Importe=%s", FormatUtils.MillionFormatSixDigits.format(total)));
  }
}
