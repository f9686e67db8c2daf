/*
 * TextProvider that shows an EgresoDto as its report label followed by its UUID; the
 * CobroFactorajeDialog owner is stored but not used for the text.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.ui.TextProvider;

class EgresoTextProvider implements TextProvider{

	final CobroFactorajeDialog owner;

	EgresoTextProvider(final CobroFactorajeDialog owner){
		this.owner=owner;
	}

	@Override
	public String text(final Object aBean) {
		return textOf((EgresoDto)aBean);
	}

	public String textOf(final EgresoDto egreso){
		// For example, a label L and a UUID U give the text "L - U".
		return CfdiReportUtils.egresoLabel(egreso)+" - "+egreso.getUuid();
	}

}
