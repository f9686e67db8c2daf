/*
 * A Swing action that closes the FormDialog it was built with when it is triggered. init gives it
 * the label and tooltip "Cerrar" and a small icon loaded by ResourceUtils.
 */
package com.belnovio.cofac.Con.base;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class CloseAction extends DefaultAction {

    final FormDialog dialog;

    public CloseAction(FormDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    protected void init() {
        putValue(Action.NAME, "Cerrar");
        putValue(Action.SHORT_DESCRIPTION, "Cerrar");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/anchor.png"));
    }

    @Override
    protected void doAction(ActionEvent e) {
        // close() sets cancelled before hiding, so a showDialog call waiting on this dialog
        // returns false.
        dialog.close();
    }
}
