/*
 * Keeps one yearly vacation tracking row per employee and anniversary year in the vacaciones
 * table, plus one row per day used or paid in pagovacaciones. syncVacaciones walks each active
 * employee's tracking rows and then inserts or updates the row for the next anniversary with days
 * accrued so far. createSeguimiento and adjustDiasVacaciones build or rewrite single tracking rows
 * from the employee's vacation table. programarVacaciones and registrarPagoVacaciones add payment
 * rows after checking the days left and that payroll for the date is not yet calculated for the
 * employee. The find and count methods share joins so callers' filters can name employee, person
 * and calculation columns. Only syncVacaciones takes the instance lock.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PagoVacacionesDto;
import com.belnovio.cofac.dto.empresa.nominas.RolAsistenciaDto;
import com.belnovio.cofac.dto.empresa.nominas.VacacionesDto;
import com.belnovio.cofac.dto.global.fiscal.DiaFestivoDto;
import com.belnovio.cofac.dto.global.fiscal.TablaVacacionesDto;
import com.belnovio.cofac.payroll2.VacacionesService;
import com.belnovio.cofac.mapper.nomina.PagoVacacionesRowMapper;
import com.belnovio.cofac.mapper.nomina.VacacionesRowMapper;
import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.util.exception.BusinessException;
import com.belnovio.payroll.catalog.RegimenFiscalUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

import static com.belnovio.common.querier.Order.asc;
import static com.belnovio.common.util.NumericUtils.ONE;
import static com.belnovio.common.util.NumericUtils.ZERO;
import static com.belnovio.common.util.NumericUtils.bgDel;
import static com.belnovio.common.util.NumericUtils.bgDivide;
import static com.belnovio.common.util.NumericUtils.bgMuliply;
import static com.belnovio.common.util.NumericUtils.bgRound;
import static com.belnovio.common.util.NumericUtils.gt;
import static com.belnovio.common.util.NumericUtils.gtZero;
import static com.belnovio.common.util.NumericUtils.gte;
import static com.belnovio.common.util.NumericUtils.lte;
import static com.belnovio.common.util.NumericUtils.ne;
import static com.belnovio.common.util.NumericUtils.newBg;
import static com.belnovio.common.util.NumericUtils.safeBg;
import static com.belnovio.querier.Query.delete;
import static com.belnovio.querier.Query.insert;
import static com.belnovio.querier.Query.update;
import static com.belnovio.querier.projection.Projections.count;
import static com.belnovio.querier.projection.Projections.property;
import static com.belnovio.querier.projection.Projections.sum;
import static com.belnovio.querier.restriction.Restrictions.eq;
import static java.time.temporal.ChronoUnit.DAYS;

/**
 * Vacation tables come from the inherited getVacationTables, looked up first by the employee's
 * table name and then by years of seniority. All new ids for both tables are drawn from the same
 * cofac_sequence.
 */
public class VacacionesServiceImpl extends VacationTableLoader implements VacacionesService {
	/**
	 * Serializes syncVacaciones calls made on this instance, so two syncs cannot insert the same
	 * next-anniversary row at once. The other methods do not take this lock.
	 */
	private final Object lock = new Object();

	/**
	 * With a null employee, every employee in Alta status is synced, and the stored date of the
	 * last general sync gates and records the run. With a given employee, only that employee is
	 * processed and the stored date is neither checked nor written.
	 */
	@Override
	public void syncVacaciones(EmpleadoNominaDto empleado, Date fechaRevision) {
		synchronized (lock) {
			// A null revision date means the current moment.
			fechaRevision = DateUtils.trimDate(fechaRevision != null ? fechaRevision : new Date());
			if (empleado == null) {
				// Fecha de la última sincronización general de vacaciones
				final Date ultimaSincronizacion = empresaDataContext.configuracionDao().getValue("__5001__");
				// A general sync whose revision date is not after the stored one ends here, so
				// repeating it for the same date does no work.
				if (ultimaSincronizacion != null && DateUtils.lte(fechaRevision, ultimaSincronizacion)) {
					return;
				}
			}

			final List<EmpleadoNominaDto> empleados = empleado != null ? Arrays.asList(empleado) : empresaDataContext.empleadoNominaDao().findAll(FilterFactory.toList(FilterFactory.eq("e.status", "Alta")), null, -1, -1);
			// Nothing to sync when no employee is in Alta status.
			if (empleados.size() == 0) {
				return;
			}
			// Only tracking rows whose version matches the employee's current version are loaded.
			// Rows written under an earlier version are left alone.
			final List<Filter> filters = FilterFactory.toList(FilterFactory.eqOp("e.version", "empl.version"));
			filters.add(FilterFactory.eq("empl.status", "Alta"));
			if (empleado != null) {
				filters.add(FilterFactory.eq("e.empleado_id", empleado.getId()));
			}

			// Rows come sorted by employee and year.
			final List<VacacionesDto> segumientos = findVacaciones(filters, Order.toList(asc("e.empleado_id"), asc("e.anio")), -1, -1);

			// Maps employee id to a map of year to tracking row. Every employee gets an empty map
			// first, so an employee with no rows yet still has an entry for the lookups below. A
			// later row with the same year replaces an earlier one.
			final Map<Integer, Map<Integer, VacacionesDto>> segumientosTmp = new HashMap<>();
			for (EmpleadoNominaDto EmpleadoNominaDto : empleados) {
				segumientosTmp.put(EmpleadoNominaDto.getId(), new HashMap<>());
			}
			for (VacacionesDto seguimiento : segumientos) {
				segumientosTmp.get(seguimiento.getEmpleadoId()).put(seguimiento.getAnio(), seguimiento);
			}

			// Hasta este punto tenemos los empleados con sus seguimientos listos

			Map<String, Map<Integer, TablaVacacionesDto>> tablasVacaciones = getVacationTables();
			// Reused across iterations. Each is reassigned before it is read.
			Query queryContext;
			int seguimientoId, dias;
			BigDecimal dd;

			// One calendar serves every step below, and each use starts with setTime, so no value
			// carries over between steps.
			final Calendar calendario = DateUtils.getCalendar();
			for (EmpleadoNominaDto EmpleadoNominaDto : empleados) {

				// Employees whose fiscal regime RegimenFiscalUtils does not support get no
				// tracking rows.
				if (!RegimenFiscalUtils.isSupported(EmpleadoNominaDto.getRegimenFiscal())) {
					continue;
				}

				// An employee hired after the revision date has accrued nothing yet.
				if (DateUtils.lt(fechaRevision, EmpleadoNominaDto.getFechaIngreso())) {
					continue;
				}


				final Map<Integer, VacacionesDto> seguimientoTmp = segumientosTmp.get(EmpleadoNominaDto.getId());
				// Sorted so the existing rows are handled oldest year first.
				final List<Integer> anios = seguimientoTmp.keySet().stream().
						collect(Collectors.toList());
				Collections.sort(anios);

				calendario.setTime(EmpleadoNominaDto.getFechaIngreso());
				final int anioIngreso = calendario.get(Calendar.YEAR);

				VacacionesDto VacacionesDto;
				for (Integer anio : anios) {
					VacacionesDto = seguimientoTmp.get(anio);
					// A row whose year equals the hire year is removed. If payment rows already
					// point to it, it is logged and kept. Both branches skip the remaining checks
					// for that row.
					if (VacacionesDto.getAnio() == anioIngreso) {
						final int count = queryInt(Query.select(getQueryContext().getEmpresaId(), "pagovacaciones as e").setProjection(count("e.*")).add(eq("e.vacaciones_id", VacacionesDto.getId())));
						if (count > 0) {
							logger.error("Vacaciones creadas incorrectas tienen movimientos: " + VacacionesDto.getId());
							continue;
						}
						executeUpdate(delete(getQueryContext().getEmpresaId(), "vacaciones").add(eq("id", VacacionesDto.getId())));
						continue;
					}

					// When paid days exceed the entitlement, paid days are recomputed from the
					// payment rows with a positive amount. For example, an entitlement of 12, a
					// stored 14 and a sum of 10 sets the row to 10. The in-memory value is also
					// updated so the checks below see it.
					if (gt(VacacionesDto.getDiasPagados(), newBg(VacacionesDto.getDiasVacaciones()))) {
						logger.error("Vacaciones ajuste de dias pagados: " + VacacionesDto.getId());
						final BigDecimal pd = queryBigDecimal(Query.select(getQueryContext().getEmpresaId(), "pagovacaciones as e").setProjection(sum("e.diaspago", "valor")).
								add(eq("e.vacaciones_id", VacacionesDto.getId())).add(Restrictions.gt("e.importepago", ZERO)));
						if (ne(VacacionesDto.getDiasPagados(), pd)) {
							executeUpdate(update(getQueryContext().getEmpresaId(), "vacaciones").addValue("diaspagados", pd).add(eq("id", VacacionesDto.getId())));
							VacacionesDto.setDiasPagados(pd);
						}
					}

					// From here on, only rows whose anniversary has been reached and that are not
					// yet complete are closed.
					if (VacacionesDto.isCompletado() || DateUtils.gt(VacacionesDto.getFechaAniversario(), fechaRevision)) {
						// El seguimiento ya está completo o aún no llega a su fecha de aniversario
						continue;
					}

					// dias is the day span from one year before the anniversary up to the
					// anniversary, which is the full accrual year.
					calendario.setTime(VacacionesDto.getFechaAniversario());
					calendario.add(Calendar.YEAR, -1);

					dias = (int) DateUtils.getDatesDifferenceInDays(calendario.getTime(), VacacionesDto.getFechaAniversario());

					// Ultimo año completo, por lo tanto, están todos los días devengados
					dd = newBg(VacacionesDto.getDiasVacaciones());

					// The update closes the row with the full year of days and the whole
					// entitlement as the accrued proportion.
					queryContext = Query.update(getQueryContext().getEmpresaId(), "vacaciones").add(eq("id", VacacionesDto.getId()));
					queryContext.addValue("diasdevengados", dias);
					queryContext.addValue("proporciondiasdevengados", dd);

					queryContext.addValue("completado", Boolean.TRUE); // El seguimiento se completó
					// When paid days still exceed the entitlement, they are reset to the sum of
					// every payment row for this tracking. Unlike the earlier adjustment, rows
					// with zero amount are included.
					if (gt(VacacionesDto.getDiasPagados(), dd)) {
						queryContext.addValue("diaspagados", queryBigDecimal(Query.select(getQueryContext().getEmpresaId(), "pagovacaciones as e")
								.setProjection(sum("e.diaspago", "valor")).add(eq("e.vacaciones_id", VacacionesDto.getId()))));
					}

					executeUpdate(queryContext);
				}
				// A missing table raises BusinessException. This stops the loop for the remaining
				// employees, and the general sync date is not written.
				final Map<Integer, TablaVacacionesDto> tablaVacaciones = tablasVacaciones.get(EmpleadoNominaDto.getTablaVacaciones());
				if (tablaVacaciones == null) {
					throw new BusinessException(String.format("La tabla de vacaciones '%s' asignada al empleado número %s no existe", EmpleadoNominaDto.getTablaVacaciones(), EmpleadoNominaDto.getNumero()));
				}

				// Años cumplidos a la fecha de revisión
				final int antiguedad = AnioConfig.yearsBetween(EmpleadoNominaDto.getFechaIngreso(), fechaRevision);

				// aniversario is the last anniversary reached, or the hire date when antiguedad is
				// 0.
				calendario.setTime(EmpleadoNominaDto.getFechaIngreso());
				calendario.add(Calendar.YEAR, antiguedad);
				final Date aniversario = calendario.getTime();

				// Pasamos fecha al siguiente período de vacaciones ya que hoy aun no lo están cumpliendo
				calendario.add(Calendar.YEAR, 1);

				// For hire year Y with 3 full years reached, aniversario falls in Y+3,
				// aniversarioSiguiente falls in Y+4 and siguienteAntiguedad is 4.
				final Date aniversarioSiguiente = calendario.getTime();
				final int siguienteAnioCalendario = calendario.get(Calendar.YEAR);
				final int siguienteAntiguedad = antiguedad + 1;

				// The row being built belongs to the anniversary not yet reached, so it uses the
				// entitlement for the next seniority.
				final TablaVacacionesDto tablaVacacionesDto = tablaVacaciones.get(siguienteAntiguedad);

				VacacionesDto = null;

				// Buscamos si hay un seguimiento para el empleado del año del siguiente aniversario
				VacacionesDto = seguimientoTmp.get(siguienteAnioCalendario);
				if (VacacionesDto == null) {
					seguimientoId = queryInt(Query.fromSequence(getQueryContext().getEmpresaId(), "cofac_sequence"));
					queryContext = Query.insert(getQueryContext().getEmpresaId(), "vacaciones");
					queryContext.addValue("id", seguimientoId);
					queryContext.addValue("empleado_id", EmpleadoNominaDto.getId());
					queryContext.addValue("version", EmpleadoNominaDto.getVersion());
					queryContext.addValue("anio", siguienteAnioCalendario);
					queryContext.addValue("fechaaniversario", aniversarioSiguiente);
					queryContext.addValue("antiguedadaniversario", siguienteAntiguedad);
					queryContext.addValue("diasvacaciones", tablaVacacionesDto.getDiasVacaciones());
					queryContext.addValue("diaspagados", ZERO); //Inicia con días pagados en cero
					queryContext.addValue("completado", Boolean.FALSE); //no esta completado
				} else {
					// An existing row keeps its entitlement and anniversary fields. Only the
					// accrual columns set below change.
					queryContext = Query.update(getQueryContext().getEmpresaId(), "vacaciones").add(eq("id", VacacionesDto.getId()));
				}

				// Accrual is days since the last anniversary times the entitlement over a fixed
				// 365, rounded to 2 decimals. For example, 100 days with 12 days of entitlement
				// gives 1200 / 365, about 3.29.
				dias = (int) DateUtils.getDatesDifferenceInDays(aniversario, fechaRevision);
				dd = bgRound(bgDivide(bgMuliply(newBg(dias), tablaVacacionesDto.getDiasVacaciones()), 365), 2);

				queryContext.addValue("diasdevengados", dias);
				queryContext.addValue("proporciondiasdevengados", dd);
				// Paid days are re-summed from all payment rows only for an existing row that
				// already shows some paid. A new row stays at zero.
				if (VacacionesDto != null && gtZero(VacacionesDto.getDiasPagados())) {
					queryContext.addValue("diaspagados", queryBigDecimal(Query.select(getQueryContext().getEmpresaId(), "pagovacaciones as e")
							.setProjection(sum("e.diaspago", "valor")).add(eq("e.vacaciones_id", VacacionesDto.getId()))));
				}

				executeUpdate(queryContext);
			}
			// The stamp is written only after every employee has been processed, and only for the
			// general sync.
			if (empleado == null) {
				empresaDataContext.configuracionDao().setValue("__5001__", fechaRevision);
			}
		}
	}

	/**
	 * Inserts the tracking row for one employee and calendar year, and returns its new id. Spring
	 * Assert failures raise IllegalArgumentException. The year must be after the hire year and not
	 * in the future, and no row may already exist for that employee, year and version.
	 */
	@Override
	public int createSeguimiento(int anio, int empleadoId) {
		Assert.isTrue(anio > 0, "El año es inválido");
		Assert.isTrue(empleadoId > 0, "El id del empelado es inválido");
		final EmpleadoNominaDto empleado = empresaDataContext.empleadoNominaDao().findOne(FilterFactory.toList(FilterFactory.eq("e.id", empleadoId)));
		Assert.notNull(empleado, "El empleado no existe con el id proporcionado");

		Assert.isTrue("Alta".equals(empleado.getStatus()), "El empleado no está activo");


		Date fechaInicio = null;
		int dias = 0;
		Date fechaInicioAnio = null;
		BigDecimal proporcion;
		final Date hoy = new Date();

		final Calendar calendario = DateUtils.getCalendar();
		calendario.setTime(empleado.getFechaIngreso());
		// The year must be greater than the hire year, so the loop below runs at least once and
		// fechaInicio is never left null.
		Assert.isTrue(anio > calendario.get(Calendar.YEAR), "El año debe ser mayor al año de ingreso");

		// Si el objeto de vacaciones ya existe no lo puede crear
		final VacacionesDto seguimiento = findVacacion(FilterFactory.toList(FilterFactory.eq("e.empleado_id", empleado.getId()), FilterFactory.eq("e.anio", anio), FilterFactory.eq("e.version", empleado.getVersion())));
		Assert.isNull(seguimiento, "El seguimiento de vacaciones ya existe para el año seleccionado");

		// The loop steps the hire date forward a year at a time. For hire year Y and anio Y+3, it
		// ends with fechaInicio on the anniversary in Y+2, dias as the number of days in year Y+2,
		// and the calendar on the anniversary in Y+3.
		while (calendario.get(Calendar.YEAR) < anio) {
			fechaInicio = calendario.getTime();
			dias = calendario.getActualMaximum(Calendar.DAY_OF_YEAR);
			calendario.add(Calendar.YEAR, 1);
		}

		final Date inicio = fechaInicio;
		// The accrual year must already have started.
		Assert.isTrue(DateUtils.lt(inicio, hoy), "Está creando seguimiento para años futuros");

		final Map<String, Map<Integer, TablaVacacionesDto>> tablasvacaciones = getVacationTables();
		final Map<Integer, TablaVacacionesDto> detalles = tablasvacaciones.get(empleado.getTablaVacaciones());

		// The row's anniversary is the one in the requested year, and the seniority at that date
		// selects the table entry.
		fechaInicioAnio = calendario.getTime();
		final int antiguedad = AnioConfig.yearsBetween(empleado.getFechaIngreso(), fechaInicioAnio);
		final TablaVacacionesDto detalle = detalles.get(CurrencyUtils.antiguedad(antiguedad));

		final int seguimientoId = queryInt(Query.fromSequence(getQueryContext().getEmpresaId(), "cofac_sequence"));

		final Query qInsert = Query.insert(getQueryContext().getEmpresaId(), "vacaciones");
		qInsert.addValue("id", seguimientoId);
		qInsert.addValue("empleado_id", empleado.getId());
		qInsert.addValue("version", empleado.getVersion());
		qInsert.addValue("anio", anio);
		qInsert.addValue("fechaaniversario", fechaInicioAnio);
		qInsert.addValue("antiguedadaniversario", antiguedad);
		qInsert.addValue("diasvacaciones", detalle.getDiasVacaciones());
		qInsert.addValue("diaspagados", ZERO); //Inicia con días pagados en cero

		// Once the anniversary has passed, the row is complete with the full entitlement.
		// Otherwise the accrued share is elapsed days times the entitlement over the length of the
		// starting year. For example, 73 days with 12 days over 365 gives 2.40.
		if (DateUtils.gt(hoy, fechaInicioAnio)) {
			// Ya pasó la fecha de aniversario, se le proporcionan todos los dias de vacaciones
			qInsert.addValue("diasdevengados", dias);
			qInsert.addValue("proporciondiasdevengados", newBg(detalle.getDiasVacaciones()));
			qInsert.addValue("completado", Boolean.TRUE); //El seguimiento está completo
		} else {
			// Aún no se cumple el aniversario, únicamente le toca la proporción de los días transcurridos del año
			final int diasDevengados = (int) DateUtils.getDatesDifferenceInDays(fechaInicio, hoy);
			proporcion = bgRound(bgDivide(bgMuliply(newBg(diasDevengados), detalle.getDiasVacaciones()), dias), 2);
			qInsert.addValue("diasdevengados", diasDevengados);
			qInsert.addValue("proporciondiasdevengados", proporcion);
			qInsert.addValue("completado", Boolean.FALSE); //Pendiente no está completo
		}
		executeUpdate(qInsert);
		// The id returned is the one stored in the inserted row.
		return seguimientoId;
	}

	/**
	 * Rewrites the entitlement of the employee's current-version tracking rows from the vacation
	 * table. anio 0 selects every row with zero paid days, and any other value selects only that
	 * year. diasdevengados and completado are left unchanged.
	 */
	@Override
	public void adjustDiasVacaciones(int empleadoId, int anio) {
		final EmpleadoNominaDto empleado = empresaDataContext.empleadoNominaDao().findOne(FilterBuilder.filterById(empleadoId));
		Assert.notNull(empleado, "El empleado no existe con el id proporcionado");
		Assert.isTrue("Alta".equals(empleado.getStatus()), "El empleado '" + empleado.getPersonaNombre() + "' no se encuentra en ALTA");

		final List<VacacionesDto> seguimientos = findVacaciones(Arrays.asList(FilterFactory.eq("e.empleado_id", empleado.getId()), FilterFactory.eq("e.version", empleado.getVersion()), anio == 0 ? FilterFactory.eq("e.diaspagados", NumericUtils.ZERO) : FilterFactory.eq("e.anio", anio)), Order.toList(asc("e.anio")), -1, -1);
		// No matching rows means nothing to adjust.
		if (seguimientos.size() == 0) {
			return;
		}

		final Map<String, Map<Integer, TablaVacacionesDto>> vacationTables = getVacationTables();
		final Map<Integer, TablaVacacionesDto> tablaVacacionesDtoMap = vacationTables.get(empleado.getTablaVacaciones());

		TablaVacacionesDto detalle;
		BigDecimal proporcion;
		BigDecimal totalDias;
		LocalDate aniversario;
		// Today's date comes from the system default time zone. It decides whether a row is still
		// accruing.
		LocalDate actual = LocalDate.now();
		long diasTotales;
		for (VacacionesDto seguimiento : seguimientos) {
			detalle = tablaVacacionesDtoMap.get(seguimiento.getAntiguedadAniversario());
			// Only rows whose stored entitlement differs from the table are rewritten. Lowering
			// the entitlement below the days already paid is rejected.
			if (seguimiento.getDiasVacaciones() != detalle.getDiasVacaciones()) {
				totalDias = newBg(detalle.getDiasVacaciones());
				Assert.isTrue(gte(totalDias, seguimiento.getDiasPagados()), "No se pueden reducir los dias de vacaciones del empleado por que ya fueron disfrutados o pagados " + "[" + seguimiento.getDiasPagados() + "=>" + detalle.getDiasVacaciones() + "]");

				//Reiniciamos a todos los días de vacaciones de la proporción
				proporcion = newBg(detalle.getDiasVacaciones());

				aniversario = LocalDateUtils.toLocalDate(seguimiento.getFechaAniversario());
				// Before the anniversary, the proportion is the share of the accrual year elapsed
				// so far. For example, 146 of 365 days with 14 days of entitlement gives 5.60. On
				// or after the anniversary, the full entitlement is kept.
				if (actual.isBefore(aniversario)) {
					LocalDate inicio = aniversario.minusYears(1);
					diasTotales = DAYS.between(inicio, aniversario);
					proporcion = bgRound(bgDivide(bgMuliply(newBg(DAYS.between(inicio, actual)), totalDias), newBg(diasTotales)), 2);
				}

				executeUpdate(Query.update(getQueryContext().getEmpresaId(), "vacaciones").
						addValue("diasvacaciones", detalle.getDiasVacaciones()).
						addValue("proporciondiasdevengados", proporcion).
						add(eq("id", seguimiento.getId())));
			}
		}
	}

	/**
	 * Schedules dias enjoyed days starting at fechaInicio, one payment row per working day, each
	 * with 1 day and zero amount. It returns the created rows. Holidays, rest days from attendance
	 * records and the employee's weekly rest days are skipped.
	 */
	@Override
	public List<PagoVacacionesDto> programarVacaciones(int vacacionesId, Date fechaInicio, int dias) {
		Assert.notNull(fechaInicio, "La fecha de pago es inválida");
		Assert.isTrue(dias > 0, "Los días de pago deben ser mayor a 0");

		VacacionesDto vacaciones = findVacacion(FilterFactory.toList(FilterFactory.eq("e.id", vacacionesId)));
		Assert.notNull(vacaciones, "Las vacaciones no existe con el id proporcionado");

		// Days available are the entitlement minus the days of every payment row, paid or not. For
		// example, with 12 days and 5 used, 7 are available and a request for 8 is rejected.
		BigDecimal pagados = queryBigDecimal(Query.select(getQueryContext().getEmpresaId(), "pagovacaciones as e").setProjection(sum("e.diaspago", "valor")).add(eq("e.vacaciones_id", vacaciones.getId())));
		BigDecimal disponible = bgDel(newBg(vacaciones.getDiasVacaciones()), pagados);

		Assert.isTrue(lte(newBg(dias), disponible), "Los días ha disfrutar superan los días pendientes de vacaciones");

		// Se obtiene el empleado para revisar periodicidad y si ya fue incluido en la nomina
		EmpleadoNominaDto empleado = empresaDataContext.empleadoNominaDao().findOne(FilterFactory.toList(FilterFactory.eq("e.id", vacaciones.getEmpleadoId())));
		Assert.isTrue("Alta".equals(empleado.getStatus()), "El empleado no esta en Alta");

		LocalDate fecha = LocalDateUtils.toLocalDate(fechaInicio);
		// Holidays and attendance records are loaded only for the six months from the start date.
		// Days found beyond that window are judged only by the weekly rest days.
		LocalDate finPeriodo = fecha.plusMonths(6);

		int idEmpresa = getQueryContext().getEmpresaId();

		// Días festivos globales y de la empresa
		final List<Filter> festivosFilters = Arrays.asList(
				FilterFactory.between("e.fecha", fecha, finPeriodo),
				FilterFactory.or(FilterFactory.isNul("e.empresaid"), FilterFactory.eq("e.empresaid", idEmpresa)));
		// Holidays include the global ones, with no company, and this company's own. Both are
		// keyed by formatted date, and when two share a date the first is kept.
		Map<String, DiaFestivoDto> festivos = globalDataContext.globalDiaFestivoDao().findAll(festivosFilters, null, -1, -1).stream().collect(Collectors.toMap(d -> FormatUtils.SimpleDateFormat.format(d.getFecha()), d -> d, (a, b) -> a));

		// Registro asistencias para verificar los días que trabajará
		Map<String, RolAsistenciaDto> asistencias = empresaDataContext.rolAsistenciaDao().findAll(FilterFactory.toList(FilterFactory.eq("e.empleado_id", empleado.getId()), FilterFactory.between("e.fecha", fecha, finPeriodo)), null, -1, -1).stream().collect(Collectors.toMap(d -> FormatUtils.SimpleDateFormat.format(d.getFecha()), d -> d));

		// Días de descanso del empleado por código
		List<java.time.DayOfWeek> diasSemana = new ArrayList<>();
		// The employee's rest days are stored as comma-separated codes, and each is turned into a
		// DayOfWeek.
		for (String dia : StringUtils.split(empleado.getDiaDescanso(), ",")) {
			diasSemana.add(CurrencyUtils.parseDayOfWeek(StringUtils.trim(dia)));
		}

		List<java.time.LocalDate> fechas = new ArrayList<>();
		LocalDate varFecha = fecha;
		boolean ignorar;

		// The checks run in order. A holiday is always skipped. An attendance record marked as
		// rest is skipped. A record not marked as rest makes the day count even on a weekly rest
		// day. With no record, the weekly rest days decide. For example, 3 days from a Friday with
		// Saturday and Sunday as rest give Friday, Monday and Tuesday.
		do {
			String strFecha = varFecha.format(com.belnovio.common.util.LocalDateUtils.SimpleDateFormat);
			ignorar = false;
			if (festivos.containsKey(strFecha)) {
				ignorar = true;
			}

			if (!ignorar && asistencias.containsKey(strFecha)) {
				RolAsistenciaDto asistencia = asistencias.get(strFecha);
				if (asistencia.isDescanso()) {
					ignorar = true;
				}
			}

			if (!ignorar) {
				if (!asistencias.containsKey(strFecha)) {
					// No existe registro por excepción, procesa los días de descanso generales del empleado
					if (diasSemana.contains(varFecha.getDayOfWeek())) {
						ignorar = true;
					}
				}
			}

			if (!ignorar) {
				fechas.add(varFecha);
			}
			varFecha = varFecha.plusDays(1);
		} while (fechas.size() < dias);

		// The request is rejected if any enjoyed-day row for this tracking starts and ends within
		// the first to last chosen dates. Because dias is positive, the list is never empty.
		Assert.isTrue(countPagosVacaciones(FilterFactory.toList(
				FilterFactory.eq("e.vacaciones_id", vacaciones.getId()),
				FilterFactory.eq("e.tipopago", "Disfrutadas"),
				FilterFactory.between("e.fechainicio", fechas.get(0), fechas.get(fechas.size() - 1)),
				FilterFactory.between("e.fechatermino", fechas.get(0), fechas.get(fechas.size() - 1)))) == 0, "Ya existen dias de vacaciones programados para el periodo indicado, eliminelos primero y reprograme");

		// Verifica si ya se calculo el periodo de nómina para no permitir realizar ajustes sobre dias pagados
		List<com.belnovio.common.querier.Filter> pfilters = com.belnovio.common.querier.FilterFactory.toList(
				com.belnovio.common.querier.FilterFactory.eq("e.periodicidad", empleado.getPeriodicidad()),
				com.belnovio.common.querier.FilterFactory.lte("e.inicio", fechaInicio),
				com.belnovio.common.querier.FilterFactory.gte("e.termino", fechaInicio)
		);

		// The payroll period holding the start date is looked up for the employee's periodicity,
		// first among the company's periods and then the global ones. Without a period, the
		// calculation check is skipped.
		PeriodoNominaDto periodo = empresaDataContext.periodoNominaDao().findOne(pfilters);
		if (periodo == null) {
			periodo = globalDataContext.globalPeriodoNominaDao().findOne(pfilters);
		}

		if (periodo != null) {
			// Verifica si ya ha sido calculado el periodo para el empleado
			final CalculoNominaDto calculo = empresaDataContext.calculoNominaDao().findOne(FilterFactory.toList(
					FilterFactory.eq("e.anio", periodo.getAnio()),
					FilterFactory.eq("e.periodo", periodo.getPeriodo()),
					FilterFactory.eq("e.periodicidad", periodo.getPeriodicidad())
			));

			// If that period has a payroll calculation and it already produced a cfdinomina row
			// for this employee, scheduling is refused.
			if (calculo != null) {
				Assert.isTrue(queryInt(Query.select(getQueryContext().getEmpresaId(), "cfdinomina as e").setProjection(count("e.*")).add(eq("e.empleado_id", empleado.getId())).add(eq("e.calculo_id", calculo.getId()))) == 0, "Ya se realizó el cálculo de nómina " + calculo.getPeriodicidad() + " " + calculo.getPeriodo() + " para el empleado");
			}
		}

		int idPago;
		List<PagoVacacionesDto> pagos = new ArrayList<>();
		// Each day gets its own sequence id and insert. The returned DTOs mirror the rows, with
		// calculation id and period 0 standing for the null calculopago_id, which is what
		// deletePagoVacaciones requires before it will delete.
		for (int i = 0; i < fechas.size(); i++) {
			varFecha = fechas.get(i);
			idPago = queryInt(Query.fromSequence(getQueryContext().getEmpresaId(), "cofac_sequence"));
			executeUpdate(insert(getQueryContext().getEmpresaId(), "pagovacaciones").
					addValue("id", idPago).
					addValue("vacaciones_id", vacaciones.getId()).
					addValue("fechainicio", varFecha).
					addValue("fechatermino", varFecha).
					addValue("tipopago", "Disfrutadas").
					addValue("diaspago", ONE).
					addValue("importepago", ZERO).
					addValue("calculopago_id", null));

			PagoVacacionesDto pago = new PagoVacacionesDto();
			pago.setId(idPago);
			pago.setVacacionesId(vacaciones.getId());
			pago.setFechaInicio(LocalDateUtils.fromLocalDate(varFecha));
			pago.setFechaTermino(pago.getFechaInicio());
			pago.setTipoPago("Disfrutadas");
			pago.setDiasPago(ONE);
			pago.setImportePago(ZERO);
			pago.setCalculoPagoId(0);
			pago.setCalculoPagoPeriodo(0);
			pagos.add(pago);
		}
		return pagos;
	}

	/**
	 * Records one payment of type Trabajadas with a possibly fractional day count on a single
	 * date, and returns the DTO of the inserted row. It checks the days left and the payroll
	 * calculation as programarVacaciones does, but here a payroll period covering the date must
	 * exist.
	 */
	@Override
	public PagoVacacionesDto registrarPagoVacaciones(int vacacionesId, Date fechaInicio, BigDecimal dias) {
		Assert.notNull(fechaInicio, "La fecha de pago es inválida");
		Assert.isTrue(gtZero(safeBg(dias)), "Los días de pago deben ser mayor a 0");

		VacacionesDto vacaciones = findVacacion(FilterFactory.toList(FilterFactory.eq("e.id", vacacionesId)));
		Assert.notNull(vacaciones, "Las vacaciones no existe con el id proporcionado");

		BigDecimal pagados = queryBigDecimal(Query.select(getQueryContext().getEmpresaId(), "pagovacaciones as e").setProjection(sum("e.diaspago", "valor")).add(eq("e.vacaciones_id", vacaciones.getId())));
		BigDecimal disponible = bgDel(newBg(vacaciones.getDiasVacaciones()), pagados);
		// The same availability rule applies: the entitlement minus all payment days must cover
		// the days requested.
		Assert.isTrue(lte(dias, disponible), "Los días ha pagar superan los días pendientes de vacaciones");

		// Se obtiene el empleado para revisar periodicidad y si ya fue incluido en la nomina
		EmpleadoNominaDto empleado = empresaDataContext.empleadoNominaDao().findOne(FilterFactory.toList(FilterFactory.eq("e.id", vacaciones.getEmpleadoId())));
		Assert.isTrue("Alta".equals(empleado.getStatus()), "El empleado no esta en Alta");

		// Verifica si ya se calculo el periodo de nómina para no permitir realizar ajustes sobre dias pagados
		List<com.belnovio.common.querier.Filter> pfilters = com.belnovio.common.querier.FilterFactory.toList(
				com.belnovio.common.querier.FilterFactory.eq("e.periodicidad", empleado.getPeriodicidad()),
				com.belnovio.common.querier.FilterFactory.lte("e.inicio", fechaInicio),
				com.belnovio.common.querier.FilterFactory.gte("e.termino", fechaInicio)
		);

		PeriodoNominaDto periodo = empresaDataContext.periodoNominaDao().findOne(pfilters);
		// When the company has no period covering the date, a global one is required, or the call
		// fails.
		if (periodo == null) {
			periodo = globalDataContext.globalPeriodoNominaDao().findOne(pfilters);
			Assert.notNull(periodo, "No ha generado los periodos de nómina");
		}

		// Verifica si ya ha sido calculado el periodo para el empleado
		final CalculoNominaDto calculo = empresaDataContext.calculoNominaDao().findOne(FilterFactory.toList(
				FilterFactory.eq("e.anio", periodo.getAnio()),
				FilterFactory.eq("e.periodo", periodo.getPeriodo()),
				FilterFactory.eq("e.periodicidad", periodo.getPeriodicidad())
		));

		// A calculation for the period blocks the payment only if it already includes this
		// employee.
		if (calculo != null) {
			Assert.isTrue(queryInt(Query.select(getQueryContext().getEmpresaId(), "cfdinomina as e").setProjection(count("e.*")).add(eq("e.empleado_id", empleado.getId())).add(eq("e.calculo_id", calculo.getId()))) == 0, "Ya se realizó el cálculo de nómina " + calculo.getPeriodicidad() + " " + calculo.getPeriodo() + " para el empleado");
		}

		// No existen conflictos se registra el pago del mismo día
		int idPago = queryInt(Query.fromSequence(getQueryContext().getEmpresaId(), "cofac_sequence"));
		executeUpdate(insert(getQueryContext().getEmpresaId(), "pagovacaciones").
				addValue("id", idPago).
				addValue("vacaciones_id", vacaciones.getId()).
				addValue("fechainicio", fechaInicio).
				addValue("fechatermino", fechaInicio).
				addValue("tipopago", "Trabajadas").
				addValue("diaspago", dias).
				addValue("importepago", ZERO).
				addValue("calculopago_id", null));

		PagoVacacionesDto pago = new PagoVacacionesDto();
		pago.setId(idPago);
		pago.setVacacionesId(vacaciones.getId());
		pago.setFechaInicio(fechaInicio);
		pago.setFechaTermino(fechaInicio);
		pago.setTipoPago("Trabajadas");
		pago.setDiasPago(dias);
		pago.setImportePago(ZERO);
		pago.setCalculoPagoId(0);
		pago.setCalculoPagoPeriodo(0);
		return pago;
	}

	/**
	 * Only a payment not yet tied to a payroll calculation can be removed, as judged by the
	 * calculoPagoId that findPagosVacaciones reads from the joined calculation. The tracking row's
	 * diaspagados is not changed here.
	 */
	@Override
	public void deletePagoVacaciones(int id) {
		final PagoVacacionesDto pago = findPagoVacaciones(FilterFactory.toList(FilterFactory.eq("e.id", id)));
		Assert.notNull(pago, "El objeto de pago no existe con el id proporcionado");
		Assert.isTrue(pago.getCalculoPagoId() == 0, "El pago de vacaciones ya fue realizado");
		executeUpdate(delete(getQueryContext().getEmpresaId(), "pagovacaciones").add(eq("id", id)));
	}

	/**
	 * Uses the same employee and person joins as findVacaciones, so one filter list works for both
	 * the count and the page.
	 */
	@Override
	public int countVacaciones(List<Filter> filters) {
		final Query q = Query.select(getQueryContext().getEmpresaId(), "vacaciones as e").setProjection(count("e.*")).
				leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id").
				leftJoin("persona as p", "p.id", "empl.persona_id");
		applyFilters(q, filters);
		return queryInt(q);
	}

	/**
	 * Builds the projection of tracking columns plus the employee and person fields and maps it
	 * with VacacionesRowMapper. Filters and orders use the aliases e, empl and p.
	 */
	@Override
	public List<VacacionesDto> findVacaciones(List<Filter> filters, List<Order> orders, int pageIndex, int pageSize) {
		final Query q = Query.select(getQueryContext().getEmpresaId(), "vacaciones as e").setProjection(Projections.createList()
				.add(property("e.id"))
				.add(property("empl.id", "empleadoId"))
				.add(property("empl.numero", "empleadoNumero"))
				.add(property("p.id", "personaId"))
				.add(property("p.nombre", "personaNombre"))
				.add(property("e.version"))
				.add(property("e.anio"))
				.add(property("e.fechaaniversario"))
				.add(property("e.antiguedadaniversario"))
				.add(property("e.diasvacaciones"))
				.add(property("e.diasdevengados"))
				.add(property("e.proporciondiasdevengados"))
				.add(property("e.diaspagados"))
				.add(property("e.completado"))).
				leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id").
				leftJoin("persona as p", "p.id", "empl.persona_id");
		applyFilters(q, filters);
		applyOrders(q, orders);
		return queryList(q, new VacacionesRowMapper());
	}

	/**
	 * Callers treat a null result as no tracking row, as in the Assert checks of createSeguimiento
	 * and the payment methods.
	 */
	public VacacionesDto findVacacion(List<Filter> filters) {
		return singleResult(findVacaciones(filters, null, -1, -1));
	}

	/**
	 * Only the calculation join is present, so filters may use the e and c aliases.
	 * programarVacaciones uses it for its overlap check.
	 */
	@Override
	public int countPagosVacaciones(List<Filter> filters) {
		final Query q = Query.select(getQueryContext().getEmpresaId(), "pagovacaciones as e").
				setProjection(count("e.*")).
				leftJoin("calculonomina as c", "c.id", "e.calculopago_id");
		applyFilters(q, filters);
		return queryInt(q);
	}

	/**
	 * The joins through vacaciones to empleadonomina let filters select payments by employee.
	 * calculoPagoId and calculoPagoPeriodo come from the joined calculation row.
	 */
	@Override
	public List<PagoVacacionesDto> findPagosVacaciones(List<Filter> filters, List<Order> orders, int pageIndex, int pageSize) {
		final Query q = Query.select(getQueryContext().getEmpresaId(), "pagovacaciones as e").setProjection(Projections.createList()
				.add(property("e.id"))
				.add(property("e.vacaciones_id", "vacacionesId"))
				.add(property("e.fechainicio"))
				.add(property("e.fechatermino"))
				.add(property("e.tipopago"))
				.add(property("e.diaspago"))
				.add(property("e.importepago"))
				.add(property("c.id", "calculoPagoId"))
				.add(property("c.periodo", "calculoPagoPeriodo")))
				.leftJoin("vacaciones as v", "v.id", "e.vacaciones_id")
				.leftJoin("empleadonomina as empl", "empl.id", "v.empleado_id")
				.leftJoin("calculonomina as c", "c.id", "e.calculopago_id");
		applyFilters(q, filters);
		applyOrders(q, orders);
		return queryList(q, new PagoVacacionesRowMapper());
	}

	/**
	 * Used by deletePagoVacaciones to load the payment before it checks for a linked calculation.
	 */
	@Override
	public PagoVacacionesDto findPagoVacaciones(List<Filter> filters) {
		return singleResult(findPagosVacaciones(filters, null, -1, -1));
	}

	/**
	 * Passes the raw filter list to findVacacion unchanged.
	 */
	@Override
	public Object findVacacionGeneric(List list) {
		return findVacacion(list);
	}
}
