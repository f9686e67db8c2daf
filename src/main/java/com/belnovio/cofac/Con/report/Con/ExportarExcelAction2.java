/*
 * Swing action that runs RelatedCfdiExportPanel.generateReport, which takes no event. It observes
 * the panel and re-checks on every notification, staying enabled only while a company is selected.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class ExportarExcelAction2 extends DefaultAction implements Observer {

    final RelatedCfdiExportPanel report;

    ExportarExcelAction2(RelatedCfdiExportPanel report) {
        this.report = report;
    }

    /**
     * Must run before use: sets the enabled state first, then registers, labels and gives the
     * Excel icon.
     */
    public void init() {
        setEnabled(checkEnabled());
        this.report.registerObserver(this);
        putValue(NAME, "Generar");
        putValue(SHORT_DESCRIPTION, "Exporta a excel el resumen de ventas con las opciones seleccionadas");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_excel.png"));
    }

    protected void doAction(ActionEvent event) {
        this.report.generateReport();
    }

    @Override
    protected boolean checkEnabled() {
        return this.report.getContext().isEmpresaSelected();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
