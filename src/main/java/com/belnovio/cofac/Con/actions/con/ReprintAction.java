/*
 * Reprints through a RestaurantSalesPanel by calling consultarVenta with whether Ctrl was held. It
 * stays enabled only while the panel's session is active. That is re-checked on each observer
 * notification and on CAJA_ABIERTA events through an EnabledRefreshListener built with this
 * action.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ReprintAction extends DefaultAction implements Observer {
    final RestaurantSalesPanel owner;

    ReprintAction(RestaurantSalesPanel aOwner) {
        owner = aOwner;
    }

    /**
     * init must run once after construction. It sets the first enabled value before subscribing,
     * so the state is right even if no notification ever arrives.
     */
    public void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(Action.NAME, "Reimprimir");
        putValue(Action.SHORT_DESCRIPTION, "Imprimir ticket de venta");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/emblems/emblem-symbolic-link.png"));
        owner.addListener("CAJA_ABIERTA", new EnabledRefreshListener(this));
    }

    protected void doAction(ActionEvent e) {
        // Holding Ctrl when triggering passes true to consultarVenta. All other modifiers are
        // ignored.
        owner.consultarVenta((e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK);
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
