/*
 * Shows the sum of the monto of all selected payments in a table header label, formatted with the
 * six-digit format and refreshed after each settled selection change.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TotalMontoSelectionListener implements ListSelectionListener {
    final TableHeaderLabel label;
    final EgresosRealizadosPanel owner;

    TotalMontoSelectionListener(EgresosRealizadosPanel owner, TableHeaderLabel component) {
        this.owner = owner;
        this.label = component;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (e.getValueIsAdjusting()) return;
        List<PagoRealizadoDto> pagoDtos = this.owner.getTable().getSelectedPojos();
        // The sum starts from zero, so an empty selection shows a zero total; selecting amounts of
        // 100 and 50.5 shows 150.5.
        BigDecimal TOTAL = NumericUtils.ZERO;
        for (PagoRealizadoDto dto : pagoDtos) TOTAL = NumericUtils.bgAdd(TOTAL, dto.getMonto());
        this.label.update(FormatUtils.MillionFormatSixDigits.format(TOTAL));
    }
}
