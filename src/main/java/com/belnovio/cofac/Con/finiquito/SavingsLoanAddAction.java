/*
 * Swing action that starts a new savings-fund loan on a PrestamosPanel through addFondoLoan. Its
 * enabled state depends only on the panel's edit permission, not on the selection. It is checked
 * once when the action initializes and again whenever update is called.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

//Prestamos del Fondo de Ahorro
class SavingsLoanAddAction extends LicensedAction implements Observer {
    final PrestamosPanel owner;

    SavingsLoanAddAction(PrestamosPanel owner) {
        super(owner.getContext().getLicense());
        this.owner = owner;
    }

    @Override
    protected void initialize() {
        putValue(Action.NAME, "Del Fondo de Ahorro");
        putValue(Action.SHORT_DESCRIPTION, "Agregar nuevo préstamo del fondo de ahorro");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
        setEnabled(isEnabledAfterAction());

        // The action registers with the owner so that the owner can call update, which re-reads
        // canEdit.
        owner.registerObserver(this);
    }

    @Override
    protected boolean isEnabledAfterAction() {
        return owner.getPermissions().canEdit();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }

    @Override
    public void perform(ActionEvent e) {
        owner.addFondoLoan();
    }
}
