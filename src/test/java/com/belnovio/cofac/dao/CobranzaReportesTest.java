/*
 * Builds a fresh company through TestInvoicing, stamps deferred-payment invoices with emitida, and
 * checks two report calls of ReportService2 against worked totals. Each test gets a new company in
 * start and closes it in stop, so invoices, receivables and collections never carry over from one
 * test to the next. sumas flattens chart results into name-to-amount maps at scale 2 so they
 * compare with BigDecimal equals. Aging results are compared with compareTo, which ignores scale.
 * cobrar reads the receivable's current balance and movement count on each call, so its calls must
 * follow the order of the payments.
 */
package com.belnovio.cofac.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.support.AntiguedadSaldosDto;
import com.belnovio.cofac.dto.empresa.support.ResumenParaGraficaDto;
import com.belnovio.cofac.dto.empresa.support.ValorParaGraficaDto;
import com.belnovio.cofac.report.ReportService2;
import com.belnovio.cofac.util2.FilterBuilders;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The reports over stamped invoices, as their screens ask for them: Reportes > Graficar CFDI's
 * Emitidos ("### obtenerIngresosEgresosSumarizados") by client, by product and by the date the
 * invoice was fully paid, and Bancos > Antigüedad de Saldos de Clientes ("###
 * obtenerAntiguedadSaldos") before and after a collection.
 */
class CobranzaReportesTest {

	/**
	 * One day in milliseconds; the chart range is the first invoice's time plus or minus this.
	 */
	static final long DAY = 86_400_000L;

	TestInvoicing company;
	ReportService2 reports;

	@BeforeEach
	void start() {
		// A new company for every test; the schema name and the number are passed to TestInvoicing
		// as they stand.
		company = new TestInvoicing("t22_reportes", 940_000);
		// The service comes from the company's own Spring context, so the reports read this
		// company's data.
		reports = company.contexts.spring.getBean(ReportService2.class);
	}

	@AfterEach
	void stop() throws Exception {
		// Runs after every test, even when an assertion failed, so the company is always closed.
		company.close();
	}

	/** A deferred-payment invoice of one line, saved and stamped (which opens its receivable). */
	int emitida(String cantidad, String costo, String descripcion, Date fecha) {
		List<PartidaIngresoDto> partidas = List.of(TestInvoicing.partida(cantidad, costo, descripcion));
		// saveIngreso returns the new invoice id, and generarXmlCfdi stamps it; the receivable
		// exists only after stamping.
		int id = company.records.saveIngreso(company.factura(partidas, fecha), partidas, null);
		company.records.generarXmlCfdi(id);
		return id;
	}

	static Map<String, BigDecimal> sumas(ResumenParaGraficaDto resumen) {
		// setScale(2) without a rounding mode throws if a sum has more than two nonzero decimals,
		// and toMap throws if two values share a name.
		return resumen.getValoresUno().stream().collect(Collectors.toMap(ValorParaGraficaDto::getNombre, v -> v.getSuma().setScale(2)));
	}

	@Test
	void chartsSumTheValidInvoicesByClientProductAndPaymentDate() {
		Date fecha = new Date();
		// The invoices are one second apart because the same client at the same second is refused
		// when saved.
		int pagada = emitida("2", "500", "Colegiatura", fecha);
		emitida("1", "250", "Inscripción", new Date(fecha.getTime() + 1000));
		// The third invoice is stamped and then cancelled with the reason arguments as they stand,
		// so both charts must leave its 900 out.
		company.records.cancelIngresoMotivo(emitida("1", "900", "Colegiatura", new Date(fecha.getTime() + 2000)), "02", "", true);
		Date desde = new Date(fecha.getTime() - DAY), hasta = new Date(fecha.getTime() + DAY);

		// totals with IVA 16 and ISR 10 withheld: 1060 and 265; the cancelled one is left out
		assertEquals(Map.of("Universidad Robotica Española", new BigDecimal("1325.00")),
				sumas(reports.getResumenGrafica(false, true, 1, 10, desde, hasta, null, null)));
		// By product the sums are line amounts before taxes: Colegiatura is 2 × 500 = 1000 and
		// Inscripción is 250.
		assertEquals(Map.of("Colegiatura", new BigDecimal("1000.00"), "Inscripción", new BigDecimal("250.00")),
				sumas(reports.getResumenGrafica(false, true, 2, 10, desde, hasta, null, null)));

		// "Efectivamente pagados": only the invoice completed (fully paid) within the range
		company.contexts.db.jdbc().update("update cofac_" + company.empresaId + ".ingreso set fechacompletado = ? where id = ?", fecha, pagada);
		// Only the completed invoice counts: 1000 + 160 IVA − 100 ISR = 1060.
		assertEquals(Map.of("Universidad Robotica Española", new BigDecimal("1060.00")),
				sumas(reports.getResumenGrafica(true, true, 1, 10, desde, hasta, null, null)));
		// The range from hasta to a day later does not contain fecha, so the completed invoice
		// falls outside and nothing is charted.
		assertTrue(reports.getResumenGrafica(true, true, 2, 10, hasta, new Date(hasta.getTime() + DAY), null, null).getValoresUno().isEmpty());
	}

	/** A collection of part of the receivable's balance, as the receivables screen records it. */
	void cobrar(int ingresoId, String monto) {
		// The receivable is found by the invoice it was opened for.
		CuentaPorCobrarDto cuenta = company.contexts.empresa().cuentaPorCobrarDao().findOneCuentaPorCobrar(FilterBuilders.eq("e.ingreso_id", ingresoId));
		CobroRealizadoDto cobro = new CobroRealizadoDto();
		cobro.setClienteId(company.clienteId);
		cobro.setConcepto("Abono");
		cobro.setFechaPago(new Date());
		cobro.setFormaPago("03");
		cobro.setMonto(new BigDecimal(monto));
		CuentaPorCobrarMovimientoDto abono = new CuentaPorCobrarMovimientoDto();
		abono.setCuentaId(cuenta.getId());
		abono.setMoneda("MXN");
		// Each collection is the next partial payment after the movements already on the
		// receivable.
		abono.setParcialidad(cuenta.getMovimientos() + 1);
		abono.setSaldoAnterior(cuenta.getSaldo());
		abono.setImportePagado(cobro.getMonto());
		abono.setImportePagadoMxn(cobro.getMonto());
		// The remaining balance after this payment, for example 1060 − 600 = 460 on the first
		// call.
		abono.setSaldoInsoluto(cuenta.getSaldo().subtract(cobro.getMonto()));
		abono.setImpuestosJson(new JSONObject());
		company.records.saveCobro(cobro, List.of(abono));
	}

	@Test
	void agingShowsTheBalanceStillToCollect() {
		// 1000 plus 160 IVA less 100 ISR leaves a balance of 1060.
		int id = emitida("1", "1000", "Colegiatura", new Date());
		List<AntiguedadSaldosDto> antes = reports.getAntiguedadSaldos(1, false, "MXN");
		assertEquals(1, antes.size());
		assertEquals(0, new BigDecimal("1060").compareTo(antes.get(0).getSaldo()));
		// 30 days of credit: nothing is overdue yet
		assertEquals(0, new BigDecimal("1060").compareTo(antes.get(0).getNoVencido()));
		assertEquals(30, antes.get(0).getDiasCredito());

		cobrar(id, "600");
		// 1060 − 600 = 460 remains.
		assertEquals(0, new BigDecimal("460").compareTo(reports.getAntiguedadSaldos(1, false, "MXN").get(0).getSaldo()));
		cobrar(id, "460");
		// 460 − 460 = 0, and a receivable with nothing left drops out of the aging list.
		assertTrue(reports.getAntiguedadSaldos(1, false, "MXN").isEmpty());
	}
}
