/*
 * Toolbar action with an add icon and tooltip that asks AttributeGroupDialog to add an attribute
 * to the group it is editing.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class AgregarAtributoAction extends DefaultAction {

    final AttributeGroupDialog parent;

    AgregarAtributoAction(AttributeGroupDialog parent) {
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The starting enabled state comes from the inherited checkEnabled, since this class does
        // not override it.
        this.setEnabled(this.checkEnabled());
        this.putValue(Action.SHORT_DESCRIPTION, "Agregar atributo al grupo");
        this.putValue(Action.SMALL_ICON,
            ResourceUtils.getImage("com/famfamfam/silk/add.png"));
    }

    @Override
    protected void doAction(ActionEvent e) {
        this.parent.addAttribute();
    }

}
