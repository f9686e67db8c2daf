/*
 * Toolbar action that cancels the selected vacation payments of a vacation dialog, enabled only
 * for an employee with status "Alta" and at least one selected row.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class CancelVacationPaymentAction extends DefaultAction {

    final VacationDialog owner;

    CancelVacationPaymentAction(VacationDialog owner) {
        // owner must be set before the super constructor runs init()
        this.owner = owner;
        super();
    }

    @Override
    protected void init() {
        setEnabled(checkEnabled());
        putValue(NAME, "Eliminar");
        putValue(SHORT_DESCRIPTION, "Cancela el pago de las vacaciones");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/calendar_delete.png"));

        // Later selection changes are routed to a CancelVacationSelectionListener that has this
        // action as its owner.
        owner.vacationTable
                .getSelectionModel()
                .addListSelectionListener(new CancelVacationSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Both conditions must hold: any status other than exactly "Alta", or an empty selection,
        // leaves the action disabled.
        return "Alta".equals(owner.employee.getStatus())
                && owner.vacationTable.getSelectedRowCount() > 0;
    }

    @Override
    public void doAction(ActionEvent e) {
        owner.deleteVacationPayments();
    }
}
