/*
 * Action that removes the selected rows of SatAccessPanel's access table by calling
 * deleteAccesses. It is enabled while the controller can edit and at least one row is selected.
 * Two paths re-check that state: the selection listener from init, and update, called when the
 * owner notifies its registered observers.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

class DeleteChargeAction extends DefaultAction implements Observer {

    final SatAccessPanel owner;

    DeleteChargeAction(final SatAccessPanel owner) {
        this.owner = owner;
    }

    @Override
    protected void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(NAME, "Eliminar");
        putValue(SHORT_DESCRIPTION, "Eliminar los cobros seleccionados");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
        owner.accessTable.getSelectionModel().addListSelectionListener(new SelectionEnableListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Any non-zero selection counts, so several rows can be deleted at once, unlike the
        // single-row actions.
        return owner.getController().canEdit() && owner.accessTable.getSelectedRowCount() > 0;
    }

    @Override
    public void doAction(ActionEvent ae) {
        owner.deleteAccesses();
    }

    @Override
    public void update(Observable o, Object o1) {
        // Re-runs the same check when the owner notifies observers, so edit permission changes
        // reach the button.
        setEnabled(checkEnabled());
    }

}
