/*
 * Toolbar action for CfdiEmitidoSelectorDialog that reloads its listing through refreshDataSource.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public class RefreshAction extends DefaultAction {

    final CfdiEmitidoSelectorDialog dialog;

    /**
     * Protected, so outside this package only a subclass can create one, and it must be given the
     * selector dialog it refreshes.
     */
    protected RefreshAction(CfdiEmitidoSelectorDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    protected void init() {
        putValue(NAME, "Actualizar");
        putValue(SHORT_DESCRIPTION, "Actualizar listado");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_refresh.png"));
    }

    @Override
    protected void doAction(ActionEvent e) {
        dialog.refreshDataSource();
    }
}
