/*
 * Toolbar action for the article 69-B RFC list; triggering it starts the download and import
 * through the owning Articulo69Report's startDownload.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class DownloadAction2 extends DefaultAction {
    final Articulo69Report owner;
    /**
     * The owner is stored before super() runs, so it is set while the parent constructor executes.
     */
    DownloadAction2(Articulo69Report owner){this.owner=owner;super();}
    public void init() {
        putValue(Action.NAME, "Descargar");
        putValue(Action.SHORT_DESCRIPTION, "Descargar e importar el listado de RFC según artículo 69-B");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-down.png"));
    }
    protected void doAction(ActionEvent e) {
        owner.startDownload();
    }
}
