/*
 * Implements TextProvider by rendering a product as its description, a hyphen and its unit, and
 * holds a reference to a SubproductoDialog owner.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.ui.TextProvider;

class ProductLabelFormatter implements TextProvider {
	
	final SubproductoDialog owner;
	
	ProductLabelFormatter(final SubproductoDialog owner) {
		this.owner = owner;
	}
	
	public String describe( final ProductoDto d ) {
		return d.getDescripcion() + " - " + d.getUnidad();
	}
	
	@Override
	public String text( Object elem ) {
		// The element must be a ProductoDto or the cast throws. Description Agua with unit LT
		// yields Agua - LT, and a null part prints as null.
		return describe((ProductoDto) elem );
	}
}
