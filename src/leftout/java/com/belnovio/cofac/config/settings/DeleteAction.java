/*
 * Delete action for the employer registration panel's table. It is enabled only while the persona
 * mapper is active and exactly one row is selected. Both conditions are rechecked when the panel
 * notifies its observers and when the table selection settles. A click delegates to
 * deleteRegistro.
 */
package com.belnovio.cofac.config.settings;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;

final class DeleteAction extends DefaultAction implements Observer {
    final RegistroPatronalPanel panel;

    DeleteAction(RegistroPatronalPanel panel) {
        this.panel = panel;
    }

    @Override
    protected void init() {
        // The initial state is computed before any listener is attached, so it reflects the panel
        // as it is at construction.
        this.setEnabled(checkEnabled());
        this.panel.addObserver(this);
        putValue(AbstractAction.NAME, "Eliminar");
        putValue(AbstractAction.SHORT_DESCRIPTION, "Eliminar la prima de riesgo seleccionada");
        putValue(AbstractAction.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
        this.panel.table.getSelectionModel().addListSelectionListener(new DeleteEnabler(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Requiring a count of exactly 1 disables the action for an empty selection and for a
        // multi-row selection alike.
        return this.panel.getPersonaMapper().isActive() && this.panel.table.getSelectedRowCount() == 1;
    }

    @Override
    protected void doAction(ActionEvent actionEvent) {
        this.panel.deleteRegistro();
    }

    @Override
    public void update(Observable observable, Object o) {
        this.setEnabled(checkEnabled());
    }
}
