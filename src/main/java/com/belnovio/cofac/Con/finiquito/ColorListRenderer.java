/*
 * Colours combo entries by their label, using the owning panel's shiftColors map.
 */
package com.belnovio.cofac.Con.finiquito;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

final class ColorListRenderer extends DefaultListCellRenderer {
  final RolAsistenciaPanel owner;

  ColorListRenderer(RolAsistenciaPanel owner) {
    this.owner = owner;
  }

  @Override
  public Component getListCellRendererComponent(JList list, Object value, int index,
                                                boolean isSelected, boolean cellHasFocus) {
    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    // Index -1 is the closed combo's display area. It and unselected popup rows get the shift
    // colour, while highlighted popup rows keep the default selection colours.
    if (!isSelected || isSelected && index == -1) {
      setForeground(owner.shiftColors.get(value));
    }
    return this;
  }
}
