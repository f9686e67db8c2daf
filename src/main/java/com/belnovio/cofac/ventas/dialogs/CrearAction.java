/*
 * Action labelled Crear with a cog icon, bound to an AjusteSalidaDialog; firing it calls the
 * dialog's recalcular.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class CrearAction extends DefaultAction {

    final AjusteSalidaDialog owner;

    CrearAction(AjusteSalidaDialog ux) {
	super();
	this.owner = ux;
    }

    @Override
    protected void init() {
	putValue(Action.NAME, "Crear");
	putValue(Action.SHORT_DESCRIPTION, "Crear manualmente un movimiento de ajuste");
	putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/cog_add.png"));
    }

    /**
     * All the work is left to the dialog, and the action has no enabling rule.
     */
    public void doAction(ActionEvent e) {
	owner.recalcular();
    }
}
