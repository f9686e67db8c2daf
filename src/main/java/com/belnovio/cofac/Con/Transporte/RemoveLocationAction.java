/*
 * Swing action labelled "Quitar" that asks the goods panel to delete the selected location. init
 * starts it disabled and listens to the location table's selection, turning it on only when
 * exactly one row is selected.
 */
package com.belnovio.cofac.Con.Transporte;

import static com.belnovio.common.util.ResourceUtils.getImage;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class RemoveLocationAction extends DefaultAction {

    final CartaPorteMercanciasPanel parent;

    RemoveLocationAction(CartaPorteMercanciasPanel parent) {
        this.parent = parent;
    }

    @Override
    public void init() {
        putValue(NAME, "Quitar");
        putValue(SHORT_DESCRIPTION, "Quitar la ubicación seleccionada");
        putValue(SMALL_ICON, getImage("com/famfamfam/silk/delete.png"));
        setEnabled(false);
        parent.ubicacionesTable
            .getSelectionModel()
            .addListSelectionListener(
                event -> {
                    // Ignoring adjusting events updates the enabled state once per finished
                    // selection change instead of on every drag step.
                    if (!event.getValueIsAdjusting()) {
                        setEnabled(checkEnabled());
                    }
                }
            );
    }

    @Override
    protected boolean checkEnabled() {
        return parent.ubicacionesTable.getSelectedRowCount() == 1;
    }

    @Override
    protected void doAction(ActionEvent event) {
        parent.deleteUbicacion();
    }
}
