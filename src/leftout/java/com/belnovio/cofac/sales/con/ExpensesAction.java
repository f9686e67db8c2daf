/*
 * Counter-sales action that opens the cash outflow screen. It is registered as a sale observer, so
 * each notification from the panel re-checks whether the session is active and enables or disables
 * the button to match.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import com.belnovio.cofac.accountpicker.BaseAction;

final class ExpensesAction extends BaseAction implements Observer {

    final CounterSales panel;

    ExpensesAction(CounterSales panel) {
        super(panel.getView().getFrame());
        this.panel = panel;
    }

    @Override
    public void initialize() {
        // Enablement is set before observing, so the initial state does not wait for the first
        // sale notification.
        setEnabled(isActionEnabled());
        panel.addSaleObserver(this);
        putValue(NAME, "<html><b>Ctrl+s</b><br/>Salidas</html>");
        putValue(SHORT_DESCRIPTION, "Salidas de la caja");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/coins_delete.png"));
    }

    @Override
    protected void performAction(ActionEvent action) {
        panel.showCashOutflows();
    }
    
    @Override
    protected boolean isActionEnabled() {
        return panel.getSession().isActive();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isActionEnabled());
    }
    
}
