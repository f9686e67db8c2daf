/*
 * Toolbar action for a CatalogPanel that starts a catalog download, or a file import instead when
 * Ctrl is held while it is triggered.
 */
package com.belnovio.cofac.catalog.sat;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class CatalogDownloadAction extends DefaultAction {

    final CatalogPanel catalog;

    CatalogDownloadAction(CatalogPanel catalog) {
        super();
        this.catalog = catalog;
    }

    public void init() {
        putValue(NAME, "Descargar");
        putValue(SHORT_DESCRIPTION, "Descargar las unidades de medida");
        putValue(SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-down.png"));
    }

    protected void doAction(ActionEvent evt) {
        // The mask test needs only the Ctrl bit, so Ctrl pressed together with Shift or Alt still
        // imports.
        if ((evt.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK) {
            catalog.importCatalog();
        } else {
            catalog.downloadCatalog();
        }
    }

}
