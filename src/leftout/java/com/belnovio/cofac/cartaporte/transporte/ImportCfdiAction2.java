/*
 * Action that imports goods from a supplier's CFDI XML file by calling the panel's
 * importarMercanciasDesdeCfdi with false. The menu text marks this variant "(Sin Valor)". Its init
 * sets no enabled state or listener.
 */
package com.belnovio.cofac.cartaporte.transporte;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class ImportCfdiAction2 extends DefaultAction {
    final CartaPorteEditorPanel panel;

    ImportCfdiAction2(CartaPorteEditorPanel panel) {
        this.panel = panel;
    }

    @Override
    protected void init() {
        putValue(NAME, "Importar desde CFDI del Proveedor (Sin Valor)");
        putValue(SHORT_DESCRIPTION, "Reliaza la importación de mercancias a partir del archivo xml del proveedor");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money_delete.png"));
    }

    @Override
    protected void doAction(ActionEvent e) {
        panel.importarMercanciasDesdeCfdi(false);
    }
}
