/*
 * Icon-only button, since its name is empty, that calls showMainPanel on the EmpresasView; its
 * enabled state is set in init and recomputed on each "login_event" from the owner.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Bloquea la ventana usando una contraseña.
 */
final class LockAction extends DefaultAction {
    final EmpresasView owner;

    LockAction(EmpresasView owner) {
        this.owner = owner;
    }

    public void init() {
        setEnabled(checkEnabled());
        putValue(NAME, "");
        putValue(SHORT_DESCRIPTION, "Proteger con Contraseña");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/lock.png"));
        owner.addListener("login_event", event -> setEnabled(checkEnabled()));
    }

    protected void doAction(ActionEvent e) {
        owner.showMainPanel();
    }
}
