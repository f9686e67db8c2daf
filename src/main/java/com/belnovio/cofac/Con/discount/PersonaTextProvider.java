/*
 * TextProvider that shows a PersonaDto by its name; the RealizarCobroDialog owner is stored but
 * not used for the text.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.ui.TextProvider;

class PersonaTextProvider implements TextProvider{

	final RealizarCobroDialog owner;

	PersonaTextProvider(final RealizarCobroDialog owner){
		this.owner=owner;
	}

	@Override
	public String text(final Object aBean) {
		// Any bean that is not a PersonaDto makes this cast throw ClassCastException.
		return textOf((PersonaDto)aBean);
	}

	public String textOf(final PersonaDto persona){
		return persona.getNombre();
	}

}
