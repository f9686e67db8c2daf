/*
 * Edit action for an employer registration. Unlike the table-based actions, it watches the panel's
 * "rp_selected" listener channel instead of a table selection model. It is enabled while the
 * persona mapper is active and the panel reports a selected registration. Panel observer
 * notifications also recompute its state, and a click delegates to editRegistro.
 */
package com.belnovio.cofac.config.settings;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;

final class EditRegistroPatronalAction extends DefaultAction implements Observer {
    final RegistroPatronalPanel panel;

    EditRegistroPatronalAction(RegistroPatronalPanel panel) {
        this.panel = panel;
    }

    @Override
    protected void init() {
        this.setEnabled(checkEnabled());
        this.panel.addObserver(this);
        putValue(AbstractAction.NAME, "Modificar");
        putValue(AbstractAction.SHORT_DESCRIPTION, "Modificar el registro patronal seleccionado");
        putValue(AbstractAction.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_form_edit.png"));
        // The listener is registered under the "rp_selected" name on the panel, so only events
        // published under that name reach this action.
        this.panel.addListener("rp_selected", new RegistroSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Enabling depends on getSelectedRegistro being non-null, not on any row count.
        return this.panel.getPersonaMapper().isActive() && this.panel.getSelectedRegistro() != null;
    }

    @Override
    protected void doAction(ActionEvent actionEvent) {
        this.panel.editRegistro();
    }

    @Override
    public void update(Observable observable, Object o) {
        this.setEnabled(checkEnabled());
    }
}
