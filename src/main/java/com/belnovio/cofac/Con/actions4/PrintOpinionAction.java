/*
 * Print action for the opinion panel. It is enabled only while exactly one table row is selected,
 * and when triggered it calls the owner's printConstancia.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class PrintOpinionAction extends DefaultAction {
    final OpinionCumplimientoPanel owner;

    PrintOpinionAction(OpinionCumplimientoPanel owner) {
        this.owner = owner;
    }

    public void init() {
        putValue(Action.NAME, "Imprimir");
        putValue(Action.SHORT_DESCRIPTION, "Imprimir Opinión");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/printer.png"));
        setEnabled(checkEnabled());
        // init reads owner.table, so the table must exist before init runs. The initial state is
        // set first and then kept current by this listener.
        owner.table.getSelectionModel().addListSelectionListener(e -> {
            // Adjusting events are skipped, so the enabled state is recomputed once, when the
            // selection settles.
            if (!e.getValueIsAdjusting()) {
                setEnabled(checkEnabled());
            }
        });
    }

    protected void doAction(ActionEvent e) {
        owner.printConstancia();
    }

    @Override
    protected boolean checkEnabled() {
        return owner.table.getSelectedRowCount() == 1;
    }
}
