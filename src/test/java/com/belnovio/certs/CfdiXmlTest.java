/*
 * Round-trips CFDI 4.0 and 3.3 invoices, payment and payroll complements, and retention receipts
 * through the CfdiXml reader and writer. It then builds their cadenas originales from stylesheets
 * and seals one of them. Most tests read a string, check values through the typed model, write it
 * back with toXmlString and read it again, so a field that the writer loses or reorders shows up
 * on the second read. The cfdi40 helper assembles stamped receipts from a concept block and a
 * complement, and the sealing tests set the stylesheet folder first and reuse the test CSD from
 * CertificateUtilsTest.
 */
package com.belnovio.certs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovio.aux.auX.AUx.impuestos.Comprobante;
import com.belnovio.aux.cfdi.nomina12.complementos.Nomina12;
import com.belnovio.aux.retenciones.v20.Retenciones;
import com.belnovio.cfdi.pagos20.Pago20;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Reading a received CFDI and writing it back, as the import of received invoices does.
 */
class CfdiXmlTest {

	/**
	 * This is an income invoice with one concept taxed at 16 percent. The 1000.00 base plus 160.00
	 * of transferred tax gives the 1160.00 total, and the tax appears both on the concept and in
	 * the summary.
	 */
	static final String CFDI_40 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<cfdi:Comprobante xmlns:cfdi=\"http://www.sat.gob.mx/cfd/4\" Version=\"4.0\" Serie=\"A\" Folio=\"17\""
			+ " Fecha=\"2024-05-02T10:15:00\" Sello=\"abc=\" FormaPago=\"03\" NoCertificado=\"30001000000500003416\""
			+ " Certificado=\"MIIC\" SubTotal=\"1000.00\" Moneda=\"MXN\" Total=\"1160.00\" TipoDeComprobante=\"I\""
			+ " Exportacion=\"01\" MetodoPago=\"PUE\" LugarExpedicion=\"64000\">"
			+ "<cfdi:Emisor Rfc=\"EKU9003173C9\" Nombre=\"ESCUELA KEMPER URGATE\" RegimenFiscal=\"601\"/>"
			+ "<cfdi:Receptor Rfc=\"URE180429TM6\" Nombre=\"UNIVERSIDAD ROBOTICA ESPAÑOLA\" DomicilioFiscalReceptor=\"65000\""
			+ " RegimenFiscalReceptor=\"601\" UsoCFDI=\"G03\"/>"
			+ "<cfdi:Conceptos><cfdi:Concepto ClaveProdServ=\"50211503\" Cantidad=\"2\" ClaveUnidad=\"H87\" Descripcion=\"Cigarros\""
			+ " ValorUnitario=\"500.00\" Importe=\"1000.00\" ObjetoImp=\"02\"><cfdi:Impuestos><cfdi:Traslados>"
			+ "<cfdi:Traslado Base=\"1000.00\" Impuesto=\"002\" TipoFactor=\"Tasa\" TasaOCuota=\"0.160000\" Importe=\"160.00\"/>"
			+ "</cfdi:Traslados></cfdi:Impuestos></cfdi:Concepto></cfdi:Conceptos>"
			+ "<cfdi:Impuestos TotalImpuestosTrasladados=\"160.00\"><cfdi:Traslados>"
			+ "<cfdi:Traslado Base=\"1000.00\" Impuesto=\"002\" TipoFactor=\"Tasa\" TasaOCuota=\"0.160000\" Importe=\"160.00\"/>"
			+ "</cfdi:Traslados></cfdi:Impuestos></cfdi:Comprobante>";

	@Test
	void readsAReceivedCfdi40AndWritesItBack() {
		// The model depends on the Version: 4.0 input yields this Comprobante, and the 3.3 test
		// below yields the taxes Comprobante.
		Comprobante comprobante = (Comprobante) CfdiXml.readCfdi(CFDI_40);
		// Amounts are kept as strings, so 1160.00 keeps its two decimals through the round trip.
		assertEquals("1160.00", comprobante.getTotal());
		assertEquals("EKU9003173C9", comprobante.getEmisor().getRfc());
		assertEquals(1, comprobante.getConceptos().size());

		Comprobante again = (Comprobante) CfdiXml.readCfdi(CfdiXml.toXmlString(comprobante));
		assertEquals("URE180429TM6", again.getReceptor().getRfc());
		assertEquals("1000.00", again.getConceptos().get(0).getImporte());
		// This is checked in the written text rather than the model, so both the attribute name
		// and the two-decimal value are confirmed.
		assertTrue(CfdiXml.toXmlString(again).contains("TotalImpuestosTrasladados=\"160.00\""));
	}

	@Test
	void writesAConceptosCustomsEntryBeforeItsPropertyAccountAndLeavesItsPartsOwn() {
		// The replacement inserts three things into the concept after its taxes: a customs entry,
		// a property account, and a part that carries its own customs entry.
		Comprobante comprobante = (Comprobante) CfdiXml.readCfdi(CFDI_40.replace("</cfdi:Impuestos></cfdi:Concepto>",
				"</cfdi:Impuestos><cfdi:InformacionAduanera NumeroPedimento=\"24  47  3807  4001234\"/><cfdi:CuentaPredial Numero=\"1234\"/>"
				+ "<cfdi:Parte ClaveProdServ=\"50211503\" Cantidad=\"1\" Descripcion=\"Caja\">"
				+ "<cfdi:InformacionAduanera NumeroPedimento=\"24  47  3807  4005678\"/></cfdi:Parte></cfdi:Concepto>"));
		// Only the concept's own pedimento is listed, and the part's pedimento stays with the
		// part. The double spaces inside the number are kept as given.
		assertEquals(List.of("24  47  3807  4001234"), comprobante.getConceptos().get(0).getInformacionAduanera());
		String xml = CfdiXml.toXmlString(comprobante);
		// InformacionAduanera must be written before CuentaPredial, and the xml is passed as the
		// failure message to show the output.
		assertTrue(xml.indexOf("<cfdi:InformacionAduanera") < xml.indexOf("<cfdi:CuentaPredial"), xml);
	}

	@Test
	void refusesVersionsItCannotRead() {
		// An unknown version throws RuntimeException, and so does a root that is not a
		// Comprobante.
		assertThrows(RuntimeException.class, () -> CfdiXml.readCfdi(CFDI_40.replace("Version=\"4.0\"", "Version=\"5.0\"")));
		assertThrows(RuntimeException.class, () -> CfdiXml.readCfdi("<?xml version=\"1.0\"?><Factura/>"));
	}

	/**
	 * This stamp is appended to every cfdi40 receipt. Its UUID is written in lower case here and
	 * is read back in upper case.
	 */
	static final String TFD = "<tfd:TimbreFiscalDigital xmlns:tfd=\"http://www.sat.gob.mx/TimbreFiscalDigital\" Version=\"1.1\""
			+ " UUID=\"5e2c7b1a-0000-4000-8000-000000000001\" FechaTimbrado=\"2024-06-03T12:00:00\" RfcProvCertif=\"SAT970701NN3\""
			+ " SelloCFD=\"abc=\" NoCertificadoSAT=\"30001000000500003456\" SelloSAT=\"def=\"/>";

	/**
	 * tipo fills TipoDeComprobante, conceptoEImpuestos must close the Conceptos element itself,
	 * and complemento goes before the stamp inside Complemento. The amounts are 0 in currency XXX
	 * for every receipt built here.
	 */
	static String cfdi40(String tipo, String conceptoEImpuestos, String complemento) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<cfdi:Comprobante xmlns:cfdi=\"http://www.sat.gob.mx/cfd/4\" Version=\"4.0\" Serie=\"P\" Folio=\"3\""
				+ " Fecha=\"2024-06-03T11:00:00\" Sello=\"abc=\" NoCertificado=\"30001000000500003416\" Certificado=\"MIIC\""
				+ " SubTotal=\"0\" Moneda=\"XXX\" Total=\"0\" TipoDeComprobante=\"" + tipo + "\" Exportacion=\"01\" LugarExpedicion=\"64000\">"
				+ "<cfdi:Emisor Rfc=\"EKU9003173C9\" Nombre=\"ESCUELA KEMPER URGATE\" RegimenFiscal=\"601\"/>"
				+ "<cfdi:Receptor Rfc=\"URE180429TM6\" Nombre=\"UNIVERSIDAD ROBOTICA ESPAÑOLA\" DomicilioFiscalReceptor=\"65000\""
				+ " RegimenFiscalReceptor=\"601\" UsoCFDI=\"CP01\"/><cfdi:Conceptos>" + conceptoEImpuestos
				+ "<cfdi:Complemento>" + complemento + TFD + "</cfdi:Complemento></cfdi:Comprobante>";
	}

	/**
	 * This block ends with the closing Conceptos tag that cfdi40 leaves open.
	 */
	static final String CONCEPTO_PAGO = "<cfdi:Concepto ClaveProdServ=\"84111506\" Cantidad=\"1\" ClaveUnidad=\"ACT\""
			+ " Descripcion=\"Pago\" ValorUnitario=\"0\" Importe=\"0\" ObjetoImp=\"01\"/></cfdi:Conceptos>";

	/**
	 * Pays 580.00 of a 1160.00 invoice in its first installment, which leaves 580.00 unpaid. The
	 * 500.00 base at 16 percent gives the 80.00 tax in the totals.
	 */
	static final String PAGOS_20 = "<pago20:Pagos xmlns:pago20=\"http://www.sat.gob.mx/Pagos20\" Version=\"2.0\">"
			+ "<pago20:Totales TotalTrasladosBaseIVA16=\"500.00\" TotalTrasladosImpuestoIVA16=\"80.00\" MontoTotalPagos=\"580.00\"/>"
			+ "<pago20:Pago FechaPago=\"2024-06-01T12:00:00\" FormaDePagoP=\"03\" MonedaP=\"MXN\" TipoCambioP=\"1\" Monto=\"580.00\">"
			+ "<pago20:DoctoRelacionado IdDocumento=\"9f1e2d3c-0000-4000-8000-0000000000aa\" Serie=\"A\" Folio=\"17\" MonedaDR=\"MXN\""
			+ " EquivalenciaDR=\"1\" NumParcialidad=\"1\" ImpSaldoAnt=\"1160.00\" ImpPagado=\"580.00\" ImpSaldoInsoluto=\"580.00\" ObjetoImpDR=\"02\"/>"
			+ "</pago20:Pago></pago20:Pagos>";

	@Test
	void readsAStampedPaymentReceiptWithItsComplement() {
		Comprobante pago = (Comprobante) CfdiXml.readCfdi(cfdi40("P", CONCEPTO_PAGO, PAGOS_20));
		// The stamp's UUID comes back in upper case, while the related document's IdDocumento
		// below keeps its lower case.
		assertEquals("5E2C7B1A-0000-4000-8000-000000000001", pago.getComplement().getTimbre().getUuid());
		assertEquals("580.00", pago.getComplemento().getPagos().getTotales().getMontoTotalPagos());
		Pago20 abono = pago.getComplemento().getPagos().getPagos().get(0);
		assertEquals("580.00", abono.getDoctosRelacionados().get(0).getImpSaldoInsoluto());

		// After the second read, the document id, the 16 percent tax total and the stamp's
		// SelloSAT must all still be there.
		Comprobante again = (Comprobante) CfdiXml.readCfdi(CfdiXml.toXmlString(pago));
		assertEquals("9f1e2d3c-0000-4000-8000-0000000000aa", again.getComplemento().getPagos().getPagos().get(0)
				.getDoctosRelacionados().get(0).getIdDocumento());
		assertEquals("80.00", again.getComplemento().getPagos().getTotales().getTotalTrasladosImpuestoIva16());
		assertEquals("def=", again.getComplemento().getTfd().getSelloSAT());
	}

	@Test
	void readsAPayrollReceipt() {
		// This is an ordinary payroll for 15 days, with 7500.00 of taxed perceptions and 900.00
		// withheld as the ISR deduction.
		String nomina = "<nomina12:Nomina xmlns:nomina12=\"http://www.sat.gob.mx/nomina12\" Version=\"1.2\" TipoNomina=\"O\""
				+ " FechaPago=\"2024-06-15\" FechaInicialPago=\"2024-06-01\" FechaFinalPago=\"2024-06-15\" NumDiasPagados=\"15\""
				+ " TotalPercepciones=\"7500.00\" TotalDeducciones=\"900.00\">"
				+ "<nomina12:Emisor RegistroPatronal=\"B5510768108\"/>"
				+ "<nomina12:Receptor Curp=\"XEXX010101HNEXXXA4\" NumSeguridadSocial=\"04078873454\" FechaInicioRelLaboral=\"2020-01-06\""
				+ " Antigüedad=\"P231W\" TipoContrato=\"01\" TipoRegimen=\"02\" NumEmpleado=\"120\" RiesgoPuesto=\"1\""
				+ " PeriodicidadPago=\"04\" SalarioDiarioIntegrado=\"522.74\" ClaveEntFed=\"NLE\"/>"
				+ "<nomina12:Percepciones TotalSueldos=\"7500.00\" TotalGravado=\"7500.00\" TotalExento=\"0.00\">"
				+ "<nomina12:Percepcion TipoPercepcion=\"001\" Clave=\"P001\" Concepto=\"Sueldo\" ImporteGravado=\"7500.00\" ImporteExento=\"0.00\"/>"
				+ "</nomina12:Percepciones><nomina12:Deducciones TotalImpuestosRetenidos=\"900.00\">"
				+ "<nomina12:Deduccion TipoDeduccion=\"002\" Clave=\"D002\" Concepto=\"ISR\" Importe=\"900.00\"/>"
				+ "</nomina12:Deducciones></nomina12:Nomina>";
		Comprobante recibo = (Comprobante) CfdiXml.readCfdi(cfdi40("N", CONCEPTO_PAGO, nomina));
		Nomina12 leida = recibo.getComplemento().getNominas().get(0);
		assertEquals("120", leida.getReceptor().getNumEmpleado());
		// Antigüedad is spelled with a diaeresis in the XML but read through getAntiguedad, and
		// its value is an ISO 8601 duration of 231 weeks.
		assertEquals("P231W", leida.getReceptor().getAntiguedad());
		assertEquals("7500.00", leida.getPercepciones().getPercepciones().get(0).getImporteGravado());

		// getNominas returns a list, and the receipt built here has a single entry in it.
		Nomina12 again = ((Comprobante) CfdiXml.readCfdi(CfdiXml.toXmlString(recibo))).getComplemento().getNominas().get(0);
		assertEquals("900.00", again.getDeducciones().getDeducciones().get(0).getImporte());
		assertEquals("15", again.getNumDiasPagados());
		// the attribute name with its diaeresis survives the writing
		assertEquals("P231W", again.getReceptor().getAntiguedad());
	}

	@Test
	void refusesComplementsItCannotReadAndMissingRequiredValues() {
		// A 1.0 payments complement inside a 4.0 receipt is refused, with a message that names the
		// version it read.
		RuntimeException version = assertThrows(RuntimeException.class,
				() -> CfdiXml.readCfdi(cfdi40("P", CONCEPTO_PAGO, PAGOS_20.replace("Version=\"2.0\"", "Version=\"1.0\""))));
		assertTrue(version.getMessage().contains("recepción de pagos version 1.0"), version.getMessage());
		// Without the required Monto, the reader fails with a message that quotes the attribute
		// name.
		RuntimeException monto = assertThrows(RuntimeException.class,
				() -> CfdiXml.readCfdi(cfdi40("P", CONCEPTO_PAGO, PAGOS_20.replace(" Monto=\"580.00\"", ""))));
		assertTrue(monto.getMessage().contains("'Monto'"), monto.getMessage());
		// A 4.0 invoice without Fecha throws as well, so missing required attributes on the root
		// are checked too.
		assertThrows(RuntimeException.class, () -> CfdiXml.readCfdi(CFDI_40.replace(" Fecha=\"2024-05-02T10:15:00\"", "")));
	}

	@Test
	void readsAReceivedCfdi33WithPayments() {
		// This is a version 3.3 receipt with the 1.0 payments complement and one payment of
		// 1160.00. It settles the invoice in full: an ImpSaldoAnt of 1160.00 minus an ImpPagado of
		// 1160.00 leaves 0.00.
		String cfdi33 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<cfdi:Comprobante xmlns:cfdi=\"http://www.sat.gob.mx/cfd/3\" Version=\"3.3\" Serie=\"P\" Folio=\"9\""
				+ " Fecha=\"2021-03-01T10:00:00\" Sello=\"abc=\" NoCertificado=\"30001000000400002434\" Certificado=\"MIIC\""
				+ " SubTotal=\"0\" Moneda=\"XXX\" Total=\"0\" TipoDeComprobante=\"P\" LugarExpedicion=\"64000\">"
				+ "<cfdi:Emisor Rfc=\"EKU9003173C9\" Nombre=\"ESCUELA KEMPER URGATE\" RegimenFiscal=\"601\"/>"
				+ "<cfdi:Receptor Rfc=\"URE180429TM6\" Nombre=\"UNIVERSIDAD ROBOTICA ESPAÑOLA\" UsoCFDI=\"P01\"/>"
				+ "<cfdi:Conceptos><cfdi:Concepto ClaveProdServ=\"84111506\" Cantidad=\"1\" ClaveUnidad=\"ACT\" Descripcion=\"Pago\""
				+ " ValorUnitario=\"0\" Importe=\"0\"/></cfdi:Conceptos><cfdi:Complemento>"
				+ "<pago10:Pagos xmlns:pago10=\"http://www.sat.gob.mx/Pagos\" Version=\"1.0\">"
				+ "<pago10:Pago FechaPago=\"2021-02-27T12:00:00\" FormaDePagoP=\"03\" MonedaP=\"MXN\" Monto=\"1160.00\">"
				+ "<pago10:DoctoRelacionado IdDocumento=\"9f1e2d3c-0000-4000-8000-0000000000bb\" MonedaDR=\"MXN\" MetodoDePagoDR=\"PPD\""
				+ " NumParcialidad=\"1\" ImpSaldoAnt=\"1160.00\" ImpPagado=\"1160.00\" ImpSaldoInsoluto=\"0.00\"/>"
				+ "</pago10:Pago></pago10:Pagos>" + TFD + "</cfdi:Complemento></cfdi:Comprobante>";
		// For version 3.3, readCfdi returns the taxes Comprobante, a separate model whose payments
		// are read through getPagoList.
		com.belnovio.aux.auX.AUx.taxes.Comprobante pago = (com.belnovio.aux.auX.AUx.taxes.Comprobante) CfdiXml.readCfdi(cfdi33);
		assertEquals("3.3", pago.getVersion());
		assertEquals("1160.00", pago.getComplemento().getPagos().getPagoList().get(0).getMonto());
		assertEquals("5E2C7B1A-0000-4000-8000-000000000001", pago.getComplement().getTimbre().getUuid());

		com.belnovio.aux.auX.AUx.taxes.Comprobante again = (com.belnovio.aux.auX.AUx.taxes.Comprobante) CfdiXml.readCfdi(CfdiXml.toXmlString(pago));
		assertEquals("0.00", again.getComplemento().getPagos().getPagoList().get(0).getDoctoRelacionados().get(0).getImpSaldoInsoluto());
		assertEquals("URE180429TM6", again.getReceptor().getRfc());
	}

	/**
	 * This is a one-month retention receipt for a 10000.00 operation, all of it taxed, with
	 * 1000.00 withheld as tax 001, which is ten percent of the base.
	 */
	static final String RETENCIONES_20 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<retenciones:Retenciones xmlns:retenciones=\"http://www.sat.gob.mx/esquemas/retencionpago/2\" Version=\"2.0\""
			+ " FolioInt=\"R-5\" Sello=\"abc=\" NoCertificado=\"30001000000500003416\" Certificado=\"MIIC\""
			+ " FechaExp=\"2024-04-30T10:00:00\" LugarExpRetenc=\"64000\" CveRetenc=\"14\">"
			+ "<retenciones:Emisor RfcE=\"EKU9003173C9\" NomDenRazSocE=\"ESCUELA KEMPER URGATE\" RegimenFiscalE=\"601\"/>"
			+ "<retenciones:Receptor NacionalidadR=\"Nacional\"><retenciones:Nacional RfcR=\"URE180429TM6\""
			+ " NomDenRazSocR=\"UNIVERSIDAD ROBOTICA ESPAÑOLA\" DomicilioFiscalR=\"65000\"/></retenciones:Receptor>"
			+ "<retenciones:Periodo MesIni=\"04\" MesFin=\"04\" Ejercicio=\"2024\"/>"
			+ "<retenciones:Totales MontoTotOperacion=\"10000.00\" MontoTotGrav=\"10000.00\" MontoTotExent=\"0.00\" MontoTotRet=\"1000.00\">"
			+ "<retenciones:ImpRetenidos BaseRet=\"10000.00\" ImpuestoRet=\"001\" MontoRet=\"1000.00\" TipoPagoRet=\"01\"/>"
			+ "</retenciones:Totales></retenciones:Retenciones>";

	@Test
	void readsAReceivedRetenciones20AndRefusesOtherVersions() {
		String retenciones = RETENCIONES_20;
		// readRetenciones is a separate entry point, and the receptor's RFC is read from the
		// Nacional element through getRfc.
		Retenciones leida = (Retenciones) CfdiXml.readRetenciones(retenciones);
		assertEquals("URE180429TM6", leida.getReceptor().getRfc());
		assertEquals("1000.00", leida.getTotales().getImpuestosRetenidos().get(0).getMontoRetenido());

		Retenciones again = (Retenciones) CfdiXml.readRetenciones(CfdiXml.toXmlString(leida));
		assertEquals("2024", again.getPeriodo().getEjercicio());
		assertEquals("65000", again.getReceptor().getDomicilioFiscal());
		// A retention without a complement reads back with a null Complemento.
		assertNull(again.getComplemento());

		assertThrows(RuntimeException.class, () -> CfdiXml.readRetenciones(retenciones.replace("Version=\"2.0\"", "Version=\"3.0\"")));
		// An invoice passed to readRetenciones throws, so each reader accepts only its own root.
		assertThrows(RuntimeException.class, () -> CfdiXml.readRetenciones(CFDI_40));
	}

	/** Where the program's run folder keeps the cadena original stylesheets (Main: data/global/xslt/). */
	static final String XSLT = "data/global/xslt/";

	@Test
	void sealsACfdi40OverItsCadenaOriginalAndChecksTheSeal() {
		// The stylesheet folder is relative to the working directory and must be set before any
		// cadena is built.
		CfdiXml.setBaseDir(XSLT);
		Comprobante comprobante = (Comprobante) CfdiXml.readCfdi(
				CFDI_40.replace("Descripcion=\"Cigarros\"", "Descripcion=\" Cigarros   de\thoja \""));
		String cadena = CfdiXml.cadenaOriginal(comprobante);
		// The fields follow stylesheet order, with || at both ends. Sello and Certificado are
		// absent, so the seal can be computed over this string and stored afterwards without
		// changing it.
		assertEquals("||4.0|A|17|2024-05-02T10:15:00|03|30001000000500003416|1000.00|MXN|1160.00|I|01|PUE|64000"
				+ "|EKU9003173C9|ESCUELA KEMPER URGATE|601|URE180429TM6|UNIVERSIDAD ROBOTICA ESPAÑOLA|65000|601|G03"
				+ "|50211503|2|H87|Cigarros de hoja|500.00|1000.00|02|1000.00|002|Tasa|0.160000|160.00"
				+ "|1000.00|002|Tasa|0.160000|160.00|160.00||", cadena);

		// as the invoice is sealed: the Sello over the cadena with the CSD key, the certificate beside it
		TestCsd csd = CertificateUtilsTest.CSD;
		// Setting Sello and Certificado after the cadena is built leaves the cadena unchanged, as
		// the assertion on the written file shows.
		comprobante.setSello(CertificateUtils.signSha256(cadena, csd.privateKey));
		comprobante.setCertificado(CertificateUtils.encodeCertificate(csd.certificate));
		File xml = CfdiXml.writeCfdiToTempFile(comprobante);
		// cadenaOriginal also accepts a file, and the cadena taken from the written XML equals the
		// one taken from the model.
		assertEquals(cadena, CfdiXml.cadenaOriginal(xml));

		Comprobante received = (Comprobante) CfdiXml.readCfdi(xml);
		X509Certificate certificate = CertificateUtils.parseCertificate(received.getCertificado());
		assertTrue(CertificateUtils.verifySha256(CfdiXml.cadenaOriginal(received), received.getSello(), certificate));
		// Raising the total by one changes the cadena, so the stored seal no longer verifies.
		received.setTotal("1161.00");
		assertFalse(CertificateUtils.verifySha256(CfdiXml.cadenaOriginal(received), received.getSello(), certificate));
	}

	@Test
	void buildsTheCadenasOfAPaymentItsStampAndARetention() {
		CfdiXml.setBaseDir(XSLT);
		// declared on the root, as the program issues it (the complement's own writer declares none)
		Comprobante pago = (Comprobante) CfdiXml.readCfdi(cfdi40("P", CONCEPTO_PAGO, PAGOS_20)
				.replace("xmlns:cfdi=", "xmlns:pago20=\"http://www.sat.gob.mx/Pagos20\" xmlns:cfdi="));
		// The payment cadena runs from the receipt attributes through the concept, then into the
		// complement's version, totals, payment and related document.
		assertEquals("||4.0|P|3|2024-06-03T11:00:00|30001000000500003416|0|XXX|0|P|01|64000"
				+ "|EKU9003173C9|ESCUELA KEMPER URGATE|601|URE180429TM6|UNIVERSIDAD ROBOTICA ESPAÑOLA|65000|601|CP01"
				+ "|84111506|1|ACT|Pago|0|0|01|2.0|500.00|80.00|580.00|2024-06-01T12:00:00|03|MXN|1|580.00"
				+ "|9f1e2d3c-0000-4000-8000-0000000000aa|A|17|MXN|1|1|1160.00|580.00|580.00|02||", CfdiXml.cadenaOriginal(pago));
		// The stamp's cadena takes its version, the UUID, the stamping time, the certifier RFC,
		// SelloCFD and the SAT certificate number, but leaves out SelloSAT.
		assertEquals("||1.1|5E2C7B1A-0000-4000-8000-000000000001|2024-06-03T12:00:00|SAT970701NN3|abc=|30001000000500003456||",
				CfdiXml.cadenaOriginalTfd(pago.getComplemento().getTfd()));
		// The retention cadena includes the certificate number but leaves out Sello and
		// Certificado, and it lists the withheld tax after the totals.
		assertEquals("||2.0|R-5|30001000000500003416|2024-04-30T10:00:00|64000|14|EKU9003173C9|ESCUELA KEMPER URGATE|601"
				+ "|Nacional|URE180429TM6|UNIVERSIDAD ROBOTICA ESPAÑOLA|65000|04|04|2024|10000.00|10000.00|0.00|1000.00"
				+ "|10000.00|001|1000.00|01||", CfdiXml.cadenaOriginalRetenciones(CfdiXml.readRetenciones(RETENCIONES_20)));
	}
}
