/*
 * Keeps a header label of the sold-products table in step with the current selection. It sums
 * amount, discount, taxes and total over the selected DTOs and writes all four in the six-digit
 * million format.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaConsultaDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.TableHeaderLabel;

import java.math.BigDecimal;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionTotalsListener implements ListSelectionListener {
	final TableHeaderLabel totalsLabel;
	final SoldProductsQuery page;

	SelectionTotalsListener(SoldProductsQuery page, TableHeaderLabel totalsLabel) {
		this.page = page;
		this.totalsLabel = totalsLabel;
	}

	@Override
	public void valueChanged(ListSelectionEvent lse) {
		// Only the settled selection is totalled, so a drag does not re-sum on every intermediate
		// event.
		if (lse.getValueIsAdjusting()) {
			return;
		}
		List<ProductoVentaConsultaDto> dtos = page.getPojoTable().getSelectedPojos();
		// Each sum starts at zero, so an empty selection shows four formatted zeros. Selecting
		// rows with importe 10 and 5 shows Importe as 15.
		BigDecimal importe = NumericUtils.ZERO;
		BigDecimal descuento = NumericUtils.ZERO;
		BigDecimal impuestos = NumericUtils.ZERO;
		BigDecimal total = NumericUtils.ZERO;
		for (ProductoVentaConsultaDto dto : dtos) {
			importe = CurrencyUtils.sum(importe, dto.getImporte());
			// Discount is accumulated with NumericUtils.bgAdd, while the other three amounts go
			// through CurrencyUtils.sum.
			descuento = NumericUtils.bgAdd(descuento, dto.getDescuento());
			impuestos = CurrencyUtils.sum(impuestos, dto.getImpuestos());
			total = CurrencyUtils.sum(total, dto.getTotal());
		}
		totalsLabel.update(String.format("Importe=%s, Descuento=%s, Impuestos=%s, Total=%s",
				FormatUtils.MillionFormatSixDigits.format(importe), FormatUtils.MillionFormatSixDigits.format(descuento),
				FormatUtils.MillionFormatSixDigits.format(impuestos),
				FormatUtils.MillionFormatSixDigits.format(total)));
	}
}
