/*
 * Button action of RegularizarVentasDialog that flips the regularizar flag of the selected product
 * rows. It is enabled only while at least one table row is selected, and a
 * RegularizarSelectionListener keeps that state current.
 */
package com.belnovio.cofac.Con.regularizacion;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class RegularizarAction extends DefaultAction {
    final RegularizarVentasDialog dialog;

    RegularizarAction(RegularizarVentasDialog dialog){
        this.dialog = dialog;
    }

    protected void init() {
        putValue(NAME, "Regularizar");
        putValue(SHORT_DESCRIPTION, "Indica si el producto o servicio se regulariza o no");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/database_go.png"));
        // Computed before the listener is attached, so a dialog opened with nothing selected
        // starts with the button disabled.
        this.setEnabled(checkEnabled());
        // Requires productosTable to exist already, so init has to run after the dialog's
        // createContent has created the table.
        dialog.productosTable.getSelectionModel().addListSelectionListener(
                new RegularizarSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        return dialog.productosTable.getSelectedRowCount() > 0;
    }

    public void doAction(ActionEvent e) {
        dialog.toggleRegularizar();
    }
}
