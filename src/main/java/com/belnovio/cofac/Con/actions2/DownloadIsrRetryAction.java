package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Descarga las tablas de ISR
 */
final class DownloadIsrRetryAction extends DefaultAction {

    /**
     * Panel desde el que se llama
     */
    final IsrRetencionesPanel owner;

    /**
     * The owner must not be null, because doAction calls it directly.
     */
    DownloadIsrRetryAction(final IsrRetencionesPanel owner) {
        super();
        this.owner = owner;
    }

    /**
     * Inicializa
     */
    public void init() {

        // Same label and icon as DownloadIsrAction.
        putValue(NAME, "Descargar");
        putValue(SHORT_DESCRIPTION, "Descargar las tablas de ISR");
        putValue(SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-down.png"));
    }

    @Override
    protected void doAction(ActionEvent ae) {
        // All work happens in the IsrRetencionesPanel's downloadIsrTable; this action only forwards
        // the click.
        owner.downloadIsrTable();
    }


}
