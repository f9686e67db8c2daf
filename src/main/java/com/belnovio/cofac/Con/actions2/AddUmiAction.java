/*
 * Toolbar "Agregar" button for the UMI list. A click calls the panel's addUmi, which opens an
 * empty UmiDialog and inserts the confirmed value into the UMI table. It checks no selection and
 * registers no listener.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class AddUmiAction extends DefaultAction {

    final UmiPanel owner;

    protected AddUmiAction(UmiPanel panel) {
        // the owner is set before the superclass constructor runs
        owner = panel;
        super();
    }

    @Override
    protected void init() {
        putValue(Action.NAME, "Agregar");
        putValue(Action.SHORT_DESCRIPTION, "Agregar nuevo valor UMI");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
    }

    @Override
    protected void doAction(ActionEvent ae) {
        owner.addUmi();
    }
}
