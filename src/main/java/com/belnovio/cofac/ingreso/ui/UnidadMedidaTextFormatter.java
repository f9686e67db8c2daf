/*
 * A TextProvider that renders a UnidadMedidaSatDto as its clave and nombre joined by a spaced
 * dash.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.cofac.dto.global.cfdi.UnidadMedidaSatDto;
import com.belnovio.cofac.ui.TextProvider;

class UnidadMedidaTextFormatter implements TextProvider {

	final ItemEditorPanel editor;

	UnidadMedidaTextFormatter(ItemEditorPanel editor) {
		this.editor = editor;
	}

	public String formatUnidadMedida(UnidadMedidaSatDto dto) {
		// For example, clave A and nombre B give "A - B"; a null dto throws NullPointerException.
		return dto.getClave() + " - " + dto.getNombre();
	}

	@Override
	public String text(Object value) {
		// Any value that is not a UnidadMedidaSatDto makes this cast throw ClassCastException.
		return formatUnidadMedida((UnidadMedidaSatDto) value);
	}
}
