/*
 * Keeps a table header label showing totals for the rows selected in the dialog's impuestosTable.
 * After each finished selection change it adds up the ISR base, the general IVA and the four net
 * IVA bases of the selected DistribucionImpuestos. It then writes them as one line, each formatted
 * with six decimal places.
 */
package com.belnovio.cofac.cobro.ui;

import com.belnovio.cofac.dto.empresa.bancos.support.DistribucionImpuestos;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import static com.belnovio.common.util.NumericUtils.bgAdd;
import static com.belnovio.common.util.NumericUtils.safeBg;

class TaxTotalsListener implements ListSelectionListener {
    final TableHeaderLabel label;
    final CobroMultipleDialog dialog;

    TaxTotalsListener(CobroMultipleDialog dialog, TableHeaderLabel label) {
		this.dialog = dialog;
		this.label = label;
	}

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Skips intermediate events while a selection is still being dragged or extended, so the
        // totals are computed once per completed change.
        if (e.getValueIsAdjusting()) {
            return;
        }
        List<DistribucionImpuestos> selection = dialog. impuestosTable.getSelectedPojos();
        BigDecimal baseIsr = NumericUtils.ZERO;
        BigDecimal ivaGral = NumericUtils.ZERO;
        BigDecimal baseNetaIvaGral = NumericUtils.ZERO;
        BigDecimal baseNetaIvaZfn = NumericUtils.ZERO;
        BigDecimal baseNetaIvaCero = NumericUtils.ZERO;
        BigDecimal baseNetaIvaExento = NumericUtils.ZERO;

        // An empty selection leaves all six sums at zero. Only ivaGral goes through safeBg before
        // adding; the other values are passed to bgAdd as returned. For example, rows with baseIsr
        // 100 and 250 give a B.ISR total of 350.
        for (DistribucionImpuestos cuenta : selection) {
            baseIsr = bgAdd(baseIsr, cuenta.getBaseIsr());
            ivaGral = bgAdd(ivaGral, safeBg(cuenta.getIvaGral()));
            baseNetaIvaGral = bgAdd(baseNetaIvaGral, cuenta.getBaseNetaIvaGral());
            baseNetaIvaZfn = bgAdd(baseNetaIvaZfn, cuenta.getBaseNetaIvaZfn());
            baseNetaIvaCero = bgAdd(baseNetaIvaCero, cuenta.getBaseNetaIvaCero());
            baseNetaIvaExento = bgAdd(baseNetaIvaExento, cuenta.getBaseNetaIvaExento());
        }
        String html = String.format("B.ISR=%s, IVA=%s, B.IVA Gral=%s, B.IVA ZFN=%s, B.IVA Cero=%s, B.IVA Exento=%s",
                FormatUtils.MillionFormatSixDigits.format(baseIsr),
                FormatUtils.MillionFormatSixDigits.format(ivaGral),
                FormatUtils.MillionFormatSixDigits.format(baseNetaIvaGral),
                FormatUtils.MillionFormatSixDigits.format(baseNetaIvaZfn),
                FormatUtils.MillionFormatSixDigits.format(baseNetaIvaCero),
                FormatUtils.MillionFormatSixDigits.format(baseNetaIvaExento)
        );
        // The text is plain comma-separated pairs and replaces the label's previous content on
        // each update.
        label.update(html);
    }
}
