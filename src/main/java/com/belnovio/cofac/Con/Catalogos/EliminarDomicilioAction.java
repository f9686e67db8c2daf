/*
 * Delete action for the address table of PayrollEmployeeDialog: it is enabled only while exactly
 * one row is selected and passes each click on to deleteDomicilio.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class EliminarDomicilioAction extends DefaultAction {

    final PayrollEmployeeDialog parent;

    protected EliminarDomicilioAction(PayrollEmployeeDialog parent) {
        this.parent = parent;
    }

    @Override
    protected void init() {
        this.putValue(Action.NAME, "Eliminar");
        this.putValue(Action.SHORT_DESCRIPTION, "Eliminar Domicilio");
        this.putValue(Action.SMALL_ICON,
            ResourceUtils.getImage("com/famfamfam/silk/book_delete.png"));
        // Computes the enabled state once from the current selection; the dialog's table has to
        // exist before init runs, since it is queried here.
        this.setEnabled(this.checkEnabled());
        this.parent.getDomiciliosTable().getSelectionModel().addListSelectionListener(
            new ButtonEnableOnSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Zero rows or two and more rows both give false.
        return this.parent.getDomiciliosTable().getSelectedRowCount() == 1;
    }

    @Override
    protected void doAction(ActionEvent e) {
        this.parent.deleteDomicilio();
    }

}
