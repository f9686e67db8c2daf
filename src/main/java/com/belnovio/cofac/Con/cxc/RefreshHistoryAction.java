/*
 * Defines a Swing action labelled Actualizar with a refresh icon. When fired, it passes its
 * ActionEvent unchanged to StampsPanel.handleRefreshEvent.
 */
package com.belnovio.cofac.Con.cxc;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class RefreshHistoryAction extends DefaultAction {

    final StampsPanel owner;

    RefreshHistoryAction(final StampsPanel owner) {
        super();
        this.owner = owner;
    }

    public void init() {
        putValue(NAME, "Actualizar");
        putValue(SHORT_DESCRIPTION, "Actualizar Historial de Consumos");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_refresh.png"));
    }

    protected void doAction(ActionEvent event) {
        // The whole event is forwarded so the panel can read the Ctrl, Alt and Shift modifiers and
        // choose between reloading history and the manual PCID path.
        owner.handleRefreshEvent(event);
    }
}
