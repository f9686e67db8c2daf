/*
 * Action that asks the owner to show the products of the selected remission. It is enabled only in
 * a logged-in session with exactly one selected row, and owner observer notifications and the
 * "TABLE_ROW_SELECTION" property event keep that state current.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class ShowProductsAction extends DefaultAction implements Observer {
    final RemisionTicketReport owner;

    ShowProductsAction(RemisionTicketReport owner) {
        this.owner = owner;
        super();
    }

    @Override
    public void init() {
        this.setEnabled(checkEnabled());
        owner.registerObserver(this);
        this.putValue(NAME, "Productos");
        this.putValue(SHORT_DESCRIPTION, "Mostrar Productos");
        this.putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_view_columns.png"));
        owner.addListener("TABLE_ROW_SELECTION", new ShowProductsListener(this));
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.showProducts();
    }

    @Override
    protected boolean checkEnabled() {
        // A null table, or a selection of zero or several rows, disables it.
        return owner.getSessionState().isAuthenticated() &&
                owner.getTable()!=null &&
                owner.getTable().getSelectedRowCount() == 1;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
