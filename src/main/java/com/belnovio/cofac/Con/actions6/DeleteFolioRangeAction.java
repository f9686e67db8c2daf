/*
 * Action that asks its ImpuestosFoliosPanel to remove the selected folio range; it is enabled only
 * while the session is logged in and exactly one row of foliosTable is selected.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class DeleteFolioRangeAction extends DefaultAction implements Observer {
    final ImpuestosFoliosPanel owner;

    DeleteFolioRangeAction(ImpuestosFoliosPanel owner) {
        this.owner = owner;
    }

    public void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(NAME, "Eliminar");
        putValue(SHORT_DESCRIPTION, "Elimina el rango de folios seleccionado " +
                "siempre y cuando no tenga folios utilizados");
        putValue(SMALL_ICON, ResourceUtils.getImage(
                "com/famfamfam/silk/table_delete.png"));
        // The observer covers only owner notifications, so a listener is also attached to the
        // selection model of foliosTable, which checkEnabled reads.
        owner.foliosTable.getSelectionModel().addListSelectionListener(new
                SecondActionSelectionListener
                (this));
    }

    protected void doAction(ActionEvent e) {
        owner.removeFolioRange();
    }

    @Override
    protected boolean checkEnabled() {
        // With no row, or with several rows, selected, the result is false.
        return owner.getSession().isLoggedIn()
                && owner.foliosTable.getSelectedRowCount() == 1;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
