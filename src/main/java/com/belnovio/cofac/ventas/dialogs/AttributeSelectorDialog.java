/*
 * Builds a form with one autocompleting combo box per attribute of a product group and returns the
 * chosen value names as JSON keyed by attribute id. The constructor's JSON maps attribute-id
 * strings to an integer that becomes each row's third constructor argument. createContent turns
 * those keys into rows, sorts them and builds the combos from each row's `valores` JSON. setValues
 * calls buildLayout, optionally preselects values, then shows the dialog. getValues,
 * getSelectedSummary and onConfirm all read `rows`, which only createContent fills.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.inventarios.AtributoProductoDto;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

public class AttributeSelectorDialog extends FormDialog {

    Map<Integer, AtributoProductoDto> attributesById;
    JSONObject selectedAttributes;
    List<AtributoProductoOption> rows;

    public AttributeSelectorDialog(Window parent, Map<Integer, AtributoProductoDto> attributesById, JSONObject selectedAttributes) {
        super(parent);
        this.attributesById = attributesById;
        this.selectedAttributes = selectedAttributes;
        setTitle("Selector de Atributos");
        setFormDescription("Seleccione un valor para cada atributo");
    }

    @Override
    protected JComponent createContent() {
        // Each key is parsed with Integer.parseInt, so a non-numeric key throws
        // NumberFormatException; the parsed id is looked up in attributesById.
        this.rows = new ArrayList<>(selectedAttributes.length());

        for (String key : (Set<String>) (Set) selectedAttributes.keySet()) {
            AtributoProductoDto atributo = this.attributesById.get(Integer.parseInt(key));
            rows.add(new AtributoProductoOption(this, atributo, selectedAttributes.getInt(key)));
        }
        // Rows are ordered by index, with ties ordered by name: indices 2 "Talla" and 1 "Color"
        // give Color, Talla, and two rows with index 1 fall back to alphabetical order.
        rows = rows.stream().sorted((AtributoProductoOption a, AtributoProductoOption b) -> {
            return a.index != b.index ? a.index - b.index : a.nombre.compareTo(b.nombre);
        }).collect(Collectors.toList());

        JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[300!]"));
        JComboBox combo, prevCombo = null;
        for (AtributoProductoOption row : rows) {
            // `valores` maps each display name to an integer id. Options are ordered by that id,
            // then by name, and only the names go into the combo.
            JSONObject valores = new JSONObject(row.valores);
            List<NamedObject> v = new ArrayList<>(valores.length());
            for (String key : (Set<String>) (Set) valores.keySet()) {
                v.add(new NamedObject(valores.getInt(key), key));
            }
            combo = GuiUtils.createComboBox(v.stream().sorted((NamedObject a, NamedObject b) -> {
                return a.getId() != b.getId() ? a.getId() - b.getId() : a.getName().compareTo(b.getName());
            }).map(NamedObject::getName).collect(Collectors.toList()));
            GuiUtils.makeAutocompletionComboBox(combo);
            // Each combo starts with no selection, so onConfirm forces the user to pick every
            // value.
            combo.setSelectedIndex(-1);
            row.combo = combo;

            panel.add(GuiUtils.createBoldLabel(row.nombre + " (*)"), "r");
            // The last row gets a 15-unit gap before the accept/cancel buttons.
            if (row == rows.get(rows.size() - 1)) {
                panel.add(combo, "growx, wrap 15");
            } else {
                panel.add(combo, "growx, wrap");
            }
            // Enter in a combo's editor moves focus to the next combo, and Enter in the last combo
            // moves it to the accept button.
            if (prevCombo != null) {
                bindEnterNavigation((JComponent) prevCombo.getEditor().getEditorComponent(), combo);
            }
            prevCombo = combo;
        }
        panel.add(createAcceptCancelPanel(), "span, align center");
        bindEnterNavigation((JComponent) prevCombo.getEditor().getEditorComponent(), getAcceptButton());
        return panel;
    }

    /**
     * Each key must be the id string of an existing row, otherwise findFirst().get() throws
     * NoSuchElementException. Values are selected by matching the option names. Returns the
     * showDialog result.
     */
    public boolean setValues(JSONObject values) {
        buildLayout();
        if (values != null) {
            for (String key : (Set<String>) (Set) values.keySet()) {
                int keyInt = Integer.parseInt(key);
                AtributoProductoOption found = this.rows.stream().filter(r -> keyInt == r.idAtributo).findFirst().get();
                found.combo.setSelectedItem(values.get(key));
            }
        }
        return this.showDialog();
    }

    /**
     * Values are the selected names, or null for a combo with no selection.
     */
    public JSONObject getValues() {
        JSONObject values = new JSONObject();
        for (AtributoProductoOption row : this.rows) {
            values.put(Integer.toString(row.idAtributo), row.combo.getSelectedItem());
        }
        return values;
    }

    /**
     * Calls toString on each selection, so it relies on every combo having a value, as onConfirm
     * enforces.
     */
    public String getSelectedSummary() {
        return rows.stream().map(row -> row.combo.getSelectedItem().toString()).collect(Collectors.joining(", "));
    }

    /**
     * Throws if any combo is still empty.
     */
    @Override
    protected void onConfirm() {
        for (AtributoProductoOption row : this.rows) {
            if (row.combo.getSelectedItem() == null) {
                throw new RuntimeException("Debe seleccionar valor en todos los atributos");
            }
        }
    }

}
