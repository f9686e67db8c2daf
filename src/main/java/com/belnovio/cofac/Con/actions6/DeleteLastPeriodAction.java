/*
 * Toolbar action owned by a PayrollSettingsPanel. It is enabled only while the owner grants edit
 * permission and its checkbox is selected, and running it hands off to the owner's editTax. The
 * enabled state is refreshed on each owner observer notification and on genera_cfdi property
 * changes.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class DeleteLastPeriodAction extends DefaultAction implements Observer {

    final PayrollSettingsPanel owner;

    DeleteLastPeriodAction(final PayrollSettingsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void init() {
        // Sets the initial state before any listener is registered, so the button starts correct
        // without waiting for a notification.
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(NAME, "Eliminar Último");
        putValue(SHORT_DESCRIPTION, "Elimina el último periodo del año");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/building_delete.png"));
        // Rechecks when genera_cfdi changes, since checkEnabled reads the checkbox state.
        owner.addListener("genera_cfdi", new PropertyEnabledListener2(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Both edit permission and the selected checkbox are required; either being false disables
        // the button.
        return owner.getController().canEdit() && owner.isCheckBoxSelected();
    }

    @Override
    public void update(Observable o, Object o1) {
        // Runs on owner notifications, such as a permission change, and re-evaluates both
        // conditions.
        setEnabled(checkEnabled());
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.editTax();
    }

}
