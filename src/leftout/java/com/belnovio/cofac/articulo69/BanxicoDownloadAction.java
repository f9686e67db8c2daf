/*
 * Toolbar action whose init sets the "Banxico" label, tooltip and down-arrow icon; each click is
 * handed to the owning RatesPanel's downloadRates, which chooses between a full import and a
 * single-month download.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class BanxicoDownloadAction extends DefaultAction {

    /**
     * Panel that receives every click; set once in the constructor.
     */
    final RatesPanel owner;

    BanxicoDownloadAction(RatesPanel owner) {
        super();
        this.owner = owner;
    }

    public void init() {
        putValue(Action.NAME, "Banxico");
        putValue(Action.SHORT_DESCRIPTION, "Descargar los tipos de cambio desde banxico");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-down.png"));
    }

    protected void doAction(ActionEvent e) {
        owner.downloadRates();
    }
}
