/*
 * Toolbar action that reloads the UMI list by calling loadUmiTable() on the UmiPanel passed to its
 * constructor. init() sets only the name, tooltip and icon and registers no selection-based
 * enabling.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Acción que actualiza el listado de los valores UMI.
 *
 */
final class RefreshUmiAction extends DefaultAction {

    final UmiPanel owner;

    /**
     * owner is set before super(), so it is already present while the superclass constructor runs.
     */
    RefreshUmiAction(UmiPanel lpt) {
        owner = lpt;
        super();
    }

    protected void init() {
        this.putValue(Action.NAME, "Actualizar");
        this.putValue(SHORT_DESCRIPTION, "Actualizar listado de valores UMI");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_refresh.png"));
    }

    protected void doAction(ActionEvent e) {
        owner.loadUmiTable();
    }

}
