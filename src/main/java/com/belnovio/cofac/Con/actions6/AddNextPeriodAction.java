/*
 * Action bound to a PayrollSettingsPanel whose enabled state follows checkEnabled. The state is
 * set once in init, then recomputed both when the panel notifies its observers and when the
 * panel's genera_cfdi listener fires. Invoking the action delegates to the panel's
 * addDefaultTransferTax.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Adds the period that follows the last one of the selected periodicity and year. Needs edit permission and the payroll CFDI option checked.
 */
final class AddNextPeriodAction extends DefaultAction implements Observer {

    final PayrollSettingsPanel owner;

    AddNextPeriodAction(final PayrollSettingsPanel owner) {
        this.owner = owner;
    }

    @Override
    protected void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(NAME, "Agregar Siguiente");
        putValue(SHORT_DESCRIPTION, "Agrega el siguiente periodo del año");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/building_add.png"));
        // The lambda ignores the event's contents and simply recomputes, the same as update does.
        owner.addListener("genera_cfdi", evt -> setEnabled(checkEnabled()));
    }

    @Override
    protected boolean checkEnabled() {
        // Both conditions are read fresh on each call, so losing either the permission or the
        // checkbox disables the action.
        return owner.getPermissions().canEdit() && owner.isCheckBoxSelected();
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.addDefaultTransferTax();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
