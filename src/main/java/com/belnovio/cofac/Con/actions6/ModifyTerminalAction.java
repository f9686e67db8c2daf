/*
 * Action that asks the sales configuration panel to edit the selected terminal, enabled only with
 * edit permission and exactly one selected row in the terminals table. Panel notifications reach
 * update, and a ModifyTerminalSelectionListener on the table's selection model rechecks the state
 * when a selection settles; both paths use checkEnabled.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ModifyTerminalAction extends DefaultAction implements Observer {
    final ConfiguracionVentasPanel owner;

    ModifyTerminalAction(ConfiguracionVentasPanel owner) {
        this.owner= owner;
    }

    @Override
    protected void init() {
        this.setEnabled(this.checkEnabled());
        this.owner.registerObserver(this);
        this.putValue(Action.NAME, "Modificar");
        this.putValue(Action.SHORT_DESCRIPTION, "Modificar la terminal seleccionada");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
        // Each settled selection change re-reads the permission and the row count together, so
        // neither check can go stale with respect to the other.
        this.owner.tablaTerminales.getSelectionModel().addListSelectionListener(new ModifyTerminalSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getAccessControl().canEdit() && owner.tablaTerminales.getSelectedRowCount()==1;
    }

    @Override
    protected void doAction(ActionEvent event) {
        this.owner.editarTerminal();
    }

    @Override
    public void update(Observable o, Object arg) {
       this.setEnabled(this.checkEnabled());
    }
}
