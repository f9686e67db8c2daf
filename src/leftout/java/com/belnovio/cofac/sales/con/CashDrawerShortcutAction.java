/*
 * Opens the cash drawer through a CounterSales owner. The HTML label puts the Ctrl+o text above
 * the word Cajón, but it only displays the shortcut and binds no key. init sets the enabled state
 * from the owner's session and subscribes to the owner, so each notification re-runs checkEnabled
 * before label, tooltip and icon are set.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class CashDrawerShortcutAction extends DefaultAction implements Observer {
    final CounterSales owner;

    CashDrawerShortcutAction(CounterSales aOwner) {
        owner = aOwner;
    }

    public void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(Action.NAME, "<html><b>Ctrl+o</b><br/>Cajón</html>");
        putValue(Action.SHORT_DESCRIPTION, "Abrir cajón del dinero");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/briefcase.png"));
    }

    protected void doAction(ActionEvent e) {
        owner.openCashDrawer();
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
