/*
 * Opens the cash drawer through a RestaurantSales owner and stays enabled only while the owner's
 * session is active. init must run once after construction. It sets the first enabled value and
 * then registers with the owner, so each later owner notification re-runs checkEnabled through
 * update.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class CashDrawerAction extends DefaultAction implements Observer {
    final RestaurantSales owner;

    CashDrawerAction(RestaurantSales aOwner) {
        owner = aOwner;
    }

    public void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(Action.NAME, "Cajón");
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
