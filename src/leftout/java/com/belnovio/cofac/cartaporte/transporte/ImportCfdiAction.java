/*
 * Toolbar action that starts importing goods from a supplier's CFDI XML file by calling
 * importarMercanciasDesdeCfdi on the owning editor panel. The true argument matches the "(Con
 * Valor)" variant named in the action's label.
 */
package com.belnovio.cofac.cartaporte.transporte;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class ImportCfdiAction extends DefaultAction {

    final CartaPorteEditorPanel owner;

    ImportCfdiAction(CartaPorteEditorPanel owner) {
        super();
        this.owner = owner;
    }

    @Override
    protected void init() {
        this.putValue(NAME, "Importar desde CFDI del Proveedor (Con Valor)");
        this.putValue(SHORT_DESCRIPTION, "Reliaza la importación de mercancias a partir del archivo xml del proveedor");
        this.putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money_add.png"));
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.importarMercanciasDesdeCfdi(true);
    }
}
