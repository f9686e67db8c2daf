/*
 * Toolbar action whose init sets the "Generar" label, tooltip and cog icon; each click calls
 * RatesPanel.generateToken, which copies a confirmed token into the panel's read-only field.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class GenerateTokenAction extends DefaultAction {

    final RatesPanel owner;

    GenerateTokenAction(RatesPanel owner) {
        super();
        this.owner = owner;
    }

    public void init() {
        putValue(Action.NAME, "Generar");
        putValue(Action.SHORT_DESCRIPTION, "Generar el token de banxico para poder realizar la descarga del catálogo");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/cog.png"));
    }

    protected void doAction(ActionEvent e) {
        owner.generateToken();
    }
}
