/*
 * Toolbar action that empties the owning panel's comparison table. It is enabled only while the
 * panel's session is open. initialize subscribes it to the panel as an observer, so each
 * notification the panel sends re-checks that state through update.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ClearTableAction extends LicensedAction implements Observer {

    final PayrollDuplicatesPanel owner;

    ClearTableAction(PayrollDuplicatesPanel owner) {
        super(owner.getSession().getLicense());
        this.owner = owner;
    }

    @Override
    public void initialize() {
        this.setEnabled(isEnabledAfterAction());
        // Without this registration the enabled flag would keep the value computed above and would
        // not follow later session changes.
        this.owner.addObserver(this);
        this.putValue(Action.NAME, "Limpiar");
        this.putValue(Action.SHORT_DESCRIPTION, "Quita los registros de la tabla");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/bin_closed.png"));
    }

    @Override
    protected void perform(ActionEvent e) {
        owner.clearRows();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        return owner.getSession().isOpen();
    }

    @Override
    public void update(Observable o, Object arg) {
        this.setEnabled(isEnabledAfterAction());
    }
}
