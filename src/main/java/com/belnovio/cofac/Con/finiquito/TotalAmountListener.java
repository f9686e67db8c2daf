/*
 * Selection listener that sums the amounts of the selected savings movements and writes the total
 * into a table header label.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.MovimientoNominaDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TotalAmountListener implements ListSelectionListener {
	final TableHeaderLabel label;
	final SavingsMovementReport panel;

	TotalAmountListener(final SavingsMovementReport panel, final TableHeaderLabel label) {
		this.panel = panel;
		this.label = label;
	}

	@Override
	public void valueChanged(final ListSelectionEvent evt) {
		// Intermediate events during a selection drag are skipped, so the sum is computed once per
		// settled selection.
		if (evt.getValueIsAdjusting()) {
			return;
		}

		final List dtos = this.panel.getTable().getSelectedPojos();
		// The sum starts at zero, so an empty selection shows the formatted zero amount.
		BigDecimal m = NumericUtils.ZERO;
		for (final Iterator it = dtos.iterator(); it.hasNext();) {
			final MovimientoNominaDto dto = (MovimientoNominaDto) it.next();
			// Each movement's first amount is added to the running total: rows of 100.50 and 20
			// give 120.50.
			m = NumericUtils.bgAdd(m, dto.getMontoUno());
		}

		// The label text is "Monto=" followed by the total in FormatUtils.MillionFormatSixDigits
		// format.
		this.label.update(String.format("Monto=%s", FormatUtils.MillionFormatSixDigits.format(m)));
	}
}
