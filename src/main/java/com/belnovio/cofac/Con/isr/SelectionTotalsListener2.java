/*
 * Keeps a header label in step with the payment rows selected in a PojoTable. On each completed
 * selection change it sums two amounts over the selected payments. It then writes both subtotals
 * and their combined total into the label.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionTotalsListener2 implements ListSelectionListener {
    final PojoTable table;
    final TableHeaderLabel totalLabel;
    final AnnualTaxPanel panel2;

    SelectionTotalsListener2(AnnualTaxPanel panel, PojoTable table, TableHeaderLabel totalLabel) {
        this.panel2 = panel;
        this.table = table;
        this.totalLabel = totalLabel;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Skips the intermediate events fired while a selection is still being dragged, so the
        // sums run once per final selection.
        if(e.getValueIsAdjusting()){
            return;
        }
        List<PagoRealizadoDto> selection = this.table.getSelectedPojos();

        BigDecimal deducible = NumericUtils.ZERO;
        BigDecimal noDeducible = NumericUtils.ZERO;

        // getMonto accumulates into the deducible subtotal and getMontoMxn into the other one; an
        // empty selection leaves both at zero, so the label shows zeros.
        for(PagoRealizadoDto pagoEr : selection){
            deducible = NumericUtils.bgAdd(deducible,pagoEr.getMonto());
            noDeducible = NumericUtils.bgAdd(noDeducible,pagoEr.getMontoMxn());
        }

        // Example: two payments with getMonto 100 and 50 and getMontoMxn 10 and 0 give subtotals
        // 150 and 10, and the total comes from CfdiReportUtils.sumAmounts on those two values.
        String text = String.format("Deducible=%s, No Deducble=%s, Total=%s",
            FormatUtils.MillionFormat.format(deducible),
            FormatUtils.MillionFormat.format(noDeducible),
            FormatUtils.MillionFormat.format(CfdiReportUtils.sumAmounts(deducible,noDeducible)));
        this.totalLabel.update(text);
    }
}
