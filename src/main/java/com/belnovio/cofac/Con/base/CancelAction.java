/*
 * Supplies the cancel button's action for a FormDialog, labelled "Cancelar" with a cancel icon;
 * performing it calls dialog.cancel(). Unlike AcceptAction, it does not track any validation
 * state.
 */
package com.belnovio.cofac.Con.base;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public class CancelAction extends DefaultAction {

    final FormDialog dialog;

    public CancelAction(FormDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    protected void init() {
        putValue(NAME, "Cancelar");
        putValue(SHORT_DESCRIPTION, "Cancelar");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/cancel.png"));
    }

    @Override
    protected void doAction(ActionEvent e) {
        dialog.cancel();
    }

}
