/*
 * Keeps a table header label showing the sum of getTotal over the selected VentaDto rows,
 * recalculated each time the selection settles.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionTotalListener implements ListSelectionListener {

	final TableHeaderLabel label;
	final RemisionTicketsPanel panel;

	SelectionTotalListener(RemisionTicketsPanel panel, TableHeaderLabel label) {
		this.panel = panel;
		this.label = label;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Adjusting events fire while a selection is still changing, so skipping them computes the
		// sum once per finished selection.
		if (e.getValueIsAdjusting()) {
			return;
		}
		final List selectedPojos = this.panel.getTable().getSelectedPojos();
		// With an empty selection the label shows zero. Rows totalling 100 and 50.5 give 150.5
		// before formatting.
		BigDecimal total = NumericUtils.ZERO;
		for (Iterator it = selectedPojos.iterator(); it.hasNext();) {
			final VentaDto dto = (VentaDto) it.next();
			total = NumericUtils.bgAdd(total, dto.getTotal());
		}
		this.label.update(String.format(FormatUtils.MillionFormatSixDigits.format(total)));
	}

}
