/*
 * Edits an RVOE record with a key, a description and a disabled flag. loadRvoe builds the form,
 * fills it from an existing item when one is given, focuses the key field and shows the dialog.
 * onConfirm requires both text fields and passes the record to the record service. For a new
 * record it stores the returned id so getRvoeId can report it.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.cfdi.iedu.RvoeDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class RvoeDialog extends FormDialog {
    public RvoeDialog(Window owner, CatalogoDao service, RecordService repository) {
        super(owner);
        this.service = service;
        this.repository = repository;
        setTitle("Informaci\u00f3n de RVOE");
        setFormTitle("displayName");
        setFormDescription("Los campos con asterisco (*) son obligatorios");
    }

    @Override
    protected JComponent createContent() {
        claveField = GuiUtils.createTextField();
        descripcionField = GuiUtils.createTextField();
        disabledCheckBox = GuiUtils.createCheckBox("Deshabilitar el uso del registro");
        JPanel form = new JPanel(new MigLayout("insets 10", "[]3[150!]0[150!]"));
        form.add(GuiUtils.createBoldLabel("Clave RVOE (*)"), "r");
        form.add(claveField, "growx, wrap");
        form.add(GuiUtils.createBoldLabel("Descripci\u00f3n (*)"), "r");
        form.add(descripcionField, "span, growx, wrap");
        form.add(disabledCheckBox, "skip 1, span, growx, wrap 15");
        form.add(createAcceptCancelPanel(), "span, align center");
        bindEnterNavigation(claveField, descripcionField);
        bindEnterNavigation(descripcionField, disabledCheckBox);
        bindEnterNavigation(disabledCheckBox, getAcceptButton());
        return form;
    }

    public boolean loadRvoe(RvoeDto item) {
        buildLayout();
        if (item != null) {
            rvoeId = item.getId();
            claveField.setText(item.getClave());
            descripcionField.setText(item.getDescripcion());
            disabledCheckBox.setSelected(item.isDeshabilitado());
        }
        claveField.requestFocus();
        return showDialog();
    }

    public int getRvoeId() {
        return rvoeId;
    }

    @Override
    public void onConfirm() {
        // Both fields are trimmed, and blank text becomes null. Whitespace-only input therefore
        // counts as missing and raises the message before any DTO is built.
        String clave = StringUtils.trimToNull(claveField.getText());
        String descripcion = StringUtils.trimToNull(descripcionField.getText());
        if (clave == null) {
            throw new RuntimeException("La clave es requerida");
        }
        if (descripcion == null) {
            throw new RuntimeException("La descripci\u00f3n es requerida");
        }
        RvoeDto modelo = new RvoeDto();
        modelo.setId(rvoeId);
        modelo.setClave(clave);
        modelo.setDescripcion(descripcion);
        modelo.setDeshabilitado(disabledCheckBox.isSelected());
        // An id of 0 marks a new record, and the id returned by saveRvoe replaces it.
        if (modelo.getId() == 0) {
            rvoeId = repository.saveRvoe(modelo);
        } else {
            repository.deleteRvoe(modelo);
        }
    }

    CatalogoDao service;
    RecordService repository;
    JTextField claveField;
    JTextField descripcionField;
    JCheckBox disabledCheckBox;
    /**
     * This id stays 0 until an existing record is loaded or a new one is saved.
     */
    int rvoeId;
}
