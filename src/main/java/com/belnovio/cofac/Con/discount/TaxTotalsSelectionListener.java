/*
 * Adds up six tax figures over the rows selected in the parent dialog's impuestosTable and writes
 * them into the header label as one line. It does nothing while the selection is still adjusting,
 * so a drag across rows updates the label only once at the end.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.cofac.dto.empresa.bancos.support.DistribucionImpuestos;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TaxTotalsSelectionListener implements ListSelectionListener {

	final TableHeaderLabel headerLabel;
	final RealizarCobroDialog parent;
	
	TaxTotalsSelectionListener(RealizarCobroDialog parent, TableHeaderLabel headerLabel) {
		this.parent = parent;
		this.headerLabel = headerLabel;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (e.getValueIsAdjusting()) {
			return;
		}
		// An empty selection leaves all six sums at zero, so the label shows six zero values.
		List<DistribucionImpuestos> impuestos = parent.impuestosTable.getSelectedPojos();
		
		BigDecimal sumBaseIsr = NumericUtils.ZERO;
		BigDecimal sumIvaGral = NumericUtils.ZERO;
		BigDecimal sumBaseNetaIvaGral = NumericUtils.ZERO;
		BigDecimal sumBaseNetaIvaZfn = NumericUtils.ZERO;
		BigDecimal sumBaseNetaIvaCero = NumericUtils.ZERO;
		BigDecimal sumBaseNetaIvaExento = NumericUtils.ZERO;
		for (DistribucionImpuestos impuesto : impuestos) {
			sumBaseIsr = NumericUtils.bgAdd(sumBaseIsr, impuesto.getBaseIsr());
			// Only the IVA amount goes through safeBg before being added; the other five values
			// are passed to bgAdd as returned.
			sumIvaGral = NumericUtils.bgAdd(sumIvaGral, NumericUtils.safeBg(impuesto.getIvaGral()));
			sumBaseNetaIvaGral = NumericUtils.bgAdd(sumBaseNetaIvaGral, impuesto.getBaseNetaIvaGral());
			sumBaseNetaIvaZfn = NumericUtils.bgAdd(sumBaseNetaIvaZfn, impuesto.getBaseNetaIvaZfn());
			sumBaseNetaIvaCero = NumericUtils.bgAdd(sumBaseNetaIvaCero, impuesto.getBaseNetaIvaCero());
			sumBaseNetaIvaExento = NumericUtils.bgAdd(sumBaseNetaIvaExento, impuesto.getBaseNetaIvaExento());
		}
		// Each sum uses the six-digit million format. For example, two selected rows with ISR
		// bases 100 and 250 show B.ISR as 350 in that format.
		headerLabel.update(String.format(
				"B.ISR=%s, IVA=%s, B.IVA Gral=%s, B.IVA ZFN=%s, B.IVA Cero=%s, B.IVA Exento=%s",
				FormatUtils.MillionFormatSixDigits.format(sumBaseIsr),
				FormatUtils.MillionFormatSixDigits.format(sumIvaGral),
				FormatUtils.MillionFormatSixDigits.format(sumBaseNetaIvaGral),
				FormatUtils.MillionFormatSixDigits.format(sumBaseNetaIvaZfn),
				FormatUtils.MillionFormatSixDigits.format(sumBaseNetaIvaCero),
				FormatUtils.MillionFormatSixDigits.format(sumBaseNetaIvaExento)));
	}

}
