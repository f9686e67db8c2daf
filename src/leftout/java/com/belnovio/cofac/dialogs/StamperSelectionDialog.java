/*
 * Dialog offering two radio buttons in one ButtonGroup for choosing the stamping source.
 * validateInput throws "Seleccione un timbrador" when neither is selected. getStamperType reports
 * the choice as a number.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.cofac.dialogs.base.BaseDialog;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class StamperSelectionDialog extends BaseDialog {

  public StamperSelectionDialog(Window window) {
    super(window);
    setTitle("Timbrador");
    setHeaderTitle("Seleccionar timbrador");
    setHeaderDescription("Indique una sola opción");
  }

  ButtonGroup group;
  JRadioButton satRadio;
  JRadioButton pacRadio;

  @Override
  protected JComponent createContentPanel() {
    group = new ButtonGroup();
    satRadio = GuiUtils.createRadioButton("Utilizar servicio del SAT");
    pacRadio = GuiUtils.createRadioButton("Utilizar timbres del PAC");
    // Both buttons share the group, so selecting one clears the other.
    group.add(satRadio);
    group.add(pacRadio);

    JPanel panel = new JPanel(new MigLayout("insets 10"));
    panel.add(satRadio, "wrap");
    panel.add(pacRadio, "wrap 15");
    panel.add(createButtonPanel());
    return panel;
  }

  public int getStamperType() {
    // Returns 1 for the first option and 2 otherwise, including when neither is selected, so it
    // gives a meaningful answer only once validateInput has passed.
    return satRadio.isSelected() ? 1 : 2;
  }

  @Override
  protected void validateInput() {
    if (!this.satRadio.isSelected() && !this.pacRadio.isSelected()) {
      throw new RuntimeException("Seleccione un timbrador");
    }
  }
}
