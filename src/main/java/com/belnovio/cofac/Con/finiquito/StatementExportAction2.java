/*
 * Action that asks SavingsFundMovementsPanel to export an account statement for exactly one
 * selected row. It starts disabled in init. It can be re-enabled by two paths that share
 * checkEnabled: the table selection listener and update from an observed object.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

class StatementExportAction2 extends DefaultAction implements Observer {

    final SavingsFundMovementsPanel controller;

    StatementExportAction2(SavingsFundMovementsPanel ux) {
        this.controller = ux;
    }

    protected void init() {
        putValue(NAME, "Estado de Cuenta");
        putValue(SHORT_DESCRIPTION, "Genera en excel un estado de cuenta");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_white_excel.png"));
        setEnabled(false);
        controller.getTable().getSelectionModel().addListSelectionListener(event -> {
            // Skips the intermediate events fired while a selection is still being dragged or
            // extended, so checkEnabled runs once the selection settles.
            if(!event.getValueIsAdjusting())
                setEnabled(checkEnabled());
        });
    }

    @Override
    public boolean checkEnabled() {
        return controller.getSession().isReady() &&
                controller.getTable().getSelectedRowCount() == 1;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }

    public void doAction(ActionEvent e) {
        controller.exportStatement();
    }

}
