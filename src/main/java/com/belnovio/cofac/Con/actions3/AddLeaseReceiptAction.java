package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Action for adding a new lease receipt.
 */
public final class AddLeaseReceiptAction extends DefaultAction
{
    final CfdiActionFactory owner;

    /**
     * Owner is assigned before super() so init() can use it if the base constructor calls it.
     */
    protected AddLeaseReceiptAction(CfdiActionFactory owner)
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
        this.putValue(Action.NAME, "Agregar R. Arrendamiento");
        this.putValue(Action.SHORT_DESCRIPTION, "Agregar nuevo CFDI de recibo de arrendamiento");
    }

    /**
     * @see com.belnovio.common.swing.action.DefaultAction#doAction(ActionEvent)
     */
    protected void doAction(ActionEvent e)
    {
        // The owner creates the receipt; this action only forwards the click.
        this.owner.addLeaseReceipt();
    }
}
