/*
 * Toolbar action on the payroll settings panel labelled for deleting all periods, enabled only
 * when editing is allowed and the panel's check box is selected. Panel notifications arrive
 * through update, and init also registers a PropertyEnabledAdapter for the "genera_cfdi" property.
 * Each run delegates to a method on the panel.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class DeleteAllPeriodsAction extends DefaultAction implements Observer {
    final PayrollSettingsPanel owner;

    DeleteAllPeriodsAction(PayrollSettingsPanel owner) {
        this.owner = owner;
    }

    public void init() {
        this.setEnabled(this.checkEnabled());
        this.owner.registerObserver(this);
        this.putValue(Action.NAME, "Eliminar Todos");
        this.putValue(Action.SHORT_DESCRIPTION, "Elimina todos los periodos de la periodicidad y año seleccionados");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/building_delete.png"));
        this.owner.addListener("genera_cfdi", new PropertyEnabledAdapter(this));
    }

    @Override
    protected boolean checkEnabled() {
        // With edit permission but the check box cleared, the second condition fails and the
        // action stays disabled.
        return owner.getAccessControl().canEdit() && owner.isCheckBoxSelected();
    }

    @Override
    public void update(Observable observable, Object o) {
        this.setEnabled(this.checkEnabled());
    }

    @Override
    protected void doAction(ActionEvent event) {
        owner.addOtherTax();
    }
}
