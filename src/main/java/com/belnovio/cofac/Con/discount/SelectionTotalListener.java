/*
 * Selection listener that writes, into a table header label, the sum of the importe values of the
 * rows currently selected in the owner's partidas table.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.cofac.dto.empresa.PartidaEgresoDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionTotalListener implements ListSelectionListener { final TableHeaderLabel label;
	final PagoMultipleDialog owner;

	SelectionTotalListener(PagoMultipleDialog owner, TableHeaderLabel label) {
		this.owner = owner;
		this.label = label;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Intermediate events during a drag are skipped, so the sum is computed once the selection
		// settles.
		if (e.getValueIsAdjusting())
			return;
		// show the total amount of the selected rows
		List selected = this.owner.partidasTable.getSelectedPojos();
		// Starting from zero, an empty selection shows a total of zero. For example, rows of
		// 100.50 and 20 add up to 120.50 before formatting.
		BigDecimal total = NumericUtils.ZERO;
		for (PartidaEgresoDto partida : (List<PartidaEgresoDto>) selected)
			total = NumericUtils.bgAdd(total, partida.getImporte(),
					new BigDecimal[0]);
		this.label.update(String.format("Importe=%s",
				new Object[] { FormatUtils.MillionFormatSixDigits.format(total) }));
	} }
