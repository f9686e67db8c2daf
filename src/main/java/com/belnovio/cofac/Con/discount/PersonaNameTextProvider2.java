/*
 * Text provider that displays a PersonaDto by its nombre.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.ui.TextProvider;

class PersonaNameTextProvider2 implements TextProvider{
	final PaymentCaptureDialog2 owner;

	PersonaNameTextProvider2(PaymentCaptureDialog2 owner){
		this.owner=owner;
	}

	public String nameOf(PersonaDto obj){
		return obj.getNombre();
	}

	@Override
	public String text(Object obj){
		return nameOf((PersonaDto)obj);
	}
}
