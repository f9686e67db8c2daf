/*
 * Form dialog that edits one addenda attribute: an optional prefix, a required name, a data type
 * picked from five fixed labels, a format and a value. loadFromSupport builds the layout,
 * optionally prefills it from an AddendaAtributoSupport, shows the dialog and returns showDialog's
 * result. The caller then reads the entered values through the getters. Those getters read fields
 * that are only assigned in createContent, so they are meant for use after loadFromSupport.
 * onConfirm rejects invalid input by throwing a RuntimeException that carries the Spanish message.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.cofac.dto.global.support.AddendaAtributoSupport;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class AttributeDialog extends FormDialog {
  JTextField prefixField;
  JTextField nameField;
  JComboBox dataTypeCombo;
  JTextField formatField;
  JTextField valueField;

  public AttributeDialog(Window owner) {
    super(owner);
    setTitle("Atributo");
    setFormTitle("Nuevo Atributo");
    setFormDescription("Los campos con asterisco (*) son requeridos");
  }

  @Override
  protected JComponent createContent() {
    prefixField = GuiUtils.createTextField();
    nameField = GuiUtils.createTextField();
    // These five labels are the actual stored data type values: onDataTypeChanged and onConfirm
    // compare against them by string, and ElementDialog copies the selected one into tipoDato, so
    // renaming a label changes the data.
    dataTypeCombo = GuiUtils.createComboBox(CollectionUtils.toList(new String[]{"Alfanumérico", "Decimal", "Entero", "Fecha", "Fecha y Tiempo"}));
    formatField = GuiUtils.createTextField();
    valueField = GuiUtils.createTextField();

    JPanel content = new JPanel(new MigLayout("insets 10", "[]5[200!]5[300!]"));
    content.add(GuiUtils.createSimpleLabel("Prefijo"), "al r");
    content.add(prefixField, "growx, wrap");
    content.add(GuiUtils.createBoldLabel("Nombre (*)"), "al r");
    content.add(nameField, "growx, wrap");
    content.add(GuiUtils.createSimpleLabel("Tipo de Dato"), "al r");
    content.add(dataTypeCombo, "growx, wrap");
    content.add(GuiUtils.createSimpleLabel("Formato"), "al r");
    content.add(formatField, "growx, wrap");
    content.add(GuiUtils.createSimpleLabel("Valor"), "al r");
    content.add(valueField, "span, growx, wrap 15");
    content.add(createAcceptCancelPanel(), "span, growx 0, al c");

    bindEnterNavigation(prefixField, nameField);
    bindEnterNavigation(nameField, dataTypeCombo);
    bindEnterNavigation(dataTypeCombo, formatField);
    bindEnterNavigation(formatField, valueField);
    bindEnterNavigation(valueField, getAcceptButton());

    // Keeps the format and value fields in step with the chosen type each time the combo fires an
    // action.
    dataTypeCombo.addActionListener(e -> onDataTypeChanged());

    return content;
  }

  /**
   * With no type selected, format and value are cleared and disabled. Any other type enables both
   * fields. "Alfanumérico" additionally clears the format and makes it read-only. Decimal, Entero
   * and the date types leave the format editable.
   */
  private void onDataTypeChanged() {
    String type = (String) dataTypeCombo.getSelectedItem();
    if (type == null) {
      formatField.setText(null);
      valueField.setText(null);
      formatField.setEnabled(false);
      valueField.setEnabled(false);
      return;
    }
    formatField.setEnabled(true);
    valueField.setEnabled(true);
    if ("Alfanumérico".equals(type)) {//NO TIENE FORMATO
      formatField.setText(null);
    }
    formatField.setEditable(!"Alfanumérico".equals(type));
  }

  public boolean loadFromSupport(AddendaAtributoSupport attribute) {
    buildLayout();
    if (attribute != null) {
      prefixField.setText(attribute.getPrefijo());
      nameField.setText(attribute.getNombre());
      // Selecting the stored type and then calling the handler explicitly sets the field state
      // even when the selection did not change. The format is written only afterwards, so an
      // "Alfanumérico" reset cannot wipe a loaded format.
      dataTypeCombo.setSelectedItem(attribute.getTipoDato());
      onDataTypeChanged();
      formatField.setText(attribute.getFormato());
      valueField.setText(attribute.getValor());
    }
    return showDialog();
  }


  /**
   * Blank prefix and format come back as null, while the name and the value come back as trimmed,
   * possibly empty, strings.
   */
  public String getPrefix() {
    return StringUtils.trimToNull(prefixField.getText());
  }

  public String getAttributeName() {
    return nameField.getText().trim();
  }

  public String getDataType() {
    return (String) dataTypeCombo.getSelectedItem();
  }

  public String getFormat() {
    return StringUtils.trimToNull(formatField.getText());
  }

  public String getValue() {
    return valueField.getText().trim();
  }

  /**
   * Validation order: a non-blank name, a selected type, then a non-blank format that must compile
   * for the type. For example, "#,##0.00" passes for Decimal, but "#.#.#" makes DecimalFormat
   * throw. "yyyy-MM-dd" passes for Fecha, but the unknown letter "q" makes SimpleDateFormat throw.
   * For "Alfanumérico" the format is never checked.
   */
  @Override
  protected void onConfirm() {
    if (nameField.getText().trim().length() == 0) {
      throw new RuntimeException("El nombre del elemento es requerido");
    }
    String type = (String) dataTypeCombo.getSelectedItem();
    if (type == null) {
      throw new RuntimeException("El tipo de dato es requerido");
    }
    String format = StringUtils.trimToNull(formatField.getText());
    if (format != null) {
      if ("Decimal".equals(type) || "Entero".equals(type)) {
        try {
          new DecimalFormat(format);
        } catch (IllegalArgumentException iae) {
          throw new RuntimeException("El formato es inválido");
        }
      } else if ("Fecha".equals(type) || "Fecha y Tiempo".equals(type)) {
        try {
          new SimpleDateFormat(format);
        } catch (IllegalArgumentException iae) {
          throw new RuntimeException("El formato es inválido");
        }
      }
    }
  }

}
