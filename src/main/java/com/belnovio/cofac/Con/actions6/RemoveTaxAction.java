/*
 * Action that asks its ImpuestosFoliosPanel to remove the selected tax; it is enabled only while
 * the session is logged in and exactly one row of taxesTable is selected.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class RemoveTaxAction extends DefaultAction implements Observer {

    final ImpuestosFoliosPanel owner;

    RemoveTaxAction(ImpuestosFoliosPanel owner) {
        this.owner = owner;
    }

    public void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(NAME, "Eliminar Impuesto");
        putValue(SHORT_DESCRIPTION, "Eliminar el Impuesto");
        putValue(SMALL_ICON, ResourceUtils.getImage(
                "com/famfamfam/silk/table_delete.png"));
        // This watches taxesTable, not foliosTable, so the other folio actions' selection
        // listeners do not affect it.
        owner.taxesTable.getSelectionModel().addListSelectionListener(new
                ThirdActionSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // No selected row, or more than one, disables the action.
        return owner.getSession().isLoggedIn()
                && owner.taxesTable.getSelectedRowCount() == 1;
    }

    protected void doAction(ActionEvent e) {
        owner.removeTax();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
