/*
 * Stamps one invoice in a fresh company, then fills the company's stored subject and body
 * templates, for sending and for cancelling, with CfdiReportUtils.ingresoParams, and checks the
 * resulting text. The invoice is read back after stamping so that its folio, UUID and total are
 * the stored ones. The cancellation parameters come from the same object after a cancellation date
 * is set on it in memory only.
 */
package com.belnovio.cofac.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovio.cofac.config.PropertyStore;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CfdiReportUtils;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The mail templates of a new company: its creation (SchemaInitializer) stores the run folder's
 * data/global/plantilla_correo*.html with the company's name and the subjects with its alias
 * (__061__/__278__ to send a CFDI, __063__/__380__ for its cancellation); the senders fill them with
 * the invoice's values (CfdiReportUtils.ingresoParams), as IngresoService does before mailing.
 */
class CompanyMailTemplatesTest {

	TestInvoicing company;

	@BeforeEach
	void start() {
		company = new TestInvoicing("tests_correo", 873_000);
	}

	@AfterEach
	void stop() throws Exception {
		company.close();
	}

	@Test
	void fillsTheCompanyTemplatesWithTheInvoice() {
		List<PartidaIngresoDto> partidas = List.of(TestInvoicing.partida("1", "1000", "Colegiatura"));
		int id = company.records.saveIngreso(company.factura(partidas, new Date()), partidas, null);
		// Stamping comes before reading the invoice back, so its UUID is filled.
		company.records.generarXmlCfdi(id);
		IngresoDto ingreso = company.contexts.empresa().ingresoDao().getOneById(id);
		PropertyStore configuracion = company.contexts.empresa().configuracionDao();

		// The false flag builds the parameters for sending; the cancellation templates below use
		// true.
		String asunto = FormUtils.replacePlaceholders(configuracion.getString("__061__"), CfdiReportUtils.ingresoParams(ingreso, false));
		String cuerpo = FormUtils.replacePlaceholders(configuracion.getString("__278__"), CfdiReportUtils.ingresoParams(ingreso, false));
		// A 100 is serie A with the first folio of the company's range.
		assertEquals("KEMPER - Envio de CFDI A 100", asunto);
		assertTrue(cuerpo.contains("Estimado(a) Universidad Robotica Española:"), cuerpo);
		assertTrue(cuerpo.contains("Escuela Kemper Urgate le env&iacute;a el CFDI A 100 del "), cuerpo);
		// The total appears with a thousands separator: 1000 + 160 − 100 = 1,060.00.
		assertTrue(cuerpo.contains("con UUID " + ingreso.getUuid() + ", por un total de 1,060.00."), cuerpo);

		// Only the DTO in memory gets the date; nothing is saved, but the cancellation text needs
		// it after "fue cancelado el".
		ingreso.setFechaCancelacion(new Date());
		String cancelacion = FormUtils.replacePlaceholders(configuracion.getString("__380__"), CfdiReportUtils.ingresoParams(ingreso, true));
		assertTrue(cancelacion.contains("Escuela Kemper Urgate le informa que el CFDI A 100, con UUID " + ingreso.getUuid()
				+ ", fue cancelado el "), cancelacion);
		assertEquals("KEMPER - CANCELACIÓN de CFDI A 100",
				FormUtils.replacePlaceholders(configuracion.getString("__063__"), CfdiReportUtils.ingresoParams(ingreso, true)));
	}
}
