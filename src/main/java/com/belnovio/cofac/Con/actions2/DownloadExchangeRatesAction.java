/*
 * Toolbar action labelled Banxico that calls downloadExchangeRates() on the ExchangeRatePanel
 * passed to its constructor. init() sets only the name, tooltip and icon and registers no
 * selection-based enabling.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class DownloadExchangeRatesAction extends DefaultAction {

    final ExchangeRatePanel owner;

    /**
     * owner is set before super(), so it is already present while the superclass constructor runs.
     */
    DownloadExchangeRatesAction(ExchangeRatePanel pt) {
        owner = pt;
        super();
    }

    public void init() {
        this.putValue(Action.NAME, "Banxico");
        this.putValue(Action.SHORT_DESCRIPTION, "Descargar los tipos de cambio desde banxico");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-down.png"));
    }

    protected void doAction(ActionEvent e) {
        owner.downloadExchangeRates();
    }
}
