/*
 * Edits the value of one addenda element and the values of its attributes, all described by a JSON
 * object: "n" is the name, "cv" says whether the element takes a value, "tp" is the type, "f" is
 * an optional format and "atrs" is the attribute array. createContent builds one FormattedField
 * per editable item and prefills it from the shared valores map, keyed by name. onConfirm writes
 * each value back to both valores and the matching JSON node under "v". mostrarDialogo is the
 * entry point and returns the dialog's result.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.Transporte.FormattedField;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddendaDialog2 extends FormDialog {

  JSONObject elemento;
  Map<String, String> valores;
  FormattedField valorElemento;
  Map<String, FormattedField> valoresAtributos;

  public AddendaDialog2(Window parent, JSONObject elemento, Map<String, String> valores) {
    super(parent);
    this.elemento = elemento;
    this.valores = valores;
    setTitle("Addenda");
    setFormTitle("Modificar Valores");
    setFormDescription("Los campos con asterisco (*) son requeridos");
  }

  @Override
  protected JComponent createContent() {
    // getBoolean throws if "cv" is missing; when it is false, valorElemento stays null and the
    // element row shows a plain label.
    if (elemento.getBoolean("cv")) {
      valorElemento = new FormattedField(elemento.getString("tp"), elemento.optString("f", null));
      valorElemento.setValue(valores.get(elemento.getString("n")));
    }
    // Fields are keyed by attribute name, so two attributes with the same "n" share one field.
    valoresAtributos = new HashMap<>();
    JSONArray atributos = elemento.getJSONArray("atrs");
    for (int i = 0; i < atributos.length(); i++) {
      JSONObject atributo = atributos.getJSONObject(i);
      FormattedField tmp = new FormattedField(atributo.getString("tp"), atributo.optString("f", null));
      tmp.setValue(valores.get(atributo.getString("n")));
      valoresAtributos.put(atributo.getString("n"), tmp);
    }
    JPanel base = new JPanel(new MigLayout("insets 10", "[]5[400]"));
    base.add(GuiUtils.createSimpleLabel("Elemento [" + elemento.getString("n") + "]"), "al r");
    if (valorElemento != null) {
      base.add(valorElemento.getComponent(), "growx, wrap");
    } else {
      base.add(GuiUtils.createSimpleLabel("(no requiere valor)"), "al l, wrap");
    }

    base.add(GuiUtils.createSimpleLabel("Atributos"), "skip 1, al l, wrap");
    if (atributos.length() > 0) {
      for (int i = 0; i < atributos.length(); i++) {
        JSONObject atributo = atributos.getJSONObject(i);
        FormattedField tmp = valoresAtributos.get(atributo.getString("n"));
        base.add(GuiUtils.createSimpleLabel("Atributo [" + atributo.getString("n") + "]"), "al r");
        // Alphanumeric attributes stretch to the 400 px column, while every other type gets a
        // fixed 120 px field.
        if ("Alfanumérico".equals(atributo.getString("tp"))) {
          base.add(tmp.getComponent(), "growx, wrap");
        } else {
          base.add(tmp.getComponent(), "w 120!, wrap");
        }
      }
    } else {
      base.add(GuiUtils.createSimpleLabel("(sin atributos definidos)"), "skip 1, al l, wrap 15");
    }
    base.add(createAcceptCancelPanel(), "span, growx 0, al c");
    return base;
  }

  /**
   * buildLayout must run before showDialog because it is what calls createContent and creates the
   * fields.
   */
  public boolean mostrarDialogo() {
    buildLayout();
    return showDialog();
  }

  @Override
  protected void onConfirm() {
    // Read every value before storing any of them
    if (valorElemento != null) {
      valorElemento.getValue();
    }
    for (FormattedField f : valoresAtributos.values()) {
      f.getValue();
    }
    // valores and the JSON node get the same string, so the map and "v" always agree after
    // confirm.
    if (valorElemento != null) {
      String valor = valorElemento.getValue();
      valores.put(elemento.getString("n"), valor);
      elemento.put("v", valor);
    }
    JSONArray atributos = elemento.getJSONArray("atrs");
    for (int i = 0; i < atributos.length(); i++) {
      JSONObject atributo = atributos.getJSONObject(i);
      // Each field is looked up by the attribute's name, matching the keys stored in
      // createContent.
      String valor = valoresAtributos.get(atributo.getString("n")).getValue();
      valores.put(atributo.getString("n"), valor);
      atributo.put("v", valor);
    }
  }
  
}
