/*
 * Counter-sales action that prints the sale in progress through printHeldTicket and is enabled
 * while the session is active. It observes the screen, so each notification recomputes the flag,
 * and it tells the screen whether Ctrl was held.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class PrintSaleAction extends DefaultAction implements Observer {

    final CounterSalesScreen owner;

    PrintSaleAction(CounterSalesScreen countersalesscreen) {
        super();
        this.owner = countersalesscreen;
    }

    public void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        // The HTML label makes Swing render the shortcut text and the name on two lines.
        putValue(NAME, "<html><b>Ctrl+p</b><br/>Imprimir</html>");
        putValue(SHORT_DESCRIPTION, "Imprimir venta en proceso");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/printer.png"));
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getSession().isActive();
    }

    protected void doAction(ActionEvent actionevent) {
        // Masking keeps only the Ctrl bit, so Ctrl+Shift still passes true and a plain click
        // passes false.
        owner.printHeldTicket((actionevent.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK);
    }

    @Override
    public void update(Observable observable, Object obj) {
        setEnabled(checkEnabled());
    }
}
