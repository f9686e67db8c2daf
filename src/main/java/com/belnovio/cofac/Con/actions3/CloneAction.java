/*
 * Defines a toolbar action that clones the selected CFDI through the panel. Its enabled state
 * comes from one check, reused at start, on observer notifications and through a row-selection
 * listener.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Enabled with access and exactly one selected row, whatever the CFDI's status or type. It is
 * re-checked on panel observer updates and on selection changes.
 */
public final class CloneAction extends DefaultAction implements Observer {
    final IngresosEmitidosPanel panel;

    protected CloneAction(IngresosEmitidosPanel panel) {
        this.panel = panel;
    }

    public void init() {
        // This sets the initial state, because the observer and the listener only react to later
        // changes.
        setEnabled(checkEnabled());
        panel.registerObserver(this);
        putValue(Action.NAME, "Clonar");
        putValue(Action.SHORT_DESCRIPTION, "Crea un nuevo CFDI apartir de la información de otro existente");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_relationship.png"));
        panel.addListener("TABLE_ROW_SELECTION", new ActionEnablerListenerM7(this));
    }

    protected void doAction(ActionEvent e) { panel.cloneSelected(); }

    @Override
    protected boolean checkEnabled() {
        // Access is checked first. Without it, or without a table, the action stays disabled.
        if (panel.getAccessControl().isAllowed()) {
            var table = panel.getTable();
            if (table != null) {
                var selected = table.getSelectedRowCount();
                // With zero rows or two or more rows selected, the action is disabled.
                return selected == 1;
            } else{ return false;}
        } else{ return false;}
    }

    @Override
    public void update(Observable o, Object arg) { setEnabled(checkEnabled()); }
}
