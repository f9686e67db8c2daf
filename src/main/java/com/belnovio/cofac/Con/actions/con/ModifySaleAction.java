/*
 * A drop-down action titled "Modificar" whose menu holds the customer and payment-method entries,
 * both built on the same panel. It is enabled only when exactly one sale is selected and that
 * sale's status is "Vigente". The check runs again on panel notifications through update and on
 * table-row-selection events through ModifySaleSelectionListener. The inner entries keep their own
 * states, so the payment entry can stay disabled while this menu is enabled.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Esta Action permite modificar información en los datos de la venta, como cliente o método de pago.
 * 
 */
final class ModifySaleAction extends ShowDropDownMenuAction implements Observer  {

    final TicketSalesPanel view;
    
    ModifySaleAction(TicketSalesPanel view) {
        super(new Action[] { new ChangeCustomerAction(view), new ChangePaymentMethodAction(view)});
        this.view = view;
    }

    @Override
    public void init() {
        setEnabled(checkEnabled());
        view.registerObserver(this);
        putValue(NAME, "Modificar");
        putValue(SHORT_DESCRIPTION, "Modificar información de la venta");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/pencil.png"));
        view.addListener("TABLE_ROW_SELECTION", new ModifySaleSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        if (!view.getAppContext().isEnabled() || view.getTable() == null
                || (view.getTable().getSelectedRowCount() != 1)) {
            return false;
        }
        // A null status gives false, because equals is called on the literal.
        return "Vigente".equals(view.getSelectedDto().getStatus());
    }    
    
    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
