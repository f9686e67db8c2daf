/*
 * Drop-down toolbar action holding four export entries with a null entry between the first pair
 * and the last pair; the last pair shows or emails the Excel calculation including finiquitos. The
 * menu button needs an active session and exactly one selected row. It is refreshed both when the
 * panel notifies its observers and on row-selection changes.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ExportarMenuAction extends ShowDropDownMenuAction implements Observer {
    final PayrollCalculationPanel controller;

    protected ExportarMenuAction(PayrollCalculationPanel controller) {
        this.controller = controller;
        // The array order is the menu order; the null element is passed to the menu class as is,
        // between the two pairs.
        super(new Action[]{
                new ExportExcelAction(controller),
                new EnviarEmpresaAction(controller),
                null,
                new MostrarExcelAction(controller),
                new EnviarEmpresaAction2(controller)
        });
    }

    protected void init() {
        setEnabled(checkEnabled());

        controller.registerObserver(this);

        putValue(Action.NAME, "Exportar");
        putValue(Action.SHORT_DESCRIPTION, "Exportar el cálculo de nómina a excel");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_white_excel.png"));

        controller.addListener("TABLE_ROW_SELECTION", new EnabledOnChangeListener7(this));
    }

    protected boolean checkEnabled() {
        return controller.getSession().isActive() && (controller.getTable() != null)
                && (controller.getTable().getSelectedRowCount() == 1);
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
