/*
 * Action that removes the selected related CFDIs of the owning IngresoPanel through
 * eliminarRelacionados. It is enabled while at least one row of relacionadosTable is selected.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public final class RemoveRelatedCfdiAction extends DefaultAction {
    final IngresoPanel owner;

    protected RemoveRelatedCfdiAction(IngresoPanel owner) {
        this.owner = owner;
    }

    /**
     * Run after construction, once owner.relacionadosTable exists, because it reads the table's
     * selection and attaches a selection listener to it.
     */
    public void init() {
        setEnabled(checkEnabled());
        putValue(NAME, "Quitar");
        putValue(SHORT_DESCRIPTION, "Quitar CFDIs relacionados");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/transmit_delete.png"));
        owner.relacionadosTable.getSelectionModel().addListSelectionListener(new TableSelectionEnableListener(this));
    }

    protected void doAction(ActionEvent e) {
        owner.eliminarRelacionados();
    }

    @Override
    protected boolean checkEnabled() {
        return owner.relacionadosTable.getSelectedRowCount() > 0;
    }
}
