/*
 * Action labelled Cerrar that hides its owning ErrorDialog when triggered. init fills the standard
 * Action keys that buttons and menus read for text, tooltip and icon.
 */
package com.belnovio.cofac.Con.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class CloseAction extends DefaultAction {

    /**
     * This is the dialog this action closes. It is set once in the constructor.
     */
    final ErrorDialog owner;

    protected CloseAction(ErrorDialog errorDialog) {
        this.owner = errorDialog;
    }

    public void init() {
        putValue(NAME, "Cerrar");
        putValue(SHORT_DESCRIPTION, "Cerrar");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/anchor.png"));
    }

    @Override
    protected void doAction(ActionEvent evt) {
        owner.hideDialog();
    }

}
