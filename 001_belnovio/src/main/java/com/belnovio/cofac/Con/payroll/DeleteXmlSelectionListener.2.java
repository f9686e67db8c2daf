package com.belnovio.cofac.Con.payroll;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class DeleteXmlSelectionListener implements ListSelectionListener {

    final DeleteXmlAction deleteAction;

    DeleteXmlSelectionListener(DeleteXmlAction action) {
        deleteAction = action;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            deleteAction.setEnabled(deleteAction.checkEnabled());
        }
    }
}
