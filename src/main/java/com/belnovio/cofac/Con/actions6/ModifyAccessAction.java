/*
 * Action that opens editing of the one access selected in SatAccessPanel's access table by calling
 * editAccess. It is enabled only while the controller can edit and exactly one row is selected. A
 * SelectionEnableListener2 from init and observer notifications from the owner both refresh that
 * state.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

class ModifyAccessAction extends DefaultAction implements Observer {

    final SatAccessPanel owner;

    ModifyAccessAction(final SatAccessPanel owner) {
        this.owner = owner;
    }

    @Override
    protected void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(NAME, "Modificar");
        putValue(SHORT_DESCRIPTION, "Modifica el acceso seleccionado");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
        owner.accessTable.getSelectionModel().addListSelectionListener(new SelectionEnableListener2(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Both checks must pass, for example two selected rows keep it disabled.
        return owner.getController().canEdit() && owner.accessTable.getSelectedRowCount() == 1;
    }

    @Override
    public void doAction(ActionEvent ae) {
        owner.editAccess();
    }

    @Override
    public void update(Observable o, Object o1) {
        // Called through owner.registerObserver in init, so permission changes announced by the
        // panel update the button.
        this.setEnabled(this.checkEnabled());
    }

}
