/*
 * Gives the display text of a product attribute group: text casts its argument to
 * GrupoAtributoProductoDto and returns its name. The ProductForm owner is stored but not read
 * here.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.dto.empresa.inventarios.GrupoAtributoProductoDto;
import com.belnovio.cofac.ui.TextProvider;

class ProductAttributeGroupTextProvider implements TextProvider
{
	final ProductForm owner;
	
	ProductAttributeGroupTextProvider(ProductForm owner) {
		this.owner = owner;
	}
	
	public String textOf(GrupoAtributoProductoDto item) {
		return item.getNombre();
	}

	@Override
	public String text(Object o) {
		return textOf((GrupoAtributoProductoDto) o);
	}
}
