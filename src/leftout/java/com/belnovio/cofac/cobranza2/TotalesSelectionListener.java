/*
 * Shows the sum of the monto of the panel's selected CobroRealizadoDto rows in a table header
 * label. The sum is recomputed once each selection change settles and is formatted with
 * FormatUtils.MillionFormatSixDigits.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TotalesSelectionListener implements ListSelectionListener {

	TotalesSelectionListener(CobroPanel panel, TableHeaderLabel label) {
		this.panel = panel;
		this.label = label;
	}

	final CobroPanel panel;
	final TableHeaderLabel label;

	@Override
	public void valueChanged(ListSelectionEvent lse) {
		if (lse.getValueIsAdjusting()) {
			return;
		}

		List<CobroRealizadoDto> seleccionados = panel.getTable().getSelectedPojos();
		// The sum starts at zero, so an empty selection shows a formatted zero. For example,
		// selected montos of 100.50 and 200 give 300.50 before formatting.
		BigDecimal proyectado = NumericUtils.ZERO;
		for (CobroRealizadoDto reg : seleccionados) {
			proyectado = NumericUtils.bgAdd(proyectado, reg.getMonto());
		}

		label.update(FormatUtils.MillionFormatSixDigits.format(proyectado));
	}

}
