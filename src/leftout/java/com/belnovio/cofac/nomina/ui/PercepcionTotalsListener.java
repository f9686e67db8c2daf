/*
 * Keeps the table's "Totales" header label in step with the selected rows. It sums their taxed and
 * exempt amounts separately and shows both sums plus their combined total.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.dto.empresa.nominas.support.PercepcionConsultaDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class PercepcionTotalsListener implements ListSelectionListener {
	final TableHeaderLabel totalLabel;
	final PercepcionConsultaPanel panel;
	PercepcionTotalsListener(PercepcionConsultaPanel parent, TableHeaderLabel headerLabel) {
		panel = parent;
		totalLabel = headerLabel;
	}
	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Intermediate events during a drag are skipped, so the sums are rebuilt only once the
		// selection settles.
		if(e.getValueIsAdjusting()) {
			return;
		}
		List selected = panel.getTable().getSelectedPojos();
		// With no rows selected the loop does nothing and all three figures stay at zero.
		BigDecimal totalGravado = NumericUtils.ZERO;
		BigDecimal totalExento = NumericUtils.ZERO;
		for(Iterator I = selected.iterator(); I.hasNext();) {
			PercepcionConsultaDto pojo = (PercepcionConsultaDto)I.next();
			// Example: selected rows with gravado/exento of 100/20 and 50/0 give Gravado=150,
			// Exento=20 and Total=170, each printed with the six-digit million format.
			totalGravado = NumericUtils.bgAdd(totalGravado, pojo.getImporteGravado());
			totalExento = NumericUtils.bgAdd(totalExento, pojo.getImporteExento());
		}
		totalLabel.update(String.format("Gravado=%s, Exento=%s, Total=%s",
		FormatUtils.MillionFormatSixDigits.format(totalGravado),
		FormatUtils.MillionFormatSixDigits.format(totalExento),
		FormatUtils.MillionFormatSixDigits.format(NumericUtils.bgAdd(totalGravado, totalExento))));
	}
}
