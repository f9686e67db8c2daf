/*
 * Manages the yearly PTU identification rows in the identificacionptu table and turns them into a
 * PTU payroll calculation. identifyProfitSharing derives one row per employee from the year's
 * valid payrolls: days paid, salary perceptions minus selected deductions, the latest salary data
 * and, from 2021, PTU paid in earlier calculations. saveProfitSharing, updateProfitSharing,
 * deleteProfitSharing and clearProfitSharing let users adjust those rows. calculateProfitSharing
 * reads the rows marked recibe and builds receipts, concept records and metadata for a
 * calculonomina of year+1 with periodo 70, storing them only on request. The mutating methods
 * first assert that no such calculation exists, which freezes the rows once it is stored.
 */
package com.belnovio.cofac.nomina.persistence;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.PaymentCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.aux.catalog.PayrollConceptCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog;
import com.belnovio.cofac.concepto.ConceptoNominaService;
import com.belnovio.cofac.dao2.ConfiguracionDao;
import com.belnovio.cofac.payroll.ProfitSharingService;
import com.belnovio.cofac.config.PropertyStore;
import com.belnovio.cofac.mapper.nomina.IdentificacionPtuRowMapper;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.Aux.payroll.formulas.EntryConsumer;
import com.belnovio.cofac.nomina.calculo.CompensacionNomina;
import com.belnovio.cofac.nomina.calculo.ContextoNomina;
import com.belnovio.cofac.nomina.calculo.MetadatoCalculo;
import com.belnovio.cofac.nomina.calculo.ReciboNomina;
import com.belnovio.cofac.nomina.calculo.RegistroConcepto;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.NominaCatalogs;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoAnualNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EventoSalarioDto;
import com.belnovio.cofac.dto.empresa.nominas.IdentificacionPtuDto;
import com.belnovio.cofac.dto.empresa.nominas.MetadatoCalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.RegistroNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoNominaDto;
import com.belnovio.cofac.dto.global.UmaDto;
import com.belnovio.cofac.dto.global.fiscal.IsrRetencionesDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Our implementacion of the {@link ProfitSharingService} interface
 */
public class PtuIdentificacionService
        extends BaseQueryDao
        implements ProfitSharingService {
	
	/**
	 * Company-scoped data access: payroll calculations, employees and their salary events,
	 * configuration, concepts and annual calculations are all reached through it.
	 */
	@Autowired
	private EmpresaDataContext empresaContext;
	/**
	 * Global catalogs: ISR withholding tariffs, minimum wages, UMA values, and the global
	 * configuration and payroll concepts.
	 */
	@Autowired
	private GlobalDataContext globalContext;
	
	
	/**
	 * Builds and inserts identification rows for every employee with valid payrolls paid in the
	 * given calendar year, and returns them as DTOs. It runs three grouped queries (days,
	 * perceptions, deductions) and an optional history query. It then issues a salary lookup (plus
	 * a fallback query when there are no salary events), a sequence call and an insert per
	 * employee.
	 */
	@Override
	public List<IdentificacionPtuDto> identifyProfitSharing(int year) {
		// Years before 2010 are rejected outright.
		Assert.isTrue(year >= 2010, "El a\u00f1o debe ser mayor o igual que el 2010");
		// Identification is all-or-nothing per year: if any row already exists for the year the
		// call fails, so clearProfitSharing must run before identifying again.
		Assert.isTrue(count(CollectionUtils.toList(FilterFactory.eq("e.anio", year))) == 0, "Ya existe la identificaci\u00f3n de cada empleado para pago");
		// The PTU for a year is stored by calculateProfitSharing as a calculation with anio year+1
		// and periodo 70. Once that exists, the identification can no longer be produced.
		Assert.isTrue(this.empresaContext.calculoNominaDao().count(CollectionUtils
				.toList(FilterFactory.eq("e.anio", (year + 1)), FilterFactory.eq("e.periodo", 70))) == 0, "No se puede ejecutar la identificaci\u00f3n por que el c\u00e1lculo de PTU ya fu\u00e9 realizado");
		// Nominas por empleado
		LocalDate startDate = LocalDate.of(year, Month.JANUARY, 1);
		// Both bounds of the calendar year go to the between restriction, so payrolls paid on 31
		// December are included with the rest of the year.
		LocalDate endDate = LocalDate.of(year, Month.DECEMBER, 31);
		// Sums diaspagados per employee over payrolls paid in the year whose ingreso is 'Vigente'.
		// The employee is reached through ingreso.persona_id, so payrolls are matched to employees
		// by person.
		List<Integer[]> resultNominasPorEmpleado = queryList(Query
				.select(getDatabase().getConnection(), "nomina as e")
				.setProjection(Projections.createList().add(Projections.property("empl.id", "emplId"))
				                          .add(Projections.sum("e.diaspagados", "dias")))
				.leftJoin("ingreso as i", "i.nomina_id", "e.id")
				.leftJoin("empleadonomina as empl", "empl.persona_id", "i.persona_id")
				.add(Restrictions.bw("e.fechapago", startDate, endDate))
				.add(Restrictions.eq("i.status", "Vigente"))
				.addGroupBy("empl.id"), new EmpleadoDiasRowMapper(this));
		// Fails when the year has no valid payrolls, so nothing is inserted for an empty year.
		Assert.notEmpty(resultNominasPorEmpleado, "No existen  n\u00f3minas pagadas para el a\u00f1o: " + year);
		// Sumar los dias pagados para cada empleado
		Map<Integer, Integer> accumulator = new HashMap<>();
		// Distinct employee ids in first-seen order, used both for the employee lookup and for the
		// check that every id resolved to an employee.
		List<Integer> allEmpleadoIds = new ArrayList<>();
		// The query already groups by employee, but the loop still accumulates, so repeated ids
		// would add up: rows (7, 180) and (7, 200) give 380 days for employee 7.
		for (Integer[] row : resultNominasPorEmpleado) {
			Integer empleadoId = row[0];
			Integer dias = row[1];
			Integer day_acc = accumulator.get(empleadoId);
			// A missing entry starts from zero before this row's days are added.
			if (day_acc == null) {
				day_acc = new Integer(0);
			}
			accumulator.put(empleadoId, (day_acc + dias));
			// Keeps the IN filter and the size comparison below free of duplicate ids.
			if (!allEmpleadoIds.contains(empleadoId)) {
				allEmpleadoIds.add(empleadoId);
			}
		}
		// Obtenemos los numeros de identificaci\u00f3n para los empleados involucrados
		List<EmpleadoNominaDto> empleados = this.empresaContext.empleadoNominaDao().findPage(
				CollectionUtils.toList(FilterFactory.in("e.id", allEmpleadoIds)),
				CollectionUtils.toList(Order.asc("e.numero")), -1, -1);
		// Every accumulated id must resolve to an employee. If any id finds none, the sizes differ
		// and identification stops before anything is inserted.
		Assert.isTrue(empleados.size() == allEmpleadoIds.size(), "Diferentes empleados obtenidos");
		// Percepciones y deducciones por empleado
		List<String> whitePerceptionsSatClave = new ArrayList<>();
		whitePerceptionsSatClave.add(PerceptionTypeCatalog.salary.getName());
		// These deductions (disability discount, overpayment, absence) are subtracted from the
		// salary perceptions when salarios is derived.
		List<String> blackDeduccionSatClave = new ArrayList<>();
		blackDeduccionSatClave.add(PayrollConceptCatalog.DISABILITY_DISCOUNT.getName());
		blackDeduccionSatClave.add(PayrollConceptCatalog.OVERPAYMENT.getName());
		blackDeduccionSatClave.add(PayrollConceptCatalog.ABSENCE.getName());
		// One mapper instance serves both the perception and deduction queries, which share the
		// same (employee id, sum) row shape.
		EmpleadoSumaRowMapper rowMapper = new EmpleadoSumaRowMapper(this);
		// Per employee, sums taxed plus exempt amounts of the listed perceptions on valid payrolls
		// paid in the year.
		List<Object[]> resultPercepcionesPorEmpleado = queryList(Query
				.select(getDatabase().getConnection(), "percepcion as e")
				.setProjection(Projections.createList().add(Projections.property("empl.id", "emplId"))
				                          .add(Projections.sql("sum(e.importegravado + e.importeexento)", "suma")))
				.leftJoin("nomina as n", "n.id", "e.nomina_id")
				.leftJoin("ingreso as i", "i.nomina_id", "e.nomina_id")
				.leftJoin("empleadonomina as empl", "empl.persona_id", "i.persona_id")
				.add(Restrictions.bw("n.fechapago", startDate, endDate))
				.add(Restrictions.eq("i.status", "Vigente"))
				.add(Restrictions.in("e.satclave", whitePerceptionsSatClave))
				.addGroupBy("empl.id"), rowMapper);
		// Same shape as the perception query, over the listed deduction claves.
		List<Object[]> resultDeduccionesPorEmpleado = queryList(Query
				.select(getDatabase().getConnection(), "deduccion as e")
				.setProjection(Projections.createList().add(Projections.property("empl.id", "emplId"))
				                          .add(Projections.sql("sum(e.importegravado + e.importeexento)", "suma")))
				.leftJoin("nomina as n", "n.id", "e.nomina_id")
				.leftJoin("ingreso as i", "i.nomina_id", "e.nomina_id")
				.leftJoin("empleadonomina as empl", "empl.persona_id", "i.persona_id")
				.add(Restrictions.bw("n.fechapago", startDate, endDate))
				.add(Restrictions.eq("i.status", "Vigente"))
				.add(Restrictions.in("e.satclave", blackDeduccionSatClave))
				.addGroupBy("empl.id"), rowMapper);
		// Employees with no matching perceptions or deductions are simply absent from these maps.
		// The salarios step below wraps each lookup in safeBg for that reason.
		Map<Integer, BigDecimal> percepcionesPorEmpleado = new HashMap<>();
		for (Object[] resultItem : resultPercepcionesPorEmpleado) {
			percepcionesPorEmpleado.put((Integer) resultItem[0], (BigDecimal) resultItem[1]);
		}
		Map<Integer, BigDecimal> deduccionesPorEmpleado = new HashMap<>();
		for (Object[] resultItem : resultDeduccionesPorEmpleado) {
			deduccionesPorEmpleado.put((Integer) resultItem[0], (BigDecimal) resultItem[1]);
		}
		// Historial de PTU pagadas
		Map<Integer, Map<Integer, BigDecimal>> historialPtuPorEmpleado = Collections.emptyMap();
		// PTU history is gathered only for identification years from 2021 on. For earlier years
		// the five PTU fields stay null, which is what saveProfitSharing and updateProfitSharing
		// require for such years.
		if (year >= 2021) {
			// Looks up calculations with periodo 70 stored under anio year-2, year-1 and year.
			// Identifying 2022, for example, reads calculations with anio 2020, 2021 and 2022.
			List<CalculoNominaDto> calculos = this.empresaContext.calculoNominaDao().findPage(CollectionUtils
					.toList(FilterFactory.in("e.anio", new Integer[]{(year - 2), (year - 1), year}), FilterFactory.eq("e.periodo", 70)), null, -1, -1);
			// With no such calculations the history stays an empty map, and every employee gets
			// zeros below.
			if (calculos.size() > 0) {
				// Per employee and calculation year, sums exempt and taxed amounts of non-virtual
				// perception records with the PTU SAT clave. Each result row becomes a triple
				// (employee id, year, exempt + taxed).
				List<Triple<Integer, Integer, BigDecimal>> occurrences = queryList(Query.select(getDatabase().getConnection(), "registronomina as e")
						.setProjection(Projections.createList()
								.add(Projections.property("e.empleado_id"))
								.add(Projections.property("cal.anio"))
								.add(Projections.sum("e.importeexento"))
								.add(Projections.sum("e.importegravado"))
						)
						.add(Restrictions.in("e.calculo_id", calculos.stream().map(item -> item.getId()).collect(Collectors.toList())))
						.add(Restrictions.eq("e.conceptotipo", "Percepcion"))
						.add(Restrictions.eq("e.conceptovirtual", false))
						.add(Restrictions.eq("e.conceptosatclave", PerceptionTypeCatalog.profitSharing.getName()))
						.leftJoin("calculonomina as cal", "cal.id", "e.calculo_id")
						.addGroupBy("e.empleado_id")
						.addGroupBy("cal.anio")
						, (rs, rowNum) -> Triple.of(rs.getInt(1), rs.getInt(2), CfdiReportUtils.sumAmounts(rs.getBigDecimal(3), rs.getBigDecimal(4))));
				// Regroups the triples as employee id -> (year -> amount). Each (employee, year)
				// pair appears once because the query groups by both, so toMap sees no duplicate
				// key.
				historialPtuPorEmpleado = occurrences
						.stream()
						.collect(Collectors.groupingBy(Triple::getLeft, Collectors.toMap(Triple::getMiddle, Triple::getRight)));
			}
		}
		// The schema name is stored as creador on every inserted row.
		String user = getSchemaName();
		List<IdentificacionPtuDto> inserted = new ArrayList<>();
		for (EmpleadoNominaDto empleado : empleados) {
			// The employees were loaded from the accumulator's keys, so the lookup finds a value
			// for each of them.
			Integer dias = accumulator.get(empleado.getId());
			// Days are capped at 365: 380 accumulated days are stored as 365.
			if (dias.intValue() > 365) {
				dias = new Integer(365);
			}
			// salarios is salary perceptions minus the listed deductions, e.g. 120000 - 4500 =
			// 115500. A side with no rows counts as zero.
			BigDecimal salarios = NumericUtils.bgDel(NumericUtils.safeBg(percepcionesPorEmpleado.get(empleado.getId())), NumericUtils.safeBg(deduccionesPorEmpleado.get(empleado.getId())));
			// Datos de salario
			BigDecimal sd = NumericUtils.ZERO;
			BigDecimal sdi = NumericUtils.ZERO;
			BigDecimal sm = NumericUtils.ZERO;
			// The PTU history and cap fields start null and are filled only for years from 2021.
			BigDecimal ptu1 = null;
			BigDecimal ptu2 = null;
			BigDecimal ptu3 = null;
			BigDecimal ptu4 = null;
			BigDecimal ptu5 = null;
			// Fetches the employee's latest salary event: ordered by fecha descending, one row per
			// page.
			List<EventoSalarioDto> allSalarios = this.empresaContext.empleadoNominaDao().searchSalaryEvents(
					CollectionUtils.toList(FilterFactory.eq("e.empleado_id", empleado.getId())),
					CollectionUtils.toList(Order.desc("e.fecha")), 1, 0);
			if (allSalarios.size() > 0) {
				sd = allSalarios.get(0).getSalarioDiario();
				sdi = allSalarios.get(0).getSalarioDiarioIntegrado();
				// Monthly salary is the daily salary times 30.4, e.g. 500 * 30.4 = 15200.
				sm = NumericUtils.bgMuliply(allSalarios.get(0).getSalarioDiario(), NumericUtils.newBg(30.4));
			} else {
				// Without salary events, only sdi is taken, from the latest valid payroll paid in
				// the year for the employee's person. sd and sm stay zero, so ptu5 is zero too.
				// calculateProfitSharing then rejects the row while it is marked recibe, until
				// salarioMensual is edited to a positive value.
				sdi = queryBigDecimal(Query.select(getDatabase().getConnection(), "nomina as e")
						.setProjection(Projections.property("e.salariodiariointegrado", "valor"))
						.leftJoin("ingreso as i", "i.nomina_id", "e.id")
						.add(Restrictions.bw("e.fechapago", startDate, endDate))
						.add(Restrictions.eq("i.status", "Vigente"))
						.add(Restrictions.eq("i.persona_id", empleado.getPersonaId()))
						.sortDesc("e.fechapago")
						.setPageSize(1)
				);
			}
			// Historial de PTU pagadas controlado por años
			if (year >= 2021) {
				// An employee without PTU history gets an empty map, so the three paid amounts and
				// ptu4 come out as zero.
				Map<Integer, BigDecimal> empleadoHistorialPtuPagada = historialPtuPorEmpleado.getOrDefault(empleado.getId(), Collections.emptyMap());
				// ptu1 comes from the calculation with anio equal to year, ptu2 from year-1 and
				// ptu3 from year-2. Any year absent from the history counts as zero.
				ptu1 = empleadoHistorialPtuPagada.getOrDefault(year, NumericUtils.ZERO);
				ptu2 = empleadoHistorialPtuPagada.getOrDefault((year - 1), NumericUtils.ZERO);
				ptu3 = empleadoHistorialPtuPagada.getOrDefault((year - 2), NumericUtils.ZERO);
				// Average cap: the sum of the three years divided by the number of years present
				// in the history, not by three. With 10000 for year and 6000 for year-1 only,
				// (10000 + 6000 + 0) / 2 = 8000.00.
				ptu4 = empleadoHistorialPtuPagada.size() == 0 ? NumericUtils.ZERO : CfdiReportUtils.round2(NumericUtils.bgDivide(CfdiReportUtils.sumAmounts(ptu1, ptu2, ptu3), empleadoHistorialPtuPagada.size()));
				// Three-month cap: sm times 3, rounded to two decimals, e.g. 15200 * 3 = 45600.00.
				ptu5 = CfdiReportUtils.round2(NumericUtils.bgMuliply(sm, 3));
			}
			// Each row takes its id from cofac_sequence before the insert, and the same id is
			// returned in the DTO.
			int resultId = queryInt(Query.fromSequence(getDatabase().getConnection(), "cofac_sequence"));
			// dias and salarios are written both as the editable values and as
			// diasoriginal/salariosoriginal, which updateProfitSharing never touches. recibe is
			// true from 60 days on, so 59 days gives false.
			this.executeUpdate2(Query.insert(getDatabase().getConnection(), "identificacionptu")
					.addValue("id", resultId)
					.addValue("creacion", LocalDateTime.now())
					.addValue("creador", user)
					.addValue("anio", year)
					.addValue("empleado_id", empleado.getId())
					.addValue("dias", dias)
					.addValue("salarios", salarios)
					.addValue("diasoriginal", dias)
					.addValue("salariosoriginal", salarios)
					.addValue("recibe", (dias >= 60))
					.addValue("comentarios", "")
					.addValue("ultimosd", sd)
					.addValue("ultimosdi", sdi)
					.addValue("salariomensual", sm)
					.addValue("ptupagadaultimoanio", ptu1)
					.addValue("ptupagadapenultimoanio", ptu2)
					.addValue("ptupagadaantepenultimoanio", ptu3)
					.addValue("topeptupromedioanual", ptu4)
					.addValue("topeptutresmeses", ptu5));
			// The returned DTO repeats the inserted values and adds the employee number, name and
			// periodicity, so callers need not reload the rows.
			IdentificacionPtuDto cust = new IdentificacionPtuDto();
			cust.setId(resultId);
			cust.setCreacion(LocalDateTime.now());
			cust.setCreador(user);
			cust.setAnio(year);
			cust.setEmpleadoId(empleado.getId());
			cust.setEmpleadoNumero(empleado.getNumero());
			cust.setEmpleado(empleado.getPersonaNombre());
			cust.setEmpleadoPeriodicidad(empleado.getPeriodicidad());
			cust.setDias(dias);
			cust.setSalarios(salarios);
			cust.setDiasOriginal(dias);
			cust.setSalariosOriginal(salarios);
			cust.setRecibe(dias >= 60);
			cust.setComentarios("");
			cust.setUltimoSd(sd);
			cust.setUltimoSdi(sdi);
			cust.setSalarioMensual(sm);
			cust.setPtuPagadaUltimoAnio(ptu1);
			cust.setPtuPagadaPenultimoAnio(ptu2);
			cust.setPtuPagadaAntepenultimoAnio(ptu3);
			cust.setTopePtuPromedioAnual(ptu4);
			cust.setTopePtuTresMeses(ptu5);
			inserted.add(cust);
		}
		// Rows come back in the order of empleados, that is, ascending employee number.
		return inserted;
	}
	
	
	/**
	 * Deletes every identification row of the year. This is allowed only for years from 2014 and
	 * only while no PTU calculation for year+1 exists; it does not require that any row be
	 * present.
	 */
	@Override
	public void clearProfitSharing(int year) {
		// Validaciones
		Assert.isTrue(year >= 2014, "El a\u00f1o debe ser igual o mayor al 2014");
		Assert.isTrue(this.empresaContext.calculoNominaDao().count(CollectionUtils
				.toList(FilterFactory.eq("e.anio", (year + 1)), FilterFactory.eq("e.periodo", 70))) == 0, "No se puede eliminar la identificaci\u00f3n por que el c\u00e1lculo de PTU ya fu\u00e9 realizado");
		// Removal goes by anio alone, so rows added through saveProfitSharing are deleted as well.
		this.executeUpdate2(Query.delete(getDatabase().getConnection(), "identificacionptu").add(Restrictions.eq("anio", year)));
	}
	
	
	/**
	 * Inserts one manually entered identification row after validating the DTO, and returns the
	 * new id. dias, salarios and salarioMensual must be positive, while sd and sdi may be zero.
	 */
	@Override
	public int saveProfitSharing(IdentificacionPtuDto dto) {
		Assert.notNull(dto, "El dto es inv\u00e1lido");
		// A non-zero id marks an existing row; those go through updateProfitSharing instead.
		Assert.isTrue(dto.getId() == 0, "El id es diferente de cero");
		Assert.isTrue(dto.getAnio() >= 2014, "El a\u00f1o debe ser igual o mayor al 2014");
		Assert.isTrue(dto.getEmpleadoId() > 0, "El id del empleado es cero");
		Assert.isTrue(dto.getDias() > 0, "Los d\u00edas deben ser mayor que cero");
		Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getSalarios())), "El salario devengado debe ser mayor que cero");
		Assert.isTrue(NumericUtils.gteZero(NumericUtils.safeBg(dto.getUltimoSd())), "El salario diario debe ser igual o mayor que cero");
		Assert.isTrue(NumericUtils.gteZero(NumericUtils.safeBg(dto.getUltimoSdi())), "El salario diario integrado debe ser igual mayor que cero");
		Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getSalarioMensual())), "El salario mensual promedio debe ser mayor que cero");
		// The identification year selects the rule. Before 2021, all five PTU history and cap
		// fields must be null. From 2021 they must all be present and non-negative, with the
		// three-month cap strictly positive.
		if (dto.getAnio() < 2021) {
			Assert.isNull(dto.getPtuPagadaUltimoAnio(), "El ptu pagada del ultimo a\u00f1o no debe existir");
			Assert.isNull(dto.getPtuPagadaPenultimoAnio(), "El ptu pagada del penultimo a\u00f1o no debe existir");
			Assert.isNull(dto.getPtuPagadaAntepenultimoAnio(), "El ptu pagada del antepenultimo a\u00f1o no debe existir");
			Assert.isNull(dto.getTopePtuPromedioAnual(), "El tope de ptu de los ultimos 3 a\u00f1os no debe existir");
			Assert.isNull(dto.getTopePtuTresMeses(), "El tope de ptu de 3 meses de sueldo no debe existir");
		} else {
			Assert.isTrue(dto.getPtuPagadaUltimoAnio() != null && NumericUtils.gteZero(dto.getPtuPagadaUltimoAnio()), "El ptu pagada del ultimo a\u00f1o debe ser igual o mayor que cero");
			Assert.isTrue(dto.getPtuPagadaPenultimoAnio() != null && NumericUtils.gteZero(dto.getPtuPagadaPenultimoAnio()), "El ptu pagada del penultimo a\u00f1o debe ser igual o mayor que cero");
			Assert.isTrue(dto.getPtuPagadaAntepenultimoAnio() != null && NumericUtils.gteZero(dto.getPtuPagadaAntepenultimoAnio()), "El ptu pagada del antepenultimo a\u00f1o debe ser igual o mayor que cero");
			Assert.isTrue(dto.getTopePtuPromedioAnual() != null && NumericUtils.gteZero(dto.getTopePtuPromedioAnual()), "El tope de ptu de los ultimos 3 a\u00f1os debe ser igual o mayor que cero");
			Assert.isTrue(dto.getTopePtuTresMeses() != null && NumericUtils.gtZero(dto.getTopePtuTresMeses()), "El tope de ptu de los 3 meses de sueldo debe ser mayor que cero");
		}
		// The employee must exist, and only one row per employee and year is allowed; a second one
		// has to be entered as an update.
		EmpleadoNominaDto empleado = this.empresaContext.empleadoNominaDao().findOne(CollectionUtils.toList(FilterFactory.eq("e.id", dto.getEmpleadoId())));
		Assert.notNull(empleado, "El empleado no existe con el id proporcionado");
		Assert.isTrue(this.count(CollectionUtils.toList(FilterFactory.eq("e.anio", dto.getAnio()), FilterFactory.eq("e.empleado_id", empleado.getId()))) == 0, "El empleado ya fue identificado, debe modificar su informaci\u00f3n en lugar de agregarlo");
		// Rejected once that year's PTU calculation (anio+1, periodo 70) has been stored.
		Assert.isTrue(this.empresaContext.calculoNominaDao().count(CollectionUtils
				.toList(FilterFactory.eq("e.anio", (dto.getAnio() + 1)), FilterFactory.eq("e.periodo", 70))) == 0, "No se puede agregar un nuevo empleado por que el c\u00e1lculo de PTU ya fu\u00e9 realizado");
		// creacion is stored here as a java.util.Date, whereas identifyProfitSharing writes a
		// LocalDateTime.
		Date now = new Date();
		String user = getSchemaName();
		int resultId = queryInt(Query.fromSequence(getDatabase().getConnection(), "cofac_sequence"));
		// As in identification, diasoriginal and salariosoriginal start equal to the entered
		// values and recibe is derived from dias >= 60. comentarios is trimmed, with null becoming
		// an empty string.
		this.executeUpdate2(Query.insert(getDatabase().getConnection(), "identificacionptu")
				.addValue("id", resultId)
				.addValue("creacion", now)
				.addValue("creador", user)
				.addValue("anio", dto.getAnio())
				.addValue("empleado_id", empleado.getId())
				.addValue("dias", dto.getDias())
				.addValue("salarios", dto.getSalarios())
				.addValue("diasoriginal", dto.getDias())
				.addValue("salariosoriginal", dto.getSalarios())
				.addValue("recibe", (dto.getDias() >= 60))
				.addValue("comentarios", StringUtils.trimToEmpty(dto.getComentarios()))
				.addValue("ultimosd", dto.getUltimoSd())
				.addValue("ultimosdi", dto.getUltimoSdi())
				.addValue("salariomensual", dto.getSalarioMensual())
				.addValue("ptupagadaultimoanio", dto.getPtuPagadaUltimoAnio())
				.addValue("ptupagadapenultimoanio", dto.getPtuPagadaPenultimoAnio())
				.addValue("ptupagadaantepenultimoanio", dto.getPtuPagadaAntepenultimoAnio())
				.addValue("topeptupromedioanual", dto.getTopePtuPromedioAnual())
				.addValue("topeptutresmeses", dto.getTopePtuTresMeses()));
		// Returns the sequence id used for the insert.
		return resultId;
	}

	
	/**
	 * Writes only the columns whose values differ from the stored row with the same id. anio,
	 * empleado_id, creacion, diasoriginal and salariosoriginal are never updated.
	 */
	@Override
	public void updateProfitSharing(IdentificacionPtuDto dto) {
		Assert.notNull(dto, "El dto es inv\u00e1lido");
		Assert.isTrue(dto.getId() > 0, "El id es diferente cero");
		Assert.isTrue(dto.getDias() > 0, "Los d\u00edas deben ser mayor que cero");
		Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getSalarios())), "El salario devengado debe ser mayor que cero");
		// Comments are trimmed before the comparison below, so surrounding spaces alone do not
		// count as a change: stored 'ok' and incoming ' ok ' compare equal.
		dto.setComentarios(StringUtils.trimToEmpty(dto.getComentarios()));
		Assert.isTrue(NumericUtils.gteZero(NumericUtils.safeBg(dto.getUltimoSd())), "El salario diario debe ser igual o mayor que cero");
		Assert.isTrue(NumericUtils.gteZero(NumericUtils.safeBg(dto.getUltimoSdi())), "El salario diario integrado debe ser igual mayor que cero");
		Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getSalarioMensual())), "El salario mensual promedio debe ser mayor que cero");
		// The stored row supplies the values to compare against, and its year decides which PTU
		// field rule applies.
		IdentificacionPtuDto current = findOne(CollectionUtils.toList(FilterFactory.eq("e.id", dto.getId())));
		Assert.notNull(current, "El dto no existe con el id proporcionado");
		// The lock check uses the year carried by the DTO.
		Assert.isTrue(this.empresaContext.calculoNominaDao().count(CollectionUtils
				.toList(FilterFactory.eq("e.anio", (dto.getAnio() + 1)), FilterFactory.eq("e.periodo", 70))) == 0, "No se puede modificar el empleado por que el c\u00e1lculo de PTU ya fu\u00e9 realizado");
		// Same year rule as saveProfitSharing, keyed on the stored year.
		if (current.getAnio() < 2021) {
			Assert.isNull(dto.getPtuPagadaUltimoAnio(), "El ptu pagada del ultimo a\u00f1o no debe existir");
			Assert.isNull(dto.getPtuPagadaPenultimoAnio(), "El ptu pagada del penultimo a\u00f1o no debe existir");
			Assert.isNull(dto.getPtuPagadaAntepenultimoAnio(), "El ptu pagada del antepenultimo a\u00f1o no debe existir");
			Assert.isNull(dto.getTopePtuPromedioAnual(), "El tope de ptu de los ultimos 3 a\u00f1os no debe existir");
			Assert.isNull(dto.getTopePtuTresMeses(), "El tope de ptu de 3 meses de sueldo no debe existir");
		} else {
			Assert.isTrue(dto.getPtuPagadaUltimoAnio() != null && NumericUtils.gteZero(dto.getPtuPagadaUltimoAnio()), "El ptu pagada del ultimo a\u00f1o debe ser igual o mayor que cero");
			Assert.isTrue(dto.getPtuPagadaPenultimoAnio() != null && NumericUtils.gteZero(dto.getPtuPagadaPenultimoAnio()), "El ptu pagada del penultimo a\u00f1o debe ser igual o mayor que cero");
			Assert.isTrue(dto.getPtuPagadaAntepenultimoAnio() != null && NumericUtils.gteZero(dto.getPtuPagadaAntepenultimoAnio()), "El ptu pagada del antepenultimo a\u00f1o debe ser igual o mayor que cero");
			Assert.isTrue(dto.getTopePtuPromedioAnual() != null && NumericUtils.gteZero(dto.getTopePtuPromedioAnual()), "El tope de ptu de los ultimos 3 a\u00f1os debe ser igual o mayor que cero");
			Assert.isTrue(dto.getTopePtuTresMeses() != null && NumericUtils.gtZero(dto.getTopePtuTresMeses()), "El tope de ptu de los 3 meses de sueldo debe ser mayor que cero");
		}
		// Values are added only for changed fields, and the WHERE restriction is attached after
		// them.
		Query query = Query.update(getDatabase().getConnection(), "identificacionptu");
		// dias and recibe move together: changing dias from 75 to 45 also sets recibe to false,
		// while recibe is left alone when dias is unchanged.
		if (current.getDias() != dto.getDias()) {
			query.addValue("dias", dto.getDias());
			query.addValue("recibe", (dto.getDias() >= 60));
		}
		// Each remaining column is written only when Helper.isDiff reports a difference between
		// the stored and incoming values.
		if (Helper.isDiff(current.getSalarios(), dto.getSalarios())) {
			query.addValue("salarios", dto.getSalarios());
		}
		if (Helper.isDiff(current.getComentarios(), dto.getComentarios())) {
			query.addValue("comentarios", dto.getComentarios());
		}
		if (Helper.isDiff(current.getUltimoSd(), dto.getUltimoSd())) {
			query.addValue("ultimosd", dto.getUltimoSd());
		}
		if (Helper.isDiff(current.getUltimoSdi(), dto.getUltimoSdi())) {
			query.addValue("ultimosdi", dto.getUltimoSdi());
		}
		if (Helper.isDiff(current.getSalarioMensual(), dto.getSalarioMensual())) {
			query.addValue("salariomensual", dto.getSalarioMensual());
		}
		if (Helper.isDiff(current.getPtuPagadaUltimoAnio(), dto.getPtuPagadaUltimoAnio())) {
			query.addValue("ptupagadaultimoanio", dto.getPtuPagadaUltimoAnio());
		}
		if (Helper.isDiff(current.getPtuPagadaPenultimoAnio(), dto.getPtuPagadaPenultimoAnio())) {
			query.addValue("ptupagadapenultimoanio", dto.getPtuPagadaPenultimoAnio());
		}
		if (Helper.isDiff(current.getPtuPagadaAntepenultimoAnio(), dto.getPtuPagadaAntepenultimoAnio())) {
			query.addValue("ptupagadaantepenultimoanio", dto.getPtuPagadaAntepenultimoAnio());
		}
		if (Helper.isDiff(current.getTopePtuPromedioAnual(), dto.getTopePtuPromedioAnual())) {
			query.addValue("topeptupromedioanual", dto.getTopePtuPromedioAnual());
		}
		if (Helper.isDiff(current.getTopePtuTresMeses(), dto.getTopePtuTresMeses())) {
			query.addValue("topeptutresmeses", dto.getTopePtuTresMeses());
		}
		// When nothing differs, no statement runs at all, so saving an unchanged row does nothing.
		if (query.getValues().size() > 0) {
			query.add(Restrictions.eq("id", dto.getId()));
			this.executeUpdate2(query);
		}
	}
	
	
	/**
	 * Deletes one identification row by id. It first checks that the row exists and that its
	 * year's PTU calculation (anio+1, periodo 70) has not been stored.
	 */
	@Override
	public void deleteProfitSharing(int id) {
		Assert.isTrue(id > 0, "El id es cero");
		IdentificacionPtuDto dto = this.findOne(CollectionUtils.toList(FilterFactory.eq("e.id", id)));
		Assert.notNull(dto, "El dto no existe con el id proporcionado");
		Assert.isTrue(this.empresaContext.calculoNominaDao().count(CollectionUtils
				.toList(FilterFactory.eq("e.anio", (dto.getAnio() + 1)), FilterFactory.eq("e.periodo", 70))) == 0, "No se puede modificar el empleado por que el c\u00e1lculo de PTU ya fu\u00e9 realizado");
		this.executeUpdate2(Query.delete(getDatabase().getConnection(), "identificacionptu").add(Restrictions.eq("id", id)));
	}
	
	
	/**
	 * Computes the PTU payroll for the identification year, paid in year+1 on paymentDate. Each
	 * receiving employee's amount is daysWeight * dias + amountWeight * salarios, capped from 2021
	 * and split into exempt and taxed parts. ISR, alimony, ISR compensation, totals and ISN
	 * metadata follow. The results are queued as EntryConsumer entries. With persistIt they are
	 * applied to a new calculonomina row, and in every case they are turned into the returned
	 * records, metadata and receipts.
	 */
	@Override
	public ResultadoCalculoNominaDto calculateProfitSharing(int year, LocalDate paymentDate, BigDecimal daysWeight, BigDecimal amountWeight, Boolean forceIsr, boolean persistIt) {
		// Validaciones
		Assert.isTrue(year >= 2010, "El a\u00f1o debe ser mayor o igual que el 2010");
		Assert.notNull(paymentDate, "La fecha de pago es inv\u00e1lida");
		// Both weights must be positive; a null weight counts as zero through safeBg and is
		// rejected.
		Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(daysWeight)), "El factor de dias debe ser mayor que cero");
		Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(amountWeight)), "El factor de salarios debe ser mayor que cero");
		// The calculation is stored under the year following the identification year.
		int anio = (year + 1);
		// When persisting, the payment date must fall in year+1. A preview (persistIt false)
		// accepts any date.
		Assert.isTrue(!persistIt || paymentDate.getYear() == anio, "La fecha de pago debe ser el siguiente a\u00f1o a calcular");
		// Even a preview fails once the calculation already exists.
		Assert.isTrue(this.empresaContext.calculoNominaDao().count(CollectionUtils
				.toList(FilterFactory.eq("e.anio", anio), FilterFactory.eq("e.periodo", 70))) == 0, "El c\u00e1lculo de PTU ya fu\u00e9 realizado");
		// Only rows marked recibe for the year take part.
		List<IdentificacionPtuDto> empleadoFiltros = findPage(CollectionUtils.toList(FilterFactory.eq("e.anio", year), FilterFactory.eq("e.recibe", true)), null, -1, -1);
		Map<Integer, IdentificacionPtuDto> empFiltrosMap = new HashMap<>();
		List<Integer> allEmpleadoIds = new ArrayList<>();
		for (IdentificacionPtuDto item : empleadoFiltros) {
			// Each receiving row needs a positive monthly salary, which the ISR branches below use
			// as the tax base.
			Assert.isTrue(NumericUtils.gtZero(item.getSalarioMensual()), "El salario mensual es inv\u00e1lido para el empleado: " + item.getEmpleado());
			empFiltrosMap.put(item.getEmpleadoId(), item);
			allEmpleadoIds.add(item.getEmpleadoId());
		}
		// Employees load in ascending number, which sets the order of receipts, records and
		// metadata in the result.
		List<EmpleadoNominaDto> empleados = this.empresaContext.empleadoNominaDao().findPage(
				CollectionUtils.toList(FilterFactory.in("e.id", allEmpleadoIds)),
				CollectionUtils.toList(Order.asc("e.numero")), -1, -1);
		// Every identified employee must still exist; otherwise the counts differ and nothing is
		// computed.
		Assert.isTrue((allEmpleadoIds.size() == empleados.size()), "La lista de empleados no coincide con la lista de identificaciones");

		// Separaci\u00f3n de n\u00f3minas en base a los diferentes periodicidades detectadas
		Map<String, List<Integer>> empleadoAlgrupamientoPeriodicidadesMap = new HashMap<>();
		// Groups employee numbers by periodicity only to reject a number repeated within the same
		// periodicity. The same number under two different periodicities passes.
		for (EmpleadoNominaDto empleado : empleados) {
			List<Integer> empleadoIdsByType = empleadoAlgrupamientoPeriodicidadesMap.get(empleado.getPeriodicidad());
			if (empleadoIdsByType == null) {
				empleadoAlgrupamientoPeriodicidadesMap.put(empleado.getPeriodicidad(), empleadoIdsByType = new ArrayList<>());
			}
			if (empleadoIdsByType.contains(empleado.getNumero())) {
				Assert.isTrue(false, "El n\u00famero de empleado '" + empleado.getNumero() + "' est\u00e1 repetido");
			}
			empleadoIdsByType.add(empleado.getNumero());
		}
		
		String user = getSchemaName();
		PropertyStore configDao = this.empresaContext.configuracionDao();
		ConfiguracionDao globalConfig = this.globalContext.globalConfiguracionDao();
		String hardDefaultCfdiSerie = configDao.getString("__290__");
		String hardGlobalCfdiSerie = globalConfig.getString("__040__");
		// The company-level series is used when non-empty; a zero-length value falls back to the
		// global series.
		String hardAssignedCfdiSerie = hardDefaultCfdiSerie.length() > 0 ? hardDefaultCfdiSerie : hardGlobalCfdiSerie;
		
		ConceptoNominaService lastConceptoDao = this.empresaContext.conceptoNominaDao();
		ConceptoNominaService globalConceptoDao = this.globalContext.globalConceptoNominaDao();
		
		// Concepts are resolved by type and SAT clave, or by the literal claves as written, with
		// both the company and global concept services supplied. The same concept objects are
		// reused for every employee.
		ConceptoNominaDto conceptPtu = NominaCatalogs.findConceptoByClave("Percepcion", PerceptionTypeCatalog.profitSharing.getName(), lastConceptoDao, globalConceptoDao);
		ConceptoNominaDto conceptPtuExtra = NominaCatalogs.findConceptoByClave("Percepcion", PerceptionTypeCatalog.operationAnnualBonus.getName(), lastConceptoDao, globalConceptoDao);
		ConceptoNominaDto conceptPtuExtraMedical = NominaCatalogs.findConceptoByClave("Percepcion", PerceptionTypeCatalog.operationMedicalReimbursement.getName(), lastConceptoDao, globalConceptoDao);
		ConceptoNominaDto conceptIsr = NominaCatalogs.findConceptoByClave("Deduccion", PayrollConceptCatalog.ISR.getName(), lastConceptoDao, globalConceptoDao);
		ConceptoNominaDto conceptAlimento = NominaCatalogs.findConceptoByClave("Deduccion", PayrollConceptCatalog.ALIMONY.getName(), lastConceptoDao, globalConceptoDao);
		ConceptoNominaDto conceptTotalPercepciones = NominaCatalogs.findConceptoByClave("Percepcion", "150", lastConceptoDao, globalConceptoDao);
		ConceptoNominaDto conceptTotalDeducciones = NominaCatalogs.findConceptoByClave("Deduccion", "230", lastConceptoDao, globalConceptoDao);
		ConceptoNominaDto conceptAlimentosTotal = NominaCatalogs.findConceptoByClave("Deduccion", "232", lastConceptoDao, globalConceptoDao);
		ConceptoNominaDto conceptAlimentosByEmpleado = NominaCatalogs.findConceptoByClave("Deduccion", "233", lastConceptoDao, globalConceptoDao);
		ConceptoNominaDto conceptIsrTotal = NominaCatalogs.findConceptoByClave("Deduccion", "250", lastConceptoDao, globalConceptoDao);
		ConceptoNominaDto conceptNetoTotal = NominaCatalogs.findConceptoByClave("Deduccion", "251", lastConceptoDao, globalConceptoDao);
		// A comma-separated list of SAT claves from the global configuration. ISN metadata is
		// produced only when the PTU concept's clave is in this list.
		List<String> satClavesPercepcionesApplyIsn = CollectionUtils.stringCommaToStringList(globalConfig.getString("__046__"));
		// Monthly ISR tariffs for the payment year, ascending by lower limit; the year must have
		// at least one.
		List<IsrRetencionesDto> allIsrTarifas = this.globalContext.globalIsrRetencionesDao().find(
				CollectionUtils.toList(FilterFactory.eq("e.anio", anio), FilterFactory.eq("e.periodicidad", "Mensual")), 
				CollectionUtils.toList(Order.asc("e.limiteinferior")), -1, -1);
		Assert.notEmpty(allIsrTarifas, "No existen tarifas de ISR para el a\u00f1o: " + anio);
		// Minimum wages for zones A, B and F at the payment date. They are looked up by each
		// employee's zonaEconomica, and only when no UMA value is found for that date.
		BigDecimal salarioMinimoA = this.globalContext.globalSalarioMinimoDao().findAmount("A", paymentDate);
		BigDecimal salarioMinimoB = this.globalContext.globalSalarioMinimoDao().findAmount("B", paymentDate);
		BigDecimal salarioMinimoF = this.globalContext.globalSalarioMinimoDao().findAmount("F", paymentDate);
		Map<String, BigDecimal> allSalariosMinimos = new HashMap<>();
		allSalariosMinimos.put("A", salarioMinimoA);
		allSalariosMinimos.put("B", salarioMinimoB);
		allSalariosMinimos.put("F", salarioMinimoF);
		// Annual calculations of the identification year set to 'Compensar' that still have ISR in
		// favour left (isrcompensado below isrfavor).
		List<Filter> calculoAnualFiters = CollectionUtils.toList(FilterFactory.eq("e.ajuste", "Compensar"), FilterFactory.ltOp("e.isrcompensado", "e.isrfavor"), FilterFactory.eq("e.anio", year));
		List<CalculoAnualNominaDto> subisriesAnuales = this.empresaContext.calculoAnualNominaDao().findPage(calculoAnualFiters, CollectionUtils.toList(Order.asc("e.anio")), -1, -1);
		Map<String, CalculoAnualNominaDto> ajustesAnualesMap = new HashMap<>();
		// Keyed by RFC; when an RFC has several rows, only the first returned is kept.
		for (CalculoAnualNominaDto item : subisriesAnuales) {
			if (!ajustesAnualesMap.containsKey(item.getRfc())) {
				ajustesAnualesMap.put(item.getRfc(), item);
			}
		}
		// Constantes
		UmaDto uma = this.globalContext.globalUmaDao().findByDate(paymentDate);
		// Calculo de nominas
		CalculoNominaDto calculo = new CalculoNominaDto();
		// The header starts with zero total and zero employees; both are accumulated in the
		// employee loop.
		calculo.setCreacion(LocalDateTime.now());
		calculo.setCreador(user);
		calculo.setTipo("PTU");
		calculo.setAnio(anio);
		// anio year+1 with periodo 70 is what the lock checks in the other methods look for.
		calculo.setPeriodo(70);
		calculo.setPeriodicidad("Todas");
		calculo.setInicio(paymentDate);
		calculo.setTermino(paymentDate);
		calculo.setPago(paymentDate);
		calculo.setTotal(NumericUtils.ZERO);
		calculo.setEmpleados(0);
		calculo.setTimbrado(NumericUtils.ZERO);
		// 365 and 30.4 are used by the non-forced ISR branch to spread the taxed PTU over one
		// month.
		BigDecimal bg365 = NumericUtils.newBg(365);
		BigDecimal factorMensual = NumericUtils.newBg(30.4);
		// Per employee, entries are queued as receipt, metadata, concept records and compensation;
		// persisting replays them in this order.
		List<EntryConsumer> entries = new ArrayList<>();
		for (EmpleadoNominaDto empleado : empleados) {
			// Each employee gets one receipt. Its import is set to the net amount at the end of
			// the iteration, after the receipt is already queued.
			ReciboNomina recibo = new ReciboNomina(empleado);
			// '<Usar Predeterminado>' on the employee selects the configured default series; any
			// other value is used as the employee's own series.
			recibo.setSerie("<Usar Predeterminado>".equals(empleado.getCfdiSerie()) ? hardAssignedCfdiSerie : empleado.getCfdiSerie());
			recibo.setFechaPago(paymentDate);
			recibo.setFormaPago(DescriptionCatalog.toKey(PaymentFormCatalog.toBeDefined));
			recibo.setCondicionesPago("");
			recibo.setMetodoPago(DescriptionCatalog.toKey(PaymentCatalog.SINGLE_PAYMENT));
			recibo.setCuentaPago("");
			// Receipts carry one paid day and an antiguedad of one.
			recibo.setDiasPagados(NumericUtils.ONE);
			recibo.setAntiguedad(NumericUtils.ONE);
			entries.add(recibo);
			// The exempt limit is 15 times the daily UMA (or zone minimum wage), rounded to two
			// decimals: a daily UMA of 100 gives 1500.00.
			BigDecimal umaOrSalarioMinimo = NumericUtils.bgRound(NumericUtils.bgMuliply((uma != null ? uma.getDiario() : allSalariosMinimos.get(empleado.getZonaEconomica())), 15), 2);
			IdentificacionPtuDto empleadoFiltro = empFiltrosMap.get(empleado.getId());
			// Days part: daysWeight 10 and 300 days give 3000.00. Salary part: amountWeight 0.05
			// and salarios 120000 give 6000.00. Together they make 9000.00.
			BigDecimal ptuByDias = NumericUtils.bgRound(NumericUtils.bgMuliply(daysWeight, empleadoFiltro.getDias()), 2);
			BigDecimal ptuBySalario = NumericUtils.bgRound(NumericUtils.bgMuliply(amountWeight, empleadoFiltro.getSalarios()), 2);
			// Both parts are kept as metadata strings before any cap is applied.
			entries.add(new MetadatoCalculo(empleado, "PtuDias", ptuByDias.toString()));
			entries.add(new MetadatoCalculo(empleado, "PtuSalarios", ptuBySalario.toString()));
			BigDecimal ptuAmount = CfdiReportUtils.sumAmounts(ptuByDias, ptuBySalario);
			// From 2021 the amount is capped by the average cap when that is positive and above
			// the three-month cap, and by the three-month cap otherwise. With caps 8000 and 45600
			// the limit is 45600, so 9000 stays 9000. With caps 50000 and 45600 the limit is
			// 50000.
			if (empleadoFiltro.getAnio() >= 2021) {
				BigDecimal ptuTope = NumericUtils.gtZero(empleadoFiltro.getTopePtuPromedioAnual()) && NumericUtils.gt(empleadoFiltro.getTopePtuPromedioAnual(), empleadoFiltro.getTopePtuTresMeses()) ? 
						empleadoFiltro.getTopePtuPromedioAnual() : 
						empleadoFiltro.getTopePtuTresMeses();
				if (NumericUtils.gt(ptuAmount, ptuTope)) {
					ptuAmount = ptuTope;
				}
			}
			// Split at the exempt limit: 9000 with a limit of 1500 gives 1500 exempt and 7500
			// taxed, while 1200 gives 1200 exempt and 0 taxed.
			BigDecimal importeExento = NumericUtils.gt(ptuAmount, umaOrSalarioMinimo) ? umaOrSalarioMinimo : ptuAmount;
			BigDecimal importeGravado = NumericUtils.gt(ptuAmount, umaOrSalarioMinimo) ? NumericUtils.bgDel(ptuAmount, umaOrSalarioMinimo) : NumericUtils.ZERO;
			
			entries.add(new RegistroConcepto(empleado, conceptPtu, importeExento, importeGravado, false));
			// This record is forced, so it stays in the result even though both amounts are zero.
			entries.add(new RegistroConcepto(empleado, conceptPtuExtra, NumericUtils.ZERO, NumericUtils.ZERO, true));
			entries.add(new MetadatoCalculo(empleado, "SubEmpl", (NumericUtils.ZERO).toString()));
			
			BigDecimal ptuIsr = NumericUtils.ZERO;
			// ISR is computed only with a taxed part and a non-null forceIsr. With forceIsr null,
			// neither ISR nor the total-deductions record is produced, and ptuIsr stays zero.
			if (NumericUtils.gtZero(importeGravado) && forceIsr != null) {
				// Records the taxed part under the deduction concept with clave 230, in the exempt
				// slot.
				entries.add(new RegistroConcepto(empleado, conceptTotalDeducciones, importeGravado, NumericUtils.ZERO, false));
				// forceIsr true: ISR is the tariff tax on salarioMensual plus the taxed PTU, minus
				// the tax on salarioMensual alone. Each tax is the excess over the lower limit at
				// porcentajeExcedente percent, plus cuotaFija. Taxes of 3200 and 1800 give
				// 1400.00.
				if (Boolean.TRUE.equals(forceIsr)) {
					IsrRetencionesDto isrTarifaByEmp = NominaCatalogs.findIsrRetencion(allIsrTarifas, empleadoFiltro.getSalarioMensual());
					BigDecimal amountByEmp = NumericUtils.bgAdd(NumericUtils.bgAmountOfPercent(NumericUtils.bgDel(empleadoFiltro.getSalarioMensual(), isrTarifaByEmp.getLimiteInferior()), isrTarifaByEmp.getPorcentajeExcedente()), isrTarifaByEmp.getCuotaFija());
					BigDecimal sumOfDays = NumericUtils.bgAdd(importeGravado, empleadoFiltro.getSalarioMensual());
					IsrRetencionesDto isrTarifaBySum = NominaCatalogs.findIsrRetencion(allIsrTarifas, sumOfDays);
					BigDecimal amountBySum = NumericUtils.bgAdd(NumericUtils.bgAmountOfPercent(NumericUtils.bgDel(sumOfDays, isrTarifaBySum.getLimiteInferior()), isrTarifaBySum.getPorcentajeExcedente()), isrTarifaBySum.getCuotaFija());
					ptuIsr = NumericUtils.bgRound(NumericUtils.bgDel(amountBySum, amountByEmp), 2);
				} else {
					// forceIsr false: the taxed PTU is spread to a monthly amount (taxed / 365 *
					// 30.4) and added to the monthly salary. The extra tax divided by that monthly
					// amount gives a rate, which is applied to the whole taxed part. With taxed
					// 7500 and extra tax 150, the rate is about 24.01% and ISR about 1800.99; with
					// no extra tax, ISR is zero.
					BigDecimal ptuAmountByDays = NumericUtils.bgMuliply(NumericUtils.bgDivide(importeGravado, bg365), factorMensual);
					BigDecimal simulatedSalary = NumericUtils.bgAdd(ptuAmountByDays, empleadoFiltro.getSalarioMensual());
					IsrRetencionesDto isrTarifaBySum = NominaCatalogs.findIsrRetencion(allIsrTarifas, simulatedSalary);
					BigDecimal amountBySum = NumericUtils.bgAdd(NumericUtils.bgAmountOfPercent(NumericUtils.bgDel(simulatedSalary, isrTarifaBySum.getLimiteInferior()), isrTarifaBySum.getPorcentajeExcedente()), isrTarifaBySum.getCuotaFija());
					IsrRetencionesDto isrTarifaByEmp = NominaCatalogs.findIsrRetencion(allIsrTarifas, empleadoFiltro.getSalarioMensual());
					BigDecimal amountByEmp = NumericUtils.bgAdd(NumericUtils.bgAmountOfPercent(NumericUtils.bgDel(empleadoFiltro.getSalarioMensual(), isrTarifaByEmp.getLimiteInferior()), isrTarifaByEmp.getPorcentajeExcedente()), isrTarifaByEmp.getCuotaFija());
					ptuIsr = NumericUtils.bgRound(NumericUtils.bgAmountOfPercent(
							importeGravado,
							NumericUtils.bgMuliply(
									NumericUtils.bgDivide(
											NumericUtils.gt(amountBySum, amountByEmp) ? NumericUtils.bgDel(amountBySum, amountByEmp) : NumericUtils.ZERO,
											ptuAmountByDays), NumericUtils.ONE_HUNDRED)), 2);
				}
				// Recorded as the ISR deduction; a zero amount is left out of the returned
				// records.
				entries.add(new RegistroConcepto(empleado, conceptIsr, ptuIsr, NumericUtils.ZERO, false));
			}
			
			BigDecimal ptuAlimento = NumericUtils.ZERO;
			// Alimony settings are read from the employee's extra JSON under pen_alim_1 and
			// pen_alim_2.
			JSONObject extra = VentaJsonUtils.parseJsonOrEmpty(empleado.getExtra());
			if (extra.has("pen_alim_1") || extra.has("pen_alim_2")) {
				// Percentages apply to the PTU after ISR, e.g. 9000 - 1400 = 7600, so a 30 percent
				// pension gives 2280.00. A missing _tipo means Porcentaje; any other tipo uses the
				// value as a fixed amount.
				BigDecimal inversoIsr = CfdiReportUtils.subtractAmounts(ptuAmount, ptuIsr);
				if (extra.has("pen_alim_1")) {
					BigDecimal pencionIn = CfdiReportUtils.round2(extra.getBigDecimal("pen_alim_1"));
					if ("Porcentaje".equals(extra.optString("pen_alim_1_tipo", "Porcentaje"))) {
						pencionIn = CfdiReportUtils.round2(NumericUtils.bgAmountOfPercent(inversoIsr, pencionIn));
					}
					ptuAlimento = CfdiReportUtils.sumAmounts(ptuAlimento, pencionIn);
					entries.add(new RegistroConcepto(empleado, conceptAlimentosTotal, pencionIn, NumericUtils.ZERO, false));
				}
				if (extra.has("pen_alim_2")) {
					BigDecimal pencionIn = CfdiReportUtils.round2(extra.getBigDecimal("pen_alim_2"));
					if ("Porcentaje".equals(extra.optString("pen_alim_2_tipo", "Porcentaje"))) {
						pencionIn = CfdiReportUtils.round2(NumericUtils.bgAmountOfPercent(inversoIsr, pencionIn));
					}
					ptuAlimento = CfdiReportUtils.sumAmounts(ptuAlimento, pencionIn);
					entries.add(new RegistroConcepto(empleado, conceptAlimentosByEmpleado, pencionIn, NumericUtils.ZERO, false));
				}
				// The sum of both pensions is also recorded under the alimony deduction concept.
				entries.add(new RegistroConcepto(empleado, conceptAlimento, ptuAlimento, NumericUtils.ZERO, false));
			}
			
			BigDecimal ptuIsrCompensado = NumericUtils.ZERO;
			// ISR compensation applies only when ISR was withheld and the employee's RFC has an
			// annual calculation with ISR in favour left. It pays back up to the remaining
			// balance: with isrfavor 2000, isrcompensado 1500 and ISR 800, 500 is compensated and
			// the new balance is 2000 - 2000 = 0.
			if (NumericUtils.gtZero(ptuIsr) && ajustesAnualesMap.containsKey(empleado.getPersonaRfc())) {
				CalculoAnualNominaDto subisidioAnual = ajustesAnualesMap.get(empleado.getPersonaRfc());
				BigDecimal favorCompensar = NumericUtils.bgDel(subisidioAnual.getIsrFavor(), subisidioAnual.getIsrCompensado());
				ptuIsrCompensado = NumericUtils.gt(ptuIsr, favorCompensar) ? favorCompensar : ptuIsr;
				entries.add(new RegistroConcepto(empleado, conceptPtuExtraMedical, ptuIsrCompensado, NumericUtils.ZERO, false));
				BigDecimal newAmountCompensated = NumericUtils.bgAdd(subisidioAnual.getIsrCompensado(), ptuIsrCompensado);
				BigDecimal newIsrFavorSaldo = NumericUtils.bgDel(subisidioAnual.getIsrFavor(), newAmountCompensated);
				// The compensation entry carries the annual year, the full ISR in favour, the
				// amount used now and the remaining balance.
				entries.add(new CompensacionNomina(empleado, subisidioAnual.getAnio(), subisidioAnual.getIsrFavor(), ptuIsrCompensado, newIsrFavorSaldo));
			}

			// Net = exempt + taxed + compensation - (ISR + alimony), e.g. 1500 + 7500 + 500 -
			// (1400 + 2280) = 5820.
			BigDecimal percepcionesTotal = NumericUtils.bgAdd(importeExento, importeGravado, ptuIsrCompensado);
			BigDecimal deduccionesTotal = NumericUtils.bgAdd(ptuIsr, ptuAlimento);
			BigDecimal neto = NumericUtils.bgDel(percepcionesTotal, deduccionesTotal);
			// Totals go in the taxed slot with zero exempt, so each is kept unless the total
			// itself is zero.
			entries.add(new RegistroConcepto(empleado, conceptTotalPercepciones, NumericUtils.ZERO, percepcionesTotal, false));
			entries.add(new RegistroConcepto(empleado, conceptIsrTotal, NumericUtils.ZERO, deduccionesTotal, false));
			entries.add(new RegistroConcepto(empleado, conceptNetoTotal, NumericUtils.ZERO, neto, false));
			recibo.setImporte(neto);
			// The header total sums the net amounts across employees.
			calculo.setTotal(NumericUtils.bgAdd(calculo.getTotal(), neto));
			calculo.setEmpleados(calculo.getEmpleados() + 1);
			// ISN is the last step, so continue skips only the ISN metadata. It requires a
			// positive ISN rate and the PTU SAT clave in the configured list.
			if (!NumericUtils.gtZero(empleado.getTasaIsn()) || (!satClavesPercepcionesApplyIsn.contains(conceptPtu.getSatClave()))) {
				continue;
			}
			// ISN uses the capped PTU amount before ISR, e.g. 9000 at a rate of 3 gives 270.00.
			BigDecimal isnAmount = CfdiReportUtils.round2(NumericUtils.bgAmountOfPercent(ptuAmount, empleado.getTasaIsn()));
			entries.add(new MetadatoCalculo(empleado, "ISN", isnAmount.toString()));
		}
		// Only when persisting does the calculation get a sequence id and a calculonomina row;
		// ajustesubsidio and ajusteisr are stored as false.
		if (persistIt) {
			calculo.setId(queryInt(Query.fromSequence(getDatabase().getConnection(), "cofac_sequence")));
			this.executeUpdate2(Query.insert(getDatabase().getConnection(), "calculonomina")
					.addValue("id", calculo.getId())
					.addValue("creacion", calculo.getCreacion())
					.addValue("creador", calculo.getCreador())
					.addValue("tipo", calculo.getTipo())
					.addValue("anio", calculo.getAnio())
					.addValue("periodo", calculo.getPeriodo())
					.addValue("periodicidad", calculo.getPeriodicidad())
					.addValue("inicio", calculo.getInicio())
					.addValue("termino", calculo.getTermino())
					.addValue("pago", calculo.getPago())
					.addValue("total", calculo.getTotal())
					.addValue("ajustesubsidio", Boolean.FALSE)
					.addValue("ajusteisr", Boolean.FALSE));
			// The context wraps the JDBC template, the calculation DAO and the header, and each
			// queued entry is handed the context in queue order.
			ContextoNomina on = new ContextoNomina(getJdbcTemplate(), this.empresaContext.calculoNominaDao(), calculo);
			for (EntryConsumer entry : entries) {
				entry.accept(on);
			}
		}
		List cfdis = new ArrayList<>();
		List<RegistroNominaDto> registros = new ArrayList<>();
		List<MetadatoCalculoNominaDto> metadatos = new ArrayList<>();
		// The result is built from the same entries whether or not they were persisted. Only the
		// persisting branch assigns calculo its id, so registros in a preview carry the header's
		// unset id.
		for (EntryConsumer entry : entries) {
			if (entry instanceof RegistroConcepto) {
				RegistroConcepto rr = (RegistroConcepto) entry;
				// Concept records with both amounts zero are dropped unless forced.
				if (NumericUtils.eqZero(rr.getImporteExento()) && NumericUtils.eqZero(rr.getImporteGravado()) && !rr.isForzado()) {
					continue;
				}
				RegistroNominaDto reg = new RegistroNominaDto();
				reg.setCalculoId(calculo.getId());
				reg.setEmpleadoId(rr.getEmpleado().getId());
				reg.setEmpleadoNumero(rr.getEmpleado().getNumero());
				reg.setPersonaId(rr.getEmpleado().getPersonaId());
				reg.setPersonaNombre(rr.getEmpleado().getPersonaNombre());
				reg.setConcepto(rr.getConcepto().getClave());
				reg.setConceptoTipo(rr.getConcepto().getTipo());
				reg.setConceptoDescripcion(rr.getConcepto().getDescripcion());
				reg.setConceptoVirtual(rr.getConcepto().isVirtual());
				reg.setConceptoSatClave(rr.getConcepto().getSatClave());
				reg.setImporteExento(rr.getImporteExento());
				reg.setImporteGravado(rr.getImporteGravado());
				registros.add(reg);
			} else if (entry instanceof ReciboNomina) {
				ReciboNomina received = (ReciboNomina) entry;
				// A receipt contributes to cfdis only when getNomina returns a value.
				if (received.getNomina() != null) {
					cfdis.add(received.getNomina());
				}
			} else if (entry instanceof MetadatoCalculo) {
				MetadatoCalculo md = (MetadatoCalculo) entry;
				MetadatoCalculoNominaDto nominaMetadato = new MetadatoCalculoNominaDto();
				nominaMetadato.setEmpleadoId(md.getEmpleado().getId());
				nominaMetadato.setEmpleadoNumero(md.getEmpleado().getNumero());
				nominaMetadato.setMetadato(md.getMetadato());
				nominaMetadato.setValor(md.getValor());
				metadatos.add(nominaMetadato);
			}
		}
		// The result bundles the header, receipts, concept records and metadata.
		ResultadoCalculoNominaDto result = new ResultadoCalculoNominaDto();
		result.setCalculoDto(calculo);
		result.setCfdis(cfdis);
		result.setRegistros(registros);
		result.setMetadatos(metadatos);
		return result;
	}
	
	
	/**
	 * Counts identification rows matching the filters. The employee join lets filters refer to
	 * empl columns as well as e columns.
	 */
	@Override
	public int count(List<Filter> filterList) {
		Query query = Query.select(getDatabase().getConnection(), "identificacionptu as e")
		                            .setProjection(Projections.count("e.id"))
		                            .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id");
		applyFilters(query, filterList);
		return queryInt(query);
	}


	/**
	 * Lists identification rows with employee data joined in, building the employee name from
	 * nombre, paterno and materno. Filters and orders are applied after paging is set, and
	 * IdentificacionPtuRowMapper builds the DTOs.
	 */
	@Override
	public List<IdentificacionPtuDto> findPage(List<Filter> filterList, List<Order> orderList, int pageSize, int pageNumber) {
		Query query = Query.select(getDatabase().getConnection(), "identificacionptu as e")
		                                   .setProjection(Projections.createList().add(Projections.property("e.id"))
		                                                             .add(Projections.property("e.creacion"))
		                                                             .add(Projections.property("e.creador"))
		                                                             .add(Projections.property("e.anio"))
		                                                             .add(Projections.property("empl.id", "empleadoId"))
		                                                             .add(Projections.property("empl.numero", "empleadoNumero"))
		                                                             .add(Projections.sql("empl.nombre || ' ' || empl.paterno || ' ' || empl.materno", "empleado"))
		                                                             .add(Projections.property("empl.periodicidad", "empleadoPeriodicidad"))
		                                                             .add(Projections.property("e.dias"))
		                                                             .add(Projections.property("e.salarios"))
		                                                             .add(Projections.property("e.diasoriginal"))
		                                                             .add(Projections.property("e.salariosoriginal"))
		                                                             .add(Projections.property("e.recibe"))
		                                                             .add(Projections.property("e.comentarios"))
                                                                     .add(Projections.property("e.ultimosd"))
                                                                     .add(Projections.property("e.ultimosdi"))
                                                                     .add(Projections.property("e.salariomensual"))
                                                                     .add(Projections.property("e.ptupagadaultimoanio"))
                                                                     .add(Projections.property("e.ptupagadapenultimoanio"))
                                                                     .add(Projections.property("e.ptupagadaantepenultimoanio"))
                                                                     .add(Projections.property("e.topeptupromedioanual"))
                                                                     .add(Projections.property("e.topeptutresmeses")))
		                                   .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
		                                   .setPageSize(pageSize)
		                                   .setPageNumber(pageNumber);
		applyFilters(query, filterList);
		applyOrders(query, orderList);
		return queryList(query, new IdentificacionPtuRowMapper());
	}


	/**
	 * Runs findPage without ordering and returns the single match through singleOrNull; callers in
	 * this class treat a null result as not found.
	 */
	public IdentificacionPtuDto findOne(List<Filter> filterList) {
		List<IdentificacionPtuDto> result = findPage(filterList, null, -1, -1);
		return singleOrNull(result);
	}

	
	/**
	 * Untyped variant of findOne for callers holding a raw filter list.
	 */
	public Object findIdentificacionGeneric(List generalFilterList) {
		return findOne(generalFilterList);
	}
	
}
