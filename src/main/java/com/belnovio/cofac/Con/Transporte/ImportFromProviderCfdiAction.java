/*
 * Menu entry of the import drop-down that starts an import of mercancías from a provider's CFDI
 * through the owning panel.
 */
package com.belnovio.cofac.Con.Transporte;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Action usada para importar las mercancías desde el CFDI del proveedor, sin valor
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
final class ImportFromProviderCfdiAction extends DefaultAction {
	final CartaPorteMercanciasPanel owner;

	@Override
	protected void init() {
		this.putValue(NAME, "Importar desde CFDI del Proveedor (Sin Valor)");
		this.putValue(SHORT_DESCRIPTION, "Realiza la importación de mercancias a partir del archivo xml del proveedor");
		this.putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money_delete.png"));
	}

	@Override
	protected void doAction(final ActionEvent arg0) {
		// Passes false to importCfdi; the menu label marks this entry as the import without value,
		// beside the ImportCfdiProveedorAction entry in the same menu.
		owner.importCfdi(false);
	}
}
