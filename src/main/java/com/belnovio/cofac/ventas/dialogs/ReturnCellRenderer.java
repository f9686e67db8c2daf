/*
 * Table cell renderer that draws a row's getDevolverVirtual amount over its support's getVirtual
 * amount, as "return / total", and colors the two numbers by state. One panel is reused for every
 * cell, so colors, fonts and text are set on each call so that no other row's look carries over.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ventas.support.DevolverFila;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.PojoTable;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

final class ReturnCellRenderer extends JPanel implements TableCellRenderer {

  JLabel returnLabel;
  JLabel separator;
  JLabel totalLabel;

  final ExchangeReturnDialog owner;

  ReturnCellRenderer(ExchangeReturnDialog owner) {
    this.returnLabel = GuiUtils.createSimpleLabel();
    this.totalLabel = GuiUtils.createSimpleLabel();
    this.owner = owner;
    this.setLayout(new MigLayout("insets 0", "push []2[]2[] push", "push[]push"));
    this.add(this.returnLabel, "growx");
    this.add(this.separator = GuiUtils.createSimpleLabel("/"), "growx");
    this.add(this.totalLabel, "growx");
  }

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    // The cell value argument is ignored: data comes from the row's DevolverFila in the PojoTable
    // model, so the table must be a PojoTable.
    DevolverFila pojo = (DevolverFila) ((PojoTable) table).getPojoModel().getPojo(row);
    // The zero-total case is checked first, so a row whose total is zero shows gray even if a
    // return amount is set. For example, total 5 and return 2 shows a red 2 over a black 5.
    if (NumericUtils.eqZero(pojo.getSupport().getVirtual())) {
      returnLabel.setForeground(Color.gray);
      totalLabel.setForeground(Color.gray);
    } else if (NumericUtils.gtZero(pojo.getDevolverVirtual())) {
      returnLabel.setForeground(Color.red);
      totalLabel.setForeground(Color.black);
    } else {
      returnLabel.setForeground(Color.black);
      totalLabel.setForeground(Color.black);
    }
    returnLabel.setFont(table.getFont());
    separator.setFont(table.getFont());
    totalLabel.setFont(table.getFont());
    returnLabel.setText(FormatUtils.MillionFormatSixDigits.format(pojo.getDevolverVirtual()));
    totalLabel.setText(FormatUtils.MillionFormatSixDigits.format(pojo.getSupport().getVirtual()));
    return this;
  }
}
