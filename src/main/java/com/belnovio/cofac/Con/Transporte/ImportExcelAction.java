/*
 * Swing action that asks the goods panel to import goods from an Excel file. It sets only its
 * label, tooltip and icon, with no enabling rule, and leaves all the work to importExcel.
 */
package com.belnovio.cofac.Con.Transporte;

import static com.belnovio.common.util.ResourceUtils.getImage;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class ImportExcelAction extends DefaultAction {

    final CartaPorteMercanciasPanel parent;

    ImportExcelAction(CartaPorteMercanciasPanel parent) {
        this.parent = parent;
    }

    @Override
    protected void init() {
        putValue(NAME, "Importar desde Excel");
        putValue(SHORT_DESCRIPTION, "Realiza la importación de mercancias a partir de un archivo de excel");
        putValue(SMALL_ICON, getImage("com/famfamfam/silk/page_excel.png"));
    }

    @Override
    protected void doAction(ActionEvent e) {
        parent.importExcel();
    }
}
