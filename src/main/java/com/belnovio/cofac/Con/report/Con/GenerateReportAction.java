/*
 * Swing action that calls ProductSalesReportPanel.generateReport and stays enabled only while the
 * owner's context has a company. init must run first: it sets the enabled state, registers the
 * action as an observer of the owner, and sets the label, tooltip and icon. After that, each
 * update call re-checks whether the action is enabled.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class GenerateReportAction extends DefaultAction implements Observer {

    GenerateReportAction(ProductSalesReportPanel owner) {
        this.owner = owner;
    }

    final ProductSalesReportPanel owner;


    public void init() {
        this.setEnabled(checkEnabled());
        owner.registerObserver(this);

        putValue(NAME, "Generar");
        putValue(SHORT_DESCRIPTION, "Generar reporte de ventas");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/asterisk_orange.png"));
    }

    protected void doAction(ActionEvent e) {
        owner.generateReport();
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getContext().hasEmpresa();
    }

    @Override
    public void update(Observable o, Object arg) {
        this.setEnabled(checkEnabled());
    }

}
