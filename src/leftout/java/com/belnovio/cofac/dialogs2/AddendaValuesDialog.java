/*
 * Edits the value of one addenda element and of its attributes, all described by a JSONObject.
 * buildContent creates an AttributeEditor for each editable entry, prefilled from the shared
 * values map by that entry's "n" key, and lays the editors out beside labels. On accept every
 * editor is read first. Each result is then written both into values and into the matching JSON
 * object's "v" key, so the caller sees the edits through either object it passed in.
 */
package com.belnovio.cofac.dialogs2;

import com.belnovio.cofac.gui.base.BaseDialog;
import com.belnovio.cofac.cartaporte.transporte.AttributeEditor;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddendaValuesDialog extends BaseDialog {

  JSONObject element;
  /**
   * Shared with the caller and changed in place by onAccept; it must be non-null before
   * buildContent runs.
   */
  Map<String, String> values;

  //Controles
  AttributeEditor valueEditor;
  /**
   * Keyed by the attribute's "n", so two attributes with the same name share the editor created
   * last.
   */
  Map<String, AttributeEditor> attributeEditors;

  /**
   * Creates a new instance.
   *
   * @param masterFrame the master frame
   */
  public AddendaValuesDialog(Window masterFrame, JSONObject element, Map<String, String> values) {
    super(masterFrame);
    this.element = element;
    this.values = values;
    setTitle("Addenda");
    setHeading("Modificar Valores");
    setDescription("Los campos con asterisco (*) son requeridos");
  }

  @Override
  protected JComponent buildContent() {
    // getBoolean throws JSONException when "cv" is missing; when it is false, valueEditor stays
    // null and the element gets a text label instead of an editor.
    if (element.getBoolean("cv")) {
      valueEditor = new AttributeEditor(element.getString("tp"), element.optString("f", null));
      valueEditor.setValue(values.get(element.getString("n")));
    }
    attributeEditors = new HashMap<>();
    JSONArray atributos = element.getJSONArray("atrs");
    for (int i = 0; i < atributos.length(); i++) {
      JSONObject atributo = atributos.getJSONObject(i);
      AttributeEditor editor = new AttributeEditor(atributo.getString("tp"), atributo.optString("f", null));
      editor.setValue(values.get(atributo.getString("n")));
      attributeEditors.put(atributo.getString("n"), editor);
    }

    JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[400]"));
    panel.add(GuiUtils.createSimpleLabel("Elemento [" + element.getString("n") + "]"), "al r");
    if (valueEditor != null) {
      panel.add(valueEditor.buildPanel(), "growx, wrap");
    } else {
      panel.add(GuiUtils.createSimpleLabel("(no requiere valor)"), "al l, wrap");
    }
    panel.add(GuiUtils.createSimpleLabel("Atributos"), "skip 1, al l, wrap");
    if (atributos.length() > 0) {
      for (int i = 0; i < atributos.length(); i++) {
        JSONObject atributo = atributos.getJSONObject(i);
        AttributeEditor editor = attributeEditors.get(atributo.getString("n"));
        panel.add(GuiUtils.createSimpleLabel("Atributo [" + atributo.getString("n") + "]"), "al r");
        // Only the exact type "Alfanumérico" stretches across the 400 column; every other type
        // gets a fixed width of 120.
        if ("Alfanumérico".equals(atributo.getString("tp"))) {
          panel.add(editor.buildPanel(), "growx, wrap");
        } else {
          panel.add(editor.buildPanel(), "w 120!, wrap");
        }
      }
    } else {
      panel.add(GuiUtils.createSimpleLabel("(sin atributos definidos)"), "skip 1, al l, wrap 15");
    }
    panel.add(buildButtonPanel(), "span, growx 0, al c");
    return panel;
  }

  /**
   * Resets and shows the dialog.
   *
   * @return the result of the modal dialog
   */
  public boolean showDialog() {
    reset();
    return openModal();
  }

  @Override
  protected void onAccept() {
    // read every value once before anything is stored
    if (valueEditor != null) {
      // If any getValue throws, it does so here, before values or element has been changed.
      valueEditor.getValue();
    }
    for (AttributeEditor editor : attributeEditors.values()) {
      editor.getValue();
    }
    if (valueEditor != null) {
      String value = valueEditor.getValue();
      values.put(element.getString("n"), value);
      element.put("v", value);
    }
    JSONArray atributos = element.getJSONArray("atrs");
    for (int i = 0; i < atributos.length(); i++) {
      JSONObject atributo = atributos.getJSONObject(i);
      // The editor is looked up by name again, so the one read here is the one shown in the panel
      // for that name.
      String value = attributeEditors.get(atributo.getString("n")).getValue();
      values.put(atributo.getString("n"), value);
      atributo.put("v", value);
    }
  }
}
