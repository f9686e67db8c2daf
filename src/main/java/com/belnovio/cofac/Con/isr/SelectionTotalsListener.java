/*
 * Keeps a header label showing the totals of the rows selected in a PojoTable of annual retention
 * records. On each settled selection change it adds up the importe and retención values of every
 * selected row and writes both totals, formatted without decimals, into the label.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoAnualRetencionDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionTotalsListener implements ListSelectionListener {

	final PojoTable table;
	final TableHeaderLabel label;
	final ResicoPfAnnualPanel owner;

	SelectionTotalsListener(final ResicoPfAnnualPanel owner, final PojoTable table, final TableHeaderLabel label) {
		this.owner = owner;
		this.table = table;
		this.label = label;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Events fired mid-gesture are skipped, so the totals are computed once per finished
		// selection.
		if (e.getValueIsAdjusting()) {
			return;
		}

		List<CalculoDirectoAnualRetencionDto> selectedPojos = (List<CalculoDirectoAnualRetencionDto>) table
				.getSelectedPojos();

		// An empty selection leaves both totals at zero. E.g. importes 1000 and 250 with
		// retenciones 100 and 25 give totals 1250 and 125 before formatting.
		BigDecimal totalImporte = NumericUtils.ZERO;
		BigDecimal totalRetencion = NumericUtils.ZERO;

		for (CalculoDirectoAnualRetencionDto dto : selectedPojos) {
			totalImporte = NumericUtils.bgAdd(totalImporte, dto.getImporte());
			totalRetencion = NumericUtils.bgAdd(totalRetencion, dto.getRetencion());
		}

		// The label text is replaced on each event, so it always reflects the latest finished
		// selection.
		label.update(String.format("Importe=%s, Retención=%s", FormatUtils.MillionNoDecimalsFormat.format(totalImporte),
				FormatUtils.MillionNoDecimalsFormat.format(totalRetencion)));

	}

}
