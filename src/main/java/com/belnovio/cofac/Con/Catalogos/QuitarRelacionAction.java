/*
 * Action with only a tooltip and icon that asks AccountDialog to clear the account's link to its
 * grouping code; unlike the selection-bound actions, init sets no enabled state.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class QuitarRelacionAction extends DefaultAction {

    final AccountDialog parent;

    protected QuitarRelacionAction(AccountDialog parent) {
        this.parent = parent;
    }

    @Override
    protected void init() {
        this.putValue(Action.SHORT_DESCRIPTION,
            "Quitar la relación con el código agrupador");
        this.putValue(Action.SMALL_ICON,
            ResourceUtils.getImage("com/famfamfam/silk/cancel.png"));
    }

    @Override
    protected void doAction(ActionEvent e) {
        // The event is ignored; clearing is left entirely to the dialog.
        this.parent.clearGroupingCode();
    }

}
