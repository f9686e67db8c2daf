/*
 * TextProvider that shows a PersonaDto by its name; the owning BankAccountDialog is kept but not
 * read here.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.ui.TextProvider;

class ClienteTextProvider implements TextProvider{

	final BankAccountDialog owner;

	ClienteTextProvider(final BankAccountDialog owner){
		this.owner=owner;
	}

	@Override
	public String text(final Object aBean) {
		// Any bean that is not a PersonaDto makes this cast throw ClassCastException.
		return textOf((PersonaDto)aBean);
	}

	public String textOf(final PersonaDto cliente){
		return cliente.getNombre();
	}
}
