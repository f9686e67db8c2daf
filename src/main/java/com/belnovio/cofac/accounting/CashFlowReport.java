/*
 * Declares the cash-flow report contract for a date range: row and summary lists of
 * RelacionFlujoMayorSupportDto, plus three JSON forms. The default methods only forward to those
 * JSON methods.
 */
package com.belnovio.cofac.accounting;

import com.belnovio.cofac.dto.empresa.contabilidad.support.RelacionFlujoMayorSupportDto;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public interface CashFlowReport {
	List<RelacionFlujoMayorSupportDto> buildCashFlowRows(Date initialDate, Date finalDate);

	List<RelacionFlujoMayorSupportDto> buildCashFlowSummary(Date initialDate, Date finalDate);

	JSONObject toCashFlowJson(Date initialDate, Date finalDate);

	JSONObject buildCashFlowJson(Date initialDate, Date finalDate, boolean showAll);

	JSONObject buildCashFlowJsonDetailed(Date initialDate, Date finalDate, boolean detailed);

	/*
	 * Callers' other names for the methods above.
	 */

	default JSONObject obtenerComparativoCxpIsr(Date initialDate, Date finalDate) {
		// Each alias passes its arguments through unchanged, so its result comes wholly from the
		// implementing class's JSON method.
		return toCashFlowJson(initialDate, finalDate);
	}

	default JSONObject obtenerRevisionEgresosIsrIsr(Date initialDate, Date finalDate, boolean showAll) {
		return buildCashFlowJson(initialDate, finalDate, showAll);
	}

	default JSONObject obtenerRevisionEgresosIsrIva(Date initialDate, Date finalDate, boolean detailed) {
		return buildCashFlowJsonDetailed(initialDate, finalDate, detailed);
	}
}
