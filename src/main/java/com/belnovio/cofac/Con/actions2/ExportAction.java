/*
 * Toolbar action labelled "Exportar" with its own tooltip and icon; when fired, it only calls
 * startExport on its owning MassExportPanel, which carries out the mass export of CFDIs.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class ExportAction extends DefaultAction {

    final MassExportPanel owner;

    ExportAction(final MassExportPanel owner) {
        super();
        this.owner = owner;
    }


    @Override
    public void init() {
        putValue(NAME, "Exportar");
        putValue(SHORT_DESCRIPTION, "Exportar masivamente CFDI's de CoFac hacia afuera");
        putValue(SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-down.png"));
    }

    @Override
    protected void doAction(ActionEvent ae) {
        owner.startExport();
    }


}
