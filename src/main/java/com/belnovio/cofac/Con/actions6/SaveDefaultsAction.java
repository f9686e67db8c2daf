/*
 * Save button for a PayrollSettingsPanel, enabled only while edit permission is granted and the
 * owner's checkbox is selected; running it calls the owner's addTransferTax. The state is
 * rechecked on each owner notification and on genera_cfdi property changes.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class SaveDefaultsAction extends DefaultAction implements Observer {

    final PayrollSettingsPanel owner;

    SaveDefaultsAction(final PayrollSettingsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void init() {
        // Sets the initial state at init, before any observer notification arrives.
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(NAME, "Guardar");
        putValue(SHORT_DESCRIPTION, "Guardar valores predeterminados");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/disk.png"));
        // Rechecks when genera_cfdi changes, since checkEnabled reads the checkbox.
        owner.addListener("genera_cfdi", new PropertyChangeEnabledHandler(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Both edit permission and the selected checkbox are required to save.
        return owner.getController().canEdit() && owner.isCheckBoxSelected();
    }

    @Override
    protected void doAction(ActionEvent e) {
        // All the work happens in the owner; the action holds no state beyond the owner reference.
        owner.addTransferTax();
    }

    @Override
    public void update(Observable o, Object o1) {
        setEnabled(checkEnabled());
    }

}
