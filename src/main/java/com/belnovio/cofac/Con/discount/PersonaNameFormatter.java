package com.belnovio.cofac.Con.discount;

import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.ui.TextProvider;

class PersonaNameFormatter implements TextProvider {

	
	public String formatName(final PersonaDto ClientePro) {
		return ClientePro.getNombre();
	}
	
	
	PersonaNameFormatter(final CapturarPagoDialog receivablePaymentDialog) {

		this.owner=receivablePaymentDialog;
	}


	final CapturarPagoDialog owner;

	@Override
	public String text(final Object value) {
		
		return formatName((PersonaDto)value);
	}
	

}
