/*
 * Action that edits the related CFDIs of the owning IngresoPanel through editarRelacionado. It is
 * enabled only while exactly one row of relacionadosTable is selected.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public final class EditRelatedCfdiAction extends DefaultAction {
    final IngresoPanel owner;

    protected EditRelatedCfdiAction(IngresoPanel owner) {
        this.owner = owner;
    }

    /**
     * Run after construction, once owner.relacionadosTable exists, because it reads the table's
     * selection and attaches a selection listener to it.
     */
    public void init() {
        setEnabled(checkEnabled());
        putValue(NAME, "Modificar");
        putValue(SHORT_DESCRIPTION, "Modificar los CFDIs relacionados");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/transmit_edit.png"));
        owner.relacionadosTable.getSelectionModel().addListSelectionListener(new ListEnableListener(this));
    }

    protected void doAction(ActionEvent e) {
        owner.editarRelacionado();
    }

    @Override
    protected boolean checkEnabled() {
        return owner.relacionadosTable.getSelectedRowCount() == 1;
    }
}
