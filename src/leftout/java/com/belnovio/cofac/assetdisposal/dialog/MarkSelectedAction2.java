/*
 * Action that has the payment transfer dialog mark only the highlighted comprobantes, enabled
 * while at least one table row is selected.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class MarkSelectedAction2 extends DefaultAction {

    final TransferPaymentDialog panel;

    protected MarkSelectedAction2(final TransferPaymentDialog panel1) {
        // set before super(), which runs init()
        this.panel = panel1;
        super();
    }

    @Override
    protected void init() {
        this.setEnabled(checkEnabled());
        this.putValue(Action.NAME, "Marcar Seleccionado");
        this.putValue(Action.SHORT_DESCRIPTION, "Marcar solo los comprobantes seleccionados");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/tick.png"));
        // A listener on the table's selection model is given this action, so comprobantesTable
        // must already exist when the action is built.
        panel.comprobantesTable.getSelectionModel().addListSelectionListener(new SelectionEnabledListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Zero selected rows, for example after the selection is cleared, gives false.
        return panel.comprobantesTable.getSelectedRowCount() > 0;
    }

    @Override
    protected void doAction(ActionEvent arg0) {
        panel.selectHighlighted();
    }
}
