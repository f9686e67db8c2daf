/*
 * Action bound to Ctrl+J that asks the owner panel to add a new movement, offered only while the
 * panel is not closed.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

final class AddMovementAction extends DefaultAction {

    final PolizaPanel owner;

    AddMovementAction(PolizaPanel owner) {
        // set before super(), which runs init()
        this.owner = owner;
        super();
    }

    @Override
    protected void init() {
        // The enabled state is taken from checkEnabled() once, here; this class registers no
        // listener to update it later.
        this.setEnabled(checkEnabled());
        // The "released" keyword makes the shortcut fire when J is let go with Ctrl held, not when
        // it is pressed.
        this.putValue(Action.ACCELERATOR_KEY, KeyStroke
                .getKeyStroke("ctrl released J"));
        this.putValue(Action.NAME, "Agregar");
        this.putValue(Action.SHORT_DESCRIPTION, "Agregar nuevo movimiento");
        this.putValue(Action.SMALL_ICON, ResourceUtils
                .getImage("com/famfamfam/silk/table_add.png"));
    }

    @Override
    protected boolean checkEnabled() {
        return !owner.isCerrada();
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.addMovimiento();
    }

}
