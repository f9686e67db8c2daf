/*
 * Records journal entries (pólizas) through RecordService on a freshly created company and checks
 * the rows written, the refusals, and the trial balance built from them by the ReportService2
 * bean. The static helpers cuenta, poliza and movimiento build the DTOs that the other accounting
 * tests reuse, so their defaults, such as the grouping code taken from the account number, shape
 * those tests too. Setup saves a company, starts an isolated call on its id and creates 101,
 * 101-01 and 401; teardown ends the call before closing the contexts. count() reads the company's
 * own schema directly to see how many rows a save left.
 */
package com.belnovio.cofac.accounting.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.jasper.CuentaBalanzaComprobacion;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.report.ReportService2;
import com.belnovio.cofac.spring.main.TestDataContexts;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A journal entry (póliza) written as the pólizas screen writes it, through the company facade
 * (RecordService "### crearPoliza"), and read back in the trial balance of the accumulated balance
 * screen (ReportService2 "### obtenerBalanzaComprobacion").
 */
class PolizaManagerTest {

	TestDataContexts contexts;
	RecordService service;
	/**
	 * The company's schema name, built from the new company's id and used by count() and the
	 * direct queries.
	 */
	String schema;
	int caja;
	int cajaGeneral;
	int ventas;

	@BeforeEach
	void open() {
		contexts = new TestDataContexts("tests3_poliza", 880_300);
		EmpresaDto empresa = new EmpresaDto();
		empresa.setAlias("CONTA");
		empresa.setRfc("EKU9003173C9");
		empresa.setNombre("Escuela Kemper Urgate");
		// The same id names the schema and starts the isolated call, which begins before the
		// RecordService is fetched and before any account is saved.
		int id = contexts.globalService().saveEmpresaWithFlag(empresa, true).getId();
		schema = "cofac_" + id;
		contexts.appContext().startIsolatedCall(id);
		service = contexts.recordService();
		caja = service.saveCuentaContable(cuenta("101", "Caja", 1, "Deudora", "Activo", true, 0));
		cajaGeneral = service.saveCuentaContable(cuenta("101-01", "Caja general", 2, "Deudora", "Activo", false, caja));
		ventas = service.saveCuentaContable(cuenta("401", "Ventas", 1, "Acreedora", "Resultados", true, 0));
	}

	@AfterEach
	void close() throws Exception {
		// Ending the call comes first; the finally closes the contexts even when endIsolatedCall
		// throws.
		try {
			contexts.appContext().endIsolatedCall();
		} finally {
			contexts.close();
		}
	}

	/**
	 * Builds an account whose grouping code is the first three characters of its number, so 101-01
	 * gets 101 and 102-00-000 gets 102, and a number shorter than three characters makes substring
	 * throw. The grouping name repeats the account name, the registration date is now, and padre 0
	 * means no parent account.
	 */
	static CuentaContableDto cuenta(String numero, String nombre, int nivel, String naturaleza, String tipo, boolean mayor,
			int padre) {
		CuentaContableDto dto = new CuentaContableDto();
		dto.setCuenta(numero);
		dto.setNombre(nombre);
		dto.setNivel(nivel);
		dto.setNaturaleza(naturaleza);
		dto.setTipo(tipo);
		dto.setMayor(mayor);
		dto.setSubcuentaDeId(padre);
		dto.setRegistro(new Date());
		dto.setCodigoAgrupador(numero.substring(0, 3));
		dto.setCodigoAgrupadorNombre(nombre);
		return dto;
	}

	/**
	 * Builds a type 1 póliza dated at midnight in the system zone; periodo is the month counted
	 * from 1, so March is 3 here while the report calls take 2. Totals are kept as given, which
	 * lets callers pass unequal ones to reach the balance check.
	 */
	static PolizaDto poliza(int numero, LocalDate fecha, String cargo, String abono) {
		PolizaDto dto = new PolizaDto();
		dto.setEjercicio(fecha.getYear());
		dto.setPeriodo(fecha.getMonthValue());
		dto.setFecha(Date.from(fecha.atStartOfDay(ZoneId.systemDefault()).toInstant()));
		dto.setTipo(1);
		dto.setNumero(numero);
		dto.setConcepto("Venta de contado");
		dto.setTotalCargo(new BigDecimal(cargo));
		dto.setTotalAbono(new BigDecimal(abono));
		return dto;
	}

	static PolizaMovimientoDto movimiento(int numero, int cuentaId, String cargo, String abono) {
		PolizaMovimientoDto dto = new PolizaMovimientoDto();
		dto.setNumero(numero);
		dto.setCuentaContableId(cuentaId);
		dto.setCargo(new BigDecimal(cargo));
		dto.setAbono(new BigDecimal(abono));
		dto.setConcepto("Venta mostrador");
		dto.setReferencia("");
		return dto;
	}

	/**
	 * A sale of the given amount, charged to 101-01 and credited to 401, so the two lines always
	 * balance.
	 */
	List<PolizaMovimientoDto> venta(String importe) {
		return List.of(movimiento(1, cajaGeneral, importe, "0"), movimiento(2, ventas, "0", importe));
	}

	/**
	 * Counts the rows of a table in this company's schema; the table name is joined into the SQL
	 * exactly as passed.
	 */
	int count(String table) {
		return contexts.db.jdbc().queryForObject("select count(*) from " + schema + "." + table, Integer.class);
	}

	@Test
	void recordsABalancedEntryAndShowsItInTheTrialBalance() {
		int id = service.savePolizaMovimientos(poliza(1, LocalDate.of(2024, 3, 15), "1160", "1160"), venta("1160"));
		assertTrue(id > 0);
		// Two lines were saved, one row each.
		assertEquals(2, count("polizamovimiento"));
		// the line on 101-01 is linked to its account and to 101 above it
		assertEquals(3, count("polizamov_cuenta"));

		ReportService2 reports = contexts.spring.getBean(ReportService2.class);
		// March (month 2 counted from 0), accounts at every level, all accounts
		Map<String, Object> marzo = reports.getMapaTotales(2024, 2, 2, 1, 1, 1);
		// No warnings, and both totals equal the single entry; compareTo is used because it
		// ignores the scale that equals would compare.
		assertEquals(List.of(), marzo.get("avisos"));
		assertEquals(0, new BigDecimal("1160").compareTo((BigDecimal) marzo.get("totalCargos")));
		assertEquals(0, new BigDecimal("1160").compareTo((BigDecimal) marzo.get("totalAbonos")));
		Map<String, CuentaBalanzaComprobacion> cuentas = byCuenta(marzo);
		// 101 has no line of its own; its 1160 in charges comes from 101-01's line.
		assertEquals(0, new BigDecimal("1160").compareTo(cuentas.get("101").getCargos()));
		assertEquals(0, new BigDecimal("1160").compareTo(cuentas.get("101-01").getSaldoActual()));
		// 401 was credited, yet its balance is +1160: each balance is shown in the account's own
		// nature.
		assertEquals(0, new BigDecimal("1160").compareTo(cuentas.get("401").getSaldoActual()));

		// in April the entry is the opening balance, with no movements
		Map<String, CuentaBalanzaComprobacion> abril = byCuenta(reports.getMapaTotales(2024, 3, 3, 1, 1, 1));
		// April opens with March's closing balance of 1160 and has no charges of its own.
		assertEquals(0, new BigDecimal("1160").compareTo(abril.get("101").getSaldoInicial()));
		assertEquals(0, BigDecimal.ZERO.compareTo(abril.get("101").getCargos()));
	}

	@SuppressWarnings("unchecked")
	static Map<String, CuentaBalanzaComprobacion> byCuenta(Map<String, Object> balanza) {
		// Collectors.toMap throws on a repeated key, so each account number must appear only once
		// in movs.
		return ((List<CuentaBalanzaComprobacion>) balanza.get("movs")).stream()
				.collect(Collectors.toMap(CuentaBalanzaComprobacion::getCuenta, c -> c));
	}

	@Test
	void refusesEntriesThatBreakTheRules() {
		LocalDate marzo = LocalDate.of(2024, 3, 15);
		// The lines sum to 1160 on each side but the póliza states 1000 in credits, and that
		// mismatch is refused.
		IllegalArgumentException descuadrada = assertThrows(IllegalArgumentException.class,
				() -> service.savePolizaMovimientos(poliza(1, marzo, "1160", "1000"), venta("1160")));
		assertEquals("Las sumas deben ser iguales", descuadrada.getMessage());

		// a movement on 101, which has subaccounts
		RuntimeException padre = assertThrows(RuntimeException.class, () -> service.savePolizaMovimientos(
				poliza(1, marzo, "10", "10"), List.of(movimiento(1, caja, "10", "0"), movimiento(2, ventas, "0", "10"))));
		assertTrue(padre.getMessage().contains("no es afectable"), padre.getMessage());

		service.savePolizaMovimientos(poliza(1, marzo, "1160", "1160"), venta("1160"));
		// Póliza 1 of March already exists, so a second number 1 is refused whatever its amounts.
		RuntimeException repetida = assertThrows(RuntimeException.class,
				() -> service.savePolizaMovimientos(poliza(1, marzo, "50", "50"), venta("50")));
		assertEquals("La póliza ya existe con el número indicado", repetida.getMessage());

		// March closed: no entry in March, April still open
		service.listStatusEjercicio(2024, 1);
		// After these two calls March is closed, as the next refusal shows, while April still
		// takes an entry.
		service.findNombreEjercicio(2024, 3);
		IllegalArgumentException cerrado = assertThrows(IllegalArgumentException.class,
				() -> service.savePolizaMovimientos(poliza(2, marzo, "50", "50"), venta("50")));
		assertEquals("El mes ha sido cerrado", cerrado.getMessage());
		service.savePolizaMovimientos(poliza(2, LocalDate.of(2024, 4, 1), "50", "50"), venta("50"));

		// Only póliza 1 of March and póliza 2 of April were kept, 2 lines each; the refused saves
		// left no póliza or line rows.
		assertEquals(2, count("poliza"));
		assertEquals(4, count("polizamovimiento"));
		assertFalse(contexts.empresa().statusEjercicioDao().isPeriodClosed(2024, 4));
	}

	@Test
	void keepsTheContabilidadOfALineAddedWhenTheEntryIsEdited() {
		PolizaDto poliza = poliza(1, LocalDate.of(2024, 3, 15), "1160", "1160");
		// The saved id is set on the DTO so the update addresses the same póliza.
		poliza.setId(service.savePolizaMovimientos(poliza, venta("1160")));
		PolizaMovimientoDto nueva = movimiento(2, ventas, "0", "1160");
		nueva.setContabilidad("{}");
		List<PolizaMovimientoDto> lineas = contexts.empresa().polizaDao().findMovimientos(List.of(poliza.getId()));
		service.updatePolizaMovimientos(poliza, List.of(lineas.get(0), nueva));
		assertEquals("{}", contexts.db.jdbc().queryForObject(
				"select contabilidad from " + schema + ".polizamovimiento where numero = 2", String.class));
	}
}
