/*
 * Selection listener that shows the sum of the selected sales' totals in a table header label.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SaleTotalSelectionListener2 implements ListSelectionListener {
    final TableHeaderLabel label;
    final RemisionTicketReport owner;

    SaleTotalSelectionListener2(RemisionTicketReport owner, TableHeaderLabel label) {
        this.owner = owner;
        this.label = label;
    }

    @Override
    public void valueChanged(ListSelectionEvent event) {
        // Events fired while the selection is still adjusting are ignored, so the total is
        // computed once per finished change.
        if (event.getValueIsAdjusting()) {
            return;
        }
        final List<VentaDto> selectedPojos = (List<VentaDto>) (List) owner.getTable().getSelectedPojos();
        BigDecimal total = NumericUtils.ZERO;
        // Totals are added with BigDecimal arithmetic starting from zero. Selected totals of 10.50
        // and 2.25 give 12.75, and an empty selection shows zero.
        for (VentaDto selectedPojo : selectedPojos) {
            total = NumericUtils.bgAdd(total, selectedPojo.getTotal());
        }
        // The sum is formatted with the shared six-digit million format before the label is
        // updated.
        label.update(String.format(FormatUtils.MillionFormatSixDigits.format(total)));
    }
}
