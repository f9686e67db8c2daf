/*
 * Offers a Swing action that asks the controller for a spreadsheet account statement of one
 * selected table row. Both observer notifications and table selection changes recompute its
 * enabled state from the same check.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

class StatementExportAction extends DefaultAction implements Observer {

    final SavingsMovementReport controller;

    StatementExportAction(SavingsMovementReport controller) {
        // set before the superclass constructor runs
        this.controller = controller;
        super();
    }

    protected void init() {
        putValue(NAME, "Estado de Cuenta");
        putValue(SHORT_DESCRIPTION, "Genera en excel un estado de cuenta");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_white_excel.png"));
        // The action starts disabled until a settled selection event or a notification enables it.
        setEnabled(false);
        controller.getTable().getSelectionModel().addListSelectionListener(evt -> {
            // Events sent while a selection is still being dragged are skipped, so the state is
            // recomputed once per finished selection.
            if(!evt.getValueIsAdjusting()) {
                setEnabled(checkEnabled());
            }
        });
    }

    @Override
    public boolean checkEnabled() {
        // Exactly one selected row is required; for example, selecting rows 2 and 3 gives a count
        // of 2 and keeps the action disabled, as does an empty selection.
        return controller.getSession().isReady() && controller.getTable().getSelectedRowCount() == 1;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }

    public void doAction(ActionEvent evt) {
        controller.exportStatement();
    }
}
