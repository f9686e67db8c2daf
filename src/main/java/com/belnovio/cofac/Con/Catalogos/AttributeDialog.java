/*
 * Edits a product attribute made of a name and an ordered list of values, one per line.
 * loadAtributo builds the form, fills it from an existing item when one is given, and shows the
 * dialog. onConfirm validates the input and encodes the lines as a JSON object that maps each
 * value to its 1-based position. It then passes the result to the record service. getId returns
 * the id kept in the dialog, which a save of a new attribute replaces with the repository's
 * result.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.inventarios.AtributoProductoDto;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class AttributeDialog extends FormDialog {
    public AttributeDialog(Window owner, RecordService repository) {
        super(owner);
        this.repository = repository;
        setTitle("Atributo");
        setFormTitle("displayName");
        setFormDescription("Los campos con asterisco (*) son obligatorios");
    }

    @Override
    protected JComponent createContent() {
        nameField = GuiUtils.createTextField();
        valuesArea = GuiUtils.createTextArea();
        JScrollPane valuesScroller = new JScrollPane(valuesArea);
        JPanel form = new JPanel(new MigLayout("insets 10", "[]3[300!]", "[]5[]5[200!]15[]"));
        form.add(GuiUtils.createBoldLabel("Nombre (*)"), "r");
        form.add(nameField, "span, growx, wrap");
        form.add(GuiUtils.createBoldLabel("Valores del atributo (*) - Ingrese un valor en cada linea"), "span, al l, wrap");
        form.add(valuesScroller, "skip 1, grow, wrap");
        form.add(createAcceptCancelPanel(), "span, align center");
        bindEnterNavigation(nameField, valuesArea);
        bindEnterNavigation(valuesArea, getAcceptButton());
        return form;
    }

    public boolean loadAtributo(AtributoProductoDto item) {
        buildLayout();
        if (item != null) {
            id = item.getId();
            nameField.setText(item.getNombre());
            // values are stored as a JSON object mapping each value to its position
            JSONObject valuesJson = new JSONObject(item.getValores());
            // Each key becomes a temporary DTO whose id holds the stored position, so the values
            // can be sorted.
            List<AtributoProductoDto> values = new ArrayList<>(valuesJson.length());
            for (String key : valuesJson.keySet()) {
                AtributoProductoDto value = new AtributoProductoDto();
                value.setId(valuesJson.getInt(key));
                value.setNombre(key);
                values.add(value);
            }
            final String newline = System.getProperty("line.separator");
            // The values are sorted by position, with the name as tiebreak, because JSONObject key
            // order is not the stored order. For example, {"Verde":2,"Rojo":1} displays "Rojo" and
            // then "Verde".
            String valuesContent = values.stream()
                    .sorted((dto1, dto2) -> dto1.getId() != dto2.getId() ? dto1.getId() - dto2.getId() : dto1.getNombre().compareTo(dto2.getNombre()))
                    .map(AtributoProductoDto::getNombre)
                    .collect(Collectors.joining(newline));
            valuesArea.setText(valuesContent);
        }
        nameField.requestFocus();
        return showDialog();
    }

    public int getId() {
        return id;
    }

    @Override
    public void onConfirm() {
        String nombre = StringUtils.trimToNull(nameField.getText());
        String valores = StringUtils.trimToNull(valuesArea.getText());
        if (nombre == null) {
            throw new RuntimeException("El nombre es requerido");
        }
        if (valores == null) {
            throw new RuntimeException("Al menos un valor es requerido para el atributo");
        }
        JSONObject valuesJson = new JSONObject();
        final String newline = System.getProperty("line.separator");
        // StringUtils.split treats every character of the separator as a delimiter and drops empty
        // tokens, so blank lines vanish. With a "\r\n" separator, a lone "\r" or "\n" also splits.
        // Lines are not trimmed individually.
        String[] values = StringUtils.split(valores, newline);
        for (int i = 0; i < values.length; i++) {
            // Positions start at 1, so the lines "Rojo" and "Verde" give {"Rojo":1,"Verde":2}. A
            // repeated line keeps a single key with the position of its last occurrence, because
            // put overwrites.
            valuesJson.put(values[i], i + 1);
        }
        AtributoProductoDto modelo = new AtributoProductoDto();
        modelo.setId(id);
        modelo.setNombre(nombre);
        modelo.setValores(valuesJson.toString());
        // An id of 0 marks a new attribute. The id returned by the save is kept, so getId reports
        // it after the dialog closes.
        if (modelo.getId() == 0) {
            id = repository.saveAtributoProducto(modelo);
        } else {
            repository.deleteAtributoProducto(modelo);
        }
    }

    RecordService repository;
    JTextField nameField;
    JTextArea valuesArea;
    /**
     * This id stays 0 until an existing item is loaded or a new one is saved.
     */
    int id;
}
