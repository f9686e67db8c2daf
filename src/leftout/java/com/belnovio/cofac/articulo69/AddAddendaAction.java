/*
 * Swing action for adding a new addenda template; when triggered it calls addTemplate on the
 * owning Addenda.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class AddAddendaAction extends DefaultAction {
    final Addenda owner;
    /**
     * The owner is assigned before super() so the field is already set while the DefaultAction
     * constructor runs.
     */
    AddAddendaAction(Addenda owner){this.owner=owner;super();}

    public void init() {
        putValue(Action.NAME, "Agregar");
        putValue(Action.SHORT_DESCRIPTION, "Agregar nueva plantilla de addenda");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_add.png"));
    }
    protected void doAction(ActionEvent e) {
        owner.addTemplate();
    }
}
