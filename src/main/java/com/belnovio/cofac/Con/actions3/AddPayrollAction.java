package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Action for adding a new payroll.
 */
public final class AddPayrollAction extends DefaultAction
{
    final CfdiActionFactory owner;

    /**
     * Owner is assigned before super() so init() can use it if the base constructor calls it.
     */
    protected AddPayrollAction(CfdiActionFactory owner)
    {
        this.owner = owner;
        super();
    }

    /**
     * @see com.belnovio.common.swing.action.DefaultAction#init()
     */
    public void init()
    {
        this.setEnabled(checkEnabled());
        // Set it's properties.
        this.putValue(Action.NAME, "Agregar Nómina 1.2");
        this.putValue(Action.SHORT_DESCRIPTION, "Agregar nuevo CFDI de nómina");
    }

    /**
     * @see com.belnovio.common.swing.action.DefaultAction#doAction(ActionEvent)
     */
    protected void doAction(ActionEvent e)
    {
        // The owner creates the payroll CFDI; this action only forwards the click.
        this.owner.addPayroll();
    }
}
