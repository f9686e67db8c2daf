/*
 * Shows the sum of the amounts of the selected payment rows in a header label. The sum is
 * recomputed from scratch each time the selection settles.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionTotalListener implements ListSelectionListener {

	final TableHeaderLabel label;
	final CobroRealizadoEditor owner;

	SelectionTotalListener(CobroRealizadoEditor owner, TableHeaderLabel label) {
		this.owner = owner;
		this.label = label;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (e.getValueIsAdjusting()) return;
		final List<CobroRealizadoDto> list = (List<CobroRealizadoDto>) (List) owner.getTable().getSelectedPojos();
		// Starting from zero means an empty selection shows a formatted zero. bgAdd accumulates
		// each amount, so 100.50 and 20 give 120.50 before formatting with six digits.
		BigDecimal TOTAL = NumericUtils.ZERO;
		for (final CobroRealizadoDto cobro : list) {
			TOTAL = NumericUtils.bgAdd(TOTAL, cobro.getMonto());
		}
		label.update(FormatUtils.MillionFormatSixDigits.format(TOTAL));
	}
}
