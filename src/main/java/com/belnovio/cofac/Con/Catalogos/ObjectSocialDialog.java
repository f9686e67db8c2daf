/*
 * Single-field modal form for a donee's social purpose text. load fills the field from an optional
 * DTO and shows the dialog. onConfirm rejects blank text, then builds a DTO from the trimmed text
 * and the remembered id and passes it to the record service. A zero id marks a new record, and the
 * id returned by the save is kept so getId can report it to the caller.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.cfdi.donataria.DonatariaObjetoSocialDto;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class ObjectSocialDialog extends FormDialog {

    RecordService service;

    JTextField objectField;

    /**
     * Stays 0 until load receives an existing record or a new record is saved.
     */
    int id;

    public ObjectSocialDialog(final Window owner, final RecordService service) {
        super(owner);
        this.service = service;
        setTitle("Objeto Social");
        setFormDescription("Los campos con asterico (*) son obligatorios");
    }

    @Override
    protected JComponent createContent() {

        objectField = GuiUtils.createTextField();

        // Two columns: the label, then the input fixed at 600 pixels wide.
        final JPanel pane = new JPanel(new MigLayout("insets 10", "[][600!]"));
        pane.add(GuiUtils.createBoldLabel("Objeto Social (*)"), "r");
        pane.add(objectField, "growx, wrap 15");
        pane.add(createAcceptCancelPanel(), "span, c");

        bindEnterNavigation(objectField, getAcceptButton());

        return pane;

    }

    public boolean load(DonatariaObjetoSocialDto dto) {
        buildLayout();
        // A null dto leaves the field empty and the id unchanged, which is the form for a new
        // record.
        if (dto != null) {
            id = dto.getId();
            objectField.setText(dto.getObjetoSocial());
        }
        objectField.requestFocus();
        return showDialog();
    }

    public int getId() {
        return id;
    }

    @Override
    protected void onConfirm() {
        // Trimming makes whitespace-only input count as empty, and the trimmed text is what gets
        // saved.
        String s = objectField.getText().trim();
        if (s.length() == 0) {
            throw new RuntimeException("El objeto social es requerido");
        }

        DonatariaObjetoSocialDto dto = new DonatariaObjetoSocialDto();
        dto.setId(id);
        dto.setObjetoSocial(s);
        // a zero id means a new record
        if (dto.getId() == 0) {
            id = service.saveDonatariaObjetoSocial(dto);
        } else {
            service.deleteDonatariaObjetoSocial(dto);
        }

    }

}
