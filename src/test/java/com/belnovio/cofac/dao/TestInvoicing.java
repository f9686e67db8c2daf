/*
 * Sets up a complete invoicing company through the same service calls its screens make, and offers
 * helpers that build invoice lines and whole invoices with their taxes. The constructor runs in a
 * fixed order: global catalogs, then the company, then an isolated call that selects it, and only
 * then the company's configuration, CSD, folio range and client. partida() and factura() use the
 * same impuestos() and tax() rules, so line taxes and invoice taxes use the same rates and
 * six-decimal rounding. The caller owns the instance and must close() it, which ends the isolated
 * call before closing the contexts.
 */
package com.belnovio.cofac.dao;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.ExpenseTypeCatalog;
import com.belnovio.aux.catalog.PaymentCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.aux.catalog.TaxObjectType;
import com.belnovio.certs.CertificateUtils;
import com.belnovio.certs.CfdiXml;
import com.belnovio.certs.TestCsd;
import com.belnovio.cofac.dto.common.ArchivoDto;
import com.belnovio.cofac.dto.empresa.CertificadoEmisorDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.FoliosCfdiDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.spring.main.TestDataContexts;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.common.querier.FilterFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

/**
 * A company ready to issue CFDI 4.0, set up through the facades as its screens do: created with
 * its schema, the place of issue and the stamping stand-in (__830__) in its configuration, a CSD
 * (TestCsd), a folio range for serie A and one client with its fiscal address. The company stays
 * selected (isolated call) on the test's thread until close().
 */
public class TestInvoicing implements AutoCloseable {

	/**
	 * One certificate and key shared by all instances, so the company's RFC and the stored CSD
	 * always match.
	 */
	public static final TestCsd CSD = new TestCsd();
	/**
	 * Rates are whole percentages; tax() divides them by 100.
	 */
	static final BigDecimal IVA = new BigDecimal("16"), ISR = new BigDecimal("10");

	public final TestDataContexts contexts;
	/**
	 * Company-level service taken after the company is selected; every test works through it.
	 */
	public final RecordService records;
	public final int empresaId;
	/**
	 * The client's id and its default fiscal address id, which factura() and the quotation tests
	 * reuse.
	 */
	public final int clienteId;
	public final int domicilioId;

	public TestInvoicing(String schema, int firstId) {
		// Each schema and first id give an instance its own database space.
		contexts = new TestDataContexts(schema, firstId);
		// the cadena original stylesheets, which Main takes from the run folder's data/global/xslt/
		CfdiXml.setBaseDir("data/global/xslt/");
		// the global catalogs the invoice is checked against: its currency and its place of issue
		MonedaDto mxn = new MonedaDto();
		// MXN with two decimals is saved into the global catalog because every invoice here uses
		// that currency.
		mxn.setCodigo("MXN");
		mxn.setAlias("Pesos");
		mxn.setEnteros("PESOS");
		mxn.setDecimales("M.N.");
		mxn.setNoDecimales(2);
		mxn.setVariacion(new BigDecimal("35"));
		contexts.globalService().saveMoneda(mxn);
		// The issuer's postal code row must exist in the global table before "64000" is set as the
		// place of issue below.
		contexts.db.jdbc().update("insert into codigopostalsat values ('64000', 'NLE', '039', '07', 1, 0, 0)");

		EmpresaDto empresa = new EmpresaDto();
		empresa.setAlias("KEMPER");
		empresa.setRfc(TestCsd.RFC);
		empresa.setNombre("Escuela Kemper Urgate");
		empresaId = contexts.globalService().saveEmpresaWithFlag(empresa, true).getId();
		// The company is selected before recordService() and every company-level call below, and
		// it stays selected until close().
		contexts.appContext().startIsolatedCall(empresaId);
		records = contexts.recordService();
		records.setConfiguracionTexto("__016__", "64000");
		records.setConfiguracionBoolean("__830__", true);

		// the CSD as the CSD dialog stores it
		ArchivoDto cer = new ArchivoDto();
		ArchivoDto key = new ArchivoDto();
		// getEncoded() declares a checked exception, which is rethrown unchecked so the
		// constructor needs no throws clause.
		try {
			cer.setNombre(TestCsd.SERIE + ".cer");
			cer.setContenido(CSD.certificate.getEncoded());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		key.setNombre(TestCsd.SERIE + ".key");
		key.setContenido(CSD.keyFile);
		CertificadoEmisorDto certificado = new CertificadoEmisorDto();
		// The serial, subject, issuer and validity dates are read from the certificate itself, so
		// the stored record always describes the same CSD.
		certificado.setSerie(CertificateUtils.toByteString(CSD.certificate.getSerialNumber()));
		certificado.setAsunto(CSD.certificate.getSubjectX500Principal().getName());
		certificado.setEmisor(CSD.certificate.getIssuerX500Principal().getName());
		certificado.setDesde(CSD.certificate.getNotBefore());
		certificado.setHasta(CSD.certificate.getNotAfter());
		certificado.setCertificadoSat("00000000000000000000");
		certificado.setClave(TestCsd.PASSWORD);
		// The certificate record is saved together with the .cer and .key files and the key's
		// password.
		records.saveCertificadoEmisor(certificado, cer, key);

		FoliosCfdiDto folios = new FoliosCfdiDto();
		folios.setCategoria("Factura");
		folios.setSerie("A");
		// Serie A starts at folio 100, so the first invoice a fresh company issues is A100.
		folios.setFolioInicial(100);
		folios.setFolioFinal(199);
		records.saveFoliosCfdi(folios);

		PersonaDto cliente = new PersonaDto();
		cliente.setNombre("Universidad Robotica Española");
		cliente.setRfc("URE180429TM6");
		cliente.setCliente(true);
		cliente.setClienteCredito(true);
		cliente.setClienteDiasCredito(30);
		DomicilioFiscalDto domicilio = new DomicilioFiscalDto();
		// The client's address has a postal code different from the issuer's.
		domicilio.setCodigoPostal("65000");
		domicilio.setPais("México");
		domicilio.setPredeterminado(true);
		clienteId = records.savePersona(cliente, List.of(domicilio));
		// savePersona returns only the client id, so the default address is looked up by that id.
		domicilioId = contexts.empresa().personaDao().findDomicilio(List.of(FilterFactory.eq("e.persona_id", clienteId))).getId();
	}

	/** A line of the invoice with its tax amounts as the line dialog leaves them. */
	public static PartidaIngresoDto partida(String cantidad, String costoUnitario, String descripcion) {
		PartidaIngresoDto partida = new PartidaIngresoDto();
		partida.setCodigoSat("86121700");
		partida.setUnidadSat("E48");
		partida.setUnidad("Servicio");
		partida.setDescripcion(descripcion);
		partida.setCantidad(new BigDecimal(cantidad));
		partida.setCostoUnitario(new BigDecimal(costoUnitario));
		// The amount is quantity times unit cost, for example 2 × 500 = 1000.
		partida.setImporte(partida.getCantidad().multiply(partida.getCostoUnitario()));
		partida.setDescuento(BigDecimal.ZERO);
		partida.setObjetoImpuesto(DescriptionCatalog.toKey(TaxObjectType.taxObject));
		// The taxes of the line are computed over its own amount and stored as JSON.
		partida.setImpuestos(TaxUtils.taxListToJson(impuestos(partida.getImporte())));
		return partida;
	}

	/** IVA 16% transferred and ISR 10% withheld over a base, amounts at six decimals. */
	static List<CfdiImpuestoDto> impuestos(BigDecimal base) {
		return List.of(
				new CfdiImpuestoDto("IVA 16", base, "IVA", "Traslado", 1, IVA, false, tax(base, IVA)),
				new CfdiImpuestoDto("ISR 10", base, "ISR", "Retension", 2, ISR, false, tax(base, ISR)));
	}

	static BigDecimal tax(BigDecimal base, BigDecimal rate) {
		// base × rate, moved two places left, at six decimals half-up; for 1000 that gives IVA
		// 160.000000 and ISR 100.000000.
		return base.multiply(rate).movePointLeft(2).setScale(6, RoundingMode.HALF_UP);
	}

	/**
	 * A deferred-payment (PPD) invoice of these lines, with the totals the invoice form computes:
	 * subtotal, plus the transferred and minus the withheld taxes.
	 */
	public IngresoDto factura(List<PartidaIngresoDto> partidas, Date fecha) {
		// The subtotal is the sum of the line amounts; the discount takes no part.
		BigDecimal subtotal = partidas.stream().map(PartidaIngresoDto::getImporte).reduce(BigDecimal.ZERO, BigDecimal::add);
		// The invoice's taxes are recomputed over the whole subtotal, not added up from the lines;
		// for 1750 that gives IVA 280.000000 and ISR 175.000000.
		List<CfdiImpuestoDto> impuestos = impuestos(subtotal);
		IngresoDto ingreso = new IngresoDto();
		ingreso.setModalidad("CFDI 4.0");
		ingreso.setCategoria("Factura");
		ingreso.setTipoComprobante("ingreso");
		ingreso.setSerie("A");
		ingreso.setPersonaId(clienteId);
		ingreso.setDomicilioId(domicilioId);
		ingreso.setUso(DescriptionCatalog.toKey(ExpenseTypeCatalog.GENERAL_EXPENSES));
		ingreso.setFechaExpedicion(fecha);
		ingreso.setFormaPago(DescriptionCatalog.toKey(PaymentFormCatalog.catalog.find("99")));
		ingreso.setMetodoPago(DescriptionCatalog.toKey(PaymentCatalog.DEFERRED_PAYMENT));
		ingreso.setExportacion("01");
		ingreso.setMoneda("MXN");
		ingreso.setSubtotal(subtotal);
		// The total comes from the subtotal and the tax list together, with no discount passed.
		ingreso.setTotal(CfdiReportUtils.applyTaxes(subtotal, null, impuestos));
		ingreso.setTotalLetra("");
		ingreso.setImpuestos(TaxUtils.taxListToJson(impuestos));
		ingreso.setExtra("{\"rf\": \"601\", \"rf_rec\": \"601\"}");
		return ingreso;
	}

	@Override
	public void close() throws Exception {
		// The isolated call ends before the contexts close, in the reverse of the order the
		// constructor opened them.
		contexts.appContext().endIsolatedCall();
		contexts.close();
	}
}
