/*
 * Action that deletes the one connection selected in ConfiguracionVentasPanel's tablaConexiones by
 * calling eliminarConexion. It is enabled only while the controller can edit and exactly one row
 * is selected. A selection listener and the owner's observer notifications both call checkEnabled
 * again.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class DeleteConnectionAction extends DefaultAction implements Observer {

    final ConfiguracionVentasPanel owner;

    DeleteConnectionAction(final ConfiguracionVentasPanel owner) {
        this.owner = owner;
    }

    @Override
    protected void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(NAME, "Eliminar");
        putValue(SHORT_DESCRIPTION, "Eliminar la conexión seleccionada");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
        owner.tablaConexiones.getSelectionModel().addListSelectionListener(new SelectionEnabledListener2(this));
    }

    @Override
    protected boolean checkEnabled() {
        // With zero or two or more selected rows the action stays disabled, whatever the
        // permission.
        return owner.getController().canEdit() && owner.tablaConexiones.getSelectedRowCount() == 1;
    }

    @Override
    protected void doAction(ActionEvent ae) {
        owner.eliminarConexion();
    }

    @Override
    public void update(Observable o, Object o1) {
        // Reached through owner.registerObserver in init, so notifications from the panel re-check
        // the enabled state.
        setEnabled(checkEnabled());
    }

}
