/*
 * Consult action for FiniquitoNominaView that opens the panel's calculation dialog. checkEnabled()
 * requires a selected company and exactly one selected table row. The state is refreshed both by
 * panel observer notifications in update() and by the TABLE_ROW_SELECTION listener registered in
 * init().
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ConsultCalculoAction extends DefaultAction implements Observer {
    final FiniquitoNominaView panel;

    ConsultCalculoAction(FiniquitoNominaView panel) {
        this.panel = panel;
        super();
    }

    protected void init() {
        setEnabled(checkEnabled());
        panel.registerObserver(this);
        putValue(Action.NAME, "Consultar");
        putValue(Action.SHORT_DESCRIPTION,"Consultar el cálculo de finiquito");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/edit-select-all.png"));

        panel.addListener("TABLE_ROW_SELECTION", new EnabledOnChangeListener2(this));
    }

    @Override
    protected boolean checkEnabled() {
        // The table may be null, and the && chain stops before getSelectedRowCount() in that case;
        // zero or several selected rows disable the action.
        return panel.getCalculoModel().isEmpresaSelected() && panel.getTable() != null && panel.getTable().getSelectedRowCount() == 1;
    }

    protected void doAction(ActionEvent evt) {
        panel.showCalculoDialog();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
