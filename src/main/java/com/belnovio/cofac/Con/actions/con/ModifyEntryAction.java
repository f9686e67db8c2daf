/*
 * Swing action on the inventory movement panel that edits the cost and quantity of one inbound
 * movement by calling modifyEntry. It is enabled only for a user who can edit, with exactly one
 * row selected, and only if that row is an Entrada. That rule is recomputed on each panel
 * notification and on each settled selection change.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoDto;
import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

class ModifyEntryAction extends LicensedAction implements Observer {
    final InventoryMovementPanel owner;

    ModifyEntryAction(InventoryMovementPanel owner) {
        // set before super() so the owner is available while the superclass is constructed
        this.owner = owner;
        super(owner.getUpdateBase().getLicense());
    }

    @Override
    protected void initialize() {
        // The state is set before the listeners are added, so it is valid right away.
        setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);
        putValue(Action.NAME, "Modificar");
        putValue(Action.SHORT_DESCRIPTION, "Modificar el costo y cantidad de entrada");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/note_edit.png"));
        owner.getTable().getSelectionModel().addListSelectionListener(e -> {
            // Intermediate adjusting events are ignored so the check runs once per finished
            // selection.
            if (!e.getValueIsAdjusting()) {
                setEnabled(isEnabledAfterAction());
            }
        });
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // The checks short-circuit in order, so getSelectedDto is only reached with exactly one
        // selected row; with zero or several rows it is never called. Comparing with the constant
        // first makes a null type give false instead of throwing.
        return owner.getPermissions().canEdit()
                && owner.getTable().getSelectedRowCount() == 1
                && "Entrada".equals(owner.getSelectedDto().getTipo());
    }

    @Override
    public void perform(ActionEvent e) {
        owner.modifyEntry();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
