/*
 * Toolbar action that edits the selected location by calling editarUbicacion on the owning editor
 * panel, enabled only while exactly one location row is selected.
 */
package com.belnovio.cofac.cartaporte.transporte;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class EditarUbicacionAction extends DefaultAction {
    final CartaPorteEditorPanel owner;

    EditarUbicacionAction(CartaPorteEditorPanel owner) {
        this.owner = owner;
        super();
    }

    public void init() {
        putValue(NAME, "Modificar");
        putValue(SHORT_DESCRIPTION, "Modificar la ubicación seleccionada");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/pencil.png"));
        setEnabled(false);
        // Recomputes the enabled state once per finished selection change; events still adjusting
        // during a drag are skipped.
        owner.ubicacionesTable.getSelectionModel().addListSelectionListener(evt -> {
            if (!evt.getValueIsAdjusting())
                setEnabled(checkEnabled());
        });
    }

    @Override
    protected boolean checkEnabled() {
        return owner.ubicacionesTable.getSelectedRowCount() == 1;
    }

    protected void doAction(ActionEvent evt) {
        owner.editarUbicacion();
    }

}
