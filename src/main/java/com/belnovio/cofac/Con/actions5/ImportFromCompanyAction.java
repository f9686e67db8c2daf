/*
 * Action labelled for importing from another company. Performing it only calls importFromCompany
 * on the owning ClientSupplierCatalog, which runs both selection dialogs and the copying.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

 final class ImportFromCompanyAction extends DefaultAction {
    
    final ClientSupplierCatalog owner;
    
    ImportFromCompanyAction(ClientSupplierCatalog owner) {
        this.owner=owner;
    }

    @Override
    protected void init() {
        putValue(NAME, "Desde Otra Empresa");
        putValue(SHORT_DESCRIPTION, "Realizar importación utilizando otra empresa");
    }

    @Override
    protected void doAction(ActionEvent event) {
        owner.importFromCompany();
    }
}
