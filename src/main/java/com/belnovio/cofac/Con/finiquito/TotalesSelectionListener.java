/*
 * Sums the taxed and exempt amounts of the selected deduction rows and shows them, with their
 * total, in a table header label. It recomputes from the owner panel's table after each selection
 * change has settled.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.support.DeduccionConsultaDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TotalesSelectionListener implements ListSelectionListener {
    final TableHeaderLabel label;
    final DeduccionConsultaPanel owner;

    TotalesSelectionListener(DeduccionConsultaPanel owner, final TableHeaderLabel label) {
        this.owner = owner;
        this.label = label;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Skips intermediate events so the sums are built once per finished selection.
        if (e.getValueIsAdjusting()) {
            return;
        }
        final List pojos = owner.getTable().getSelectedPojos();
        // Both totals start at zero, so an empty selection shows zero in all three figures.
        BigDecimal importeGravado = NumericUtils.ZERO;
        BigDecimal importeExento = NumericUtils.ZERO;
        for (Iterator i = pojos.iterator(); i.hasNext(); ) {
            final DeduccionConsultaDto dto = (DeduccionConsultaDto) i.next();
            // Example: rows with gravado 100.50 and 20 and exento 5 and 0 accumulate to gravado
            // 120.50 and exento 5.
            importeGravado = NumericUtils.bgAdd(importeGravado, dto.getImporteGravado());
            importeExento = NumericUtils.bgAdd(importeExento, dto.getImporteExento());
        }
        // Total is the sum of the two running totals, so the example above shows a total of
        // 125.50. All three figures use the same six-digit million format.
        final String text = String.format("Gravado=%s, Exento=%s, Total=%s", FormatUtils.MillionFormatSixDigits.format(importeGravado), FormatUtils.MillionFormatSixDigits.format(importeExento), FormatUtils.MillionFormatSixDigits.format(NumericUtils.bgAdd(importeGravado, importeExento)));
        label.update(text);
    }
}
