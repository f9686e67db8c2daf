/*
 * Action for editing a single INE entity row of an IngresoEditorPanel. It is enabled only while
 * the INE checkbox is selected and exactly one row of entidadesIne is selected.
 */
package com.belnovio.cofac.cartaporte.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class EditAction extends DefaultAction {
    final IngresoEditorPanel owner;

    protected EditAction(IngresoEditorPanel owner) {
        this.owner = owner;
    }

    public void init() {
        // The enabled state is set once here, then refreshed by the listeners registered below: an
        // EnabledUpdater for the "ine" property and an EditSelectionEnabler for settled selection
        // changes.
        this.setEnabled(checkEnabled());
        putValue(Action.NAME, "Editar");
        putValue(Action.SHORT_DESCRIPTION, "Editar entidad");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
        owner.addPropertyChangeListener("ine", new EnabledUpdater(this));
        owner.entidadesIne.getSelectionModel().addListSelectionListener(new EditSelectionEnabler(this));
    }

    protected void doAction(ActionEvent e) {
        owner.editarEntidadIne();
    }

    @Override
    protected boolean checkEnabled() {
        // For example, the checkbox on with two rows selected gives false, and the checkbox off
        // with one row selected also gives false.
        return owner.habilitarIne.isSelected() && owner.entidadesIne.getSelectedRowCount() == 1;
    }
}
