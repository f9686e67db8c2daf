/*
 * Builds the "Validar" drop-down for a RetencionPagoEmitidasPanel, with two validation actions as
 * its items. Its enabled state follows the panel's session through the Observer callback.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Drop-down menu with validate-selected and validate-all. It checks only the business context and
 * ignores row selection, so validate-all stays reachable with nothing selected.
 */
final class ValidateMenuAction extends ShowDropDownMenuAction implements Observer {

    final RetencionPagoEmitidasPanel owner;

    ValidateMenuAction(RetencionPagoEmitidasPanel pt) {
        // Both menu items are built with the same panel, so they act on its table and session.
        this.owner = pt;
        super(
            new Action[] {
                new ValidarSeleccionadosAction(pt),
                new ValidateAllAction2(pt)
            });
    }

    public void init() {
        // Without this call, the enabled state would not reflect the session until the panel first
        // notifies its observers.
        setEnabled(checkEnabled());
        owner.registerObserver(this);

        putValue(NAME, "Validar");
        putValue(SHORT_DESCRIPTION, "Validar el CFDI ante la p\u00e1gina del SAT");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/thumb_up.png"));
    }

    protected boolean checkEnabled() {
        return owner.getSession().isActive();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Every notification recomputes the state from the session alone, whatever its argument.
        setEnabled(checkEnabled());
    }
}
