/*
 * Keeps vacation premium tracking rows (primavacacional) and their payment rows
 * (pagoprimavacacional) in step with each employee's hire date and assigned vacation table.
 * syncPremiums, for one employee or for every active one, deletes hire-year rows that have no
 * payments, closes rows whose anniversary has passed, and inserts or updates the row for the next
 * anniversary with the accrued proportion. A full run stores its reference date as a configuration
 * checkpoint and returns early on later calls with a date on or before it. createPremium and
 * recalculatePremiums build or rework single rows, registerPayment and deletePayment manage
 * payment rows after checks against payroll periods and calculations, and the finder queries built
 * at the end are reused by those methods. Vacation tables come from the inherited
 * getVacationTables, keyed by table name and then by seniority.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PagoPrimaVacacionalDto;
import com.belnovio.cofac.dto.empresa.nominas.PrimaVacacionalDto;
import com.belnovio.cofac.dto.global.fiscal.TablaVacacionesDto;
import com.belnovio.cofac.mapper.nomina.PagoPrimaVacacionalMapper;
import com.belnovio.cofac.mapper.nomina.PrimaVacacionalMapper;
import com.belnovio.cofac.payroll2.VacationPremiumService;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.util.exception.BusinessException;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.payroll.catalog.RegimenFiscalUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class VacationPremiumManager extends VacationTableLoader implements
		VacationPremiumService {
	/**
	 * Guards the whole of syncPremiums, so two runs on this instance cannot both find the
	 * next-year row missing and insert it twice.
	 */
	private final Object lock = new Object();

	@Autowired
	private GlobalDataContext globalContext;

	@Autowired
	private EmpresaDataContext empresaContext;

	@Override
	public void syncPremiums(EmpleadoNominaDto empleadoNominaDto, Date date) {
		synchronized (lock) {
			// Quita la hora y toma hoy si no hay fecha
			date = DateUtils.trimDate(date != null ? date : new Date());

			// Carga la tabla de vacaciones
			Map<String, Map<Integer, TablaVacacionesDto>> tablas;

			// The trimmed reference date; every comparison and accrual count in the run is
			// measured against it, not against the current clock.
			Date fechaHoy = date;
			Date fechaSeguimiento = null;

			// Only a full run (null employee) consults the stored checkpoint under "__5002__"; a
			// single-employee run always proceeds and never touches it.
			if (empleadoNominaDto == null) {
				// Obtiene la fecha de la última revisión de empleados
				fechaSeguimiento = empresaContext.configuracionDao().getDate(
						"__5002__");

				if (fechaSeguimiento != null) {
					if (DateUtils.lte(fechaHoy, fechaSeguimiento)) {
						return;
					}
				}
			}

			List<EmpleadoNominaDto> listaEmpleados;

			if (empleadoNominaDto != null) {
				listaEmpleados = Arrays.asList(empleadoNominaDto);
			} else {
				listaEmpleados = empresaContext.empleadoNominaDao().find(
						FilterFactory.toList(FilterFactory.eq("e.status",
								"Alta")), null, -1, -1);
			}
			
			// With no employees the method returns before the checkpoint is saved, so the next
			// full run is not skipped.
			if(listaEmpleados.size() == 0){
				return;
			}

			// Filtros de las primas de los empleados activos
			List<Filter> filtrosPrimas = FilterFactory.toList(FilterFactory
					.eqOp("e.version", "empl.version"));

			// Joining on e.version = empl.version limits the rows to the employee's current
			// version, and the status filter matches the Alta filter used for the employee list.
			filtrosPrimas.add(FilterFactory.eq("empl.status", "Alta"));

			if (empleadoNominaDto != null) {
				filtrosPrimas.add(FilterFactory.eq("e.empleado_id",
						empleadoNominaDto.getId()));
			}

			// Obtiene la lista de las primas vacacionales
			List<PrimaVacacionalDto> listaPrimasVacacionales = findPremiums(
					filtrosPrimas,
					Order.toList(Order.asc("e.empleado_id"),
							Order.asc("e.anio")), -1, -1);

			// Mapas de primas vacacionales por empleado y año; Map<Integer(id
			// empleado), Map<Integer(año), PrimaVacacionalDto>>
			Map<Integer, Map<Integer, PrimaVacacionalDto>> mapaPrimas = new HashMap<Integer, Map<Integer, PrimaVacacionalDto>>();

			// Every listed employee gets an empty year map first, so the lookup further down never
			// returns null for an employee who has no premium rows yet.
			for (EmpleadoNominaDto e : listaEmpleados) {
				Map<Integer, PrimaVacacionalDto> mapaAños = new HashMap<Integer, PrimaVacacionalDto>();
				mapaPrimas.put(e.getId(), mapaAños);
			}

			// The premium filters select the same active employees as the list, so each row finds
			// its employee's map. Because rows come sorted by employee and year, a later row for
			// the same year replaces an earlier one.
			for (PrimaVacacionalDto p : listaPrimasVacacionales) {
				Map<Integer, PrimaVacacionalDto> mapaAños = mapaPrimas.get(p
						.getEmpleadoId());
				mapaAños.put(p.getAnio(), p);
			}

			tablas = getVacationTables();

			Map<Integer, PrimaVacacionalDto> primas;

			Calendar calendar = DateUtils.getCalendar();

			for (EmpleadoNominaDto empleado : listaEmpleados) {
				// Only regimes that RegimenFiscalUtils.isAsalariado accepts are tracked; other
				// employees are skipped without any insert or update.
				if (!RegimenFiscalUtils.isAsalariado(empleado.getRegimenFiscal())) {
					continue;
				}

				// Si aún no llega su fecha de ingreso, no se realiza ningún cálculo
				if (DateUtils.lt(fechaHoy, empleado.getFechaIngreso())) {
					continue;
				}

				primas = mapaPrimas.get(empleado.getId());

				// Ordena la lista de los años de los registros de las primas
				List<Integer> añosPrimas = primas.keySet().stream()
						.collect(Collectors.toList());

				// Sorting makes the existing rows of an employee close in ascending year order.
				Collections.sort(añosPrimas);

				PrimaVacacionalDto prima;

				calendar.setTime(empleado.getFechaIngreso());

				int añoIngreso = calendar.get(Calendar.YEAR);

				for (Integer anio : añosPrimas) {
					prima = primas.get(anio);

					// A row dated in the hire year precedes the first anniversary. It is deleted
					// when no payment references it; if payments exist it is only logged and kept.
					// In both cases the loop moves to the next year without processing it.
					if (prima.getAnio() == añoIngreso) {
						// Checa si tiene pagos para poder eliminarla
						int dato = queryInt(Query
								.select(getQueryContext().getDialect(),
										"pagoprimavacacional as e")
								.setProjection(Projections.count("e.*"))
								.add(Restrictions.eq("e.primavacacional_id",
										prima.getId())));

						if (dato > 0) {
							logger.error("Prima Vacacional creadas incorrectas tienen movimientos: "
									+ prima.getId());
						} else {
							// Elimina el registro, no tiene pagos
							executeUpdate(Query.delete(
									getQueryContext().getDialect(),
									"primavacacional").add(
									Restrictions.eq("id", prima.getId())));
						}
						continue;
					}

					// Si ya está completada no se procesan
					if (prima.isCompletado()) {
						continue;
					}

					// Solo se hacen los cálculos si ya es aniversario
					if (!DateUtils.gt(prima.getFechaAniversario(), fechaHoy)) {
						calendar.setTime(prima.getFechaAniversario());
						calendar.add(Calendar.YEAR, -1);

						int diasDevengados = (int) DateUtils
								.getDatesDifferenceInDays(calendar.getTime(),
										prima.getFechaAniversario());

						BigDecimal proporcionDiasDevengados = NumericUtils.bgAmountOfPercent(
								NumericUtils
										.newBg(prima.getDiasVacaciones()),
								prima.getPrima());

						Query query = Query
								.update(getQueryContext().getDialect(),
										"primavacacional")
								.add(Restrictions.eq("id", prima.getId()))
								.addValue("diasdevengados", diasDevengados)
								.addValue("proporciondiasdevengados",
										proporcionDiasDevengados)
								.addValue("completado", Boolean.TRUE);

						// When the stored paid days exceed the full-year proportion, diaspagados
						// is rewritten from the sum of the actual payment rows for this premium.
						if (NumericUtils.gt(prima.getDiasPagados(),
								proporcionDiasDevengados)) {
							query.addValue("diaspagados", queryBigDecimal(Query
									.select(getQueryContext().getDialect(),
											"pagoprimavacacional as e")
									.setProjection(
											Projections.sum("e.diaspago",
													"valor")).add(
											Restrictions.eq(
													"e.primavacacional_id",
													prima.getId()))));
						}

						executeUpdate(query);
					}
				}

				// Obtiene la tabla de dias de vacaciones para el calculo
				Map<Integer, TablaVacacionesDto> tabla = tablas.get(empleado
						.getTablaVacaciones());

				// A missing table aborts the whole run with a BusinessException naming the table
				// and the employee number.
				if (tabla == null) {
					throw new BusinessException(String.format(
							"La tabla de vacaciones '%s' asignada al "
									+ "empleado número %s no existe", empleado
									.getTablaVacaciones(), empleado.getNumero()));
				}

				// Obtiene la antigüedad del empleado
				int antiguedadAñosCompletos = AnioConfig.yearsBetween(empleado
						.getFechaIngreso(), fechaHoy);

				// Adding the yearsBetween result n to the hire date gives the last anniversary, or
				// the hire date itself when n is 0, and one more year gives the next anniversary.
				// For example, an employee hired three years and two months ago gets n = 3, so the
				// next row is for seniority 4 in the year of the fourth anniversary.
				calendar.setTime(empleado.getFechaIngreso());
				calendar.add(Calendar.YEAR, antiguedadAñosCompletos);

				// Fecha del aniversario anterior
				Date fechaAniversario = calendar.getTime();

				// Añade un año para obtener la fecha del siguiente aniversario
				calendar.add(Calendar.YEAR, 1);

				// Próxima fecha de aniversario
				Date proximaFechaAniversario = calendar.getTime();

				int proximoAño = calendar.get(Calendar.YEAR);
				// The table row is looked up by the seniority the employee reaches at the next
				// anniversary.
				int proximaAntiguedad = antiguedadAñosCompletos + 1;

				// Información del proximo año de la tabla de vacaciones
				TablaVacacionesDto datoTabla = tabla.get(proximaAntiguedad);

				Query query;

				PrimaVacacionalDto datoPrima = null;

				// Obtiene la información de la próxima prima del mapa de
				// datos
				datoPrima = primas.get(proximoAño);

				// A new row takes its id from cofac_sequence and the next year's table days and
				// prima, with zero paid days and completado false. An existing row is only updated
				// by id with the accrual values added below.
				if (datoPrima == null) {
					int id = queryInt(Query.fromSequence(getQueryContext()
							.getDialect(), "cofac_sequence"));

					query = Query.insert(getQueryContext().getDialect(),
							"primavacacional").addValue("id", id)
							.addValue("empleado_id", empleado.getId())
							.addValue("version", empleado.getVersion())
							.addValue("anio", proximoAño)
							.addValue("fechaaniversario",
									proximaFechaAniversario)
							.addValue("antiguedadaniversario",
									proximaAntiguedad)
							.addValue("diasvacaciones",
									datoTabla.getDiasVacaciones())
							.addValue("prima", datoTabla.getPrima())
							.addValue("diaspagados", NumericUtils.ZERO).addValue(
									"completado", Boolean.FALSE);
				} else {
					query = Query.update(getQueryContext().getDialect(),
							"primavacacional").add(
							Restrictions.eq("id", datoPrima.getId()));
				}

				// Días devengados
				int diasDevengados = (int) DateUtils
						.getDatesDifferenceInDays(fechaAniversario, fechaHoy);

				// Proporción de días devengados
				BigDecimal proporcionAnio = NumericUtils.bgAmountOfPercent(NumericUtils
						.newBg(datoTabla.getDiasVacaciones()), datoTabla
						.getPrima());

				// The accrual is prorated over a fixed 365 days and rounded to 2 places. For
				// example, 73 days elapsed with a full-year proportion of 10 gives 73 × 10 / 365 =
				// 2.00.
				BigDecimal proporcionDiasDevengados = NumericUtils.bgRound(NumericUtils.bgDivide(
						NumericUtils.bgMuliply(NumericUtils.newBg(diasDevengados),
								proporcionAnio), 365), 2);

				// Agrega los datos de los días devengados
				query.addValue("diasdevengados", diasDevengados).addValue(
						"proporciondiasdevengados", proporcionDiasDevengados);

				// Paid days are resynced from the payment rows only for an existing row that
				// already records some payment.
				if (datoPrima != null && NumericUtils.gtZero(datoPrima.getDiasPagados())) {
					query.addValue("diaspagados", queryBigDecimal(Query.select(
							getQueryContext().getDialect(), "pagoprimavacacional as e")
							.setProjection(
									Projections.sum("e.diaspago", "valor"))
							.add(Restrictions.eq("e.primavacacional_id",
									datoPrima.getId()))));
				}

				executeUpdate(query);
			}

			// Actualiza la fecha de la revisión de prima vacacional
			if (empleadoNominaDto == null) {
				// The checkpoint is saved only after every employee has been processed, so a run
				// that throws part way leaves it unchanged.
				empresaContext.configuracionDao().saveDate("__5002__", fechaHoy);
			}
		}
	}

	@Override
	public int createPremium(final int anio, final int empleadoId) {
		// These checks use Spring Assert and throw IllegalArgumentException with the given
		// message.
		Assert.isTrue(anio > 0, "El año es inválido");
		Assert.isTrue(empleadoId > 0, "El id del empelado es inválido");

		EmpleadoNominaDto empleado = empresaContext.empleadoNominaDao().findOne(
				FilterFactory.toList(FilterFactory.eq("e.id", empleadoId)));

		Assert.notNull(empleado,
				"El empleado no existe con el id proporcionado");

		// Only active (Alta) employees may get a new tracking row.
		Assert.isTrue("Alta".equals(empleado.getStatus()),
				"El empleado no está activo");

		Calendar calendar = DateUtils.getCalendar();
		calendar.setTime(empleado.getFechaIngreso());
		// Comprueba que el año sea mayor a el año de ingreso
		final int añoIngreso = calendar.get(Calendar.YEAR);
		// The first anniversary falls in the year after hiring, so the year must be later than the
		// hire year. This also guarantees that the loop below runs at least once.
		Assert.isTrue(anio > añoIngreso,
				"El año debe ser mayor al año de ingreso");
		// Comprueba que no exista seguimiento prima vacacional para el año
		// seleccionado
		Assert.isNull(findPremium(FilterFactory.toList(FilterFactory.eq(
				"e.empleado_id", empleado.getId()), FilterFactory.eq("e.anio",
				anio), FilterFactory.eq("e.version", empleado.getVersion()))),
				"El seguimiento de prima vacacional ya existe para el año seleccionado");
		// Obtiene la antigüedad que tendrá el trabajador en la prima
		// vacacional a crear
		// La fecha actual del aniverario vacacional
		Date fechaAnterior = null;
		Date fecha;
		Date hoy = new Date();
		// Días del año
		int díasAño = 0;

		// Steps the calendar forward from the hire date one year at a time until it reaches the
		// requested year. fechaAnterior ends as the anniversary one year earlier, and díasAño as
		// the length of that earlier anniversary's calendar year. For example, an employee hired
		// in year Y with anio Y+3 loops three times: fechaAnterior is the second anniversary and
		// the calendar sits on the third.
		while (calendar.get(Calendar.YEAR) < anio) {
			fechaAnterior = calendar.getTime();
			díasAño = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);

			calendar.add(Calendar.YEAR, 1);
		}
		// Comprueba que la fecha del seguimiento a crear no sea mayor a la
		// fecha de hoy
		Assert.isTrue(DateUtils.lt(fechaAnterior, hoy),
				"Está creando seguimiento para años futuros");

		// Obtiene los días y la prima de vacaciones
		Map<Integer, TablaVacacionesDto> tablas = getVacationTables().get(
				empleado.getTablaVacaciones());

		// fecha is the anniversary that falls in the requested year, and seniority is measured up
		// to it.
		fecha = calendar.getTime();
		int proximaAntiguedad = AnioConfig.yearsBetween(empleado.getFechaIngreso(),
				fecha);
		TablaVacacionesDto tabla = tablas.get(CurrencyUtils.toKey(proximaAntiguedad));

		int id = queryInt(Query.fromSequence(getQueryContext().getDialect(),
				"cofac_sequence"));

		Query query = Query.insert(getQueryContext().getDialect(), "primavacacional")
				.addValue("id", id).addValue("empleado_id", empleado.getId())
				.addValue("version", empleado.getVersion())
				.addValue("anio", anio).addValue("fechaaniversario", fecha)
				.addValue("antiguedadaniversario", proximaAntiguedad).addValue(
						"diasvacaciones", tabla.getDiasVacaciones()).addValue(
						"prima", tabla.getPrima()).addValue("diaspagados",
						NumericUtils.ZERO);

		// A past anniversary stores díasAño as the accrued days and the full percentage proportion
		// as a completed row. Otherwise the accrual runs from the previous anniversary to now over
		// díasAño days rather than the fixed 365 that syncPremiums uses.
		boolean completado = DateUtils.gt(hoy, fecha);

		if (completado) {
			query.addValue("diasdevengados", díasAño).addValue(
					"proporciondiasdevengados",
					NumericUtils.bgAmountOfPercent(NumericUtils.newBg(tabla
							.getDiasVacaciones()), tabla.getPrima())).addValue(
					"completado", Boolean.TRUE);
		} else {
			// Días devengados
			int diasDevengados = (int) DateUtils
					.getDatesDifferenceInDays(fechaAnterior, hoy);

			// Proporción de días devengados
			BigDecimal proporcionAnio = NumericUtils.bgAmountOfPercent(NumericUtils
					.newBg(tabla.getDiasVacaciones()), tabla.getPrima());

			BigDecimal proporcionDiasDevengados = NumericUtils.bgRound(NumericUtils.bgDivide(NumericUtils.bgMuliply(
					NumericUtils.newBg(diasDevengados), proporcionAnio),
					díasAño), 2);

			// Agrega los datos de los días devengados
			query.addValue("diasdevengados", diasDevengados).addValue(
					"proporciondiasdevengados", proporcionDiasDevengados)
					.addValue("completado", Boolean.FALSE);
		}

		executeUpdate(query);

		// Returns the sequence id assigned to the inserted row.
		return id;
	}

	@Override
	public void recalculatePremiums(int empleadoId, int anio) {
		// Obtiene el empleado
		EmpleadoNominaDto dato = empresaContext.empleadoNominaDao()
				.findOne(FilterBuilder.filterById(empleadoId));

		Assert.notNull(dato, "El empleado no existe con el id proporcionado");

		// Only active employees can have their premiums recalculated.
		Assert.isTrue("Alta".equals(dato.getStatus()), "El empleado '"
				+ dato.getPersonaNombre() + "' no se encuentra en ALTA");

		// Obtiene los registros las primas vacacionales del empleado
		List<PrimaVacacionalDto> datos = findPremiums(
				Arrays.asList(FilterFactory.eq("e.empleado_id", dato.getId()),
						FilterFactory.eq("e.version", dato.getVersion()),
						anio == 0 ? FilterFactory.eq("e.diaspagados", NumericUtils.ZERO)
								: FilterFactory.eq("e.anio", anio)), Order
						.toList(Order.asc("e.anio")), -1, -1);

		// No matching rows means there is nothing to recalculate.
		if (datos.size() == 0) {
			return;
		}

		Map<Integer, TablaVacacionesDto> tablas;
		tablas = getVacationTables().get(dato.getTablaVacaciones());

		LocalDate hoy = LocalDate.now();

		// Actualiza las primas
		for (PrimaVacacionalDto prima : datos) {
			TablaVacacionesDto tabla = tablas.get(prima
					.getAntiguedadAniversario());

			// Only rows whose stored days or prima differ from the employee's current table are
			// rewritten; the others are left untouched.
			if (prima.getDiasVacaciones() != tabla.getDiasVacaciones()
					|| NumericUtils.ne(prima.getPrima(), tabla.getPrima())) {
				BigDecimal proporcionTabla = NumericUtils.bgAmountOfPercent(NumericUtils
						.newBg(tabla.getDiasVacaciones()), tabla.getPrima());

				// The change is refused if the new full-year proportion would fall below the days
				// already paid on this row.
				Assert
						.isTrue(
								NumericUtils.gte(proporcionTabla, prima.getDiasPagados()),
								"No se pueden reducir la prima vacacional del empleado "
										+ dato.getPersonaNombre()
										+ " por que ya fue pagada");

				BigDecimal proporcion = proporcionTabla;

				LocalDate fechaAniversario = LocalDateUtils.toLocalDate(prima
						.getFechaAniversario());

				// Before the anniversary, the proportion is prorated by the days elapsed in the
				// year ending at the anniversary. For example, 100 of 365 days with a table
				// proportion of 10 gives 1000 / 365 = 2.74 after rounding. On or after the
				// anniversary the full table proportion is kept.
				if (hoy.isBefore(fechaAniversario)) {
					LocalDate fechaInicioPeriodo = fechaAniversario
							.minusYears(1);
					long diasPeriodo = ChronoUnit.DAYS.between(
							fechaInicioPeriodo, fechaAniversario);
					long diasDevengados = ChronoUnit.DAYS.between(
							fechaInicioPeriodo, hoy);

					proporcion = NumericUtils.bgRound(NumericUtils.bgDivide(NumericUtils.bgMuliply(NumericUtils
							.newBg(diasDevengados), proporcionTabla),
							NumericUtils.newBg(diasPeriodo)), 2);
				}

				Query query = Query
						.update(getQueryContext().getDialect(), "primavacacional")
						.addValue("proporciondiasdevengados", proporcion).add(
								Restrictions.eq("id", prima.getId()));

				// Only the columns that actually changed are written back, together with the
				// proportion.
				if (prima.getDiasVacaciones() != tabla.getDiasVacaciones()) {
					query.addValue("diasvacaciones", tabla
							.getDiasVacaciones());
				}

				if (Helper.isDiff(prima.getPrima(), tabla.getPrima())) {
					query.addValue("prima", tabla.getPrima());
				}

				executeUpdate(query);
			}
		}
	}

	@Override
	public PagoPrimaVacacionalDto registerPayment(int primaVacacionalId,
			Date fechaPago, String tipoPago, BigDecimal diasPago) {
		Assert.notNull(fechaPago, "La fecha de pago es inválida");
		Assert.hasText(tipoPago, "El tipo de pago es inválido");
		// safeBg lets a null amount reach the positive check instead of failing on it directly.
		Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(diasPago)),
				"Los días de pago deben ser mayor a 0");
		// Obtiene el registro de la prima vacacional del empleado
		PrimaVacacionalDto datoPrima = findPremium(FilterFactory.toList(FilterFactory
						.eq("e.id", primaVacacionalId)));
		Assert.notNull(datoPrima,
				"La prima vacacional no existe con el id proporcionado");
		// Obtiene los dias pagados
		BigDecimal diasPagados = queryBigDecimal(Query.select(getQueryContext().getDialect(),
						"pagoprimavacacional as e")
						.setProjection(Projections.sum("e.diaspago", "valor"))
						.add(Restrictions.eq("e.primavacacional_id", datoPrima
										.getId())));
		// Calcula los días pendientes de pago
		BigDecimal diasPendientes = NumericUtils.bgDel(NumericUtils.bgAmountOfPercent(
				NumericUtils.newBg(datoPrima.getDiasVacaciones()), datoPrima.getPrima()),
				diasPagados);
		// Comprueba que los días por pagar no sean mayor a los dias pendientes
		// de pago
		Assert.isTrue(NumericUtils.lte(diasPago, diasPendientes),
						"Los días ha pagar superan los días pendientes de pago");
		// Obtiene el empleado
		EmpleadoNominaDto empleado = empresaContext.empleadoNominaDao().findOne(FilterFactory
						.toList(FilterFactory.eq("e.id", datoPrima
										.getEmpleadoId())));
		// Comprueba que el empleado este Alta
		Assert.isTrue("Alta".equals(empleado.getStatus()),
				"El empleado no esta en Alta");
		// Obtiene el periodo de nomina por medio de la periodicidad del empleado
		List<Filter> filtrosPeriodo = FilterFactory.toList(FilterFactory.eq(
				"e.periodicidad", empleado.getPeriodicidad()), FilterFactory
				.lte("e.inicio", fechaPago), FilterFactory.gte("e.termino",
				fechaPago));

		// The payroll period is the one for the employee's periodicity whose start and end contain
		// the payment date. The company's own periods are searched first and the global ones only
		// as a fallback.
		PeriodoNominaDto periodo = empresaContext.periodoNominaDao().findOne(filtrosPeriodo);

		if(periodo == null) {
			periodo = globalContext.globalPeriodoNominaDao().findOne(filtrosPeriodo);
			Assert.notNull(periodo, "No ha generado los periodos de nómina");
		}
		
		CalculoNominaDto calculoNomina = empresaContext.calculoNominaDao().findOne(
				FilterFactory.toList(FilterFactory.eq("e.anio", periodo
						.getAnio()), FilterFactory.eq("e.periodo", periodo
						.getPeriodo()), FilterFactory.eq("e.periodicidad",
						periodo.getPeriodicidad())));

		// When a payroll calculation exists for that period and already has a cfdinomina row for
		// this employee, the payment can no longer be scheduled into it.
		if (calculoNomina != null) {
			// Comprueba que no exista un calculo por el empleado
			int dato = queryInt(Query.select(getQueryContext().getDialect(), "cfdinomina as e")
					.setProjection(Projections.count("e.*")).add(Restrictions
							.eq("e.empleado_id", empleado.getId())).add(Restrictions
							.eq("e.calculo_id", calculoNomina.getId())));

			Assert.isTrue(dato == 0, "Ya se realizó el cálculo de nómina para el empleado");
		}

		// Comprueba que no exista pagos de prima vacacional en el periodo
		// indicado
		int dato = queryInt(Query.select(getQueryContext().getDialect(),
						"pagoprimavacacional as e").setProjection(
						Projections.count("e.*")).add(
						Restrictions.eq("e.primavacacional_id", datoPrima
								.getId())).add(
						Restrictions.ge("e.fechapago", periodo.getInicio()))
						.add(Restrictions.le("e.fechapago", periodo
								.getTermino())));

		// At most one payment of a given premium may fall inside the same payroll period.
		Assert.isTrue(dato == 0,
				"Ya existe otro pago de prima vacacional programado para el periodo");

		// The payment is stored with a zero amount and no linked calculation; the calculation link
		// is what later marks it as paid.
		int id = queryInt(Query.fromSequence(getQueryContext().getDialect(), "cofac_sequence"));

		// Inserta el pago de la prima vacacional
		executeUpdate(Query.insert(getQueryContext().getDialect(), "pagoprimavacacional")
				.addValue("id", id).addValue("primavacacional_id",
						datoPrima.getId()).addValue("fechapago", fechaPago)
				.addValue("tipopago", tipoPago).addValue("diaspago", diasPago)
				.addValue("importepago", NumericUtils.ZERO).addValue("calculopago_id", null));

		// The returned DTO mirrors the inserted values, using 0 where the row holds no calculation
		// id or period.
		PagoPrimaVacacionalDto dato2 = new PagoPrimaVacacionalDto();
		dato2.setId(id);
		dato2.setPrimaVacacionalId(datoPrima.getId());
		dato2.setFechaPago(fechaPago);
		dato2.setTipoPago(tipoPago);
		dato2.setDiasPago(diasPago);
		dato2.setImportePago(NumericUtils.ZERO);
		dato2.setCalculoPagoId(0);
		dato2.setCalculoPagoPeriodo(0);
		
		return dato2;
	}

	@Override
	public void deletePayment(int id) {
		// Obtiene el objeto del pago
		PagoPrimaVacacionalDto datoPago = findPayment(FilterFactory.toList(FilterFactory.eq("e.id", id)));
		
		Assert.notNull(datoPago, "El objeto de pago no existe con el id proporcionado");
		
		// Only payments not yet linked to a payroll calculation can be removed; the check treats 0
		// as unlinked.
		Assert.isTrue(datoPago.getCalculoPagoId() == 0, "El pago de prima vacacional ya fue realizado");
		
		// Elimina el pago de prima vacacional
		executeUpdate(Query.delete(getQueryContext().getDialect(), "pagoprimavacacional").add(Restrictions.eq("id", id)));
	}

	// -------------------------------------------------------------
	// Finders
	// -------------------------------------------------------------

	@Override
	public int countPremiums(List<Filter> filters) {
		// Uses the same joins as findPremiums, so filters written with the e, empl and p aliases
		// work for both the count and the list.
		Query query = Query
				.select(getQueryContext().getDialect(), "primavacacional as e")
				.setProjection(Projections.count("e.*")).leftJoin(
						"empleadonomina as empl", "empl.id", "e.empleado_id")
				.leftJoin("persona as p", "p.id", "empl.persona_id");

		applyFilters(query, filters);

		return queryInt(query);
	}

	@Override
	public List<PrimaVacacionalDto> findPremiums(List<Filter> filters,
			List<Order> orders, int first, int max) {
		// The projection aliases (empleadoId, personaNombre and others) name the properties that
		// PrimaVacacionalMapper fills.
		Query query = Query
				.select(
						getQueryContext().getDialect(),
						"primavacacional as e")
				.setProjection(
						Projections.createList().add(
								Projections.property("e.id"))
								.add(Projections.property("empl.id",
										"empleadoId")).add(
										Projections.property("empl.numero",
												"empleadoNumero")).add(
										Projections.property("p.id",
												"personaId")).add(
										Projections.property("p.nombre",
												"personaNombre")).add(
										Projections.property("e.version"))
								.add(Projections.property("e.anio")).add(
										Projections.property("e.fechaaniversario"))
								.add(Projections.property("e.antiguedadaniversario"))
								.add(Projections.property("e.diasvacaciones"))
								.add(Projections.property("e.prima")).add(
										Projections.property("e.diasdevengados"))
								.add(Projections.property(
										"e.proporciondiasdevengados")).add(
										Projections.property("e.diaspagados"))
								.add(Projections.property("e.completado")))
				.leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
				.leftJoin("persona as p", "p.id", "empl.persona_id");

		applyFilters(query, filters);
		applyOrders(query, orders);

		return queryList(query, new PrimaVacacionalMapper());
	}

	/**
	 * Callers in this class treat null as no match: the create path asserts null to prevent
	 * duplicates, and the payment path asserts non-null.
	 */
	public PrimaVacacionalDto findPremium(List<Filter> filters) {
		return singleOrNull(findPremiums(filters, null, -1, -1));
	}

	@Override
	public int countPayments(List<Filter> filters) {
		// Joins mirror findPayments, so the pv, empl and c aliases are available to count filters.
		Query query = Query
				.select(
						getQueryContext().getDialect(),
						"pagoprimavacacional as e")
				.setProjection(Projections.count("e.*"))
				.leftJoin("primavacacional as pv", "pv.id",
						"e.primavacacional_id").leftJoin("empleadonomina as empl", "empl.id",
						"pv.empleado_id")
				.leftJoin("calculonomina as c", "c.id", "e.calculopago_id");

		applyFilters(query, filters);

		return queryInt(query);
	}

	@Override
	public List<PagoPrimaVacacionalDto> findPayments(List<Filter> filters,
			List<Order> orders, int first, int max) {
		// calculoPagoId and calculoPagoPeriodo come from the left-joined calculonomina row, so a
		// payment not yet linked to a calculation has no value there.
		Query query = Query
				.select(
						getQueryContext().getDialect(),
						"pagoprimavacacional as e")
				.setProjection(
						Projections.createList().add(
								Projections.property("e.id"))
								.add(Projections.property(
										"e.primavacacional_id", "primaVacacionalId"))
								.add(Projections.property("e.fechapago")).add(
										Projections.property("e.tipopago"))
								.add(Projections.property("e.diaspago")).add(
										Projections.property("e.importepago"))
								.add(Projections.property("c.id",
										"calculoPagoId")).add(
										Projections.property("c.periodo",
												"calculoPagoPeriodo")))
				.leftJoin("primavacacional as pv", "pv.id",
						"e.primavacacional_id").leftJoin("empleadonomina as empl", "empl.id",
						"pv.empleado_id").leftJoin(
						"calculonomina as c", "c.id", "e.calculopago_id");

		applyFilters(query, filters);
		applyOrders(query, orders);

		return queryList(query, new PagoPrimaVacacionalMapper());
	}

	@Override
	public PagoPrimaVacacionalDto findPayment(List<Filter> filters) {
		return singleOrNull(findPayments(filters, null, -1, -1));
	}

	/**
	 * The untyped filter list is passed straight to findPremium, so lookups through this entry
	 * point return premium rows, not payments.
	 */
	@Override
	public Object findByFilters(List filters) {
		return findPremium(filters);
	}

}
