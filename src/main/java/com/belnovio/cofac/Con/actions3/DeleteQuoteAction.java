/*
 * Deletes the selected quotations through the panel, enabled only while the session is active and
 * at least one row is selected. That state is recomputed from two sources: the panel's observer
 * notifications and its TABLE_ROW_SELECTION events.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

public class DeleteQuoteAction extends DefaultAction implements Observer {

    final QuotationPanel owner;

    protected DeleteQuoteAction(QuotationPanel x) {
        this.owner = x;
        super();
    }

    protected void init() {
        setEnabled(checkEnabled());
        // Registered with the panel so each notification it broadcasts re-runs checkEnabled()
        // through update().
        owner.registerObserver(this);

        putValue(NAME,"Eliminar");
        putValue(SHORT_DESCRIPTION, "Eliminar las cotizaciones seleccionadas");
        putValue(SMALL_ICON, owner.getDeleteIcon());

        owner.addListener("TABLE_ROW_SELECTION", new PendingListenerC(this));
    }

    @Override
    protected boolean checkEnabled() {
        // The null test on the table comes before the row count, so a missing table yields false
        // instead of an exception.
        return owner.getSession().isActive() &&
                owner.getTable() != null &&
                owner.getTable().getSelectedRowCount() > 0;
    }

    protected void doAction(ActionEvent e) {
        owner.deleteSelected();
    }

    @Override
    public void update(Observable o, Object obj) {
        setEnabled(checkEnabled());
    }
}
