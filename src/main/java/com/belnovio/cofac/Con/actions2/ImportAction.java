/*
 * Swing action labelled "Importar" that starts a bulk SAT import on its SatBulkImportPanel; it is
 * built from the panel's license, its enabled state comes from the panel's elapsed timer, and it
 * registers a PropertyChangeRefresher under the panel's "ImportStarted" key.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ImportAction extends LicensedAction {
    final SatBulkImportPanel owner;

    ImportAction(SatBulkImportPanel panel) {
        owner = panel;
        super(panel.getUpdateBase().getLicense());
    }

    @Override
    public void initialize() {
        putValue(Action.NAME, "Importar");
        putValue(Action.SHORT_DESCRIPTION, "Importar masivamente CFDI's desde la página del SAT");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/sat_go.png"));
        this.setEnabled(isEnabledAfterAction());

        // Escucha los cambios de estado de la importación.
        owner.addListener("ImportStarted", new PropertyChangeRefresher(this));
    }

    @Override
    protected void perform(ActionEvent e) {
        owner.startImport();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // The panel's timer doubles as the running flag: startImport starts it and stops it again
        // on its early failures, so the action reports disabled while a download runs.
        return !owner.elapsedTimer.isRunning();
    }
}
