/*
 * Each test opens a fresh company with the regime flag set, records collections and payments
 * through RecordService with their taxes as JSON, and reads the month back through the
 * calculations of CatalogoDao. Collections are written by insertCobro, and payments by deletePago,
 * whose returned id a correction through cancelPago reuses. Amounts are compared by value with
 * assertAmount, so scale does not matter. The tests cover the ISR and IVA sums of a month, a
 * discount issued as a CFDI in the simplified trust, the stored charge in the renderTaxIshReport
 * output, and the refusal of closed months and of months before 2014.
 */
package com.belnovio.cofac.report.impuestos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.impuestos.CalculoSimplificadoDeConfianzaDirectoDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoIvaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.jasper.ReportTemplatesTest;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.spring.main.TestDataContexts;
import com.belnovio.cofac.util2.CatalogConstants;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Month;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The monthly tax calculation of a person with business activity: the income collected and the
 * expenses paid in the month, with their taxes as the payment capture screens record them
 * (RecordService "### crearCobroRealizadoParaNinguno" / "### crearPagoRealizadoParaNinguno"), summed
 * for the provisional ISR ("### realizarCalculoImpuestosActividadEmpresarial") and for IVA
 * ("### realizarCalculoImpuestosIva") through the company query facade.
 */
class CalculoImpuestosServiceTest {

	static final String ACTIVIDAD = "Actividad Empresarial";

	TestDataContexts contexts;
	RecordService service;
	CatalogoDao consultas;
	String schema;

	@BeforeEach
	void open() {
		contexts = new TestDataContexts("tests3_impuestos", 880_500);
		EmpresaDto empresa = new EmpresaDto();
		empresa.setAlias("IMPUESTOS");
		empresa.setRfc("PEPJ8001019Q8");
		empresa.setNombre("Juan Pérez Pérez");
		// The new company's id names its schema, which the tests query directly, and opens the
		// isolated call under which every record is written.
		int id = contexts.globalService().saveEmpresaWithFlag(empresa, true).getId();
		schema = "cofac_" + id;
		contexts.appContext().startIsolatedCall(id);
		service = contexts.recordService();
		consultas = contexts.spring.getBean(CatalogoDao.class);
		// the regime the company declares
		contexts.empresa().configuracionDao().setBoolean("__331__", true);
	}

	@AfterEach
	void close() throws Exception {
		// endIsolatedCall runs first, and the contexts are closed even if it throws.
		try {
			contexts.appContext().endIsolatedCall();
		} finally {
			contexts.close();
		}
	}

	static Date date(int year, int month, int day) {
		// Midnight of the day in the default zone, so March 31 and April 1 fall in their own
		// months.
		return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	/** The taxes of one payment as the tax panel of the capture screens writes them. */
	static String impuestos(String importe, String iva, String isrRetenido) {
		// The discount and the zero-rate and exempt bases are 0, and the general IVA base equals
		// the amount.
		return new JSONObject().put("imp", new BigDecimal(importe)).put("desc_imp", 0)
				.put("base_iva_gral", new BigDecimal(importe)).put("base_iva_cero", 0).put("base_iva_exento", 0)
				.put("IVA 16%", new BigDecimal(iva)).put("ISR RET 10%", new BigDecimal(isrRetenido)).toString();
	}

	int cobro(Date fecha, String acumulable, String importe, String iva) {
		CobroRealizadoDto dto = new CobroRealizadoDto();
		dto.setConcepto("Servicio de mantenimiento");
		dto.setFechaPago(fecha);
		dto.setFormaPago("03");
		dto.setAplicaPara(ACTIVIDAD);
		dto.setAcumulable(acumulable);
		// The collected amount includes its IVA: 10000 + 1600 = 11600.
		BigDecimal monto = new BigDecimal(importe).add(new BigDecimal(iva));
		dto.setMonto(monto);
		dto.setMontoMxn(monto);
		dto.setImpuestosMxn(impuestos(importe, iva, "0"));
		return service.insertCobro(dto);
	}

	int pago(Date fecha, String deducible, String importe, String iva, String isrRetenido) {
		// deletePago stores the payment, as the row count in the first test shows, and returns its
		// id.
		return service.deletePago(pagoDto(fecha, deducible, importe, iva, isrRetenido));
	}

	static PagoRealizadoDto pagoDto(Date fecha, String deducible, String importe, String iva, String isrRetenido) {
		PagoRealizadoDto dto = new PagoRealizadoDto();
		dto.setConcepto("Renta del local");
		dto.setFechaPago(fecha);
		dto.setFormaPago("03");
		dto.setAplicaPara(ACTIVIDAD);
		dto.setDeducible(deducible);
		dto.setMoneda("MXN");
		// Net of the ISR withheld: 5000 + 800 − 500 = 5300.
		BigDecimal monto = new BigDecimal(importe).add(new BigDecimal(iva)).subtract(new BigDecimal(isrRetenido));
		dto.setMonto(monto);
		dto.setMontoMxn(monto);
		dto.setImpuestosMxn(impuestos(importe, iva, isrRetenido));
		return dto;
	}

	static void assertAmount(String expected, BigDecimal actual) {
		// compareTo ignores scale, so "12000" equals 12000.00; the message is built only on
		// failure.
		assertEquals(0, new BigDecimal(expected).compareTo(actual), () -> expected + " <> " + actual);
	}

	@Test
	void sumsTheMonthForTheProvisionalIsrAndIva() {
		cobro(date(2024, 3, 5), "Acumulable", "10000", "1600");
		cobro(date(2024, 3, 31), "Acumulable", "2000", "320");
		cobro(date(2024, 4, 1), "Acumulable", "7000", "1120"); // next month
		cobro(date(2024, 3, 20), "No Aplica", "900", "144"); // not income
		// The id is kept so the correction below replaces this payment.
		int renta = pago(date(2024, 3, 10), "Deducible", "4000", "640", "400");
		pago(date(2024, 3, 12), "No Deducible", "1000", "160", "100");

		// the rent captured short and corrected ("### modificarPagoRealizado")
		PagoRealizadoDto correccion = pagoDto(date(2024, 3, 10), "Deducible", "5000", "800", "500");
		correccion.setId(renta);
		// cancelPago with the rent's id corrects it in place, so two rows remain, not three.
		service.cancelPago(correccion);
		assertEquals(2, contexts.db.jdbc().queryForObject("select count(*) from " + schema + ".pagorealizado", Integer.class));

		CalculoDirectoDto isr = consultas.calcularDirectoMes(YearMonth.of(2024, 3), true);
		// March income is 10000 + 2000 = 12000; the April collection and the "No Aplica" one are
		// left out, so two collections are listed.
		assertAmount("12000", isr.getIngresos());
		assertEquals(2, isr.getIngresosList().size());
		// Only the corrected deductible rent counts, 5000 with 800 of IVA; the non-deductible 1000
		// does not.
		assertAmount("5000", isr.getEgresos());
		assertAmount("800", isr.getIva16Pagado());
		// the ISR withheld from the landlord counts, deductible or not
		assertAmount("600", isr.getIsrQueRetuve());
		assertAmount("0", isr.getInversiones());

		CalculoDirectoIvaDto iva = consultas.calcularIva(YearMonth.of(2024, 3), true);
		// IVA collected: 1600 + 320 = 1920 on the 12000 at 16%.
		assertAmount("12000", iva.getIngresosTasa16());
		assertAmount("1920", iva.getIva16Cobrado());
		assertAmount("5000", iva.getEgresosTasa16());
		assertAmount("800", iva.getIva16Pagado());

		// The April 1 collection is counted in April only.
		assertAmount("7000", consultas.calcularDirectoMes(YearMonth.of(2024, 4), false).getIngresos());
	}

	@Test
	void anIssuedDiscountOnBusinessActivityReducesBusinessActivityInTheSimplifiedTrust() {
		contexts.empresa().configuracionDao().setBoolean("__336__", true);
		CobroRealizadoDto venta = new CobroRealizadoDto();
		venta.setConcepto("Venta de mercancía");
		venta.setFechaPago(date(2024, 3, 5));
		venta.setFormaPago("03");
		venta.setAplicaPara("Simplificado de Confianza");
		venta.setAcumulable("Actividad Empresarial");
		venta.setMonto(new BigDecimal("11600"));
		venta.setMontoMxn(new BigDecimal("11600"));
		venta.setImpuestosMxn(impuestos("10000", "1600", "0"));
		service.insertCobro(venta);
		PagoRealizadoDto descuento = pagoDto(date(2024, 3, 15), "Descuentos y Devoluciones S/Actividad Empresarial", "1000", "160", "0");
		descuento.setAplicaPara("Simplificado de Confianza");
		// Stored as a payment first, then its document type is changed directly in the schema.
		int id = service.deletePago(descuento);
		// the discount issued as an egreso CFDI ("### crearPagoRealizadoParaCfdiEmitido")
		contexts.db.jdbc().update("update " + schema + ".pagorealizado set tipodocumento = 'CfdiEmitido' where id = ?", id);

		CalculoSimplificadoDeConfianzaDirectoDto resico = consultas.calcularSimplificadoConfianza(YearMonth.of(2024, 3), false);
		// 10000 of business-activity income less the 1000 discount leaves 9000, and nothing goes
		// to professional services.
		assertAmount("9000", resico.getIngresosActividadEmpresarial());
		assertAmount("0", resico.getIngresosServiciosProfesionales());
	}

	@Test
	void theSimplifiedTrustReportShowsTheStoredChargeBeforeTheSubsidy() {
		// a month of the persona moral "Simplificado de Confianza" screen as it saves it
		JSONObject valores = new JSONObject().put("isrCausado", "20000").put("isrRetenidoAcum", "1000")
				.put("isrACargo", "19000").put("isrSubsidioEmpleoAcum", "4000").put("isrPorPagar", "15000");
		// The month's values are stored as JSON under the March name that CatalogConstants gives.
		service.saveEjercicioCodigo("P", "Simplificado de Confianza", 2024, CatalogConstants.monthNameByMonth(Month.MARCH), null, valores.toString());

		List<String> texts = ReportTemplatesTest.texts(contexts.empresa().reporteImpuestosDao().renderTaxIshReport(YearMonth.of(2024, 3)));
		// isrACargo is 20000 − 1000 = 19000, before the 4000 subsidy that leaves 15000; the report
		// must show 19,000 with its thousands separator.
		assertTrue(texts.stream().anyMatch(t -> t.contains("19,000")), texts::toString);
	}

	@Test
	void refusesPaymentsInAClosedMonthAndMonthsBefore2014() {
		// After these two calls, the assertions below expect March 2024 to be closed.
		service.listStatusEjercicio(2024, 1);
		service.findNombreEjercicio(2024, 3);
		IllegalArgumentException cerrado = assertThrows(IllegalArgumentException.class,
				() -> cobro(date(2024, 3, 5), "Acumulable", "10000", "1600"));
		assertTrue(cerrado.getMessage().startsWith("El mes ha sido cerrado: "), cerrado.getMessage());
		assertThrows(IllegalArgumentException.class, () -> pago(date(2024, 3, 10), "Deducible", "5000", "800", "0"));
		// A month before 2014 is refused by the calculation itself.
		assertThrows(IllegalArgumentException.class, () -> consultas.calcularDirectoMes(YearMonth.of(2013, 12), false));
		// The refused collection left no income in March.
		assertAmount("0", consultas.calcularDirectoMes(YearMonth.of(2024, 3), false).getIngresos());
	}
}
