/*
 * Action that prints the selected constancia through ConstanciaPanel.printPdf, enabled only while
 * the panel's table has exactly one selected row. A selection listener added in init keeps that
 * state current.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class PrintConstanciaAction extends DefaultAction {
    final ConstanciaPanel owner;

    PrintConstanciaAction(ConstanciaPanel owner) {
        this.owner = owner;
    }

    public void init() {
        putValue(Action.NAME, "Imprimir");
        putValue(Action.SHORT_DESCRIPTION, "Imprimir Constancia");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/printer.png"));
        setEnabled(checkEnabled());
        // Adjusting events during a drag are skipped and the state is recomputed once the
        // selection settles; selecting a second row disables printing.
        owner.table.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                setEnabled(checkEnabled());
            }
        });
    }

    protected void doAction(ActionEvent e) {
        owner.printPdf();
    }

    @Override
    protected boolean checkEnabled() {
        return owner.table.getSelectedRowCount() == 1;
    }
}
