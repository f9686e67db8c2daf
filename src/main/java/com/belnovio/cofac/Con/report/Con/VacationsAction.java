/*
 * Swing action that asks the vacations report panel to generate its report, and is enabled only
 * while the panel's session context has a company selected. init sets the initial enabled state,
 * name, tooltip and icon, and registers the action with the panel, so each later update call
 * re-evaluates checkEnabled.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;

final class VacationsAction extends DefaultAction implements Observer {
    final VacacionesReportPanel report;

    VacationsAction(VacacionesReportPanel panel) {
        report = panel;
    }

    public void init() {
        setEnabled(checkEnabled());
        report.registerObserver(this);
        putValue(AbstractAction.NAME, "Generar");
        putValue(AbstractAction.SHORT_DESCRIPTION, "Mostrar información de las vacaciones y prima vacacional");
        putValue(AbstractAction.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/asterisk_orange.png"));
    }

    protected void doAction(ActionEvent event) {
        report.generateReport();
    }

    @Override
    protected boolean checkEnabled() {
        return report.getSessionContext().isEmpresaSelected();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
