/*
 * Form dialog that edits one addenda element stored as a JSONObject under the short keys p, n, lp,
 * cv, tp, f, v, atrs and eles, and writes the results back into that same object. fillFromJson
 * builds the layout, copies the JSON into the fields and the attribute table, and shows the
 * dialog. onConfirm validates the input and then rewrites the owned keys in place. The toolbar
 * actions call addAttribute, editAttribute and deleteAttribute, and the first two open an
 * AttributeDialog whose results become AddendaAtributoSupport rows in the table. The checkbox for
 * value capture controls whether the type, format and default value are in use at all.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.cofac.dto.global.support.AddendaAtributoSupport;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ElementDialog extends FormDialog {
  JTextField prefixField;
  JTextField nameField;
  JCheckBox createPerItemCheck;
  JCheckBox requiresValueCheck;
  JComboBox dataTypeCombo;
  JTextField formatField;
  JTextField defaultValueField;
  PojoTable attributesTable;
  /**
   * Assigned only by fillFromJson and then mutated by onConfirm, so fillFromJson has to be the
   * entry point; onConfirm dereferences it unconditionally.
   */
  JSONObject elementJson;

  public ElementDialog(Window owner) {
    super(owner);
    setTitle("Elemento");
    setFormTitle("Nuevo Elemento");
    setFormDescription("Los campos con asterisco (*) son requeridos");
  }

  @Override
  protected JComponent createContent() {
    prefixField = GuiUtils.createTextField();
    nameField = GuiUtils.createTextField();
    createPerItemCheck = GuiUtils.createCheckBox("Crear un Elemento por Cada Partida");
    requiresValueCheck = GuiUtils.createCheckBox("Requiere Captura de Valor");
    dataTypeCombo = GuiUtils.createComboBox(CollectionUtils.toList(new String[]{"Alfanumérico", "Decimal", "Entero", "Fecha", "Fecha y Tiempo"}));
    formatField = GuiUtils.createTextField();
    defaultValueField = GuiUtils.createTextField();

    // Each column binds to the named property of AddendaAtributoSupport. An empty list is
    // installed at first so the table works even when the JSON has no "atrs".
    attributesTable = new PojoTable(AddendaAtributoSupport.class, new PojoColumn[]{
        new DefaultPojoColumn("prefijo", "Prefijo"),
        new DefaultPojoColumn("nombre", "Atributo"),
        new DefaultPojoColumn("tipoDato", "Tipo"),
        new DefaultPojoColumn("formato", "Formato"),
        new DefaultPojoColumn("valor", "Valor"),
    }, false, true);
    attributesTable.getPojoModel().setDataSource(new LocalListPojoDataSource(new ArrayList<AddendaAtributoSupport>()));
    attributesTable.setPreferredScrollableViewportSize(new Dimension(50, 10));
    // The five widths apply in column order: prefijo, nombre, tipoDato, formato, valor.
    SwingHelper.setPreferredColumnWidths(attributesTable, 80, 100, 80, 100, 260);

    JScrollPane scrollPane = new JScrollPane(attributesTable);
    // After the JScrollPane constructor, the table's parent is the viewport, so this paints the
    // empty area below the rows white.
    attributesTable.getParent().setBackground(Color.white);

    JPanel attributesToolbar = new JPanel(new MigLayout("insets 0"));
    attributesToolbar.add(GuiUtils.createButton(new AddAttributeAction(this)));
    attributesToolbar.add(GuiUtils.createButton(new EditAttributeAction(this)));
    attributesToolbar.add(GuiUtils.createButton(new RemoveAttributeAction(this)));
    attributesToolbar.add(new JSeparator(JSeparator.VERTICAL), "growy");
    attributesToolbar.add(GuiUtils.createButton(new MoveDownAction(this)));
    attributesToolbar.add(GuiUtils.createButton(new MoveUpAction(this)));

    JPanel content = new JPanel(new MigLayout("insets 10", "[]5[200!]5[300!]"));
    content.add(GuiUtils.createSimpleLabel("Prefijo"), "al r");
    content.add(prefixField, "growx, wrap");
    content.add(GuiUtils.createBoldLabel("Nombre (*)"), "al r");
    content.add(nameField, "growx, wrap");
    content.add(createPerItemCheck, "skip 1, growx, wrap");
    content.add(requiresValueCheck, "skip 1, growx, wrap");
    content.add(GuiUtils.createSimpleLabel("Tipo de Dato"), "al r");
    content.add(dataTypeCombo, "growx, wrap");
    content.add(GuiUtils.createSimpleLabel("Formato"), "al r");
    content.add(formatField, "growx, wrap");
    content.add(GuiUtils.createSimpleLabel("Valor Predeterminado"), "al r");
    content.add(defaultValueField, "span, growx, wrap");
    content.add(GuiUtils.createSimpleLabel("Listado de Atributos"));
    content.add(attributesToolbar, "span, wrap");
    content.add(scrollPane, "span, h 200!, grow, wrap 15");
    content.add(createAcceptCancelPanel(), "span, growx 0, al c");

    bindEnterNavigation(prefixField, nameField);
    bindEnterNavigation(nameField, createPerItemCheck);
    bindEnterNavigation(createPerItemCheck, requiresValueCheck);
    bindEnterNavigation(requiresValueCheck, dataTypeCombo);
    bindEnterNavigation(dataTypeCombo, formatField);
    bindEnterNavigation(formatField, defaultValueField);
    bindEnterNavigation(defaultValueField, getAcceptButton());

    // Both handlers also have to be called by hand after programmatic changes, because setSelected
    // on a checkbox fires no action event.
    requiresValueCheck.addActionListener(e -> onRequiredToggled());
    dataTypeCombo.addActionListener(e -> onDataTypeChanged());

    return content;
  }

  /**
   * Unchecking the box clears the type, format and default value. The combo's enabled state and
   * the default field's editability then follow the checkbox. Finally the format field is
   * re-synced: for example, unchecking while on "Fecha" with "dd/MM/yyyy" leaves every field
   * empty, the combo disabled and the format read-only.
   */
  private void onRequiredToggled() {
    if (!requiresValueCheck.isSelected()) {
      dataTypeCombo.setSelectedItem(null);
      formatField.setText(null);
      defaultValueField.setText(null);
    }
    dataTypeCombo.setEnabled(requiresValueCheck.isSelected());
    defaultValueField.setEditable(requiresValueCheck.isSelected());
    onDataTypeChanged();
  }

  /**
   * Unlike the AttributeDialog version, this one only toggles the format's editability. The
   * default value field's editability is left to onRequiredToggled.
   */
  private void onDataTypeChanged() {
    String type = (String) dataTypeCombo.getSelectedItem();
    if (type == null) {
      formatField.setText(null);
      defaultValueField.setText(null);
      formatField.setEditable(false);
      return;
    }
    if ("Alfanumérico".equals(type)) {//NO TIENE FORMATO
      formatField.setText(null);
    }
    formatField.setEditable(!"Alfanumérico".equals(type));
  }

  /**
   * Missing "p" and "n" load as empty strings, and missing "lp" and "cv" load as false. When "cv"
   * is true, "tp" must be present or getString throws a JSONException. The format and default are
   * set after onDataTypeChanged so that an "Alfanumérico" reset does not erase them.
   */
  public boolean fillFromJson(JSONObject elementJson) {
    buildLayout();
    this.elementJson = elementJson;
    prefixField.setText(elementJson.optString("p"));
    nameField.setText(elementJson.optString("n"));
    createPerItemCheck.setSelected(elementJson.optBoolean("lp"));
    requiresValueCheck.setSelected(elementJson.optBoolean("cv"));
    onRequiredToggled();
    if (requiresValueCheck.isSelected()) {
      dataTypeCombo.setSelectedItem(elementJson.getString("tp"));
      onDataTypeChanged();
      formatField.setText(elementJson.optString("f", null));
      defaultValueField.setText(elementJson.optString("v", null));
    }
    // Each attribute entry must have "n", "tp" and "v", or getString throws; "p" and "f" default
    // to null. Without "atrs" the table keeps the empty list from createContent.
    if (elementJson.optJSONArray("atrs") != null) {
      JSONArray jsonArray = elementJson.getJSONArray("atrs");
      List attributes = new ArrayList();
      for (int i = 0; i < jsonArray.length(); i++) {
        JSONObject attributeJson = jsonArray.getJSONObject(i);
        AddendaAtributoSupport attribute = new AddendaAtributoSupport();
        attribute.setPrefijo(attributeJson.optString("p", null));
        attribute.setNombre(attributeJson.getString("n"));
        attribute.setTipoDato(attributeJson.getString("tp"));
        attribute.setFormato(attributeJson.optString("f", null));
        attribute.setValor(attributeJson.getString("v"));
        attributes.add(attribute);
      }
      attributesTable.getPojoModel().setDataSource(new LocalListPojoDataSource(attributes));
    }
    return showDialog();
  }

  /**
   * Only when value capture is on are the type, the format pattern and the absence of child
   * elements checked; an element with a non-empty "eles" array cannot take a value. The same
   * pattern examples apply as in AttributeDialog.
   */
  @Override
  protected void onConfirm() {
    if (nameField.getText().trim().length() == 0) {
      throw new RuntimeException("El nombre del elemento es requerido");
    }
    if (requiresValueCheck.isSelected()) {
      Object type = dataTypeCombo.getSelectedItem();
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
      if (elementJson.has("eles") && elementJson.getJSONArray("eles").length() > 0) {
        throw new RuntimeException("El elemento no puede tener valor por que ya posee elementos hijos");
      }
    }
    // Every key this dialog owns is removed first, so that keys no longer in use disappear. For
    // example, after unchecking value capture, "tp", "f" and "v" are not written back. Keys that
    // are not listed here, such as "eles", survive the rewrite.
    elementJson.remove("p");
    elementJson.remove("n");
    elementJson.remove("lp");
    elementJson.remove("cv");
    elementJson.remove("tp");
    elementJson.remove("f");
    elementJson.remove("v");
    elementJson.remove("atrs");

    // With org.json, putting a null value removes the key, so a blank prefix or format leaves no
    // "p" or "f" entry.
    elementJson.put("p", StringUtils.trimToNull(prefixField.getText()));
    elementJson.put("n", nameField.getText().trim());
    elementJson.put("lp", createPerItemCheck.isSelected());
    elementJson.put("cv", requiresValueCheck.isSelected());
    if (requiresValueCheck.isSelected()) {
      elementJson.put("tp", dataTypeCombo.getSelectedItem());
      elementJson.put("f", StringUtils.trimToNull(formatField.getText()));
      elementJson.put("v", defaultValueField.getText().trim());
    }
    // Rows are serialised in table order, so any reordering in the table changes the order of the
    // "atrs" array.
    if (attributesTable.getRowCount() > 0) {
      JSONArray jsonArray = new JSONArray();
      for (int i = 0; i < attributesTable.getRowCount(); i++) {
        AddendaAtributoSupport attribute = (AddendaAtributoSupport) attributesTable.getPojoModel().getPojo(i);
        JSONObject attributeJson = new JSONObject();
        attributeJson.put("p", attribute.getPrefijo());
        attributeJson.put("n", attribute.getNombre());
        attributeJson.put("tp", attribute.getTipoDato());
        attributeJson.put("f", attribute.getFormato());
        attributeJson.put("v", attribute.getValor());
        jsonArray.put(attributeJson);
      }
      elementJson.put("atrs", jsonArray);
    }
    // Guarantees that "atrs" and "eles" always exist after a confirm: "atrs" is empty when the
    // table has no rows, and existing children in "eles" are kept untouched.
    if (!elementJson.has("atrs")) {
      elementJson.put("atrs", new JSONArray());
    }
    if (!elementJson.has("eles")) {
      elementJson.put("eles", new JSONArray());
    }

  }

  /**
   * Opens a blank AttributeDialog and appends a new row only when it returns true; the row's
   * values are read from the dialog's getters.
   */
  final void addAttribute() {
    AttributeDialog dialog = new AttributeDialog(this);
    boolean dataChanged = dialog.loadFromSupport(null);
    if (dataChanged) {
      AddendaAtributoSupport attribute = new AddendaAtributoSupport();
      attribute.setPrefijo(dialog.getPrefix());
      attribute.setNombre(dialog.getAttributeName());
      attribute.setTipoDato(dialog.getDataType());
      attribute.setFormato(dialog.getFormat());
      attribute.setValor(dialog.getValue());
      attributesTable.getPojoModel().insertPojo(attribute);
    }
  }

  /**
   * Edits the selected row's object in place, then calls updatePojo so that the table shows the
   * new values.
   */
  final void editAttribute() {
    AddendaAtributoSupport attribute = (AddendaAtributoSupport) attributesTable.getSelectedPojo();
    AttributeDialog dialog = new AttributeDialog(this);
    boolean dataChanged = dialog.loadFromSupport(attribute);
    if (dataChanged) {
      attribute.setPrefijo(dialog.getPrefix());
      attribute.setNombre(dialog.getAttributeName());
      attribute.setTipoDato(dialog.getDataType());
      attribute.setFormato(dialog.getFormat());
      attribute.setValor(dialog.getValue());
      attributesTable.getPojoModel().updatePojo(attribute);
    }
  }

  /**
   * Deletes the row at the current selection index.
   */
  final void deleteAttribute() {
    int index = attributesTable.getSelectedRow();
    attributesTable.getPojoModel().deletePojo(index);
  }
}
