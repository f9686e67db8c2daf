/*
 * An action that opens a PaymentsPanel's credit detail for a list of balance rows captured when
 * the action is built. init sets the enabled state, label, tooltip and icon once, and running the
 * action hands both the panel and the list to the panel's static detail method.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ventas.support.SaldoDtoSupport;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

final class CreditDetailAction extends DefaultAction {

    List<SaldoDtoSupport> items;
    final PaymentsPanel owner;

    CreditDetailAction(final PaymentsPanel parent, final List items) {
        super(false);
        this.owner = parent;
        this.items = items;
        this.init();
    }

    @Override
    public void init() {
        // This class checks for an empty list only here, so a list that was empty at construction
        // leaves the action disabled.
        this.setEnabled(items.size() > 0);
        this.putValue(Action.NAME, "Detalle");
        this.putValue(Action.SHORT_DESCRIPTION, "Muestra el detalle de los movimientos de los clientes con el crédito");
        this.putValue(AbstractAction.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/apps/preferences-system-windows.png"));
    }

    @Override
    protected void doAction(ActionEvent e) {
        PaymentsPanel.showCreditDetail(this.owner,this.items);
    }
}
