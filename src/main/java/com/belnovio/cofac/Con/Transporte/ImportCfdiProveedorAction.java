/*
 * Swing action that asks the goods panel to import goods from a supplier's CFDI xml file, calling
 * importCfdi with true. It sets only its label, tooltip and icon, with no enabling rule.
 */
package com.belnovio.cofac.Con.Transporte;

import static com.belnovio.common.util.ResourceUtils.getImage;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class ImportCfdiProveedorAction extends DefaultAction {

    final CartaPorteMercanciasPanel parent;

    ImportCfdiProveedorAction(CartaPorteMercanciasPanel parent) {
        this.parent = parent;
    }

    @Override
    protected void init() {
        putValue(NAME, "Importar desde CFDI del Proveedor (Con Valor)");
        putValue(SHORT_DESCRIPTION, "Realiza la importación de mercancias a partir del archivo xml del proveedor");
        putValue(SMALL_ICON, getImage("com/famfamfam/silk/money_add.png"));
    }

    @Override
    protected void doAction(ActionEvent e) {
        parent.importCfdi(true);
    }
}
