/*
 * Shows in a table header label the total of the rows selected in a CuentaPorCobrarPanel table,
 * recomputed after each completed selection change.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

///////////////////////////////////////////////////////////////////////////////
class TotalSelectionListener implements ListSelectionListener
{
    final TableHeaderLabel label;
    final CuentaPorCobrarPanel owner;

    ///////////////////////////////////////////////////////////////////////////
    TotalSelectionListener(CuentaPorCobrarPanel owner, TableHeaderLabel label)
    {
        this.owner = owner;
        this.label = label;
    }

    ///////////////////////////////////////////////////////////////////////////
    public void valueChanged(ListSelectionEvent event)
    {
        // Adjusting events are skipped, so the total is summed once per finished selection.
        if (event.getValueIsAdjusting())
            return;
        List<CuentaPorCobrarDto> selectedCobros = owner.getTable().getSelectedPojos();
        // The sum starts at NumericUtils.ZERO, so an empty selection displays a formatted zero.
        // Each row's total is added with bgAdd; for example, 100.50 and 20 give 120.50 before
        // formatting with MillionFormatSixDigits.
        BigDecimal total = NumericUtils.ZERO;
        for (CuentaPorCobrarDto dto : selectedCobros)
            total = NumericUtils.bgAdd(total, dto.getTotal());
        label.update(FormatUtils.MillionFormatSixDigits.format(total));
    }
}
