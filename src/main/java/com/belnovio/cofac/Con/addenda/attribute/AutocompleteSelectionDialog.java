package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.util.GuiUtils;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Window;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * Un dialogo con una lista de seleccion para la que se puede escribir filtrando sobre la marcha
 */
public class AutocompleteSelectionDialog extends FormDialog {

  JComboBox combo;

  /**
   * Crea un nuevo dialogo
   */
  public AutocompleteSelectionDialog(Window owner) {
    super(owner);
  }

  /**
   * Contenido
   */
  @Override
  protected JComponent createContent() {
    combo = GuiUtils.createEditableAutocompletableComboBox();

    // Row 2 is a 10dlu gap between the combo row and the buttons.
    FormLayout layout = new FormLayout(
      "p, 3dlu, 150dlu",
      "p, 10dlu, p");

    PanelBuilder builder = new PanelBuilder(layout);
    CellConstraints cc = new CellConstraints();
    builder.setDefaultDialogBorder();

    // agrega los componentes (la columna 2 es de espaciamiento)
    builder.addLabel("Seleccionar", cc.xy(1, 1));
    builder.add(combo, cc.xy(3, 1));
    builder.add(createAcceptCancelPanel(), cc.xyw(1, 3, 3, "c, c"));

    return builder.getPanel();
  }

  /**
   * Llena el combo con elementos
   */
  public boolean setItems(List<String> data) {
    buildLayout();
    // Clears items from a previous call so repeated use does not stack them.
    combo.removeAllItems();

    for (String item : data) {
      combo.addItem(item);
    }

    // Starts with no selection, so accepting without choosing fails the check in onConfirm.
    combo.setSelectedItem(null);

    return this.showDialog();
  }

  public String getSelectedValue() {
    return (String) combo.getSelectedItem();
  }

  /**
   * Cuando se acepta valida que se seleccione algo
   */
  @Override
  protected void onConfirm() {
    if (getSelectedValue() == null) {
      throw new RuntimeException("Seleccione una opción válida");
    }
  }
}
