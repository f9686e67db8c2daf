/*
 * Toolbar action that sets its Spanish label and tooltip in init and, when clicked, hands off to
 * the stamping panel's addIepsRate; it sets no icon and no enabling rule.
 */
package com.belnovio.cofac.config.settings;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class AddIepsAction extends DefaultAction {
    final StampingConfigPanel panel;

    AddIepsAction(StampingConfigPanel panel) {
        this.panel = panel;
    }

    @Override
    public void init() {
        putValue(AbstractAction.NAME, "Agregar IEPS Trasladado por Tasa");
        putValue(AbstractAction.SHORT_DESCRIPTION, "Agregar IEPS Trasladado por Tasa");
    }

    @Override
    protected void doAction(ActionEvent actionEvent) {
        this.panel.addIepsRate();
    }
}
