/*
 * Resumes a sale that was put on hold by calling resumeSale on the CounterSales panel. The action
 * observes the panel's sales and on every update re-enables itself only while the session is
 * active.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import com.belnovio.cofac.accountpicker.BaseAction;

final class ResumeSaleAction extends BaseAction implements Observer {
    final CounterSales panel;

    ResumeSaleAction(CounterSales panel) {
        super(panel.getView().getFrame());
        this.panel = panel;
    }
    
    @Override
    public void initialize() {
        // Sets the starting state before any observer notification arrives.
        setEnabled(isActionEnabled());
        panel.addSaleObserver(this);
        putValue(NAME, "F10 - ReanudarVenta");
        putValue(SHORT_DESCRIPTION, "Reanudar venta en espera");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/clock_go.png"));
    }

    @Override
    protected void performAction(ActionEvent action) {
        panel.resumeSale();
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
