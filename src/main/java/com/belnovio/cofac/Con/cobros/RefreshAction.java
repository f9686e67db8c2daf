/*
 * Defines the "Actualizar" action of the payment reconciliation panel, which reloads its lists
 * through loadData. It registers as an observer of the panel and is enabled only while the panel
 * context is licensed, rechecking on every notification.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Acción para actualizar los listados.
 * <p>
 * </p>
 *
 */
final class RefreshAction extends DefaultAction implements Observer {
    final PagoConciliacionPanel owner;

    protected void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(Action.NAME, "Actualizar");
        putValue(Action.SHORT_DESCRIPTION, "Actualizar listados");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_refresh.png"));
    }

    RefreshAction(PagoConciliacionPanel panel) {
        // Set before super() so owner exists before superclass constructor code runs.
        this.owner = panel;
        super();
    }


    @Override
    protected boolean checkEnabled() {
        return owner.getContext().isLicensed();
    }

    protected void doAction(ActionEvent e) {
        owner.loadData();
    }

    public void update(Observable obs, Object obj) {
        setEnabled(checkEnabled());
    }
}
