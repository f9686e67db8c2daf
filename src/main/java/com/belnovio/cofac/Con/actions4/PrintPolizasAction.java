/*
 * Menu action that prints the selected pólizas through the owner's runPolizaReport. Its two flags
 * choose the label and are passed through unchanged, and the action is enabled while at least one
 * row is selected.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class PrintPolizasAction extends DefaultAction {
    boolean individual;
    boolean withSignatures;
    final PolizaListPanel owner;

    PrintPolizasAction(PolizaListPanel owner, boolean individual, boolean withSignatures) {
        super(false);
        this.owner = owner;
        this.individual = individual;
        this.withSignatures = withSignatures;
        // init runs only after both flags are assigned, because the label it builds depends on
        // them.
        init();
    }

    @Override
    protected void init() {
        if (individual) {
            putValue(NAME, "Pólizas Seleccionadas Individuales (impresión directa)" + (withSignatures ? " con Firmas" : ""));
        } else {
            putValue(NAME, "Pólizas Seleccionadas" + (withSignatures ? " con Firmas" : ""));
        }
        putValue(SHORT_DESCRIPTION, "Imprimir las pólizas seleccionadas");
        setEnabled(checkEnabled());
        // The ConSelectionListener receives this action on every table selection change.
        owner.getTable().getSelectionModel().addListSelectionListener(new ConSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getTable().getSelectedRowCount() > 0;
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.runPolizaReport(individual, withSignatures);
    }

}
