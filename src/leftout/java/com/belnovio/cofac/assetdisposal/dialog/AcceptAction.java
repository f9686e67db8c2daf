/*
 * Swing action that calls the owner panel's accept() and keeps itself enabled only while the panel
 * is open and holds the value its mode requires. One listener, registered for two property changes
 * on the panel, is handed this action.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class AcceptAction extends DefaultAction {

    final PolizaPanel owner;

    protected AcceptAction(PolizaPanel owner1) {
        // set before super(), which runs init()
        this.owner = owner1;
        super();
    }

    @Override
    protected void init() {

        this.putValue(Action.NAME, "Aceptar");
        this.putValue(Action.SHORT_DESCRIPTION, "Aceptar");
        this.putValue(Action.SMALL_ICON, ResourceUtils
                .getImage("com/famfamfam/silk/accept.png"));

        setEnabled(checkEnabled());
        final EnabledOnChangeListener listener = new EnabledOnChangeListener(this);

        owner.addPropertyChangeListener("FormValidation", listener);
        owner.addPropertyChangeListener("NumeroChanged", listener);
    }

    @Override
    protected boolean checkEnabled() {
        // Mode 1 needs a reserved number and mode 2 a lock key, while other modes need neither.
        // For example, modo 1 with numeroReservado null gives false even on an open panel.
        return !owner.isCerrada()
                && (owner.modo != 1 || owner.numeroReservado != null)
                && (owner.modo != 2 || owner.claveBloqueo != null);
    }

    @Override
    protected void doAction(ActionEvent arg0) {
        owner.accept();
    }
}
