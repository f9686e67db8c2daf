/*
 * A Swing action that, in init, gives itself a label, a tooltip and a down-arrow icon, and when
 * triggered hands the 69-B RFC download and import to its owning Articulo69Panel.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class DownloadRfcAction extends DefaultAction {

    final Articulo69Panel owner;

    DownloadRfcAction(Articulo69Panel owner) {
        this.owner = owner;
    }

    public void init() {

        putValue(NAME, "Descargar");
        putValue(SHORT_DESCRIPTION,  "Descargar e importar el listado de RFC según artículo 69-B");
        putValue(SMALL_ICON,
                ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-down.png"));
    }

    protected void doAction(ActionEvent e) {

        // The download and import work is done in the panel's downloadCsv69B; this action keeps no
        // state except owner.
        this.owner.downloadCsv69B();

    }

}
