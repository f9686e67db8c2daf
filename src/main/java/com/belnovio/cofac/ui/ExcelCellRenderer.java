/*
 * A default table renderer that changes only the text. Right alignment is set once, and setValue
 * formats each non-null value with the shared ExcelFormat.
 */
package com.belnovio.cofac.ui;

import com.belnovio.common.util.FormatUtils;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Right-aligned number in FormatUtils.ExcelFormat: no grouping and no trailing zeros, so 2.50
 * shows as 2.5 and 3.000 as 3.
 */
public class ExcelCellRenderer extends DefaultTableCellRenderer {

	public ExcelCellRenderer() {
		setHorizontalAlignment(SwingConstants.RIGHT);
	}

	@Override
	public void setValue(Object value) {
		// A null cell shows empty text and never reaches the formatter.
		setText(value == null ? "" : FormatUtils.ExcelFormat.format(value));
	}
}
