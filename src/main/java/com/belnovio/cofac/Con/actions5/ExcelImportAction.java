/*
 * Action that only sets its label and tooltip. When performed, it hands the whole import to the
 * owning account catalog panel's importFromFile, and it defines no enabling rule of its own.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;

final class ExcelImportAction extends LicensedAction {

    final AccountCatalogPanel owner;
    
    ExcelImportAction(AccountCatalogPanel owner) {
        super(owner.getLicenseManager().getLicense());
        this.owner=owner;
    }

    @Override
    protected void initialize() {
        putValue(NAME, "Formato CoFac (Excel)");
        putValue(SHORT_DESCRIPTION, "Realizar importación utilizando el formato de CoFac (excel)");
    }

    @Override
    protected void perform(ActionEvent event) {
        owner.importFromFile();
    }
}
