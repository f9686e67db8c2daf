/*
 * Toolbar action that calls downloadSubsidyTable() on the SubsidyTablePage passed to its
 * constructor. init() sets only the name, tooltip and icon and registers no selection-based
 * enabling.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class SubsidyTablesDownloadMenuAction extends DefaultAction {

    final SubsidyTablePage owner;

    /**
     * owner is set before super(), so it is already present while the superclass constructor runs.
     */
    SubsidyTablesDownloadMenuAction(SubsidyTablePage pt) {
        owner = pt;
        super();
    }

    public void init() {
        this.putValue(Action.NAME, "Descargar");
        this.putValue(Action.SHORT_DESCRIPTION, "Descargar las tablas de Subsidio para el Empleo");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-down.png"));
    }

    protected void doAction(ActionEvent e) {
        owner.downloadSubsidyTable();
    }

}
