// Stand-in for com.l2fprod.common.swing.renderer.DefaultCellRenderer (l2fprod-common, served by no
// registry): a table cell renderer whose alignment the caller sets.
package com.l2fprod.common.swing.renderer;

import javax.swing.table.DefaultTableCellRenderer;

public class DefaultCellRenderer extends DefaultTableCellRenderer {
}
