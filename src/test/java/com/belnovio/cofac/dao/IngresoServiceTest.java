/*
 * Saves and stamps invoices of a fresh TestInvoicing company through company.records, then checks
 * the stored XML, the numbering and the refusals. stored reads the XML archived at stamping back
 * into a Comprobante, so the assertions see what was kept rather than the in-memory result. The
 * first test verifies both seals with the certificate carried in the XML, and shows that changing
 * one amount breaks the invoice seal. The other tests walk through the validation messages of
 * saveIngreso, folio numbering from 100, rounding to two decimals, a second stamp, and an edit
 * after stamping.
 */
package com.belnovio.cofac.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovio.aux.auX.AUx.impuestos.Comprobante;
import com.belnovio.certs.CertificateUtils;
import com.belnovio.certs.CfdiXml;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.rest.CrearXmlCfdi;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Issuing a CFDI 4.0 invoice as the issued-invoices screen does: saved with its lines ("###
 * crearIngreso"), then stamped ("### crearIngresoXml"): built from the invoice (CfdiMapper), sealed
 * with the company's CSD and stamped by the program's stand-in stamper, stored and marked Vigente.
 */
class IngresoServiceTest {

	TestInvoicing company;

	@BeforeEach
	void start() {
		company = new TestInvoicing("tests_ingreso", 871_000);
	}

	@AfterEach
	void stop() throws Exception {
		company.close();
	}

	/** The stamped XML as the program stored it. */
	Comprobante stored(CrearXmlCfdi timbrado) {
		byte[] xml = company.contexts.empresa().archivoDao().getArchivoData(timbrado.getXmlId());
		return (Comprobante) CfdiXml.readCfdi(new String(xml, StandardCharsets.UTF_8));
	}

	@Test
	void issuesSealsAndStampsAnInvoice() {
		List<PartidaIngresoDto> partidas = List.of(
				TestInvoicing.partida("2", "500", "Colegiatura"),
				TestInvoicing.partida("1", "250.50", "Inscripción"));
		int id = company.records.saveIngreso(company.factura(partidas, new Date()), partidas, null);

		CrearXmlCfdi timbrado = company.records.generarXmlCfdi(id);
		// Only the prefix of the returned UUID is checked.
		assertTrue(timbrado.getUuid().startsWith("AAAAAAAA-"), timbrado.getUuid());
		IngresoDto guardado = company.contexts.empresa().ingresoDao().getOneById(id);
		assertEquals("Vigente", guardado.getStatus());
		// The first invoice takes the first folio of serie A's range 100..199.
		assertEquals("100", guardado.getFolio());

		Comprobante cfdi = stored(timbrado);
		// 2 × 500 + 250.50 = 1250.50; IVA 160 + 40.08 = 200.08; ISR 100 + 25.05 = 125.05; total
		// 1250.50 + 200.08 − 125.05 = 1325.53.
		assertEquals("1250.50", cfdi.getSubTotal());
		assertEquals("200.08", cfdi.getImpuestos().getTotalImpuestosTrasladados());
		assertEquals("125.05", cfdi.getImpuestos().getTotalImpuestosRetenidos());
		assertEquals("1325.53", cfdi.getTotal());
		assertEquals("PPD", cfdi.getMetodoPago());
		assertEquals("A", cfdi.getSerie());
		assertEquals(2, cfdi.getConceptos().size());
		// The second line's IVA: 250.50 × 0.16 = 40.08.
		assertEquals("40.08", cfdi.getConceptos().get(1).getImpuestos().getTraslados().get(0).getImporte());

		// The certificate parsed from the XML verifies the CFD seal over the cadena original and
		// the SAT seal over the stamp's own chain.
		X509Certificate certificado = CertificateUtils.parseCertificate(cfdi.getCertificado());
		assertTrue(CertificateUtils.verifySha256(CfdiXml.cadenaOriginal(cfdi), cfdi.getSello(), certificado));
		// The stamp must carry the invoice's own seal as SelloCFD.
		assertEquals(cfdi.getSello(), cfdi.getComplemento().getTfd().getSelloCFD());
		assertTrue(CertificateUtils.verifySha256(CfdiXml.cadenaOriginalTfd(cfdi.getComplemento().getTfd()),
				cfdi.getComplemento().getTfd().getSelloSAT(), certificado));
		// A one-cent change to the total changes the cadena original, so the same seal no longer
		// verifies.
		cfdi.setTotal("1325.54");
		assertFalse(CertificateUtils.verifySha256(CfdiXml.cadenaOriginal(cfdi), cfdi.getSello(), certificado));
	}

	@Test
	void refusesInvoicesItCannotIssueAndNumbersTheOthers() {
		Date fecha = new Date();
		List<PartidaIngresoDto> partidas = List.of(TestInvoicing.partida("1", "100", "Colegiatura"));
		// The invoice is built from valid lines, but an empty list passed to saveIngreso is
		// refused.
		IllegalArgumentException sinPartidas = assertThrows(IllegalArgumentException.class,
				() -> company.records.saveIngreso(company.factura(partidas, fecha), List.of(), null));
		assertEquals("No existen partidas", sinPartidas.getMessage());

		IngresoDto sinRegimen = company.factura(partidas, fecha);
		// Replacing extra with this JSON is enough for the refusal about the client's fiscal
		// regime.
		sinRegimen.setExtra("{\"rf\": \"601\"}");
		IllegalArgumentException regimen = assertThrows(IllegalArgumentException.class,
				() -> company.records.saveIngreso(sinRegimen, partidas, null));
		assertEquals("El régimen fiscal del cliente es requerido para el CFDI 4.0", regimen.getMessage());

		PartidaIngresoDto sinObjeto = TestInvoicing.partida("1", "100", "Colegiatura");
		// A single space counts as a missing objeto de impuesto.
		sinObjeto.setObjetoImpuesto(" ");
		assertEquals("El obejto de impuesto es requerido para CFDI 4.0", assertThrows(IllegalArgumentException.class,
				() -> company.records.saveIngreso(company.factura(List.of(sinObjeto), fecha), List.of(sinObjeto), null)).getMessage());

		int primera = company.records.saveIngreso(company.factura(partidas, fecha), partidas, null);
		// the same client at the same second, milliseconds aside
		IllegalArgumentException mismoInstante = assertThrows(IllegalArgumentException.class, () -> company.records
				.saveIngreso(company.factura(partidas, new Date(fecha.getTime() / 1000 * 1000 + 999)), partidas, null));
		assertTrue(mismoInstante.getMessage().startsWith("Ya existe el comprobante para el cliente"), mismoInstante.getMessage());
		int segunda = company.records.saveIngreso(company.factura(partidas, new Date(fecha.getTime() + 1000)), partidas, null);
		assertEquals("100", company.contexts.empresa().ingresoDao().getOneById(primera).getFolio());
		// The refused attempts take no folio: the two saved invoices are 100 and 101.
		assertEquals("101", company.contexts.empresa().ingresoDao().getOneById(segunda).getFolio());

		// Sets __016__ to 99999, which the refusal message reports as a postal code missing from
		// the SAT catalog.
		company.records.setConfiguracionTexto("__016__", "99999");
		IllegalArgumentException lugar = assertThrows(IllegalArgumentException.class, () -> company.records
				.saveIngreso(company.factura(partidas, new Date(fecha.getTime() + 2000)), partidas, null));
		assertEquals("El código postal '99999' no se encuentra en el catálogo del SAT", lugar.getMessage());
	}

	@Test
	void roundsAmountsToTheCurrencyAndStampsOnlyOnce() {
		// a third of a thousand: the line keeps six decimals, the amounts take the currency's two
		List<PartidaIngresoDto> partidas = List.of(TestInvoicing.partida("3", "333.333333", "Colegiatura"));
		int id = company.records.saveIngreso(company.factura(partidas, new Date()), partidas, null);
		Comprobante cfdi = stored(company.records.generarXmlCfdi(id));
		assertEquals("333.333333", cfdi.getConceptos().get(0).getValorUnitario());
		assertEquals("1000.00", cfdi.getConceptos().get(0).getImporte());
		assertEquals("1000.00", cfdi.getSubTotal());
		assertEquals("160.00", cfdi.getImpuestos().getTotalImpuestosTrasladados());
		// IVA 16% of 1000 is 160, and the total is 1000 + 160 − 100 ISR = 1060.
		assertEquals("1060.00", cfdi.getTotal());

		// A second stamp of the same invoice is refused.
		IllegalArgumentException otraVez = assertThrows(IllegalArgumentException.class, () -> company.records.generarXmlCfdi(id));
		assertEquals("El CFDI ya fue timbrado", otraVez.getMessage());
	}

	@Test
	void refusesToEditAnInvoiceStampedWhileItsScreenWasOpen() {
		List<PartidaIngresoDto> partidas = List.of(TestInvoicing.partida("1", "100", "Colegiatura"));
		int id = company.records.saveIngreso(company.factura(partidas, new Date()), partidas, null);
		// the edit screen holds the invoice and its lines as loaded, still pending
		IngresoDto abierta = company.contexts.empresa().ingresoDao().getOneById(id);
		List<PartidaIngresoDto> lineas = company.contexts.empresa().ingresoDao().findPartidas(id);
		company.records.generarXmlCfdi(id);

		IllegalArgumentException timbrada = assertThrows(IllegalArgumentException.class,
				() -> company.records.updateIngreso(abierta, lineas, null));
		assertEquals("El comprobante ya fue timbrado", timbrada.getMessage());
		assertEquals("Vigente", company.contexts.empresa().ingresoDao().getOneById(id).getStatus());
	}
}
