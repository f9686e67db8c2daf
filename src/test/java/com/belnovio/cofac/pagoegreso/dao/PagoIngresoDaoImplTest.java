/*
 * Tests the payment complement against a company built by TestInvoicing. Setup registers the
 * currency XXX, the issuer's and client's regime and a P folio series, then selects the company on
 * the Swing thread. Each test stamps an invoice through factura and records a collection against
 * its receivable through cobrar. It then builds, saves and stamps the complement through
 * PagoCfdiBuilder and the record service, which are the steps complemento bundles. The tests read
 * back the stamped XML, the link between collection and complement, the export of related CFDI,
 * the editing of a saved complement's payments and the refusal of a PUE invoice.
 */
package com.belnovio.cofac.pagoegreso.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovio.aux.auX.AUx.impuestos.Comprobante;
import com.belnovio.certs.CertificateUtils;
import com.belnovio.certs.CfdiXml;
import com.belnovio.cfdi.pagos20.DoctoRelacionado;
import com.belnovio.cfdi.pagos20.Pago20;
import com.belnovio.cfdi.pagos20.Pagos20;
import com.belnovio.cofac.Con.Transporte.CatalogCache;
import com.belnovio.cofac.dao.TestInvoicing;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.FoliosCfdiDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoIngresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoIngresoDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.dto.rest.CrearXmlCfdi;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.GenericQuerier;
import com.belnovio.cofac.report.ReportService2;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.PagoCfdiBuilder;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Issuing the payment complement (CFDI 4.0 with Pagos 2.0) of a collected invoice as the
 * receivables screen does: the collection's model built by PagoCfdiBuilder, saved with its payments
 * ("### crearIngresoPago"), then stamped like any issued CFDI ("### crearIngresoXml") by the
 * program's stand-in stamper; the collection is then tied to it.
 */
class PagoIngresoDaoImplTest {

	/**
	 * A fresh company for each test, closed in stop; its records, contexts and the ids of its
	 * client and fiscal address are used throughout.
	 */
	TestInvoicing company;
	/**
	 * Queries of the selected company, also used to re-read collections and the stored Pago
	 * entries after each step.
	 */
	CatalogoDao consultas;
	CatalogCache catalogos;

	@BeforeEach
	void start() throws Exception {
		company = new TestInvoicing("tests4_pago", 892_000);
		consultas = company.contexts.spring.getBean(CatalogoDao.class);
		// The cache is built from the global service, the queries, the record service and two
		// Spring beans; every call to buildPagoCfdi40 takes it.
		catalogos = new CatalogCache(company.contexts.globalService(), consultas, company.records,
				company.contexts.spring.getBean(GenericQuerier.class), company.contexts.spring.getBean(ObjectMapper.class));
		// the currency of payment CFDI ("no currency"), the fiscal regimes of issuer and client, and the
		// folios of the payment CFDI
		MonedaDto xxx = new MonedaDto();
		// Zero decimals and zero variation; the stamped payment CFDI is later asserted to carry
		// this currency with a total of 0.
		xxx.setCodigo("XXX");
		xxx.setAlias("Sin moneda");
		xxx.setEnteros("");
		xxx.setDecimales("");
		xxx.setNoDecimales(0);
		xxx.setVariacion(BigDecimal.ZERO);
		company.contexts.globalService().saveMoneda(xxx);
		company.contexts.empresa().configuracionDao().setJsonObject("__002__", new JSONObject().put("1", "601"));
		PersonaDto cliente = consultas.findPersona(FilterBuilders.byId(company.clienteId));
		// The regime is set on the loaded client and then written back together with its fiscal
		// address by updatePersona.
		cliente.setRegimenesFiscales("601");
		DomicilioFiscalDto domicilio = company.contexts.empresa().personaDao().findDomicilio(FilterBuilders.byId(company.domicilioId));
		company.records.updatePersona(cliente, List.of(domicilio));
		FoliosCfdiDto folios = new FoliosCfdiDto();
		// Series P with folios 1 to 99 in the Pago category; the first test asserts that the built
		// complement takes series P.
		folios.setCategoria("Pago");
		folios.setSerie("P");
		folios.setFolioInicial(1);
		folios.setFolioFinal(99);
		company.records.saveFoliosCfdi(folios);
		// the company as the main window selects it (the series lookup makes its own isolated call)
		company.contexts.appContext().endIsolatedCall();
		seleccionar(company.empresaId);
	}

	@AfterEach
	void stop() throws Exception {
		// Teardown reverses start: the selection is cleared first, then the isolated call that
		// start ended is reopened for the company before close.
		seleccionar(0);
		company.contexts.appContext().startIsolatedCall(company.empresaId);
		company.close();
	}

	void seleccionar(int empresaId) throws Exception {
		// invokeAndWait runs the change on the Swing event thread and blocks until it is done, so
		// the company is selected before the test body starts.
		SwingUtilities.invokeAndWait(() -> company.contexts.appContext().setCompanyId(empresaId));
	}

	/** A stamped invoice of these lines, by the given payment method (PPD or PUE). */
	IngresoDto factura(String metodoPago, Date fecha) {
		// One line built from "1", "1000" and its concept; the complement test below finds a base
		// of 1000 and a balance of 1060 for this invoice.
		List<PartidaIngresoDto> partidas = List.of(TestInvoicing.partida("1", "1000", "Colegiatura"));
		IngresoDto factura = company.factura(partidas, fecha);
		factura.setMetodoPago(metodoPago);
		int id = company.records.saveIngreso(factura, partidas, null);
		company.records.generarXmlCfdi(id);
		// Saved, stamped, then read back, so the returned invoice carries what stamping stored,
		// such as the UUID the tests compare with the related document.
		return company.contexts.empresa().ingresoDao().getOneById(id);
	}

	/** The whole balance collected by transfer, as the receivables screen records it. */
	CobroRealizadoDto cobrar(IngresoDto factura) {
		return cobrar(factura, null);
	}

	/** This part of the balance (null: all of it) collected by transfer, as the receivables screen does. */
	CobroRealizadoDto cobrar(IngresoDto factura, BigDecimal monto) {
		if (!factura.getMetodoPago().startsWith("PPD")) {
			// paid up front: its receivable is opened by hand on the receivables screen
			company.records.saveMovimientoFecha(factura.getId(), factura.getFechaExpedicion(), "CFDI A100", null);
		}
		// The single receivable of the invoice is looked up by its id; its id, balance and count
		// of movements feed the payment line.
		CuentaPorCobrarDto cuenta = company.contexts.empresa().cuentaPorCobrarDao()
				.findOneCuentaPorCobrar(FilterBuilders.eq("e.ingreso_id", factura.getId()));
		CobroRealizadoDto cobro = new CobroRealizadoDto();
		cobro.setClienteId(company.clienteId);
		cobro.setConcepto("Colegiatura");
		cobro.setFechaPago(new Date());
		cobro.setFormaPago("03");
		// Null takes the whole balance: with the 1060 invoice the amount is 1060 and nothing is
		// left unpaid.
		cobro.setMonto(monto == null ? cuenta.getSaldo() : monto);
		CuentaPorCobrarMovimientoDto abono = new CuentaPorCobrarMovimientoDto();
		abono.setCuentaId(cuenta.getId());
		abono.setMoneda("MXN");
		// Partiality is one past the movements already on the account, and the unpaid balance is
		// the previous one less the amount; paying 500 of 1060 gives partiality 1, previous 1060
		// and 560 left, and a second call reads the account again, so its numbers follow what the
		// first saved collection left.
		abono.setParcialidad(cuenta.getMovimientos() + 1);
		abono.setSaldoAnterior(cuenta.getSaldo());
		abono.setImportePagado(cobro.getMonto());
		abono.setImportePagadoMxn(cobro.getMonto());
		abono.setSaldoInsoluto(cuenta.getSaldo().subtract(cobro.getMonto()));
		abono.setImpuestosJson(new JSONObject());
		// The saved collection is read back by its new id, so callers see stored fields such as
		// the emitidoId the tests check after a complement is saved.
		return consultas.findCobroRealizado(FilterBuilders.byId(company.records.saveCobro(cobro, List.of(abono))));
	}

	/** The collection's payment complement saved and stamped, its form as it is left. */
	@SuppressWarnings("unchecked")
	int complemento(CobroRealizadoDto cobro) {
		// The same steps as the first test without its checks: build the model from the one
		// collection, blank the fields as the form leaves them, save the header with the model's
		// lines and payments and an empty third list, stamp it, and return the complement's id.
		Map<String, Object> modelo = PagoCfdiBuilder.buildPagoCfdi40(catalogos, company.contexts.appContext(), List.of(cobro));
		IngresoDto pago = (IngresoDto) modelo.get("ingreso");
		pago.setDomicilioId(company.domicilioId);
		pago.setFormaPago("");
		pago.setMetodoPago("");
		pago.setCuentaPago("");
		int id = company.records.saveIngresoPagos(pago, (List<PartidaIngresoDto>) modelo.get("partidas"), List.of(),
				(List<PagoIngresoDto>) ((Map<String, Object>) modelo.get("otros")).get("pagos"));
		company.records.generarXmlCfdi(id);
		return id;
	}

	@SuppressWarnings("unchecked")
	@Test
	void issuesAndStampsThePaymentComplementOfACollectedInvoice() {
		// Dated a minute back, so the invoice and its complement, both for this client, do not
		// share their second of issue.
		IngresoDto factura = factura("PPD", new Date(System.currentTimeMillis() - 60_000));
		CobroRealizadoDto cobro = cobrar(factura);

		// The model is a map: "ingreso" holds the header, "partidas" its lines, and "pagos" inside
		// "otros" the Pago entries to store.
		Map<String, Object> modelo = PagoCfdiBuilder.buildPagoCfdi40(catalogos, company.contexts.appContext(), List.of(cobro));
		IngresoDto pago = (IngresoDto) modelo.get("ingreso");
		assertEquals("P", pago.getSerie());
		// as the complement form leaves it: the receiver's fiscal address, no payment form or method
		pago.setDomicilioId(company.domicilioId);
		pago.setFormaPago("");
		pago.setMetodoPago("");
		pago.setCuentaPago("");
		List<PagoIngresoDto> pagos = (List<PagoIngresoDto>) ((Map<String, Object>) modelo.get("otros")).get("pagos");
		// a payment form outside the SAT catalog is refused
		String forma = pagos.get(0).getFormaPago();
		// The valid form kept in forma is put back after the refused save, so the real save stores
		// the model as it was built.
		pagos.get(0).setFormaPago("77");
		assertEquals("La forma de pago es inválida", assertThrows(IllegalArgumentException.class, () -> company.records
				.saveIngresoPagos(pago, (List<PartidaIngresoDto>) modelo.get("partidas"), List.of(), pagos)).getMessage());
		pagos.get(0).setFormaPago(forma);
		int id = company.records.saveIngresoPagos(pago, (List<PartidaIngresoDto>) modelo.get("partidas"), List.of(), pagos);
		// Saving alone ties the collection to the complement: its emitidoId becomes the new CFDI's
		// id before any stamping.
		assertEquals(id, consultas.findCobroRealizado(FilterBuilders.byId(cobro.getId())).getEmitidoId());

		CrearXmlCfdi timbrado = company.records.generarXmlCfdi(id);
		// The stamped XML is read from the stored file by its id, decoded as UTF-8 and parsed into
		// the Comprobante.
		Comprobante cfdi = (Comprobante) CfdiXml.readCfdi(new String(
				company.contexts.empresa().archivoDao().getArchivoData(timbrado.getXmlId()), StandardCharsets.UTF_8));
		assertEquals("P", cfdi.getTipoDeComprobante());
		// A payment CFDI carries a total of 0 in currency XXX; the amounts live in the Pagos
		// complement.
		assertEquals("0", cfdi.getTotal());
		assertEquals("XXX", cfdi.getMoneda());
		// The seal must verify with SHA-256 over the cadena original, using the certificate
		// embedded in the CFDI itself.
		assertTrue(CertificateUtils.verifySha256(CfdiXml.cadenaOriginal(cfdi), cfdi.getSello(),
				CertificateUtils.parseCertificate(cfdi.getCertificado())));
		Pagos20 complemento = cfdi.getComplemento().getPagos();
		// Totals of the one payment: base 1000 plus 160 IVA less 100 ISR withheld gives 1060, the
		// whole balance.
		assertEquals("1060.00", complemento.getTotales().getMontoTotalPagos());
		assertEquals("1000.00", complemento.getTotales().getTotalTrasladosBaseIva16());
		assertEquals("160.00", complemento.getTotales().getTotalTrasladosImpuestoIva16());
		assertEquals("100.00", complemento.getTotales().getTotalRetencionesIsr());
		Pago20 pagado = complemento.getPagos().get(0);
		assertEquals("03", pagado.getFormaDePagoP());
		assertEquals("1060.00", pagado.getMonto());
		DoctoRelacionado documento = pagado.getDoctosRelacionados().get(0);
		assertEquals(factura.getUuid(), documento.getIdDocumento());
		// Paid in one collection: partiality 1, previous balance 1060, paid 1060, unpaid 0.00.
		assertEquals("1", documento.getNumParcialidad());
		assertEquals("1060.00", documento.getImpSaldoAnt());
		assertEquals("1060.00", documento.getImpPagado());
		assertEquals("0.00", documento.getImpSaldoInsoluto());
		assertEquals("Vigente", company.contexts.empresa().ingresoDao().getOneById(id).getStatus());

		// one complement per collection
		RuntimeException otra = assertThrows(RuntimeException.class, () -> PagoCfdiBuilder.buildPagoCfdi40(catalogos,
				company.contexts.appContext(), List.of(consultas.findCobroRealizado(FilterBuilders.byId(cobro.getId())))));
		// The collection, read again, now carries the emitidoId set by the save, so building a
		// second complement from it is refused.
		assertEquals("El ingreso ya generó su CFDI de pago", otra.getMessage());
	}

	@Test
	void reconcilesACollectionWithItsPaymentComplement() {
		// Bancos > Conciliar REP's Emitidos: Desasociar, then Asociar the collection and the payment
		CobroRealizadoDto cobro = cobrar(factura("PPD", new Date(System.currentTimeMillis() - 60_000)));
		int id = complemento(cobro);
		// Stored Pago entries are filtered by the complement's id; each records the collection it
		// came from.
		PagoIngresoDto pagado = consultas.findPagosIngreso(FilterBuilders.eq("e.ingreso_id", id), null, -1, -1).get(0);
		assertEquals(cobro.getId(), pagado.getCobroRealizadoId());

		// Unlinking clears both sides: the collection's emitidoId and the stored payment's
		// cobroRealizadoId both become 0.
		company.records.reopenPagoRealizado(cobro.getId());
		assertEquals(0, consultas.findCobroRealizado(FilterBuilders.byId(cobro.getId())).getEmitidoId());
		assertEquals(0, consultas.findPagosIngreso(FilterBuilders.byId(pagado.getId()), null, -1, -1).get(0).getCobroRealizadoId());

		// Linking takes the collection's id and the stored payment's id and restores both sides;
		// linking the same pair again is refused with the message below.
		company.records.setCobroEstatus(cobro.getId(), pagado.getId());
		assertEquals(id, consultas.findCobroRealizado(FilterBuilders.byId(cobro.getId())).getEmitidoId());
		assertEquals(cobro.getId(), consultas.findPagosIngreso(FilterBuilders.byId(pagado.getId()), null, -1, -1).get(0).getCobroRealizadoId());
		assertEquals("El cobro ya fue asociado a su cfdi de pago", assertThrows(IllegalArgumentException.class,
				() -> company.records.setCobroEstatus(cobro.getId(), pagado.getId())).getMessage());
	}

	@Test
	void exportsAnInvoicePaidByTwoComplementsWithBothPayments() throws Exception {
		// Reportes > Exportar Emitidos con CFDI's Relacionados, with "Incluir Pago"
		IngresoDto factura = factura("PPD", new Date(System.currentTimeMillis() - 60_000));
		// Two partial collections of 500 then 560 pay the 1060 balance, and each gets its own
		// complement, issued in that order.
		int primero = complemento(cobrar(factura, new BigDecimal("500")));
		// a client's two CFDI may not share their second of issue
		Thread.sleep(1_000);
		int segundo = complemento(cobrar(factura, new BigDecimal("560")));
		// Both complements are issued today, so a range from today to today covers them.
		LocalDate hoy = LocalDate.now();
		List<MovimientoPagoIngresoDto> pagados = company.contexts.spring.getBean(ReportService2.class)
				.getCfdiRelacionadosResumen(0, hoy, hoy, List.of("ingreso", "pago"), false).getPagados();
		// The paid entries come back in issue order, each naming its own complement and the same
		// invoice UUID.
		assertEquals(List.of(primero, segundo), pagados.stream().map(MovimientoPagoIngresoDto::getRepIngresoId).toList());
		assertEquals(List.of(factura.getUuid(), factura.getUuid()), pagados.stream().map(MovimientoPagoIngresoDto::getIngresoUuid).toList());
		// compareTo ignores scale, so 500 matches a stored 500.00.
		assertEquals(0, new BigDecimal("500").compareTo(pagados.get(0).getImportePagado()));
		assertEquals(0, new BigDecimal("560").compareTo(pagados.get(1).getImportePagado()));
	}

	@SuppressWarnings("unchecked")
	@Test
	void removesAStoredPaymentTheUserTookOffTheList() {
		// a complement of two collections saved, then edited with the second payment removed
		IngresoDto factura = factura("PPD", new Date(System.currentTimeMillis() - 60_000));
		CobroRealizadoDto primero = cobrar(factura, new BigDecimal("500"));
		// Both collections are recorded before any complement, so a single complement carries both
		// payments.
		CobroRealizadoDto segundo = cobrar(factura, new BigDecimal("560"));
		Map<String, Object> modelo = PagoCfdiBuilder.buildPagoCfdi40(catalogos, company.contexts.appContext(), List.of(primero, segundo));
		IngresoDto pago = (IngresoDto) modelo.get("ingreso");
		pago.setDomicilioId(company.domicilioId);
		pago.setFormaPago("");
		pago.setMetodoPago("");
		pago.setCuentaPago("");
		List<PartidaIngresoDto> partidas = (List<PartidaIngresoDto>) modelo.get("partidas");
		List<PagoIngresoDto> pagos = (List<PagoIngresoDto>) ((Map<String, Object>) modelo.get("otros")).get("pagos");
		assertEquals(2, pagos.size());
		int id = company.records.saveIngresoPagos(pago, partidas, List.of(), pagos);
		List<PagoIngresoDto> guardados = consultas.findPagosIngreso(FilterBuilders.eq("e.ingreso_id", id), null, -1, -1);
		assertEquals(2, guardados.size());

		PagoIngresoDto conservado = pagos.get(0);
		// The kept payment takes the stored id whose amount matches its own; 500 and 560 differ,
		// so the match is unique.
		conservado.setId(guardados.stream().filter(g -> g.getMonto().compareTo(conservado.getMonto()) == 0).findFirst().get().getId());
		// With the id set, the update targets the saved complement instead of creating a new one.
		pago.setId(id);
		// Only the kept payment is passed; the stored payment left off the list is deleted, as the
		// next lookup checks.
		company.records.updateIngresoPagos(pago, partidas, List.of(), List.of(conservado));
		List<PagoIngresoDto> quedan = consultas.findPagosIngreso(FilterBuilders.eq("e.ingreso_id", id), null, -1, -1);
		assertEquals(List.of(conservado.getId()), quedan.stream().map(PagoIngresoDto::getId).toList());
	}

	@Test
	void refusesTheComplementOfAnInvoicePaidUpFront() {
		// an invoice paid in one exhibition (PUE) has no complement
		IngresoDto contado = factura("PUE", new Date(System.currentTimeMillis() - 60_000));
		// cobrar opens this receivable by hand, since the method does not start with PPD.
		CobroRealizadoDto cobro = cobrar(contado);
		RuntimeException pue = assertThrows(RuntimeException.class,
				() -> PagoCfdiBuilder.buildPagoCfdi40(catalogos, company.contexts.appContext(), List.of(cobro)));
		// Only the end of the message is fixed here; the full message is shown if the assertion
		// fails.
		assertTrue(pue.getMessage().endsWith("no puede generar CFDI de Pago por que es con método PUE"), pue.getMessage());
	}
}
