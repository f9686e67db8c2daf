/*
 * Create-or-edit form for a fiscal legend with three text fields, of which only the legend text is
 * required. load fills the fields from an optional dto and shows the dialog. onConfirm validates
 * the input, builds a fresh LeyendaFiscalDto and saves it when id is 0 or updates it otherwise
 * through DataAccess. The id field links these steps, and getId exposes the id assigned by a save.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.cofac.dto.global.LeyendaFiscalDto;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public
class LeyendaFiscalDialog extends FormDialog {
  DataAccess service;
  /**
   * Zero marks a record not yet stored. It stays zero when load gets null, and after a save it
   * holds the id returned by saveLeyenda.
   */
  int id;

  JTextField dispositionField;
  JTextField normaField;
  JTextField textField;

  public
  LeyendaFiscalDialog(Window parent, DataAccess service) {
    super(parent);
    this.service = service;
    setTitle("Leyenda Fiscal");
    setFormTitle("displayName");
    setFormDescription("Los campos con asterisco (*) son obligatorios");
  }

  @Override
  protected
  JComponent createContent() {
    dispositionField = GuiUtils.createTextField();
    normaField = GuiUtils.createTextField();
    textField = GuiUtils.createTextField();
    JPanel panel = new JPanel(new MigLayout("insets 10", "[]3[500!]"));
    panel.add(GuiUtils.createSimpleLabel("Disposición Fiscal"), "r");
    panel.add(dispositionField, "growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Norma"), "r");
    panel.add(normaField, "growx, wrap");
    panel.add(GuiUtils.createBoldLabel("Texto Leyenda (*)"), "r");
    panel.add(textField, "growx, wrap");
    panel.add(createAcceptCancelPanel(), "span, align center");
    // Chains the inputs in on-screen order and ends at the accept button, so the whole form can be
    // filled from the keyboard.
    bindEnterNavigation(dispositionField, normaField);
    bindEnterNavigation(normaField, textField);
    bindEnterNavigation(textField, getAcceptButton());
    return panel;
  }

  public
  boolean load(LeyendaFiscalDto dto) {
    buildLayout();
    if (dto != null) {
      id = dto.getId();
      dispositionField.setText(dto.getDisposicionFiscal());
      normaField.setText(dto.getNorma());
      textField.setText(dto.getTextoLeyenda());
    }
    dispositionField.requestFocus();
    return showDialog();
  }

  public
  int getId() {
    return id;
  }

  @Override
  public
  void onConfirm() {
    // Blank optional fields are stored as empty strings. The legend text uses trimToNull instead,
    // so an entry like "   " counts as missing and raises the required-text error before anything
    // is saved.
    String disposicion = StringUtils.trimToEmpty(dispositionField.getText());
    String norma = StringUtils.trimToEmpty(normaField.getText());
    String texto = StringUtils.trimToNull(textField.getText());
    if (texto == null) {
      throw new RuntimeException("El texto es requerido");
    }
    LeyendaFiscalDto dto = new LeyendaFiscalDto();
    dto.setId(id);
    dto.setDisposicionFiscal(disposicion);
    dto.setNorma(norma);
    dto.setTextoLeyenda(texto);
    if (dto.getId() == 0) {
      id = service.saveLeyenda(dto);
    } else {
      service.updateLeyenda(dto);
    }
  }
}
