/*
 * Creates or edits an addenda template, defined by a name and an optional list of RFCs it applies
 * to, and stores it through DataAccess. load shows an existing AddendaDto or a blank form, and
 * loadFromValues prefills raw strings. onConfirm validates the name and each RFC, then calls
 * createAddenda or updateAddenda. The addenda field holds the edited DTO, and onConfirm refreshes
 * its name and RFCs, so getAddenda returns the saved state after confirmation.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.cofac.util2.RfcValidator;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.global.AddendaDto;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class AddendaDialog extends FormDialog {

    DataAccess service;
    JTextField nameField;
    JTextField rfcField;
    /**
     * onConfirm treats null here as a new template and calls create; a non-null value calls update
     * with its id.
     */
    AddendaDto addenda;

    public AddendaDialog(Window parent, DataAccess service) {
        super(parent);
        this.service = service;
        this.setTitle("Addenda");
        this.setFormTitle("Nueva Plantilla de Addenda");
        this.setFormDescription("Escriba el nombre");
    }

    @Override
    protected JComponent createContent() {
        nameField = GuiUtils.createTextField();
        rfcField = GuiUtils.createTextField();

        var panel = new JPanel(new MigLayout("insets 10", "[]5[300,fill,grow]"));

        panel.add(GuiUtils.createSimpleLabel("Nombre de Addenda"), "al r");
        panel.add(nameField, "growx, wrap");

        panel.add(GuiUtils.createSimpleLabel("RFC's que aplica (en blanco para todos)"), "al r");
        panel.add(rfcField, "growx, wrap 15");

        panel.add(this.createAcceptCancelPanel(), "span, growx 0, al c");

        bindEnterNavigation(nameField, rfcField);
        bindEnterNavigation(rfcField, getAcceptButton());

        return panel;
    }

    public boolean load(AddendaDto addenda) {
        buildLayout();
        if (addenda != null) {
            this.addenda = addenda;
            nameField.setText(addenda.getNombre());
            rfcField.setText(addenda.getRfcs());
        }
        return this.showDialog();
    }

    public boolean loadFromValues(String nombre, String rfcs) {
        buildLayout();
        nameField.setText(nombre);
        rfcField.setText(rfcs);
        return this.showDialog();
    }

    public AddendaDto getAddenda() {
        return addenda;
    }

    public String getRfcs() {
        return rfcField.getText().trim();
    }

    @Override
    protected void onConfirm() {
        var nombre = nameField.getText().trim();
        // Trimming comes first, so surrounding spaces do not count; for example "Abcd" (4
        // characters) fails and "Abcde" passes.
        if (nombre.length() < 5)
            throw new RuntimeException("La addenda debe tener al menos 5 caracteres");

        // Blank RFC text becomes null, which is passed to the service to mean the template applies
        // to every RFC, as the label says.
        var rfcs = StringUtils.trimToNull(rfcField.getText().trim());

        if (rfcs != null) {
            // With no separator given, the text splits on whitespace and keeps empty tokens
            // between adjacent separators; for example "A  B" yields A, an empty token, then B,
            // and each token is then validated.
            var list = Stream.of(StringUtils.splitPreserveAllTokens(rfcs))
                    .map(StringUtils::trim).collect(Collectors.toList());
            for (var rfc : list) {
                if (!RfcValidator.isValid(rfc))
                    throw new RuntimeException("El RFC es invalido: "+rfc);
            }
        }
        // On the create path only the returned id is set on a fresh DTO; the name and RFCs are
        // filled in below.
        if (this.addenda == null) {
            int id = service.createAddenda(nombre, rfcs);
            this.addenda = new AddendaDto();
            this.addenda.setId(id);
        }
        else {
            service.updateAddenda(this.addenda.getId(), nombre, rfcs);
        }
        // Both paths end here, so the DTO always reflects the validated values that were just sent
        // to the service.
        this.addenda.setNombre(nombre);
        this.addenda.setRfcs(rfcs);
    }
}
