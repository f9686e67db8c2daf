/*
 * Keeps a header label showing the totals of the selected percepción rows. On each settled
 * selection change it adds up the taxed and exempt amounts of every selected row and writes both
 * sums plus their total.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.support.PercepcionConsultaDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TotalesPercepcionListener implements ListSelectionListener {
    final TableHeaderLabel label;
    final PercepcionConsultaPanel controller;

    TotalesPercepcionListener(PercepcionConsultaPanel controller, TableHeaderLabel label) {
        this.controller = controller;
        this.label = label;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Skipping adjusting events avoids recomputing the sums at every step of a drag.
        if (e.getValueIsAdjusting()) {
            return;
        }

        List l = controller.getTable().getSelectedPojos();

        // Both sums start at zero, so an empty selection shows all three figures as zero.
        BigDecimal sumaGravado = NumericUtils.ZERO;
        BigDecimal sumaExento = NumericUtils.ZERO;

        for (Iterator i = l.iterator(); i.hasNext(); ) {
            PercepcionConsultaDto p = (PercepcionConsultaDto) i.next();
            sumaGravado = NumericUtils.bgAdd(sumaGravado, p.getImporteGravado());
            sumaExento = NumericUtils.bgAdd(sumaExento, p.getImporteExento());
        }

        // For selected rows with 100 taxed and 20 exempt, and 50 taxed and 0 exempt, the label
        // gets 150, 20 and 170, each formatted with the six-digit million format.
        label.update(String.format("Gravado=%s, Exento=%s, Total=%s",
                FormatUtils.MillionFormatSixDigits.format(sumaGravado),
                FormatUtils.MillionFormatSixDigits.format(sumaExento),
                FormatUtils.MillionFormatSixDigits.format(NumericUtils.bgAdd(sumaGravado, sumaExento))));
    }
}
