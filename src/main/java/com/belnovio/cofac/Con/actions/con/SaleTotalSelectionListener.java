package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Listener que se activa al cambiar la selección de la tabla y
 * va sumando los totales de cada renglón para mostrarlo en una etiqueta.
 */
class SaleTotalSelectionListener implements ListSelectionListener {
  final TableHeaderLabel totalLabel;
  final TicketSalesPanel owner;

  SaleTotalSelectionListener(TicketSalesPanel owner, TableHeaderLabel totalLabel) {
    this.owner = owner;
    this.totalLabel = totalLabel;
  }

  @Override
  public void valueChanged(ListSelectionEvent e) {
    // Skips intermediate events while the selection is still changing, so the sum is computed once
    // per selection change.
    if (!e.getValueIsAdjusting()) { //Ok, procesar
      List<VentaDto> ordenes = owner.getTable().getSelectedPojos();
      // An empty selection shows zero.
      BigDecimal total = NumericUtils.ZERO;
      for (VentaDto o : ordenes) {
        // For example, selected totals of 100.50 and 20.25 show 120.75.
        total = NumericUtils.bgAdd(total, o.getTotal());
      }
      totalLabel.update(String.format(FormatUtils.MillionFormatSixDigits.format(total)));
    }
  }
}
