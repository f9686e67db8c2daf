/*
 * Toolbar action that calls downloadUmaFromMenu() on the UmiPanel passed to its constructor.
 * init() sets only the name, tooltip and icon and ties the enabled state to no selection.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class DownloadUmiByYearAction extends DefaultAction {

    final UmiPanel owner;

    /**
     * owner is set before super(), so it is already present while the superclass constructor runs.
     */
    DownloadUmiByYearAction(UmiPanel lpt) {
        owner = lpt;
        super();
    }

    public void init() {
        this.putValue(Action.NAME, "Descargar");
        this.putValue(Action.SHORT_DESCRIPTION, "Descargar los UMI para el año proporcionado");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-down.png"));
    }

    protected void doAction(ActionEvent e) {
        owner.downloadUmaFromMenu();
    }

}
