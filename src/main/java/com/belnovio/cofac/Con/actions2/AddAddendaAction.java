/*
 * Toolbar action labelled "Agregar" with a page-add icon, set up in init, that asks its
 * AddendaPanel owner to add a new addenda template when triggered; the owner is its only state.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class AddAddendaAction extends DefaultAction {
    final AddendaPanel owner;

    AddAddendaAction(AddendaPanel owner) {
        this.owner = owner;
    }

    @Override
    public void init() {
        putValue(Action.NAME, "Agregar");
        putValue(Action.SHORT_DESCRIPTION, "Agregar nueva plantilla de addenda");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_add.png"));
    }

    @Override
    protected void doAction(ActionEvent actionEvent) {
        owner.addAddenda();
    }
}
