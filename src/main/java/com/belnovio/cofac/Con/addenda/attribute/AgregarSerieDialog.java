/*
 * Modal form that asks for one new series string. createContent lays out a label, a text field and
 * accept/cancel buttons, clearAndFocus empties the field and shows the dialog, and getSerie is
 * read afterwards for the answer.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.util.GuiUtils;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JTextField;

public
class AgregarSerieDialog extends FormDialog {
  JTextField serieField;

  public
  AgregarSerieDialog(Window parent) {
    super(parent);
    setTitle("Agregar Serie");
    setFormTitle("Agregar Serie");
    setFormDescription("Escriba la nueva serie");
  }

  @Override
  protected
  JComponent createContent() {
    serieField = GuiUtils.createTextField();
    FormLayout layout = new FormLayout("p, 3dlu, 100dlu", "p, 10dlu, p");
    PanelBuilder builder = new PanelBuilder(layout);
    CellConstraints cc = new CellConstraints();
    builder.setDefaultDialogBorder();
    builder.addLabel("Nueva Serie", cc.xy(1, 1));
    builder.add(serieField, cc.xy(3, 1));
    builder.add(createAcceptCancelPanel(), cc.xyw(1, 3, 3, "c, c"));
    return builder.getPanel();
  }

  /**
   * Blanks the field on every call, so a reused dialog never shows the previous series, and
   * returns what showDialog reports.
   */
  public
  boolean clearAndFocus() {
    buildLayout();
    serieField.setText(null);
    serieField.requestFocus();
    return showDialog();
  }

  public
  String getSerie() {
    // Trims surrounding whitespace, e.g. "  A1 " gives "A1"; an all-blank entry gives an empty
    // string.
    return serieField.getText().trim();
  }
}
