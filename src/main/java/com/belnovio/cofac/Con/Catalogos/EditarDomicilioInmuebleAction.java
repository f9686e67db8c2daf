/*
 * Edit action for the address table of OperadorDialog: it is enabled only while exactly one row is
 * selected and passes each click on to editDomicilio.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class EditarDomicilioInmuebleAction extends DefaultAction {

    final OperadorDialog parent;

    protected EditarDomicilioInmuebleAction(OperadorDialog parent) {
        this.parent = parent;
    }

    @Override
    protected void init() {
        this.putValue(Action.NAME, "Editar");
        this.putValue(Action.SHORT_DESCRIPTION, "Editar Domicilio");
        this.putValue(Action.SMALL_ICON,
            ResourceUtils.getImage("com/famfamfam/silk/book_edit.png"));
        // Computes the enabled state once from the current selection; the dialog's table has to
        // exist before init runs, since it is queried here.
        this.setEnabled(this.checkEnabled());
        this.parent.getDomicilioTable().getSelectionModel().addListSelectionListener(
            new ListEnableOnSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Zero rows or two and more rows both give false.
        return this.parent.getDomicilioTable().getSelectedRowCount() == 1;
    }

    @Override
    protected void doAction(ActionEvent e) {
        this.parent.editDomicilio();
    }

}
