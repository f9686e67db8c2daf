/*
 * Sets up a company with one bracket of the annual tariff and two payroll concepts, hires
 * employees through RecordService and writes their stamped receipts straight into the company
 * schema with SQL. It then runs the annual calculation and checks the calculoanualnomina rows that
 * the calculation leaves. Later steps act on a calculation's id: saveNominaMontos and
 * updateNominaMontos turn the result into a payroll incident, saveNominaImportes replaces the
 * totals by hand, and CatalogoDao lists the rows. Every test depends on open having started the
 * isolated call, since the service and the schema name both come from the company created there.
 */
package com.belnovio.cofac.nomina.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.spring.main.TestDataContexts;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The annual ISR adjustment as the annual calculation screen runs it (RecordService
 * "### realizarCalculoAnualNomina", then "### descontarACargoCalculoAnualNomina"): a year of
 * stamped payroll receipts set against the annual ISR tariff of the global tables.
 */
class AnnualPayrollCalculatorTest {

	/**
	 * Per-test contexts; schema is the company's schema name, used to qualify every direct SQL
	 * statement.
	 */
	TestDataContexts contexts;
	RecordService service;
	JdbcTemplate db;
	String schema;

	@BeforeEach
	void open() {
		contexts = new TestDataContexts("tests6_aa", 898_000);
		db = contexts.db.jdbc();
		// the bracket of the 2024 annual tariff (art. 152 LISR, Anexo 8 RMF 2024) that the bases fall in
		db.update("insert into isranual (id, anio, limiteinferior, limitesuperior, cuotafija, porcentajeexcedente)"
				+ " values (1, 2024, 155229.81, 185852.57, 14194.54, 17.92)");
		// Concept 207 carries an amount to deduct and OP001 a refund; the tests read these keys
		// back from incidencianomina.
		db.update("insert into conceptonomina (id, clave, descripcion, tipo, virtual, capturable, satclave, satdescripcion)"
				+ " values (1, '207', 'ISR Ajuste Anual', 'Deduccion', false, true, '002', 'ISR'),"
				+ " (2, 'OP001', 'Reintegro de ISR', 'Percepcion', false, true, 'OP001', 'Reintegro')");
		EmpresaDto empresa = new EmpresaDto();
		empresa.setAlias("ANUAL");
		empresa.setRfc("EKU9003173C9");
		empresa.setNombre("Escuela Kemper Urgate");
		int id = contexts.globalService().saveEmpresaWithFlag(empresa, true).getId();
		// The schema name is built here from the company id, so the SQL below reaches the same
		// schema the service writes to.
		schema = "cofac_" + id;
		contexts.appContext().startIsolatedCall(id);
		service = contexts.recordService();
	}

	@AfterEach
	void close() throws Exception {
		// The finally closes the contexts even if ending the call throws.
		try {
			contexts.appContext().endIsolatedCall();
		} finally {
			contexts.close();
		}
	}

	/** An employee hired on 1 January 2024, with or without the annual calculation; returns her persona id. */
	int contratar(int numero, boolean calculoAnual) {
		PersonaDto persona = new PersonaDto();
		persona.setNombre("Ana López Ruiz " + numero);
		// The number suffix keeps each employee's RFC distinct.
		persona.setRfc("LORA800101" + (100 + numero));
		persona.setEmpleado(true);
		EmpleadoNominaDto dto = new EmpleadoNominaDto();
		dto.setNombre("Ana");
		dto.setPaterno("López");
		dto.setMaterno("Ruiz");
		dto.setNumero(numero);
		dto.setSexo("Mujer");
		dto.setEstadoNacimiento("Nuevo León");
		dto.setFechaNacimiento(LocalDate.of(1980, 1, 1));
		dto.setFechaIngreso(LocalDate.of(2024, 1, 1));
		dto.setRegimenFiscalEmpresa("601");
		dto.setRegimenFiscal("02");
		dto.setRegistroPatronal("Y5410123101");
		dto.setPeriodicidad("Mensual");
		dto.setTablaVacaciones("Vigente en LFT");
		dto.setDiasAguinaldo(15);
		dto.setDiaDescanso("Domingo");
		dto.setCalculoAnual(calculoAnual);
		// saveEmpleadoNomina returns the employee id, not the persona id, hence the query below.
		int id = service.saveEmpleadoNomina(dto, persona, new ArrayList<>());
		// A fixed monthly contract starting on the hiring day; its 524.65 matches the salary
		// columns written on every receipt.
		service.saveContratoNomina(id, LocalDate.of(2024, 1, 1), LocalDate.of(2024, 1, 1), 15, "Vigente en LFT", new BigDecimal("500"),
				new BigDecimal("1.0493"), new BigDecimal("524.65"), new BigDecimal("524.65"), "Fijo", "Mensual",
				BigDecimal.ZERO, 0, BigDecimal.ZERO);
		return db.queryForObject("select persona_id from " + schema + ".empleadonomina where id = ?", Integer.class, id);
	}

	/** A stamped payroll receipt paid on the date, with one perception and the ISR withheld. */
	void recibo(String status, int personaId, LocalDate pago, String satClave, String gravado, String exento, String isr) {
		// One statement with chained CTEs: n inserts the payroll and returns its id, which the
		// receipt, the perception and the ISR deduction all take, so the four rows are linked
		// without reading ids back. Every S. prefix is replaced by the schema name first.
		// Parameters in order: payment date, first of that month, payment date again, persona,
		// status, the payment day's midnight as issue time, SAT key, taxed, exempt and ISR; the
		// folio is the payroll id as text.
		db.update("""
				with n as (insert into S.nomina (id, tipo, fechapago, fechainicialpago, fechafinalpago, diaspagados, antiguedad,
				  salariodiariointegrado, salariobasecotizacion, registropatronal)
				  values (nextval('S.cofac_sequence'), 'O', ?, ?, ?, 30, 1, 524.65, 524.65, 'Y5410123101') returning id),
				i as (insert into S.ingreso (id, modalidad, persona_id, categoria, status, fechaexpedicion, serie, folio, formapago,
				  tipocomprobante, metodopago, lugarexpedicion, motivodescuento, moneda, subtotal, total, totalletra, importado,
				  ignorar, nomina_id) select nextval('S.cofac_sequence'), 'CFDI 4.0', ?, 'Nómina', ?, ?, 'N', n.id::text, '99',
				  'nomina', 'PUE', '64000', '', 'MXN', 0, 0, '', false, false, n.id from n),
				p as (insert into S.percepcion select nextval('S.cofac_sequence'), n.id, 'P', 'P', ?, ?::decimal, ?::decimal from n)
				insert into S.deduccion select nextval('S.cofac_sequence'), n.id, 'D002', 'ISR', '002', 0, ?::decimal from n"""
				.replace("S.", schema + "."), pago, pago.withDayOfMonth(1), pago, personaId, status, pago.atStartOfDay(), satClave,
				gravado, exento, isr);
	}

	/** The twelve monthly receipts of 15,000 with the given ISR withheld each month. */
	void unAnio(int personaId, String isr) {
		// Each month pays on its last day through plusMonths then minusDays; twelve taxed receipts
		// of 15,000 make 180,000.
		for (int mes = 1; mes <= 12; mes++) {
			recibo("Vigente", personaId, LocalDate.of(2024, mes, 1).plusMonths(1).minusDays(1), "001", "15000", "0", isr);
		}
	}

	/** Asserts the amounts of the row, given as column, amount, column, amount... */
	static void assertAmounts(Map<String, Object> row, String... expected) {
		for (int i = 0; i < expected.length; i += 2) {
			// compareTo ignores scale, so 185000 matches a database value of 185000.00.
			BigDecimal actual = (BigDecimal) row.get(expected[i]);
			assertEquals(0, new BigDecimal(expected[i + 1]).compareTo(actual), expected[i] + ": " + actual);
		}
	}

	@Test
	void chargesTheIsrMissingFromTheYearsWithholdings() {
		int persona = contratar(1, true);
		unAnio(persona, "1500");
		// the Christmas bonus: 3,000 of it exempt
		recibo("Vigente", persona, LocalDate.of(2024, 12, 20), "002", "2000", "3000", "0");

		// Runs the calculation for the year, leaving one calculoanualnomina row per employee.
		service.setFiniquitoFecha(2024, null);

		// queryForMap requires exactly one row, which the single employee gives.
		Map<String, Object> calculo = db.queryForMap("select * from " + schema + ".calculoanualnomina");
		// base 185,000 - 3,000 = 182,000, in the bracket from 155,229.81: 14,194.54 + 17.92% of
		// 26,770.19 (4,797.22) = 18,991.76; withheld 12 x 1,500 = 18,000, so 991.76 to pay
		assertAmounts(calculo, "totalpercepciones", "185000", "percepcionesexentas", "3000", "basegravable", "182000",
				"isranual", "18991.76", "isrretenido", "18000", "isrcargo", "991.76", "isrfavor", "0");

		// deducted in the December payroll as concept 207
		service.saveNominaMontos((Integer) calculo.get("id"), Map.of(12, new BigDecimal("991.76")), true);
		// The map keys are months: month 12 with true yields one incident in period 12 and the
		// adjustment Descontar.
		assertEquals("Descontar", db.queryForObject("select ajuste from " + schema + ".calculoanualnomina", String.class));
		assertEquals("207 2024/12 991.76", db.queryForObject("select concepto || ' ' || anio || '/' || periodo || ' '"
				+ " || valor::numeric(16,2) from " + schema + ".incidencianomina", String.class));
	}

	@Test
	void refundsABalanceInFavourAndSkipsTheExcluded() {
		// This employee overpays: 1,700 withheld a month instead of the 1,500 of the first test.
		int ana = contratar(2, true);
		unAnio(ana, "1700");
		// a cancelled receipt does not count
		recibo("Cancelado", ana, LocalDate.of(2024, 6, 15), "001", "50000", "0", "9000");
		// Same year of receipts, but hired without the annual calculation.
		unAnio(contratar(3, false), "1500");

		service.setFiniquitoFecha(2024, null);

		// Rows are told apart by employee number through the join, since two employees are
		// calculated.
		String select = "select c.* from " + schema + ".calculoanualnomina c join " + schema
				+ ".empleadonomina e on e.id = c.empleado_id where e.numero = ?";
		Map<String, Object> favor = db.queryForMap(select, 2);
		// base 180,000: 14,194.54 + 17.92% of 24,770.19 (4,438.82) = 18,633.36; withheld 12 x 1,700
		// = 20,400, so 1,766.64 in her favour
		assertAmounts(favor, "basegravable", "180000", "isranual", "18633.36", "isrcargo", "0", "isrfavor", "1766.64");
		Map<String, Object> excluido = db.queryForMap(select, 3);
		assertEquals(false, excluido.get("calcular"));
		assertEquals("Se indicó no hacer el cálculo anual", excluido.get("motivo"));
		assertAmounts(excluido, "isranual", "0", "isrcargo", "0", "isrfavor", "0");

		// a balance in favour is refunded, never deducted
		int id = (Integer) favor.get("id");
		// saveNominaMontos refuses a deduction when the row has no ISR to charge.
		IllegalArgumentException cargo = assertThrows(IllegalArgumentException.class,
				() -> service.saveNominaMontos(id, Map.of(12, new BigDecimal("1766.64")), true));
		assertTrue(cargo.getMessage().startsWith("El empleado no tiene ISR a cargo"), cargo.getMessage());
		// updateNominaMontos is the refund path: adjustment Reintegrar and an OP001 incident.
		service.updateNominaMontos(id, Map.of(12, new BigDecimal("1766.64")), true);
		assertEquals("Reintegrar", db.queryForObject(select.replace("c.*", "c.ajuste"), String.class, 2));
		assertEquals("OP001", db.queryForObject("select concepto from " + schema + ".incidencianomina", String.class));

		// calculating again drops the adjustment and its incidents
		service.setFiniquitoFecha(2024, null);
		assertEquals(null, db.queryForObject(select.replace("c.*", "c.ajuste"), String.class, 2));
		assertEquals(0, db.queryForObject("select count(*) from " + schema + ".incidencianomina", Integer.class));
	}

	@Test
	void takesTheTotalsTypedByHand() {
		unAnio(contratar(4, true), "1500");
		service.setFiniquitoFecha(2024, null);
		// The calculated row's id is what the manual entry updates.
		int id = db.queryForObject("select id from " + schema + ".calculoanualnomina", Integer.class);

		// the Manual button: the same figures as chargesTheIsrMissingFromTheYearsWithholdings, typed
		BigDecimal cero = BigDecimal.ZERO;
		// Arguments: total perceptions 185,000, exempt 3,000, four zero amounts and ISR withheld
		// 18,000; the base, annual ISR and charge are recomputed from them.
		service.saveNominaImportes(id, new BigDecimal("185000"), new BigDecimal("3000"), cero, cero, cero, cero, new BigDecimal("18000"));
		assertAmounts(db.queryForMap("select * from " + schema + ".calculoanualnomina"), "basegravable", "182000",
				"isranual", "18991.76", "isrcargo", "991.76");
		IllegalArgumentException negativo = assertThrows(IllegalArgumentException.class, () -> service.saveNominaImportes(id,
				new BigDecimal("185000"), new BigDecimal("-1"), cero, cero, cero, cero, new BigDecimal("18000")));
		assertEquals("Las percepciones exentas no deben ser negativas", negativo.getMessage());
	}

	@Test
	void listsTheRowsOfTheEmployeeNumberOrNameFiltered() {
		unAnio(contratar(5, true), "1500");
		unAnio(contratar(6, true), "1500");
		service.setFiniquitoFecha(2024, null);

		// the screen's "No Empleado" filter, as its pages are counted and loaded
		CatalogoDao consultas = contexts.spring.getBean(CatalogoDao.class);
		// Filters name the query's aliases, empl for the employee and p for the persona.
		List<Filter> filtro = List.of(FilterFactory.eq("empl.numero", 6));
		assertEquals(1, consultas.countCalculosAnuales(filtro));
		// Two employees were calculated, so finding only number 6 shows the filter applied.
		assertEquals(6, consultas.findCalculosAnuales(filtro, null, -1, -1).get(0).getNumero());
		// and its "Empleado" filter
		assertEquals(1, consultas.countCalculosAnuales(List.of(FilterFactory.eq("p.nombre", "Ana López Ruiz 5"))));
	}
}
