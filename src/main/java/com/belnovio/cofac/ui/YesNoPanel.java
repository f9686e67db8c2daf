/*
 * Yes/no choice held in a two-item combo box with autocompletion, where index 0 is "Sí" and index
 * 1 is "No"; isYes and setYes convert between that index and a boolean.
 */
package com.belnovio.cofac.ui;

import com.belnovio.common.swing.components.ComboBoxAutoCompletion;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public class YesNoPanel {

  JComboBox combo;

  public YesNoPanel() {
    this(false);
  }

  public YesNoPanel(boolean value) {
    combo = new JComboBox();
    combo.addItem("Sí");
    combo.addItem("No");
    // The initial choice is set before autocompletion is attached; the no-argument constructor
    // starts on "No".
    setYes(value);
    new ComboBoxAutoCompletion(combo);
  }

  public JComboBox getCombo() {
    return combo;
  }

  public JComponent getEditorComponent3() {
    return (JComponent) this.combo.getEditor().getEditorComponent();
  }

  public boolean isYes() {
    // Any other index, including -1 when nothing is selected, reads as No.
    return combo.getSelectedIndex() == 0;
  }

  public void setYes(boolean value) {
    combo.setSelectedIndex(value ? 0 : 1);
  }
}
