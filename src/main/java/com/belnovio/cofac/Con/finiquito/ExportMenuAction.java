/*
 * Drop-down action that groups the Excel export and send-to-company actions for the payroll
 * settlement view. It observes the view and listens for table row selection. It is enabled when
 * the calculation model is ready and one or more rows are selected.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ExportMenuAction extends ShowDropDownMenuAction implements Observer {
    protected ExportMenuAction(FiniquitoNominaView panel) {
        this.panel = panel;
        super(new Action[] {
            new ExcelExportAction(panel), new SendToCompanyAction3(panel)
        });
    }

    protected void init() {
        setEnabled(checkEnabled());
        panel.registerObserver(this);
        putValue(NAME, "Exportar");
        putValue(SHORT_DESCRIPTION, "Exportar los finiquitos a excel");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_white_excel.png"));
        panel.addListener("TABLE_ROW_SELECTION", new CheckEnabledListener(this));
    }

    /**
     * A null table disables the menu even when the model is ready.
     */
    protected boolean checkEnabled() {
        return panel.getCalculoModel().isReady() && panel.getTable() != null && panel.getTable().getSelectedRowCount() > 0;
    }

    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }

    final FiniquitoNominaView panel;
}
