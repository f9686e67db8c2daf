/*
 * Action that has its ConfiguracionVentasPanel delete the selected folio configuration; it is
 * enabled only when the session is logged in and exactly one row of tablaFolios is selected.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class DeleteConfigAction extends DefaultAction implements Observer {

    final ConfiguracionVentasPanel owner;

    DeleteConfigAction(ConfiguracionVentasPanel owner) {
        this.owner = owner;
    }

    protected void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(NAME, "Eliminar");
        putValue(SHORT_DESCRIPTION, "Eliminar la configuración del folio seleccionado");
        putValue(SMALL_ICON, ResourceUtils.getImage(
                "com/famfamfam/silk/table_delete.png"));
        // Session notifications do not follow the table selection, so a listener is also attached
        // to the selection model of tablaFolios.
        owner.tablaFolios.getSelectionModel().addListSelectionListener(new
                SelectionEnablerListener
                (this));

    }

    @Override
    protected boolean checkEnabled() {
        // Both zero selected rows and two or more selected rows give false.
        return owner.getSession().isLoggedIn() && owner.tablaFolios.getSelectedRowCount() == 1;
    }

    protected void doAction(ActionEvent e) {
        owner.eliminarFolio();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
