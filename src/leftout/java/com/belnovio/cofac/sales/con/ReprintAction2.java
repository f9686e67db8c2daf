/*
 * Swing action that reprints the single selected sale ticket through the panel, choosing the print
 * mode from the Ctrl key at trigger time. Its enabled state follows the same single-row rule as
 * the other ticket actions and is refreshed on panel notifications and on row-selection changes.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ReprintAction2 extends DefaultAction implements Observer {

    ReprintAction2(final VentaTicketPanel panel) {
        this.panel = panel;
    }

    public void init() {
        setEnabled(checkEnabled());
        panel.addObserver(this);
        putValue(Action.NAME, "Reimprimir");
        putValue(Action.SHORT_DESCRIPTION, "Reimprimir ticket de venta");
        putValue(Action.SMALL_ICON, ResourceUtils
                .getImage("com/famfamfam/silk/printer.png"));
        panel.addPropertyListener("TABLE_ROW_SELECTION",
                new ReprintSelectionListener(this));
    }

    /**
     * The mask test is true whenever Ctrl is among the modifiers, so Ctrl+Shift also gives laser
     * true, while no modifiers give false.
     */
    protected void doAction(ActionEvent e) {
        // Ctrl held while triggering the action selects the alternate print mode
        final boolean laser = (e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK;
        panel.printTicket(laser);
    }

    @Override
    protected boolean checkEnabled() {
        // A ready panel, a non-null table and exactly one selected row are all required;
        // short-circuiting keeps getSelectedRowCount off a null table.
        return panel.getState().isReady() && panel.getTable() != null
                && panel.getTable().getSelectedRowCount() == 1;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }

    final VentaTicketPanel panel;
}
