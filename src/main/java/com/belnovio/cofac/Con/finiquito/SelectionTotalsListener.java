/*
 * Selection listener that sums the employee amount (montoUno) and the company amount (montoDos)
 * over the selected savings-fund movements. It writes both sums and their total to a table header
 * label.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.MovimientoNominaDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionTotalsListener implements ListSelectionListener {
  final TableHeaderLabel totalsLabel;
  final SavingsFundMovementsPanel controller;

  SelectionTotalsListener(SavingsFundMovementsPanel controller, TableHeaderLabel totalsLabel) {
    this.controller = controller;
    this.totalsLabel = totalsLabel;
  }

  @Override
  public void valueChanged(ListSelectionEvent e) {
    // Waits for the selection to settle, so the totals are recomputed once per change.
    if (e.getValueIsAdjusting()) return;
    List<MovimientoNominaDto> selected = controller.getTable().getSelectedPojos();
    // Both sums start at zero, so an empty selection shows three formatted zero totals.
    BigDecimal montoUno = NumericUtils.ZERO, montoDos = NumericUtils.ZERO;
    for (MovimientoNominaDto dto : selected) {
      // NumericUtils.bgAdd accumulates the BigDecimal amounts; rows (100, 50) and (20, 10) give
      // 120 for the employee, 60 for the company and 180 in total.
      montoUno = NumericUtils.bgAdd(montoUno, dto.getMontoUno());
      montoDos = NumericUtils.bgAdd(montoDos, dto.getMontoDos());
    }
    totalsLabel.update(String.format("Monto Empleado=%s, Monto Empresa=%s, Total=%s",
        FormatUtils.MillionFormatSixDigits.format(montoUno),
        FormatUtils.MillionFormatSixDigits.format(montoDos),
        FormatUtils.MillionFormatSixDigits.format(NumericUtils.bgAdd(montoUno, montoDos))));

  }

}
