/*
 * Edits one fiscal legend record, made up of a disposition, a norm and the legend text, and stores
 * it through ConfigService. showLeyenda clears the fields, then either loads an existing DTO or
 * starts blank with id 0, and opens the dialog. save checks that the text is present and then
 * either creates a record, keeping the new id, or updates the existing one. getId exposes that id
 * so the caller can locate the record after the dialog closes.
 */
package com.belnovio.cofac.settings.dialogs;

import com.belnovio.cofac.main.common.BaseDialog;
import com.belnovio.cofac.dto.global.LeyendaFiscalDto;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class LeyendaFiscalDialog extends BaseDialog {

    ConfigService service;
    JTextField dispositionField;
    JTextField normaField;
    JTextField textoField;
    /**
     * Zero marks a legend that is not yet stored; save replaces it with the key returned by
     * createLeyenda.
     */
    int id;

    public LeyendaFiscalDialog(Window parent, ConfigService service) {
        super(parent);
        this.service = service;
        this.setTitle("Leyenda Fiscal");
        this.setHeader("displayName");
        this.setNote("Los campos con asterisco (*) son obligatorios");
    }

    @Override
    protected JComponent createPanel() {
        dispositionField = GuiUtils.createTextField();
        normaField = GuiUtils.createTextField();
        textoField = GuiUtils.createTextField();

        var panel = new JPanel(new MigLayout("insets 10", "[]3[500!]"));

        panel.add(GuiUtils.createSimpleLabel("Disposición Fiscal"), "r");
        panel.add(dispositionField, "growx, wrap");

        panel.add(GuiUtils.createSimpleLabel("Norma"), "r");
        panel.add(normaField, "growx, wrap");

        panel.add(GuiUtils.createBoldLabel("Texto Leyenda (*)"), "r");
        panel.add(textoField, "growx, wrap");

        panel.add(this.createButtons(), "span, align center");

        // Chains focus in form order, from disposition to norma to texto, ending on the OK button.
        linkNext(dispositionField, normaField);
        linkNext(normaField, textoField);
        linkNext(textoField, getOkButton());

        return panel;
    }

    public boolean showLeyenda(LeyendaFiscalDto leyenda) {
        resetFields();
        // Reset before the null check so that the id from an earlier edit cannot carry over into a
        // new-record session.
        this.id = 0;
        if (leyenda != null) {
            this.id = leyenda.getId();
            dispositionField.setText(leyenda.getDisposicionFiscal());
            normaField.setText(leyenda.getNorma());
            textoField.setText(leyenda.getTextoLeyenda());
        }
        dispositionField.requestFocus();
        return this.showDialog();
    }

    public int getId() {
        return this.id;
    }

    @Override
    public void save() {
        // The optional fields become empty strings rather than null, while the text is trimmed to
        // null so that blank or whitespace-only input fails the required check.
        var disposicion = StringUtils.trimToEmpty(dispositionField.getText());
        var norma = StringUtils.trimToEmpty(normaField.getText());
        var texto = StringUtils.trimToNull(textoField.getText());

        if (texto == null)
            throw new RuntimeException("El texto es requerido");

        var leyenda = new LeyendaFiscalDto();
        leyenda.setId(this.id);
        leyenda.setDisposicionFiscal(disposicion);
        leyenda.setNorma(norma);
        leyenda.setTextoLeyenda(texto);

        // For example, a new legend enters with id 0, so createLeyenda runs and its returned key
        // is kept for getId; any non-zero id is updated in place.
        if (leyenda.getId() == 0)
            this.id = service.createLeyenda(leyenda);
        else
            service.updateLeyenda(leyenda);
    }
}
