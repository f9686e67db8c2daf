/*
 * Action that, once init has run, carries a Spanish tooltip and the page_add icon; each time it
 * fires it calls addCuenta on the CobroMultipleDialog it was built with.
 */
package com.belnovio.cofac.cobro.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public final class AddSourceAccountAction extends DefaultAction {

    final CobroMultipleDialog dialog;

    protected AddSourceAccountAction(CobroMultipleDialog dialog) {
        this.dialog = dialog;
    }

    public void init() {
        putValue(SHORT_DESCRIPTION, "Agregar cuenta de origen");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_add.png"));
    }

    protected void doAction(ActionEvent event) {
        dialog.addCuenta();
    }
}
