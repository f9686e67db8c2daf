/*
 * Exports the owner's comparative report through owner.exportExcel, and is available only while
 * the owner's session is active, whatever the table selection.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ComparativeReportAction extends DefaultAction implements Observer {
    final PayableAccountsPanel owner;

    ComparativeReportAction(final PayableAccountsPanel owner) {
        this.owner = owner;
    }

    public void init() {
        setEnabled(checkEnabled());
        // As a registered observer, the owner's notifications call update, which re-reads the
        // session state; the state set just above covers the time before any notification arrives.
        owner.registerObserver(this);
        putValue(Action.NAME, "Comprativo P\u00f3liza-Pagos");
        putValue(Action.SHORT_DESCRIPTION, "Exporta a excel un reporte comparativo entre lo contabilizado en el pasivo y sus pagos");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/edit-find.png"));
    }

    protected void doAction(final ActionEvent e) {
        owner.exportExcel();
    }

    protected boolean checkEnabled() {
        // No selection check here: any active session enables the export.
        return owner.getSession().isActive();
    }

    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
