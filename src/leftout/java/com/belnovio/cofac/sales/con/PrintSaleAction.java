/*
 * Prints the sale in progress. It is built on DefaultAction, so it uses init, doAction and
 * checkEnabled instead of the BaseAction hooks. As a sale observer it enables itself only while
 * the session is active.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class PrintSaleAction extends DefaultAction implements Observer {
    final CounterSales panel;

    PrintSaleAction(CounterSales panel) {
        this.panel = panel;
    }
    @Override
    public void init() {
        setEnabled(checkEnabled());
        panel.addSaleObserver(this);
        putValue(DefaultAction.NAME, "<html><b>Ctrl+p</b><br/>Imprimir</html>");
        putValue(DefaultAction.SHORT_DESCRIPTION, "Imprimir venta en proceso");
        putValue(DefaultAction.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/printer.png"));
    }
    
    @Override
    protected void doAction(ActionEvent e) {
        // The flag passed to printSale is true only when Ctrl was held at the moment the action
        // fired, tested by masking the event modifiers with CTRL_MASK.
        panel.printSale((e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK);                
    }

    @Override
    protected boolean checkEnabled() {
        return panel.getSession().isActive();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
