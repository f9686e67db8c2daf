/*
 * A menu entry for editing the payment method of the one selected sale. It sets its enabled state
 * in init, and a ChangePaymentMethodSelectionListener sets it again on each table-row-selection
 * event from the panel. doAction hands the edit itself to the panel.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

/**
 * Esta Action permite modificar el método de pago de una venta.
 * 
 */
final class ChangePaymentMethodAction extends DefaultAction  {

    final TicketSalesPanel view;
    
    ChangePaymentMethodAction(TicketSalesPanel view) {
        this.view = view;
    }
    
    @Override
    public void init() {
        putValue(NAME, "Método de Pago");
        putValue(SHORT_DESCRIPTION, "Modificar el método de pago de la venta");
        // The state is set before the listener is registered, so the entry is correct even before
        // the first selection event.
        setEnabled(checkEnabled());
        view.addListener("TABLE_ROW_SELECTION", new ChangePaymentMethodSelectionListener(this));
    }

    @Override
    protected void doAction(ActionEvent e) {
        view.editPaymentMethod();
    }
    
    @Override
    protected boolean checkEnabled() {
        if (!view.getAppContext().isEnabled() || view.getTable() == null
                || (view.getTable().getSelectedRowCount() != 1)) {
            return false;
        }
        // This line only runs when exactly one row is selected. A payment method of "Varios" keeps
        // the entry disabled. A null method enables it, because equals is called on the literal.
        return !"Varios".equals(view.getSelectedDto().getMetodoPago());
    }    
}
