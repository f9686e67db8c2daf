package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Action for creating a new quotation from an existing one.
 */
public final class CloneInvoiceAction extends DefaultAction implements Observer
{
    final QuotationPanel owner;

    /**
     * Owner is assigned before super() so init() can use it if the base constructor calls it.
     */
    protected CloneInvoiceAction(QuotationPanel owner)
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
        // Register to get notified when the data changes.
        this.owner.registerObserver(this);
        // Set it's properties.
        this.putValue(Action.NAME, "Clonar");
        this.putValue(Action.SHORT_DESCRIPTION, "Crea una nueva cotización apartir de la información de otro existente");
        this.putValue(Action.SMALL_ICON, ResourceUtils
                .getImage("com/famfamfam/silk/table_relationship.png"));
        // Add listeners.
        this.owner.addListener("TABLE_ROW_SELECTION", new ActionEnabledListener(this));
    }

    /**
     * @see com.belnovio.common.swing.action.DefaultAction#doAction(ActionEvent)
     */
    protected void doAction(ActionEvent e)
    {
        this.owner.cloneSelected();
    }

    @Override
    protected boolean checkEnabled()
    {
        // Enabled only with exactly one selected row, as the source for a single new quotation.
        return(this.owner.getSession().isActive()
        && this.owner.getTable() != null
        && this.owner.getTable().getSelectedRowCount() == 1);
    }

    /**
     * @see Observer#update(Observable, Object)
     */
    @Override
    public void update(Observable o, Object arg)
    {
        this.setEnabled(this.checkEnabled());
    }
}
