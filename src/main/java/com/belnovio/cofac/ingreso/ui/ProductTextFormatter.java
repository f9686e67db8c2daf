/*
 * Turns a ProductoServicioSatDto into display text of the form clave, " - ", descripcion, through
 * the TextProvider interface.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.cofac.dto.global.cfdi.ProductoServicioSatDto;
import com.belnovio.cofac.ui.TextProvider;

class ProductTextFormatter implements TextProvider {

	final ItemEditorPanel owner;
	
	ProductTextFormatter(ItemEditorPanel owner) {
		super();
		this.owner = owner;
	}

	public String formatProduct(ProductoServicioSatDto produto) {
		return produto.getClave() + " - " + produto.getDescripcion();
	}

	@Override
	public String text(Object object) {
		return formatProduct((ProductoServicioSatDto) object);
	}

}
