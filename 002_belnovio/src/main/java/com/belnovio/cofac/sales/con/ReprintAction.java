package com.belnovio.cofac.sales.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Reprints a sale ticket. Enabled while the session is active, re-checked whenever the owner
 * notifies observers.
 */
final class ReprintAction extends DefaultAction implements Observer {
    final CounterSales owner;

    ReprintAction(CounterSales aOwner) {
        owner = aOwner;
    }

    public void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(Action.NAME, "F6 - Reimprimir");
        putValue(Action.SHORT_DESCRIPTION, "Imprimir ticket de venta");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/emblems/emblem-symbolic-link.png"));
    }

    protected void doAction(ActionEvent e) {
        // Holding Ctrl when triggering passes true to reprintTicket. All other modifiers are
        // ignored.
        owner.reprintTicket((e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK);
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getSession().isActive();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
