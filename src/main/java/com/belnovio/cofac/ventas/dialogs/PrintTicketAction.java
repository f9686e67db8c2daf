/*
 * Action that asks the OrderSelectionDialog to print the selected ticket. It starts disabled and
 * is enabled only while exactly one row of the owner's order table is selected.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Accion para imprimir el ticket seleccionado
 */
final class PrintTicketAction extends DefaultAction {

    /**
     * Owner del dialog
     */
    final OrderSelectionDialog owner;

    /**
     * Constructor
     *
     * @param owner OrderSelectionDialog
     */
    PrintTicketAction(OrderSelectionDialog owner) {
        super();
        this.owner = owner;
    }

    /**
     * @see com.belnovio.common.swing.action.DefaultAction#init()
     */
    @Override
    public void init() {
        putValue(NAME, "Imprimir Ticket Seleccionado");
        putValue(SHORT_DESCRIPTION, "Imprimir el ticket seleccionado");
        putValue(SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/document-print.png"));
        setEnabled(false);
        // The listener skips events fired while the selection is still adjusting and re-evaluates
        // checkEnabled once the selection settles.
        owner.orderTable.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()){
                setEnabled(checkEnabled());
            }
        });
    }
    /**
     * @see com.belnovio.common.swing.action.DefaultAction#doAction(java.awt.event.ActionEvent)
     */
    @Override
    protected void doAction(final ActionEvent e) {
        owner.printTicket();
    }

    /**
     * @see com.belnovio.common.swing.action.DefaultAction#checkEnabled()
     */
    @Override
    protected boolean checkEnabled() {
        // No selection or a multi-row selection both leave printing disabled.
        return owner.orderTable.getSelectedRowCount() == 1;
    }
}
