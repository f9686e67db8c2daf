/*
 * Toolbar action that asks the owning exchange-return dialog to confirm, so the dialog itself
 * decides what to generate and do. init must run before the action is used; it sets the enabled
 * state, label, tooltip, icon and keyboard accelerator.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

final class AcceptAction4 extends DefaultAction {

    final ExchangeReturnDialog owner;

    AcceptAction4(ExchangeReturnDialog owner) {
        super();
        this.owner = owner;
    }

    public void init() {
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Ctrl+Enter - Aceptar");
        putValue(Action.SHORT_DESCRIPTION, "Generar el CFDI y realizar las acciones indicadas");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/accept.png"));

        // The Ctrl+Enter accelerator matches the text in the label, so a change to one should be
        // made in the other too.
        KeyStroke key = KeyStroke.getKeyStroke("control pressed ENTER");
        putValue(Action.ACCELERATOR_KEY, key);
    }

    protected void doAction(ActionEvent e) {
        owner.confirm();
    }
}
