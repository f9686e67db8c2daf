/*
 * Action for the address table of OperadorDialog that marks the selected address as the default
 * one; it is enabled only while exactly one row is selected and passes clicks on to
 * setPredeterminado.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class MarcarPredeterminadoAction extends DefaultAction {

    final OperadorDialog parent;

    protected MarcarPredeterminadoAction(OperadorDialog parent) {
        this.parent = parent;
    }

    @Override
    protected void init() {
        this.putValue(Action.NAME, "Predetermido");
        this.putValue(Action.SHORT_DESCRIPTION,
            "Marcar como predeterminado el domicilio");
        this.putValue(Action.SMALL_ICON,
            ResourceUtils.getImage("com/famfamfam/silk/accept.png"));
        // Computes the starting enabled state once, then registers a selection listener built
        // around this action on the same table.
        this.setEnabled(this.checkEnabled());
        this.parent.getDomicilioTable().getSelectionModel().addListSelectionListener(
            new SelectionEnabler(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Zero rows or two and more rows both give false, so only a single address can be made the
        // default.
        return this.parent.getDomicilioTable().getSelectedRowCount() == 1;
    }

    @Override
    protected void doAction(ActionEvent e) {
        this.parent.setPredeterminado();
    }

}
