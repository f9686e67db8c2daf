/*
 * "Pagar" button for a VacationDialog. It is enabled only when the dialog's employee status equals
 * "Alta", and running it calls the dialog's addPrimaPayment.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class PayPrimaAction
    extends DefaultAction
{
    final VacationDialog dialog;

    PayPrimaAction(VacationDialog dialog)
    {
        super();
        this.dialog = dialog;
    }

    @Override
    protected void init()
    {
        this.putValue(NAME, "Pagar");
        this.putValue(SHORT_DESCRIPTION, "Marca para pago los dias de prima vacional que han sido devengados");
        this.putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/calendar_add.png"));
        // The enabled state is fixed here from the status at init time, and nothing in this class
        // updates it later.
        this.setEnabled("Alta".equals(this.dialog.employee.getStatus()));
    }

    @Override
    public void doAction(ActionEvent e)
    {
        this.dialog.addPrimaPayment();
    }
}
