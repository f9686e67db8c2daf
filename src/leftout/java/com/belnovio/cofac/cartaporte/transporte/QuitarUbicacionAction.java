/*
 * Action that removes the selected location through the owner panel's eliminarUbicacion; like the
 * edit action, it is enabled only when exactly one row is selected.
 */
package com.belnovio.cofac.cartaporte.transporte;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class QuitarUbicacionAction extends DefaultAction {
    final CartaPorteEditorPanel owner;

    QuitarUbicacionAction(CartaPorteEditorPanel owner) {
        this.owner = owner;
        super();
    }

    public void init() {
        putValue(NAME, "Quitar");
        putValue(SHORT_DESCRIPTION, "Quitar la ubicación seleccionada");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/delete.png"));
        setEnabled(false);
        // Ignores adjusting events, so the state is recomputed once per completed selection
        // change.
        owner.ubicacionesTable.getSelectionModel().addListSelectionListener(evt -> {
            if (!evt.getValueIsAdjusting())
                setEnabled(checkEnabled());
        });
    }

    @Override
    protected boolean checkEnabled() {
        // With no row or several rows selected the action stays disabled, so it is offered only
        // for a single selection.
        return owner.ubicacionesTable.getSelectedRowCount() == 1;
    }

    protected void doAction(ActionEvent evt) {
        owner.eliminarUbicacion();
    }

}
