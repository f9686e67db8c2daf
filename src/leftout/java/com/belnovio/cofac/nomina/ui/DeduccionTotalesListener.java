package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.dto.empresa.nominas.support.DeduccionConsultaDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Keeps a table header label showing totals for the selected deduction rows. On each settled
 * selection change it sums gravado and exento amounts and shows both, plus their sum, in the
 * six-decimal million format.
 */
class DeduccionTotalesListener implements ListSelectionListener {
	DeduccionTotalesListener(final DeduccionConsultaPanel tabla,
			final TableHeaderLabel etiqueta) {
		super();
		this.tabla = tabla;
		this.etiqueta = etiqueta;
	}

	final DeduccionConsultaPanel tabla;
	final TableHeaderLabel etiqueta;

	@Override
	public void valueChanged(final ListSelectionEvent e) {
		// Intermediate events while the selection is still being dragged are skipped, so the sums
		// run once per final selection.
		if (e.getValueIsAdjusting()) {
			return;
		}
		final List selected = tabla.getTable().getSelectedPojos();
		// Both sums start at zero, so an empty selection shows three zero totals; selecting 100.50
		// gravado and 20 exento gives Total=120.50.
		BigDecimal g = NumericUtils.ZERO, e2 = NumericUtils.ZERO;
		for (final DeduccionConsultaDto d : (List<DeduccionConsultaDto>) selected) {
			g = NumericUtils.bgAdd(g, d.getImporteGravado());
			e2 = NumericUtils.bgAdd(e2, d.getImporteExento());
		}
		etiqueta.update(String.format("Gravado=%s, Exento=%s, Total=%s", FormatUtils.MillionFormatSixDigits.format(g),
				FormatUtils.MillionFormatSixDigits.format(e2),
				FormatUtils.MillionFormatSixDigits.format(NumericUtils.bgAdd(g, e2))));
	}
}
