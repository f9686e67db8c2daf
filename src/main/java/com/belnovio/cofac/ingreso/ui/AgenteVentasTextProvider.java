/*
 * Renders a sales agent as its name, for components that display objects through a TextProvider.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.cofac.dto.empresa.ventas.AgenteVentasDto;
import com.belnovio.cofac.ui.TextProvider;

class AgenteVentasTextProvider implements TextProvider{
	final IngresoPanel owner;
	AgenteVentasTextProvider(IngresoPanel owner){
		this.owner=owner;
	}

	public String nombreAgente(AgenteVentasDto dto) {
		return dto.getNombre();
	}

	@Override
	public String text(Object instance) {
		// The cast is unchecked, so an instance that is not an AgenteVentasDto throws
		// ClassCastException, and a null instance fails inside getNombre.
		return nombreAgente((AgenteVentasDto)instance);
		
	}
}
