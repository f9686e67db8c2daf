/*
 * Edit action for the sales panel's folio table, labelled "Modificar". It is enabled only with an
 * active persona mapper and exactly one folio row selected. Panel notifications and
 * FolioEditEnabler's settled-selection events both recompute that state. A click delegates to
 * editFolio.
 */
package com.belnovio.cofac.config.settings;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;

final class EditFolioAction2 extends DefaultAction implements Observer {
    final SalesSettingsPanel panel;

    EditFolioAction2(SalesSettingsPanel panel) {
        this.panel = panel;
    }

    @Override
    protected void init() {
        // The initial enabled state is set before any listener is attached, so it holds until the
        // first event arrives.
        this.setEnabled(checkEnabled());
        this.panel.addObserver(this);
        putValue(AbstractAction.NAME, "Modificar");
        putValue(AbstractAction.SHORT_DESCRIPTION, "Modificar la configuración del folio seleccionado");
        putValue(AbstractAction.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
        this.panel.folioTable.getSelectionModel().addListSelectionListener(new FolioEditEnabler(this));
    }

    @Override
    protected boolean checkEnabled() {
        // A count of exactly one is required, so both empty and multi-row folio selections keep
        // the action disabled.
        return this.panel.getPersonaMapper().isActive() && this.panel.folioTable.getSelectedRowCount() == 1;
    }

    @Override
    protected void doAction(ActionEvent actionEvent) {
        this.panel.editFolio();
    }

    @Override
    public void update(Observable observable, Object o) {
        this.setEnabled(checkEnabled());
    }
}
