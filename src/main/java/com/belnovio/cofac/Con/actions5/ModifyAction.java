/*
 * DefaultAction that edits the selected client or supplier by reusing the catalog's double-click
 * handler. It is enabled with write access and exactly one selected row. The state is checked
 * again on catalog observer notifications and on table selection changes.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

public class ModifyAction extends DefaultAction implements Observer {
    final ClientSupplierCatalog owner;

    protected ModifyAction(ClientSupplierCatalog owner) {
        this.owner = owner;
    }

    protected void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(Action.NAME, "Modificar");
        putValue(Action.SHORT_DESCRIPTION, "Modificar información del cliente/proveedor seleccionado");
        putValue(Action.SMALL_ICON, owner.getEditIcon());
        // init needs the owner's table to exist already, because it attaches to the table's
        // selection model.
        owner.getTable().getSelectionModel().addListSelectionListener(new SelectionEnabler(this));
    }

    protected boolean checkEnabled() {
        return owner.getAccessControl().isWritable()
                && owner.getTable() != null
                && owner.getTable().getSelectedRowCount() == 1;
    }

    /**
     * Delegates to onDoubleClick, so the button and double-clicking a row follow the same edit
     * path.
     */
    protected void doAction(ActionEvent evt) {
        owner.onDoubleClick();
    }

    public void update(Observable o, Object obj) {
        setEnabled(checkEnabled());
    }
}
