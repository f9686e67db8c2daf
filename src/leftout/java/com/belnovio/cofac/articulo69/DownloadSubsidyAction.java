/*
 * Toolbar action whose init sets the "Descargar" label, tooltip and down-arrow icon; each click
 * calls downloadTables on the owning SubsidyTables panel.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class DownloadSubsidyAction extends DefaultAction {
    /**
     * Panel that receives every click; set once in the constructor.
     */
    final SubsidyTables owner;

    DownloadSubsidyAction(SubsidyTables owner) {
        super();
        this.owner = owner;
    }

    public void init() {
        putValue(Action.NAME, "Descargar");
        putValue(Action.SHORT_DESCRIPTION, "Descargar las tablas de Subsidio para el Empleo");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-down.png"));
    }

    protected void doAction(ActionEvent e) {
        owner.downloadTables();
    }
}
