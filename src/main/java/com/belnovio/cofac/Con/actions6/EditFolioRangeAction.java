/*
 * Action that asks its ImpuestosFoliosPanel to edit a folio range; it is enabled only while the
 * session is logged in and foliosTable has exactly one row selected.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class EditFolioRangeAction extends DefaultAction implements Observer {
    final ImpuestosFoliosPanel owner;

    EditFolioRangeAction(ImpuestosFoliosPanel owner) {
        this.owner = owner;
    }

    public void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(NAME, "Modificar");
        putValue(SHORT_DESCRIPTION, "Modificar rango de folios");
        putValue(SMALL_ICON, ResourceUtils.getImage(
                "com/famfamfam/silk/table_edit.png"));
        // This listens on the same foliosTable selection as DeleteFolioRangeAction but through a
        // different listener class, because selection changes do not reach the observer.
        owner.foliosTable.getSelectionModel().addListSelectionListener(new FirstActionSelectionListener
                (this));
    }

    protected void doAction(ActionEvent e) {
        owner.editFolioRange();
    }

    @Override
    protected boolean checkEnabled() {
        // A multi-row selection disables the action, just as an empty selection does.
        return owner.getSession().isLoggedIn()
                && owner.foliosTable.getSelectedRowCount() == 1;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
