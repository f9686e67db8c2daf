/*
 * Checks that a credit sale's ticket, rendered from a custom template, shows only the folio until
 * a payment is collected, then one entry per payment with its installment number and amount.
 */
package com.belnovio.cofac.Aux.AUx.aux.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.spring.main.TestDataContexts;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.VentaCfdiHelper;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The ticket of a credit sale, as the counter and restaurant screens print it after the sale
 * (VentaCfdiHelper.renderSaleTicket with the ticket template "__721__"): it lists the payments
 * collected on the sale's receivable.
 */
class CreditSaleTicketTest {

	TestDataContexts contexts = new TestDataContexts("t23_ticket", 952_000);

	@AfterEach
	void close() throws Exception {
		try {
			// The isolated call ends before the contexts close, and the finally still closes them
			// if ending throws.
			contexts.appContext().endIsolatedCall();
		} finally {
			contexts.close();
		}
	}

	@Test
	void listsThePaymentsOfACreditSale() {
		EmpresaDto empresa = RemisionConversionTest.startCompany(contexts, "t23_ticket");
		// The template prints the folio, then a space and "parcialidad:importePagado" for each
		// collected payment.
		contexts.empresa().configuracionDao().setString("__721__",
				"$ticket.folio#foreach($c in $cobrosList) $c.parcialidad:$c.importePagado#end");
		int ventaId = RemisionConversionTest.creditSale(contexts, "M23", false);
		CatalogoDao catalogo = contexts.spring.getBean(CatalogoDao.class);
		String folio = catalogo.findVenta(FilterBuilders.byId(ventaId)).getFolio();
		// Before any payment the loop adds nothing, so the ticket is exactly the folio.
		assertEquals(folio, VentaCfdiHelper.renderSaleTicket(empresa, catalogo, catalogo.findVenta(FilterBuilders.byId(ventaId))));

		RemisionConversionTest.collect(contexts, ventaId, new JSONObject());
		// One payment of 300 as installment 1 adds " 1:300.000000"; the amount renders with six
		// decimals.
		assertEquals(folio + " 1:300.000000", VentaCfdiHelper.renderSaleTicket(empresa, catalogo, catalogo.findVenta(FilterBuilders.byId(ventaId))));
	}
}
