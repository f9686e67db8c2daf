/*
 * Listens to a table's selection and writes the sum of the selected rows' monto values into a
 * header label, formatted with FormatUtils.MillionFormat.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Update the label with a total of amounts when pago selection changes.
 *
 */
class NominaSelectionTotalizer implements ListSelectionListener {

    final AnnualTaxPanel owner;
    final TableHeaderLabel totalLabel;
    final PojoTable table;

    NominaSelectionTotalizer(AnnualTaxPanel owner, PojoTable table, TableHeaderLabel label) {
        this.owner = owner;
        this.table = table;
        this.totalLabel = label;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Skips intermediate events while a selection is still being dragged or extended, so the
        // sum runs once per finished change.
        if(e.getValueIsAdjusting()) return;
        // Rows are cast to PagoRealizadoDto, so the table must hold only pagos. An empty selection
        // leaves the total at zero. Selecting rows of 100.00 and 250.50 gives 350.50 before
        // formatting.
        List<PagoRealizadoDto> pagos = table.getSelectedPojos();
        BigDecimal total = NumericUtils.ZERO;
        for(PagoRealizadoDto pago : pagos) {
            total = NumericUtils.bgAdd(total, pago.getMonto());
        }
        totalLabel.update(FormatUtils.MillionFormat.format(total));
    }
}
