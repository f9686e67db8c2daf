/*
 * Button action labelled Agregar that asks PayrollEmployeeDialog to add an address; it sets no
 * enabled state of its own, so it is not tied to any table selection.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class AgregarDomicilioAction extends DefaultAction {

    final PayrollEmployeeDialog parent;

    protected AgregarDomicilioAction(PayrollEmployeeDialog parent) {
        this.parent = parent;
    }

    @Override
    protected void init() {
        this.putValue(Action.NAME, "Agregar");
        this.putValue(Action.SHORT_DESCRIPTION, "Agregar Domicilio");
        this.putValue(Action.SMALL_ICON,
            ResourceUtils.getImage("com/famfamfam/silk/book_add.png"));
    }

    @Override
    protected void doAction(ActionEvent e) {
        // The event is ignored; the dialog does all of the work.
        this.parent.addDomicilio();
    }

}
