/*
 * Toolbar action that clones the single selected póliza through the owner panel's clonePoliza. Its
 * enabled state is recomputed from isEnabledAfterAction both when the owner notifies it as an
 * Observer and through a ConSelectionEnabler added to the table's selection model.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class ClonarPolizaAction extends LicensedAction implements Observer {
    final PolizaListPanel owner;

    ClonarPolizaAction(PolizaListPanel owner) {
        super(owner.getAppContext().getLicense());
        this.owner = owner;
    }

    @Override
    public void initialize() {
        setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);
        putValue(NAME, "Clonar");
        putValue(SHORT_DESCRIPTION, "Clonar una póliza sin la información de CFDI's o método de pago");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_relationship.png"));
        this.owner.getTable().getSelectionModel().addListSelectionListener(new ConSelectionEnabler(this));
    }

    @Override
    protected void perform(ActionEvent e) {
        owner.clonePoliza();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // Enabled only with a ready session, an existing table and exactly one selected row, so
        // selecting zero or several rows disables it.
        return owner.getSessionContext().isReady() && owner.getTable() != null &&
                owner.getTable().getSelectedRowCount() == 1;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
