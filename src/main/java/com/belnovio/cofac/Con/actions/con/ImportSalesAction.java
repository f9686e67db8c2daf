/*
 * A licensed action that starts the panel's sales import. Its enabled state depends only on
 * whether the application context is enabled, not on the table selection. For that reason it
 * registers as an observer of the panel but adds no row-selection listener.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Esta Action ejecuta el proceso de importación de ventas.
 * 
 */
final class ImportSalesAction extends LicensedAction implements Observer  {

    final TicketSalesPanel view;
    
    ImportSalesAction(TicketSalesPanel view) {
        super(view.getUpdateBase().getLicense());
        this.view = view;
    }

    @Override
    public void initialize() {
        setEnabled(isEnabledAfterAction());
        // After initialize, observer notifications are the only way this action changes its
        // enabled state.
        view.registerObserver(this);
        putValue(NAME, "Importar");
        putValue(SHORT_DESCRIPTION, "Ejecutar el proceso de importación de ventas (solo si está configurada esa opción)");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/database_go.png"));
    }

    @Override
    protected void perform(ActionEvent actionEvent) {
       view.importSales();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // The result does not depend on the selection, so importing is possible with no row
        // selected.
        return view.getAppContext().isEnabled();
    }    
    
    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
