/*
 * Swing action that tells the product sales report panel to export its report to Excel, and is
 * enabled only while the panel's session context has a company selected. init sets the initial
 * enabled state, name, tooltip and icon, and registers the action with the panel, so each later
 * update call re-evaluates checkEnabled.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;

final class ProductSalesExportAction extends DefaultAction implements Observer {
    final ProductSalesReportPanel report;

    ProductSalesExportAction(ProductSalesReportPanel panel) {
        this.report = panel;
    }

    public void init() {
        this.setEnabled(checkEnabled());
        this.report.registerObserver(this);
        this.putValue(AbstractAction.NAME, "Exportar");
        this.putValue(AbstractAction.SHORT_DESCRIPTION, "Exportar a excel el reporte de ventas");
        this.putValue(AbstractAction.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/mimetypes/x-office-spreadsheet.png"));
    }

    protected void doAction(ActionEvent event) {
        this.report.exportExcel();
    }

    @Override
    protected boolean checkEnabled() {
        return this.report.getSessionContext().isEmpresaSelected();
    }

    @Override
    public void update(Observable o, Object arg) {
        this.setEnabled(this.checkEnabled());
    }

}
