/*
 * Action that opens the selected terminal for editing through panel.editTerminal. It is enabled
 * only when editing is allowed and exactly one terminal row is selected.
 */
package com.belnovio.cofac.config.settings;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ModifyTaxAction extends DefaultAction implements Observer {
    final SalesSettingsPanel  panel;
    ModifyTaxAction(SalesSettingsPanel panel) {
        super();
        this.panel = panel;
    }

    protected void init() {
        setEnabled(checkEnabled());
        panel.addObserver(this);
        putValue(Action.NAME, "Modificar");
        putValue(Action.SHORT_DESCRIPTION, "Modificar la terminal seleccionada");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
        // Selection changes in the terminal table re-check the enabled state through
        // ActionEnablerListener. Panel notifications re-check it through update.
        panel.terminalTable.getSelectionModel().addListSelectionListener(new ActionEnablerListener(this));
    }

    protected boolean checkEnabled() {
        // Selecting no rows or several rows disables the action, so editTerminal runs only with
        // one row selected.
        return panel.getConfigContext().canEdit() && panel.terminalTable.getSelectedRowCount() == 1;
    }

    protected void doAction(ActionEvent ev) {
        panel.editTerminal();
    }

    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
