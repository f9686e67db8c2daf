/*
 * List cell renderer that draws entries with the default look, then tints the text with the color
 * that the given AttendancePage's statusColors map holds for the value.
 */
package com.belnovio.cofac.Con.finiquito;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

final class StatusCellRenderer extends DefaultListCellRenderer
{
  final AttendancePage selector;

  StatusCellRenderer(AttendancePage selector)
  {
    super();
    this.selector = selector;
  }

  @Override
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
  {
    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

    // Index -1 is the combo box's display area, so that area is tinted even when it is selected.
    if (!isSelected || isSelected && index == -1)
    {
      this.setForeground(this.selector.statusColors.get(value));
    }

    return this;
  }
}
