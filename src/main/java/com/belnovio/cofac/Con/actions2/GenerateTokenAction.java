/*
 * An action for the owner panel's toolbar that, when triggered, asks its ExchangeRatePanel to edit
 * the Banxico token. The constructor only stores the owner, so init must be called to give the
 * action its name, tooltip and icon.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class GenerateTokenAction extends DefaultAction {

    final ExchangeRatePanel owner;

    GenerateTokenAction(ExchangeRatePanel owner) {
        this.owner = owner;
    }

    /**
     * Unlike the sibling actions, init sets no enabled state and registers no listener.
     */
    public void init() {
        putValue(NAME, "Generar");
        putValue(SHORT_DESCRIPTION, "Generar el token de banxico para poder realizar la descarga del catálogo");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/cog.png"));
    }

    protected void doAction(ActionEvent e) {
        owner.editBanxicoToken();
    }
}
