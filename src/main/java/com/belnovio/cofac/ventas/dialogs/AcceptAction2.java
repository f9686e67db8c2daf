/*
 * Swing action bound to Ctrl+Enter that calls the owning CfdiSalesDialog's confirm method. Its
 * enabled state is taken from checkEnabled when init runs.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;

final class AcceptAction2 extends DefaultAction {

    final CfdiSalesDialog owner;

    AcceptAction2(CfdiSalesDialog owner) {
        this.owner = owner;
    }

    @Override
    public void init() {
        // Enablement is evaluated only here; nothing in this class recomputes it later, so later
        // changes do not re-enable or disable the action.
        setEnabled(checkEnabled());
        putValue(NAME, "Ctrl+Enter - Aceptar");
        putValue(SHORT_DESCRIPTION, "Generar el CFDI y realizar las acciones indicadas");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/accept.png"));
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke("control pressed ENTER"));
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.confirm();
    }
}
