/*
 * Listens to the sold-products table selection and rewrites the header totals label from the
 * selected rows. For each settled selection it sums Importe, Descuento, Impuestos and Total, then
 * formats all four with the six-digit number format.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaConsultaDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TotalsSelectionListener implements ListSelectionListener {
    final TableHeaderLabel totalsLabel;
    final SoldProductsConsultaPanel panel;

    TotalsSelectionListener(SoldProductsConsultaPanel panel, TableHeaderLabel totalsLabel) {
        this.panel = panel;
        this.totalsLabel = totalsLabel;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Waits for the selection to settle, so totals are computed once per change rather than
        // once per drag step.
        if (e.getValueIsAdjusting()) {
            return;
        }
        // An empty selection leaves all four sums at zero, so the label reads zeros.
        List<ProductoVentaConsultaDto> dtos = panel.getTable().getSelectedPojos();
        BigDecimal importe = NumericUtils.ZERO;
        BigDecimal descuento = NumericUtils.ZERO;
        BigDecimal impuestos = NumericUtils.ZERO;
        BigDecimal total = NumericUtils.ZERO;
        for (ProductoVentaConsultaDto dto : dtos) {
            // Importe, Impuestos and Total accumulate through CfdiReportUtils.sumAmounts, while
            // Descuento uses NumericUtils.bgAdd; for example, selected importes of 100 and 50.5
            // give 150.5.
            importe = CfdiReportUtils.sumAmounts(importe, dto.getImporte());
            descuento = NumericUtils.bgAdd(descuento, dto.getDescuento());
            impuestos = CfdiReportUtils.sumAmounts(impuestos, dto.getImpuestos());
            total = CfdiReportUtils.sumAmounts(total, dto.getTotal());
        }
        // The text keeps the same layout as the label's initial value, so the header reads the
        // same before and after a selection.
        totalsLabel.update(String.format("Importe=%s, Descuento=%s, Impuestos=%s, Total=%s",
                FormatUtils.MillionFormatSixDigits.format(importe),
                FormatUtils.MillionFormatSixDigits.format(descuento),
                FormatUtils.MillionFormatSixDigits.format(impuestos),
                FormatUtils.MillionFormatSixDigits.format(total)));
    }
}
