/*
 * Button that sends a PojoPagedPanel to its first page, enabled only while the pager's session is
 * active and it is past page index 0. init sets the state, which is recomputed when the pager
 * notifies it as an Observer and through the listener registered for "RefreshInfo".
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Botón para mover el cursor a la primer página.
 */
final class FirstPageAction2 extends DefaultAction implements Observer {
    final PojoPagedPanel pager;

    FirstPageAction2(PojoPagedPanel pager) {
        this.pager = pager;
    }

    protected void init() {
        setEnabled(checkEnabled());
        pager.registerObserver(this);
        putValue(NAME, "Primer");
        putValue(SHORT_DESCRIPTION, "Ir a la primer página");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/resultset_first.png"));
        pager.addListener("RefreshInfo", new ObjectEnabler2(this));
    }

    protected void doAction(ActionEvent e) {
        pager.goToFirstPage();
    }

    @Override
    protected boolean checkEnabled() {
        // Example: pageIndex 0 disables it; pageIndex 3 enables it when the session is active.
        return pager.getSession().isActive() && pager.pageIndex > 0;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
