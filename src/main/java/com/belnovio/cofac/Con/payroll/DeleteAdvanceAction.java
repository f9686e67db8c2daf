/*
 * Action that deletes one payment from a loan payments dialog, enabled only while exactly one row
 * of its movements table is selected.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class DeleteAdvanceAction extends DefaultAction {

    final LoanPaymentsDialog owner;

    DeleteAdvanceAction(LoanPaymentsDialog owner) {
        this.owner = owner;
        super();
    }

    @Override
    protected void init() {
        putValue(NAME, "Eliminar Abono");
        putValue(SHORT_DESCRIPTION, "Eliminar el abono seleccionado");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money_delete.png"));

        // Starts disabled; the lambda below re-checks the selection once each change has finished
        // adjusting, so zero or several selected rows keep it off.
        setEnabled(false);

        owner.movementsTable.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                setEnabled(checkEnabled());
            }
        });
    }

    @Override
    public boolean checkEnabled() {
        return owner.movementsTable.getSelectedRowCount() == 1;
    }

    @Override
    public void doAction(ActionEvent e) {
        owner.deletePayment();
    }
}
