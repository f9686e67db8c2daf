/*
 * A licensed action that asks the panel to delete the selected sale. It is enabled only when a
 * single row is selected and that row's cashier field is "Importación". Two paths keep this state
 * current, and both run isEnabledAfterAction again: update, called by the panel's observable after
 * registerObserver, and DeleteImportedSaleSelectionListener, fired on table-row-selection events.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Esta Action permite eliminar la venta seleccionada si fue importada.
 * 
 */
final class DeleteImportedSaleAction extends LicensedAction implements Observer  {

    final TicketSalesPanel view;
    
    DeleteImportedSaleAction(TicketSalesPanel view) {
        super(view.getUpdateBase().getLicense());
        this.view = view;
    }

    @Override
    public void initialize() {
        setEnabled(isEnabledAfterAction());
        view.registerObserver(this);
        putValue(NAME, "Eliminar");
        putValue(SHORT_DESCRIPTION, "Eliminar la venta seleccionda solo si es importada");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
        view.addListener("TABLE_ROW_SELECTION", new DeleteImportedSaleSelectionListener(this));
    }

    @Override
    protected void perform(ActionEvent actionEvent) {
       view.deleteSelected();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        if (!view.getAppContext().isEnabled() || view.getTable() == null
                || (view.getTable().getSelectedRowCount() != 1)) {
            return false;
        }
        // Imported sales are recognised by the cashier value alone. A null cashier gives false,
        // not an exception.
        return "Importación".equals(view.getSelectedDto().getCajero());
    }    
    
    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
