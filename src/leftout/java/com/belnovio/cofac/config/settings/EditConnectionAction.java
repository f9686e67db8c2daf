/*
 * Edit action for the sales panel's connection table. It is enabled while the persona mapper is
 * active and exactly one connection row is selected. It updates its state on panel observer
 * notifications and, through ConnectionEditEnabler, when the selection settles. A click delegates
 * to editConnection.
 */
package com.belnovio.cofac.config.settings;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;

final class EditConnectionAction extends DefaultAction implements Observer {
    final SalesSettingsPanel panel;

    EditConnectionAction(SalesSettingsPanel panel) {
        this.panel = panel;
    }

    @Override
    protected void init() {
        // The initial check runs before observer and selection hooks are attached, so the first
        // rendering already has the right state.
        this.setEnabled(checkEnabled());
        this.panel.addObserver(this);
        putValue(AbstractAction.NAME, "Modificar");
        putValue(AbstractAction.SHORT_DESCRIPTION, "Modificar los datos de la conexión seleccionada");
        putValue(AbstractAction.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
        this.panel.connectionTable.getSelectionModel().addListSelectionListener(new ConnectionEditEnabler(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Both conditions must hold; a multi-row selection disables editing just as an empty one
        // does.
        return this.panel.getPersonaMapper().isActive() && this.panel.connectionTable.getSelectedRowCount() == 1;
    }

    @Override
    protected void doAction(ActionEvent actionEvent) {
        this.panel.editConnection();
    }

    @Override
    public void update(Observable observable, Object o) {
        this.setEnabled(checkEnabled());
    }
}
