/*
 * Toolbar action that hands importing goods from an Excel file to importarMercanciasExcel on the
 * owning editor panel. It never changes its own enabled state, unlike the location actions that
 * watch the table.
 */
package com.belnovio.cofac.cartaporte.transporte;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class ImportExcelAction extends DefaultAction {

    final CartaPorteEditorPanel owner;

    ImportExcelAction(CartaPorteEditorPanel owner) {
        super();
        this.owner = owner;
    }

    @Override
    protected void init() {
        this.putValue(NAME, "Importar desde Excel");
        this.putValue(SHORT_DESCRIPTION, "Reliaza la importación de mercancias a partir de un archivo de excel");
        this.putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_excel.png"));
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.importarMercanciasExcel();
    }
}
