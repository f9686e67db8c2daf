/*
 * Runs payroll, settlement, salary raises, savings-fund deliveries, loans and stamping through
 * RecordService against a freshly seeded company. open writes the 2024 global tables: four
 * fortnights, UMA, minimum wages, a five-bracket ISR tariff and four concepts. It also stores the
 * NOMINA and FINIQUITO scripts in the global configuration, then creates the company, opens an
 * isolated call for it and keeps its schema name for raw SQL checks. Each test hires through
 * contratar, which saves the employee plus an initial contract, then calls the service and checks
 * the returned amounts against rows read through JdbcTemplate.
 */
package com.belnovio.cofac.nomina.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovio.certs.CertificateUtils;
import com.belnovio.certs.CfdiXml;
import com.belnovio.certs.TestCsd;
import com.belnovio.cofac.dao.TestInvoicing;
import com.belnovio.cofac.dto.common.ArchivoDto;
import com.belnovio.cofac.dto.empresa.CertificadoEmisorDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.FoliosCfdiDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PrestamoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.RegistroFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.spring.main.TestDataContexts;
import com.belnovio.common.querier.FilterFactory;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Triple;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A fortnight's payroll as the payroll calculation screen runs it (RecordService
 * "### calcularNomina"): an employee hired and registered with the IMSS through the employee
 * screens, the period, UMA, minimum wage and ISR tariff of the global tables, and the payroll
 * formula of the configuration (here a small one: salary of the days paid, ISR by the tariff,
 * the employee's IMSS quota, net pay); the receipt and its concepts are stored.
 */
class PayrollServiceTest {

	/** The payroll formula, as Global » Periodos y Fórmulas de Nómina stores it. */
	static final String NOMINA = "def sueldo = round(multiply(sd($FechaTerminoPeriodo), $NumeroDiasPeriodo), 2)\n"
			+ "agregarPercepcion('P001', sueldo, $0)\n"
			+ "setCfdi('Antiguedad', newBg(23))\n"
			+ "def t = tarifaIsr($Periodicidad, sueldo, $0)\n"
			+ "def isr = round(sum(t.cuotaFija, amountOfPercent(del(sueldo, t.limiteInferior), t.porcentajeExcedente)), 2)\n"
			+ "agregarDeduccion('D002', isr)\n"
			+ "def imss = round(amountOfPercent(multiply(sbc($FechaTerminoPeriodo), $NumeroDiasPeriodo), newBg('2.775')), 2)\n"
			+ "agregarDeduccion('D001', imss)\n"
			+ "del(del(sueldo, isr), imss)";

	/** The settlement formula: the days not yet paid, the proportional Christmas bonus, and ISR. */
	static final String FINIQUITO = "def sueldo = round(multiply($SD, $DiasNominaPendientes), 2)\n"
			+ "agregarPercepcion('P001', $0, sueldo)\n"
			+ "def aguinaldo = round(multiply($SD, $DiasAguinaldo), 2)\n"
			+ "agregarPercepcion('P002', aguinaldo, $0)\n"
			+ "def t = tarifaIsr($Periodicidad, sueldo, $0)\n"
			+ "def isr = round(sum(t.cuotaFija, amountOfPercent(del(sueldo, t.limiteInferior), t.porcentajeExcedente)), 2)\n"
			+ "agregarDeduccion('D002', isr)\n"
			+ "del(sum(sueldo, aguinaldo), isr)";

	TestDataContexts contexts;
	RecordService service;
	String schema;

	@BeforeEach
	void open() {
		contexts = new TestDataContexts("tests3_nomina", 880_600);
		// The global tables are written straight through JdbcTemplate before the company exists.
		JdbcTemplate global = contexts.db.jdbc();
		// the global tables of 2024 (the catalog updates deliver them)
		String[][] periodos = { { "9", "2024-05-01", "2024-05-15", "4" }, { "10", "2024-05-16", "2024-05-31", "4" },
				{ "11", "2024-06-01", "2024-06-15", "5" }, { "12", "2024-06-16", "2024-06-30", "5" } };
		// Only 2024 periods 9 to 12 exist. Period 11 runs from 1 to 15 June, which is why the
		// tests pay on 15 June.
		for (String[] p : periodos) {
			global.update("insert into periodonomina (periodicidad, anio, periodo, inicio, termino, mes, messtring, bimestre)"
					+ " values ('Quincenal', 2024, ?, ?::date, ?::date, ?, '', 3)", Integer.valueOf(p[0]), p[1], p[2],
					Integer.valueOf(p[3]));
		}
		global.update("insert into uma (id, desde, hasta, diario, mensual, anual) values (2024, '2024-02-01', '2025-01-31', 108.57, 3300.53, 39606.36)");
		// Zone B, the zone contratar assigns, has a minimum of 248.93.
		global.update("insert into salariominimo (id, zona, anio, desde, hasta, salario) values (1, 'A', 2024, '2024-01-01',"
				+ " '2024-12-31', 248.93), (2, 'B', 2024, '2024-01-01', '2024-12-31', 248.93), (3, 'F', 2024, '2024-01-01',"
				+ " '2024-12-31', 374.89)");
		// Each row holds lower limit, upper limit, fixed quota and percentage on the excess. The
		// formulas compute cuotaFija + porcentajeExcedente% × (base − limiteInferior).
		String[][] isr = { { "0.01", "368.10", "0", "1.92" }, { "368.11", "3124.35", "7.05", "6.40" },
				{ "3124.36", "5490.75", "183.45", "10.88" }, { "5490.76", "6382.80", "441.00", "16.00" },
				{ "6382.81", "7641.90", "583.65", "17.92" } };
		for (int i = 0; i < isr.length; i++) {
			global.update("insert into isrretenciones (id, periodicidad, anio, limiteinferior, limitesuperior, cuotafija,"
					+ " porcentajeexcedente) values (?, 'Quincenal', 2024, ?::decimal, ?::decimal, ?::decimal, ?::decimal)",
					i + 1, isr[i][0], isr[i][1], isr[i][2], isr[i][3]);
		}
		// Each clave is what the formulas pass to agregarPercepcion and agregarDeduccion. The
		// description is reused as the SAT description.
		String[][] conceptos = { { "P001", "Sueldo", "Percepcion", "001" }, { "D001", "IMSS", "Deduccion", "001" },
				{ "D002", "ISR", "Deduccion", "002" }, { "P002", "Aguinaldo", "Percepcion", "002" } };
		for (int i = 0; i < conceptos.length; i++) {
			global.update("insert into conceptonomina (id, clave, descripcion, tipo, virtual, capturable, satclave,"
					+ " satdescripcion) values (?, ?, ?, ?, false, false, ?, ?)", i + 1, conceptos[i][0], conceptos[i][1],
					conceptos[i][2], conceptos[i][3], conceptos[i][1]);
		}
		// Both formulas and the asimilables entry must be stored before any calculateNomina or
		// calculateFiniquito call in the tests.
		contexts.global().globalConfiguracionDao().putString("nomina:", NOMINA);
		contexts.global().globalConfiguracionDao().putString("asimilables:", "$0");
		contexts.global().globalConfiguracionDao().putString("finiquito:", FINIQUITO);
		global.update("insert into subsidioempleo2024 (id, anio, desde, hasta, topemensual, porcientouma) values (1, 2024, '2024-05-01', '2024-12-31', 9081.00, 11.82)");
		contexts.global().globalConfiguracionDao().putString("__040__", "N");

		EmpresaDto empresa = new EmpresaDto();
		empresa.setAlias("NOMINAS");
		empresa.setRfc("EKU9003173C9");
		empresa.setNombre("Escuela Kemper Urgate");
		// The returned id names the schema cofac_<id>, which every raw query below prefixes to its
		// tables.
		int id = contexts.globalService().saveEmpresaWithFlag(empresa, true).getId();
		schema = "cofac_" + id;
		// The isolated call selects the company before recordService is fetched and before the
		// company configuration below is written.
		contexts.appContext().startIsolatedCall(id);
		service = contexts.recordService();
		// the risk premium of the employer registration
		contexts.empresa().configuracionDao().setJsonObject("__070__",
				new JSONObject().put("Y5410123101", new JSONObject().put("2024", new BigDecimal("0.54355")).put("clase_riesgo", "1")));
	}

	@AfterEach
	void close() throws Exception {
		// The finally block keeps the contexts closing even when ending the call throws.
		try {
			contexts.appContext().endIsolatedCall();
		} finally {
			contexts.close();
		}
	}

	/** An employee hired on the first of January with the given daily salary, registered with the IMSS. */
	int contratar(int numero, String salarioDiario) {
		PersonaDto persona = new PersonaDto();
		persona.setNombre("Ana López Ruiz " + numero);
		persona.setRfc("LORA800101" + (100 + numero));
		persona.setCurp("LORA800101MNLPZN0" + numero);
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
		// the employer regime as the employee screen and the import store it
		dto.setRegimenFiscalEmpresa("601/General de Ley Personas Morales");
		dto.setRegimenFiscal("02");
		dto.setTipoContrato("01");
		dto.setJornada("01");
		dto.setImss("1234567890" + numero);
		dto.setRegistroPatronal("Y5410123101");
		dto.setPeriodicidad("Quincenal");
		dto.setTablaVacaciones("Vigente en LFT");
		dto.setDiasAguinaldo(15);
		dto.setDiaDescanso("Domingo");
		dto.setZonaEconomica("B");
		dto.setCfdiSerie("<Usar Predeterminado>");
		dto.setSindicalizado(false);
		dto.setCalculoAnual(false);
		dto.setCalcularSubsidio(false);
		dto.setMinistroCulto(false);
		DomicilioFiscalDto domicilio = new DomicilioFiscalDto();
		domicilio.setCodigoPostal("64000");
		domicilio.setPais("México");
		domicilio.setPredeterminado(true);
		int id = service.saveEmpleadoNomina(dto, persona, new ArrayList<>(List.of(domicilio)));
		BigDecimal sd = new BigDecimal(salarioDiario);
		// The integrated salary is the daily salary × 1.0493, rounded half-up to cents: 500 gives
		// 524.65, and 425.52 gives 446.50. It is saved as both SDI and SBC, and the IMSS line of
		// NOMINA reads the SBC.
		BigDecimal sdi = sd.multiply(new BigDecimal("1.0493")).setScale(2, java.math.RoundingMode.HALF_UP);
		service.saveContratoNomina(id, LocalDate.of(2024, 1, 1), LocalDate.of(2024, 1, 1), 15, "Vigente en LFT", sd,
				new BigDecimal("1.0493"), sdi, sdi, "Fijo", "Quincenal", BigDecimal.ZERO, 0, BigDecimal.ZERO);
		return id;
	}

	static void assertAmount(String expected, BigDecimal actual) {
		// compareTo ignores scale, so 7500 and 7500.00 compare equal. The message is only built
		// when the check fails.
		assertEquals(0, new BigDecimal(expected).compareTo(actual), () -> expected + " <> " + actual);
	}

	@Test
	void calculatesAFortnightAndStoresTheReceipts() {
		contratar(1, "500");
		contratar(2, "425.52");
		// A null employee list calculates everyone in Alta, which is why two receipts come back.
		ResultadoCalculoNominaDto resultado = service.calculateNomina(2024, 11, "Quincenal", LocalDate.of(2024, 6, 15), false,
				false, null, true);
		// Keys join employee number and concept, e.g. 1P001. Collectors.toMap throws on a
		// duplicate key, so each employee must get exactly one row per concept. Exempt and taxed
		// parts are summed, so the check holds whichever side the formula used.
		Map<String, BigDecimal> conceptos = resultado.getRegistros().stream().collect(Collectors.toMap(
				r -> r.getEmpleadoNumero() + r.getConcepto(), r -> r.getImporteExento().add(r.getImporteGravado())));
		// 15 days of 500; ISR: 583.65 + 17.92% of (7500 - 6382.81); IMSS: 2.775% of 15 days of 524.65
		assertAmount("7500", conceptos.get("1P001"));
		assertAmount("783.85", conceptos.get("1D002"));
		assertAmount("218.39", conceptos.get("1D001"));
		// 6382.80 is the upper limit of the bracket starting at 5490.76: 441.00 + 16% of 892.04
		assertAmount("6382.80", conceptos.get("2P001"));
		// 441.00 + 142.73 = 583.73. The IMSS quota is 2.775% of 15 × 446.50 = 6697.50, which gives
		// 185.86.
		assertAmount("583.73", conceptos.get("2D002"));
		assertAmount("185.86", conceptos.get("2D001"));
		// The total is the net pay of both: 6497.76 (7500 − 783.85 − 218.39) plus 5613.21 (6382.80
		// − 583.73 − 185.86).
		assertAmount("12110.97", resultado.getCalculoDto().getTotal());
		assertEquals(2, resultado.getCfdis().size());
		assertEquals("N", resultado.getCfdis().get(0).getSerie());

		JdbcTemplate db = contexts.db.jdbc();
		assertEquals(1, db.queryForObject("select count(*) from " + schema + ".calculonomina", Integer.class));
		// Three concepts for each of two employees give six rows under a single calculation
		// header.
		assertEquals(6, db.queryForObject("select count(*) from " + schema + ".registronomina", Integer.class));
		// The receipt amount is the net pay of the first employee, i.e. the value NOMINA's last
		// line returns.
		assertAmount("6497.76", db.queryForObject("select n.importe from " + schema + ".cfdinomina n join " + schema
				+ ".empleadonomina e on e.id = n.empleado_id where e.numero = 1", BigDecimal.class));
		// the salary is taxed, as the formula hands it
		assertAmount("7500", db.queryForObject("select r.importegravado from " + schema + ".registronomina r join " + schema
				+ ".empleadonomina e on e.id = r.empleado_id where e.numero = 1 and r.concepto = 'P001'", BigDecimal.class));
	}

	@Test
	void settlesAnEmployeeAfterTheLastPayroll() {
		int empleado = contratar(1, "500");
		// The fortnight ending 15 June is paid first, so a settlement dated 20 June falls in
		// period 12 with five unpaid days.
		service.calculateNomina(2024, 11, "Quincenal", LocalDate.of(2024, 6, 15), false, false, null, true);
		JSONObject parametros = new JSONObject();
		for (String clave : List.of("DiaSietePendientes", "DescansoTrabajado", "DiasVacaciones", "DiasPrimaVacacional",
				"DiasHorasExtrasDobles", "HorasExtrasDobles", "CajaAhorro", "CajaAhorroIntereses", "CajaAhorroSaldo",
				"FondoAhorroEmpleado", "FondoAhorroPatron", "FondoAhorroIntereses", "FondoAhorroEmpleadoSaldo",
				"FondoAhorroEmpresaSaldo", "PremiosPuntualidad", "PremiosAsistencia", "BonoProductividad", "ValesDespensa",
				"ValesDespensaEfectivo", "OtrasPercepciones", "Infonavit", "Fonacot", "AnticipoSalarios", "OtrasDeducciones")) {
			parametros.put(clave, 0);
		}
		// Only the pending days and the 7.5 bonus days carry values that FINIQUITO reads. Every
		// other parameter listed above is zero.
		parametros.put("DiasNominaPendientes", 5).put("DiasNominaTotales", 5).put("DiasAguinaldo", new BigDecimal("7.5"))
				.put("IncluirPrestamosEmpresa", false).put("IncluirPrestamosFondo", false).put("IncluirPrestamosCaja", false);
		CalculoFiniquitoDto baja = new CalculoFiniquitoDto();
		baja.setEmpleadoId(empleado);
		baja.setFechaBaja(LocalDate.of(2024, 6, 20));
		baja.setFechaPago(LocalDate.of(2024, 6, 20));
		baja.setGenerarCfdi(true);
		baja.setAnio(2024);
		baja.setPeriodo(12);
		baja.setMotivo("Renuncia");
		baja.setSalarioDiario(new BigDecimal("500"));
		baja.setFactorIntegracion(new BigDecimal("1.0493"));
		baja.setSalarioDiarioIntegrado(new BigDecimal("524.65"));
		baja.setSalarioBaseCotizacion(new BigDecimal("524.65"));
		baja.setAntiguedad(new BigDecimal("0.47"));
		baja.setAntiguedadEnSemanas(24);
		baja.setParametros(parametros.toString());

		ResultadoCalculoFiniquitoDto resultado = service.calculateFiniquito(baja, true);
		// 5 days of 500, 7.5 days of Christmas bonus, ISR: 7.05 + 6.40% of (2500 - 368.11)
		Map<String, BigDecimal> conceptos = resultado.getRegistros().stream().collect(
				Collectors.toMap(RegistroFiniquitoDto::getConcepto, r -> r.getImporteExento().add(r.getImporteGravado())));
		assertAmount("2500", conceptos.get("P001"));
		assertAmount("3750", conceptos.get("P002"));
		// ISR is charged on the 2500 of salary alone: 7.05 + 6.40% of 2131.89 = 7.05 + 136.44 =
		// 143.49.
		assertAmount("143.49", conceptos.get("D002"));
		// Net: 2500 + 3750 − 143.49 = 6106.51.
		assertAmount("6106.51", resultado.getCalculoDto().getImporte());
		JdbcTemplate db = contexts.db.jdbc();
		assertEquals("Baja", db.queryForObject("select status from " + schema + ".empleadonomina", String.class));
		// The hire left an Alta salary event, and the settlement adds a Baja event after it.
		assertEquals(List.of("Alta", "Baja"), db.queryForList("select tipoevento from " + schema + ".eventosalario order by fecha",
				String.class));
		assertAmount("6106.51", db.queryForObject("select importe from " + schema + ".calculofiniquito", BigDecimal.class));
		// FINIQUITO passes the bonus as the first amount of P002, and it is stored as taxed.
		assertAmount("3750", db.queryForObject("select importegravado from " + schema + ".registrofiniquito where concepto = 'P002'",
				BigDecimal.class));

		// no second settlement, and no payroll for her afterwards
		IllegalArgumentException otraVez = assertThrows(IllegalArgumentException.class, () -> service.calculateFiniquito(baja, true));
		assertEquals("El status del empleado no es alta", otraVez.getMessage());
		IllegalArgumentException sinAlta = assertThrows(IllegalArgumentException.class,
				() -> service.calculateNomina(2024, 12, "Quincenal", LocalDate.of(2024, 6, 30), false, false, null, true));
		assertEquals("No existen empleados con estatus en 'Alta' para la periodicidad indicada", sinAlta.getMessage());
	}

	@Test
	void refusesABatchRaiseDatedBeforeAnEmployeesLaterChange() {
		int empleado = contratar(1, "500");
		// the vacation control of her first year, as the daily vacation run keeps it
		contexts.db.jdbc().update(("insert into S.vacaciones (id, empleado_id, version, anio, tabla, fechaaniversario,"
				+ " antiguedadaniversario, diasvacaciones, diastranscurridos, diasdevengados, diaspagados, prima, diasdevengadosprima,"
				+ " diaspagadosprima, completado) select nextval('S.cofac_sequence'), id,"
				+ " version, 2025, 'Vigente en LFT', '2025-01-01', 1, 12, 0, 0, 0, 25, 0, 0, false from S.empleadonomina").replace("S.", schema + "."));
		// her own raise to 550 from 1 June, then the raise of 5% for the staff from 20 May
		service.saveEventoSalario(empleado, LocalDate.of(2024, 6, 1), "Fijo", new BigDecimal("550"), new BigDecimal("550"),
				new BigDecimal("1.0493"), new BigDecimal("577.12"), new BigDecimal("577.12"), "Fijo", "Quincenal");
		// A 5% batch raise dated 20 May falls before the 1 June event, so it is refused with the
		// employee's name in the message.
		IllegalArgumentException antes = assertThrows(IllegalArgumentException.class, () -> service.saveEventosSalario(
				List.of(empleado), LocalDate.of(2024, 5, 20), "Porcentaje", new BigDecimal("5")));
		assertEquals("El nuevo cambio de salario aplica para una fecha anterior al último registrado para el empleado"
				+ " Ana López Ruiz 1", antes.getMessage());
		// The refused batch adds no event, so only the two earlier dates remain.
		assertEquals(List.of("2024-01-01", "2024-06-01"), contexts.db.jdbc().queryForList("select fecha::text from " + schema
				+ ".eventosalario order by fecha", String.class));
	}

	@Test
	void countsNoCancelledReceiptsForAFortnightJustCalculated() {
		contratar(1, "500");
		contratar(2, "425.52");
		service.calculateNomina(2024, 11, "Quincenal", LocalDate.of(2024, 6, 15), false, false, null, true);
		// the cancelled CFDI catalog (Consultas countCfdisCancelados): both receipts stand, none is cancelled
		assertEquals(0, contexts.empresa().calculoNominaDao().countPayrollRecords(List.of()));
		assertEquals(0, contexts.empresa().calculoNominaDao().countPayrollRecords(List.of(FilterFactory.eq("empl.numero", 1))));
	}

	@Test
	void cancelsOnlyTheDeliveryOfTheChosenEmployee() {
		int ana = contratar(1, "500");
		int otra = contratar(2, "600");
		// the savings fund delivered to both employees on the same day, then the first delivery cancelled
		LocalDate hoy = LocalDate.now();
		// One call records both deliveries with the same date and type. Map.of has no fixed order,
		// so the delivery to cancel is looked up by employee rather than by position.
		contexts.empresa().movimientoNominaDao().applyLoanInterest("Fondo", hoy, "Entrega anual",
				Map.of(ana, Triple.of(new BigDecimal("1200"), new BigDecimal("1200"), BigDecimal.ZERO),
						otra, Triple.of(new BigDecimal("900"), new BigDecimal("900"), BigDecimal.ZERO)));
		JdbcTemplate db = contexts.db.jdbc();
		int entrega = db.queryForObject("select id from " + schema + ".movimientonomina where tipo = 'Entrega' and empleado_id = ?",
				Integer.class, ana);
		// The movement is cancelled by id. Afterwards only the other employee's Entrega row is
		// left.
		contexts.empresa().movimientoNominaDao().cancelLoanMovement(entrega);
		assertEquals(List.of(otra), db.queryForList("select empleado_id from " + schema
				+ ".movimientonomina where tipo = 'Entrega'", Integer.class));
	}

	@Test
	void refusesCalculationsThatBreakTheRules() {
		IllegalArgumentException sinEmpleados = assertThrows(IllegalArgumentException.class,
				() -> service.calculateNomina(2024, 11, "Quincenal", LocalDate.of(2024, 6, 15), false, false, null, true));
		// With nobody hired yet, the run is refused with the no-Alta message.
		assertEquals("No existen empleados con estatus en 'Alta' para la periodicidad indicada", sinEmpleados.getMessage());
		// Neither 2013 nor period 13 has a row among the periods inserted by open, so both runs
		// are refused.
		assertThrows(IllegalArgumentException.class,
				() -> service.calculateNomina(2013, 11, "Quincenal", LocalDate.of(2013, 6, 15), false, false, null, true));
		assertThrows(IllegalArgumentException.class,
				() -> service.calculateNomina(2024, 13, "Quincenal", LocalDate.of(2024, 7, 15), false, false, null, true));

		// A daily 200 is below the zone B minimum of 248.93, so the full run fails.
		contratar(1, "200");
		IllegalArgumentException minimo = assertThrows(IllegalArgumentException.class,
				() -> service.calculateNomina(2024, 11, "Quincenal", LocalDate.of(2024, 6, 15), false, false, null, true));
		assertTrue(minimo.getMessage().contains("es menor al mínimo"), minimo.getMessage());

		contratar(2, "600");
		// Limiting the run to the list [2] lets it succeed despite the first employee's 200
		// salary. Repeating it for the same list is then refused.
		service.calculateNomina(2024, 11, "Quincenal", LocalDate.of(2024, 6, 15), false, false, List.of(2), true);
		IllegalArgumentException repetido = assertThrows(IllegalArgumentException.class, () -> service.calculateNomina(2024,
				11, "Quincenal", LocalDate.of(2024, 6, 15), false, false, List.of(2), true));
		assertEquals("El empleado '2' ya fue calculado", repetido.getMessage());
		// Period 11 is now stored with a 15 June pay date, so a full run dated 14 June is refused
		// for the mismatch.
		IllegalArgumentException otraFecha = assertThrows(IllegalArgumentException.class, () -> service.calculateNomina(
				2024, 11, "Quincenal", LocalDate.of(2024, 6, 14), false, false, null, true));
		assertTrue(otraFecha.getMessage().contains("fecha de pago es diferente"), otraFecha.getMessage());
	}

	@Test
	void lendsAtAnAnnualRate() {
		PrestamoNominaDto prestamo = new PrestamoNominaDto();
		prestamo.setEmpleadoId(contratar(1, "500"));
		prestamo.setTipo("Empresa");
		prestamo.setFolio("P-001");
		prestamo.setFechaInicio(LocalDate.of(2024, 6, 1));
		prestamo.setMonto(new BigDecimal("3000"));
		prestamo.setPeriodos(6);
		prestamo.setPeriodosAnio(24);
		// 12 % a year over 24 periods: 15 of interest in each of the 6 payments, as the loan dialog shows
		prestamo.setTasaInteres(new BigDecimal("12"));
		prestamo.setTipoDescuento("Fijo");
		prestamo.setTipoTasa("Anual");
		// Interest and total come from the caller: 3000 × 12% / 24 × 6 = 90, so the total is 3090.
		prestamo.setInteres(new BigDecimal("90"));
		prestamo.setTotal(new BigDecimal("3090"));
		prestamo.setComentarios("");
		prestamo.setAmortizacion("[]");
		int id = service.savePrestamoNomina(prestamo);
		assertEquals("Anual", contexts.db.jdbc().queryForObject("select tipotasa from " + schema + ".prestamonomina where id = ?",
				String.class, id));

		// A new folio leaves Mensual as the only difference from the saved loan, and that rate
		// type is rejected.
		prestamo.setFolio("P-002");
		prestamo.setTipoTasa("Mensual");
		IllegalArgumentException tasa = assertThrows(IllegalArgumentException.class, () -> service.savePrestamoNomina(prestamo));
		assertEquals("El tipo de tasa del interés es inválida", tasa.getMessage());
	}

	@Test
	void stampsTheFortnightReceipt() throws Exception {
		// the stamping stand-in, the place of issue, the CSD and the folios, as the settings pages store them
		CfdiXml.setBaseDir("data/global/xslt/");
		MonedaDto mxn = new MonedaDto();
		mxn.setCodigo("MXN");
		mxn.setEnteros("PESOS");
		mxn.setDecimales("M.N.");
		mxn.setNoDecimales(2);
		mxn.setAlias("");
		mxn.setVariacion(BigDecimal.ZERO);
		contexts.globalService().saveMoneda(mxn);
		// The postal-code row matches the 64000 used both as place of issue and as the employee's
		// address.
		contexts.db.jdbc().update("insert into codigopostalsat values ('64000', 'NLE', '039', '07', 1, 0, 0)");
		service.setConfiguracionTexto("__016__", "64000");
		service.setConfiguracionTexto("__014__", "Nuevo León");
		service.setConfiguracionBoolean("__830__", true);
		service.setConfiguracionObjeto("__002__", new JSONObject().put("1", "601/General de Ley Personas Morales"));
		ArchivoDto cer = new ArchivoDto(), key = new ArchivoDto();
		cer.setNombre(TestCsd.SERIE + ".cer");
		cer.setContenido(TestInvoicing.CSD.certificate.getEncoded());
		key.setNombre(TestCsd.SERIE + ".key");
		key.setContenido(TestInvoicing.CSD.keyFile);
		CertificadoEmisorDto certificado = new CertificadoEmisorDto();
		certificado.setSerie(CertificateUtils.toByteString(TestInvoicing.CSD.certificate.getSerialNumber()));
		certificado.setAsunto(TestInvoicing.CSD.certificate.getSubjectX500Principal().getName());
		certificado.setEmisor(TestInvoicing.CSD.certificate.getIssuerX500Principal().getName());
		certificado.setDesde(TestInvoicing.CSD.certificate.getNotBefore());
		certificado.setHasta(TestInvoicing.CSD.certificate.getNotAfter());
		certificado.setCertificadoSat("00000000000000000000");
		certificado.setClave(TestCsd.PASSWORD);
		// The certificate is saved together with its .cer and .key files, both named after the
		// test serial.
		service.saveCertificadoEmisor(certificado, cer, key);
		// Folios 1 to 99 of series N for the Nómina category give the receipt its series and
		// folio.
		FoliosCfdiDto folios = new FoliosCfdiDto();
		folios.setCategoria("Nómina");
		folios.setSerie("N");
		folios.setFolioInicial(1);
		folios.setFolioFinal(99);
		service.saveFoliosCfdi(folios);

		contratar(1, "500");
		service.calculateNomina(2024, 11, "Quincenal", LocalDate.of(2024, 6, 15), false, false, null, true);
		int cfdi = contexts.db.jdbc().queryForObject("select id from " + schema + ".cfdinomina", Integer.class);
		// The result of generarXmlCfdi carries the id of the stored XML, which archivoDao then
		// reads back as bytes.
		var timbrado = service.generarXmlCfdi(service.countNominaCfdis(cfdi, 0));
		String xml = new String(contexts.empresa().archivoDao().getArchivoData(timbrado.getXmlId()), StandardCharsets.UTF_8);
		// The pay date in the XML is the 15 June date passed to calculateNomina.
		assertTrue(xml.contains("FechaPago=\"2024-06-15\""), xml);
		// ISR alone is the tax withheld; the IMSS quota is another deduction
		assertTrue(xml.contains("TotalOtrasDeducciones=\"218.39\" TotalImpuestosRetenidos=\"783.85\""), xml);
	}
}
