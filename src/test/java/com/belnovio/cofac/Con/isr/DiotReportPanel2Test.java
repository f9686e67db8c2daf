/*
 * Sets up a company with a March 2025 IVA calculation and saves received CFDIs through
 * timbrarEgreso. It attaches payments whose per-CFDI tax JSON TaxUtils fills, then drives the DIOT
 * screen and turns its provider rows into batch-load lines. Each test gets fresh contexts and an
 * isolated call in open(), and close() ends them. The helpers depend on order: cfdi() needs the
 * isolated call to be open, pago() needs the saved CFDIs' ids and partidas, and diot() reads
 * whatever payments exist when it runs.
 */
package com.belnovio.cofac.Con.isr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.PartidaEgresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionEgresoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.spring.main.TestDataContexts;
import com.belnovio.cofac.util2.DiotReportBuilder;
import com.belnovio.cofac.util2.TaxUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The DIOT 2025 of a month as its screen generates it (DiotReportPanel2.generateDiot): the payments
 * of the received CFDIs, made as the received-CFDI screen makes them, summed per supplier, stored
 * as the month's DIOT calculation and written as the SAT's batch-load lines (buildReport2025).
 */
class DiotReportPanel2Test {

	/**
	 * The two supplier RFCs. Only EXTRANJERO makes cfdi() add a tax id and a country of residence
	 * to the issuer, and that is where the foreign line's 987654321 and USA come from.
	 */
	static final String NACIONAL = "PAO010101AB1", EXTRANJERO = "XEXX010101000";

	/**
	 * Rebuilt in open() for every test. empresaId is also used to name the company schema in the
	 * direct SQL count.
	 */
	TestDataContexts contexts;
	RecordService service;
	int empresaId;

	@BeforeEach
	void open() {
		System.setProperty("java.awt.headless", "true");
		contexts = new TestDataContexts("tests6_diot", 899_000);
		EmpresaDto empresa = new EmpresaDto();
		empresa.setAlias("DIOT");
		empresa.setRfc("PEPJ8001019Q8");
		empresa.setNombre("Juan Pérez Pérez");
		empresaId = contexts.globalService().saveEmpresaWithFlag(empresa, true).getId();
		contexts.appContext().startIsolatedCall(empresaId);
		service = contexts.recordService();
		// Set before any CFDI or payment exists, so all of them are created under it; its key is
		// used as it stands.
		contexts.empresa().configuracionDao().setBoolean("__331__", true);
		// the month's IVA calculation, whose proportion the DIOT takes
		service.saveEjercicioCodigo("F", "IVA", 2025, "Marzo", null, "{\"ivaProporcion\": 1}");
	}

	@AfterEach
	void close() throws Exception {
		try {
			contexts.appContext().endIsolatedCall();
		} finally {
			contexts.close();
		}
	}

	/** A received CFDI of one line with one IVA transfer, as the CFDI loader saves it. */
	EgresoDto cfdi(String rfc, String nombre, int dia, String importe, String tasa, String iva) {
		PersonaDto emisor = new PersonaDto();
		emisor.setRfc(rfc);
		emisor.setNombre(nombre);
		if (EXTRANJERO.equals(rfc)) {
			emisor.setIdentificacionFiscal("987654321");
			emisor.setPaisResidencia("USA");
		}
		// The line's base is the whole subtotal and the discount is zero, so the tax base equals
		// the importe.
		BigDecimal base = new BigDecimal(importe);
		// One IVA transfer at the given rate. Its amount is passed in, not computed from the rate,
		// so callers pass matching pairs, for example 250.60 at 16 with 40.10.
		String impuestos = TaxUtils.taxListToJson(List.of(new CfdiImpuestoDto("IVA " + tasa, base, "IVA", "Traslado", 1,
				new BigDecimal(tasa), false, new BigDecimal(iva))));
		PartidaEgresoDto partida = new PartidaEgresoDto();
		partida.setCodigoSat("81112100");
		partida.setUnidadSat("E48");
		partida.setUnidad("Servicio");
		partida.setDescripcion("Servicio");
		partida.setCantidad(BigDecimal.ONE);
		partida.setCostoUnitario(base);
		partida.setImporte(base);
		partida.setDescuento(BigDecimal.ZERO);
		partida.setObjetoImpuesto("02");
		partida.setImpuestos(impuestos);
		FacturacionEgresoDto egreso = new FacturacionEgresoDto();
		egreso.setEmisor(emisor);
		egreso.setPartidas(List.of(partida));
		egreso.setModalidad("CFDI 4.0");
		egreso.setUuid(UUID.randomUUID().toString());
		egreso.setStatus("Vigente");
		egreso.setUso("G03");
		egreso.setFechaExpedicion(date(dia));
		egreso.setFolio(Integer.toString(dia));
		egreso.setFormaPago("03");
		egreso.setMetodoPago("PUE");
		egreso.setTipoComprobante("ingreso");
		egreso.setExportacion("01");
		egreso.setLugarExpedicion("64000");
		egreso.setMoneda("MXN");
		egreso.setTipoCambio(BigDecimal.ONE);
		egreso.setSubtotal(base);
		// The total is base plus IVA, for example 1000.00 + 160.00 = 1160.00; pago() sums these
		// totals into the payment amount.
		egreso.setTotal(base.add(new BigDecimal(iva)));
		egreso.setImpuestos(impuestos);
		// Returns the stored CFDI, whose id and persona id pago() reads afterwards.
		return service.timbrarEgreso(egreso);
	}

	/**
	 * Midnight, in the system zone, of a day in March 2025. It dates both the CFDI and, through
	 * pago(), its payment.
	 */
	static Date date(int dia) {
		return Date.from(LocalDate.of(2025, 3, dia).atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	/** The payment of received CFDIs, with each one's taxes as the payment screens compute them. */
	PagoRealizadoDto pago(String deducible, EgresoDto... egresos) {
		PagoRealizadoDto pago = new PagoRealizadoDto();
		// Holds one JSON object per CFDI, keyed by the CFDI id as a string. fillTaxesJson writes
		// each one from the CFDI's subtotal, discount, currency, rate, tax list and stored
		// partidas.
		JSONObject impuestos = new JSONObject();
		BigDecimal monto = BigDecimal.ZERO;
		for (EgresoDto egreso : egresos) {
			JSONObject cfdi = new JSONObject();
			TaxUtils.fillTaxesJson(cfdi, egreso.getSubtotal(), egreso.getDescuento(), egreso.getMoneda(), egreso.getTipoCambio(),
					TaxUtils.parseTaxListJson(egreso.getImpuestos()),
					contexts.spring.getBean(CatalogoDao.class).listPartidasEgreso(egreso.getId()), egreso.getTotal(), 0, false);
			impuestos.put(Integer.toString(egreso.getId()), cfdi);
			// The payment amount is the sum of the CFDI totals, for example 1160.00 + 580.00 =
			// 1740.00 for the two CFDIs of the second test.
			monto = monto.add(egreso.getTotal());
		}
		// The first CFDI supplies the linked CFDI, the beneficiary and the payment date. With
		// several CFDIs, the others are reached only through the JSON keys.
		pago.setEgresoId(egresos[0].getId());
		pago.setBeneficiarioId(egresos[0].getPersonaId());
		pago.setConcepto("CFDI");
		pago.setFechaPago(egresos[0].getFechaExpedicion());
		pago.setFormaPago("03");
		pago.setMoneda("MXN");
		pago.setAplicaPara("Actividad Empresarial");
		pago.setDeducible(deducible);
		pago.setMonto(monto);
		pago.setImpuestosMxn(impuestos.toString());
		return pago;
	}

	/** The screen on March 2025, as the menu opens it, generating its DIOT; its batch-load lines. */
	List<String> diot(boolean generar) {
		DiotReportPanel2 panel = new DiotReportPanel2();
		panel.setApplicationContext(contexts.spring);
		panel.getComponent();
		panel.yearCombo.setSelectedItem(panel.yearCombo.getItemAt(panel.yearCombo.getItemCount() - 1));
		panel.periodCombo.setSelectedIndex(2);
		if (generar) {
			panel.generateDiot();
		}
		// The lines follow the order of the panel's rows, so the expected list lists the foreign
		// supplier before the national one.
		return DiotReportBuilder.buildReport2025(panel.providers.stream().map(row -> row.dto).toList());
	}

	@Test
	void sumsTheMonthsPaymentsPerSupplierIntoTheBatchLines() {
		// Each payment goes to listPagoIds in a list of its own. The two national payments fall on
		// the 5th and the 20th, both inside March.
		service.listPagoIds(List.of(pago("Deducible", cfdi(NACIONAL, "Papelería Olmos SA de CV", 5, "1000.00", "16", "160.00"))));
		service.listPagoIds(List.of(pago("Deducible", cfdi(NACIONAL, "Papelería Olmos SA de CV", 20, "250.60", "16", "40.10"))));
		service.listPagoIds(List.of(pago("Deducible", cfdi(EXTRANJERO, "Nube Servicios LLC", 12, "3000.00", "0", "0"))));

		List<String> esperadas = List.of(
				// foreign, professional services: tax id, name and country; 3000 at 0%
				"05|03|XEXX010101000|987654321|Nube Servicios LLC|USA||0|0|0|0|0|0|||||0||0||0|||||||0|0|0||0|0|0||0|0|0|||||||||0||0|3000|0||01",
				// national, other: 1250.60 at 16% and 200.10 of IVA creditable, in whole pesos
				"04|85|PAO010101AB1|||||0|0|0|0|1251|0|||||0||0||200|||||||0|0|0||0|0|0||0|0|0|||||||||0||0|0|0||01");
		assertEquals(esperadas, diot(true));
		// stored for the month: reopening the screen shows it, generating again replaces it
		assertEquals(esperadas, diot(false));
		assertEquals(esperadas, diot(true));
		// Counts DIOT rows directly in the company's schema, whose name is built from empresaId,
		// so the check does not go through the screen.
		assertEquals(1, contexts.db.jdbc().queryForObject("select count(*) from cofac_" + empresaId
				+ ".calculoimpuestos where aplicapara = 'DIOT'", Integer.class));
	}

	@Test
	void keepsANonDeductiblePaymentOfSeveralCfdisOutOfTheCreditableIva() {
		PagoRealizadoDto pago = pago("No Deducible", cfdi(NACIONAL, "Papelería Olmos SA de CV", 5, "1000.00", "16", "160.00"),
				cfdi(NACIONAL, "Papelería Olmos SA de CV", 6, "500.00", "16", "80.00"));
		// The CFDI ids are read back from the JSON keys that pago() wrote, and egresoId is then
		// cleared to 0 before the update.
		List<Integer> cfdis = new JSONObject(pago.getImpuestosMxn()).keySet().stream().map(Integer::valueOf).toList();
		pago.setEgresoId(0);
		// updatePagoIds links the payment to both CFDIs through that list. The expected 1500 is
		// 1000.00 + 500.00, and the creditable IVA field stays 0 even though the CFDIs carry
		// 240.00 of IVA.
		service.updatePagoIds(pago, cfdis);
		// its bases go to the non-creditable acts at 16%, as a non-deductible payment of one CFDI's do
		assertEquals(List.of("04|85|PAO010101AB1|||||0|0|0|0|0|0|||||0||0||0|||||||0|0|0||0|0|0||1500|0|0|||||||||0||0|0|0||01"),
				diot(true));
	}
}
