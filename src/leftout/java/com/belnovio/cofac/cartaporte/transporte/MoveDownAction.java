/*
 * Action that moves the selected location one row down through moveUbicacionDown on the owning
 * panel. It starts disabled and re-checks its state each time the table's selection settles.
 */
package com.belnovio.cofac.cartaporte.transporte;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.event.ListSelectionEvent;

final class MoveDownAction extends DefaultAction {

    final CartaPorteEditorPanel owner;

    MoveDownAction(CartaPorteEditorPanel owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void init() {
        putValue(NAME, "Bajar");
        putValue(SHORT_DESCRIPTION, "Bajar la ubicación seleccionada");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_down.png"));
        setEnabled(false);
        owner.ubicacionesTable.getSelectionModel().addListSelectionListener((ListSelectionEvent event) -> {
            // Intermediate events fired while a selection is still being dragged are skipped.
            if (!event.getValueIsAdjusting()) {
                setEnabled(checkEnabled());
            }
        });
    }

    @Override
    protected boolean checkEnabled() {
        // Enabled only for a selected row other than the last: with 4 rows, rows 0 to 2 qualify,
        // while row 3 and no selection (-1) do not.
        return owner.ubicacionesTable.getSelectedRow() >= 0 && owner.ubicacionesTable.getSelectedRow() < (owner.ubicacionesTable.getRowCount() - 1);
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.moveUbicacionDown();
    }
}
