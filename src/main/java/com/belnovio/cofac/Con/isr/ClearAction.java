/*
 * Swing action labelled "Limpiar" that empties the report panel's table. init must run after
 * construction: it sets the initial enabled state, registers the action as a panel observer and
 * sets its label and icon.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ClearAction  extends DefaultAction implements Observer {
    final DiotReportPanel panel;

    ClearAction(DiotReportPanel panel) {
        this.panel=panel;
    }

    public void init() {
        // Computed before registering, so the button starts in the right state even if the panel
        // never notifies.
        setEnabled(checkEnabled());
        panel.registerObserver(this);

        putValue(Action.NAME, "Limpiar");
        putValue(Action.SHORT_DESCRIPTION, "Limpiar el resultado");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/edit-clear.png"));
        panel.addListener("DiotGenerada", new EnabledOnChangeListener(this));
    }

    protected void doAction(ActionEvent evt) {
        panel.clearTable();
    }

    @Override
    protected boolean checkEnabled() {
        // Enabled only when the context is ready and the table holds at least one row, so an empty
        // result cannot be cleared.
        return panel.getContext().isReady()&&panel.rows.size()>0;
    }

    @Override
    public void update(Observable o, Object arg) {
        // Runs on each panel notification and recomputes the enabled state from current context
        // and row count.
        setEnabled(checkEnabled());
    }

}
