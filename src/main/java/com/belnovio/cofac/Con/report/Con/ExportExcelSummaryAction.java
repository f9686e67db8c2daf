/*
 * Action behind the sales summary's Excel button: running it calls the report's generateReport
 * with no arguments. Its enabled state follows the report's access control. init applies that
 * state and registers the action, and the Observer update refreshes it after each notification
 * from the report.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

@SuppressWarnings("serial")
final class ExportExcelSummaryAction extends DefaultAction implements Observer {
    final SalesSummaryReport owner;

    ExportExcelSummaryAction(final SalesSummaryReport owner) {
        super();
        this.owner = owner;
    }

    public void init() {
        this.setEnabled(this.checkEnabled());
        this.owner.registerObserver(this);
        // The display name is "Generar", even though the tooltip and the icon describe an Excel
        // export.
        this.putValue(Action.NAME, "Generar");
        this.putValue(Action.SHORT_DESCRIPTION, "Exporta a excel el resumen de ventas con las opciones seleccionadas");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_excel.png"));
    }

    protected void doAction(final ActionEvent e) {
        this.owner.generateReport();
    }

    @Override
    protected boolean checkEnabled() {
        return this.owner.getAccessControl().isAvailable();
    }

    @Override
    public void update(final Observable o, final Object arg) {
        this.setEnabled(this.checkEnabled());
    }
}
