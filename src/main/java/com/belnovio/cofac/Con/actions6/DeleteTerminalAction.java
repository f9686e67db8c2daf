/*
 * Action that asks the sales configuration panel to delete the selected terminal. It needs edit
 * permission and exactly one selected row in the terminals table. Enablement is recomputed from
 * two sources: panel notifications through update, and selection changes on that table's selection
 * model.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class DeleteTerminalAction extends DefaultAction implements Observer {
    final ConfiguracionVentasPanel owner;

    DeleteTerminalAction(ConfiguracionVentasPanel owner) {
        this.owner = owner;
    }

    protected void init() {
        this.setEnabled(this.checkEnabled());
        this.owner.registerObserver(this);
        this.putValue(Action.NAME, "Eliminar");
        this.putValue(Action.SHORT_DESCRIPTION, "Eliminar la terminal seleccionado");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
        // The terminals table must already exist when init runs, because the listener is attached
        // to its selection model here.
        this.owner.tablaTerminales.getSelectionModel().addListSelectionListener(new ListSelectionEnabledHandler(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Selecting two rows gives a count of 2, so the action turns off for multi-row selections
        // and on again once a single row is chosen.
        return owner.getAccessControl().canEdit() && owner.tablaTerminales.getSelectedRowCount() == 1;
    }

    @Override
    protected void doAction(ActionEvent event) {
        this.owner.eliminarTerminal();
    }

    @Override
    public void update(Observable o, Object arg) {
        this.setEnabled(this.checkEnabled());
    }
}
