/*
 * Maintains per-employee vacation tracking rows in the "vacaciones" table, with their day payments
 * in "pagovacaciones" and premium payments in "pagoprimavacacional". setVacationStart closes
 * tracking years whose anniversary has passed and creates or refreshes the row for the next
 * anniversary, prorating accrued days over 365. saveVacation, setVacationNote and deleteVacation
 * create, retarget or remove one tracking row. The schedule/add/delete payment methods check
 * remaining days, the payroll period and existing payroll receipts before inserting or removing
 * payment rows. recalculate resums paid days from the payment tables, and the find/count/search
 * methods share joined select queries.
 */
package com.belnovio.cofac.nomina.persistence;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PagoPrimaVacacionalDto;
import com.belnovio.cofac.dto.empresa.nominas.PagoVacacionesDto;
import com.belnovio.cofac.dto.empresa.nominas.RolAsistenciaDto;
import com.belnovio.cofac.dto.empresa.nominas.VacacionesDto;
import com.belnovio.cofac.dto.global.fiscal.DiaFestivoDto;
import com.belnovio.cofac.dto.global.fiscal.TablaVacacionesDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;
import com.belnovio.aux.catalog.PerceptionTypeCatalog2;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.mapper.nomina.VacacionesMapper;
import com.belnovio.cofac.mapper.nomina.PagoVacacionesRowMapper;
import com.belnovio.cofac.mapper.nomina.PagoPrimaVacacionalMapper;
import com.belnovio.cofac.payroll.VacationService;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Query helpers such as findPage, queryInt, executeUpdate2, applyFilters and singleOrNull come
 * from BaseQueryDao, and the company id for every query is taken from getConnectionProvider().
 */
public class VacacionesServiceImpl extends BaseQueryDao implements VacationService {
	/**
	 * Per-instance monitor used only by setVacationStart, so two calls on the same object never
	 * interleave their reads and writes of the tracking rows; calls on other instances are not
	 * serialized by it.
	 */
	private final Object bloqueo = new Object();

	@Autowired
	private EmpresaDataContext contextoEmpresa;
	@Autowired
	private GlobalDataContext contextoGlobal;


	/**
	 * Runs either for one employee or, when empleado is null, for every employee with status
	 * "Alta"; fecha defaults to today and is the reference date for all anniversary and
	 * elapsed-day math.
	 */
	@Override
	public void setVacationStart(EmpleadoNominaDto empleado, LocalDate fecha) {
		synchronized (bloqueo) {
			LocalDate hoy = fecha != null ? fecha : LocalDate.now();
			if (empleado == null) {
				// The batch run stores its reference date under this configuration key at the end,
				// so a later batch call with the same or an earlier date returns here without
				// touching any row.
				LocalDate lastProcessColum = contextoEmpresa.configuracionDao().getLocalDate("__5001__");
				if (lastProcessColum != null && LocalDateUtils.lte(hoy, lastProcessColum)) {
					return;
				}
			}

			List<EmpleadoNominaDto> empleados = null;
			if (empleado != null) {
				empleados = CollectionUtils.toList(empleado);
			} else {
				// The batch loads every active employee in one unpaged call, using -1 for both
				// start and limit as the other unpaged lookups in this class do.
				empleados = contextoEmpresa.empleadoNominaDao().findPage(
						CollectionUtils.toList(
								FilterFactory.eq("e.status", "Alta")
						),
						null, -1, -1
				);
			}
			// With no employees there is nothing to process, and for the batch case the stored
			// date is not advanced.
			if (empleados.size() == 0)
				return;

			// Only tracking rows whose version matches the employee's current version and whose
			// employee is active are loaded; rows from other versions are never closed or
			// refreshed here.
			List<Filter> filters = CollectionUtils.toList(
					FilterFactory.eqOp("e.version", "empl.version")
			);
			filters.add(FilterFactory.eq("empl.status", "Alta"));
			if (empleado != null) {
				filters.add(FilterFactory.eq("e.empleado_id", empleado.getId()));
			}

			List<VacacionesDto> rows = findPage(
					filters, CollectionUtils.toList(Order.asc("e.empleado_id"), Order.asc("e.anio")),
					-1, -1
			);
			// Groups rows as employee id → (anio → row); toMap would throw IllegalStateException
			// if one employee had two rows for the same anio under the matching version.
			Map<Integer, Map<Integer, VacacionesDto>> vacaciones = rows.stream().collect(Collectors.groupingBy(VacacionesDto::getEmpleadoId, Collectors.toMap(VacacionesDto::getAnio, Function.identity())));
			// Vacation tables are loaded once per call and passed to
			// PayrollReport.findVacationTable for each employee that needs a new row.
			Map<String, Map<Integer, TablaVacacionesDto>> tablas = contextoGlobal.globalTablaVacacionesDao().buscarMapa();
			for (EmpleadoNominaDto e: empleados) {
				// Employees whose fiscal regime is not a salary regime for PerceptionTypeCatalog2
				// are skipped entirely.
				if (!PerceptionTypeCatalog2.isSalary(e.getRegimenFiscal()))
					continue;
				// An employee whose start date is after the reference date has no accrual yet and
				// is skipped.
				if (hoy.isBefore(e.getFechaIngreso()))
					continue;

				Map<Integer, VacacionesDto> tempMap = vacaciones.getOrDefault(e.getId(), Collections.emptyMap());
				// Se procesa los seguimientos a años anteriores si es necesario
				List<Integer> keysAsList = tempMap.keySet().stream().collect(Collectors.toList());
				// Years are processed in ascending order, so older tracking rows are closed before
				// newer ones.
				Collections.sort(keysAsList);
				for (Integer key: keysAsList) {
					VacacionesDto vac = tempMap.get(key);
					// A row is closed once its anniversary is on or before the reference date:
					// elapsed days become 365 and accrued days become the full entitlement, so
					// nothing stays prorated after the year ends.
					if (!vac.isCompletado() && !LocalDateUtils.gt(vac.getFechaAniversario(), hoy)) {
						// The accrued premium days are the premium share of the full entitlement,
						// rounded to two decimals, matching the formula used for prorated rows
						// below.
						BigDecimal diasVacaciones = NumericUtils.newBg(vac.getDiasVacaciones());
						BigDecimal diasVacacionesPrima = NumericUtils.bgRound(
								NumericUtils.bgAmountOfPercent(diasVacaciones, vac.getPrima()),
								2
						);

						// Builds one update per closed row; the paid-days columns are only added
						// below when they exceed the full entitlement.
						Query update = Query.update(getConnectionProvider().getEmpresaId(), "vacaciones")
								.add(Restrictions.eq("id", vac.getId()))
								.addValue("diastranscurridos", 365)
								.addValue("diasdevengados", diasVacaciones)
								.addValue("diasdevengadosprima", diasVacacionesPrima)
								.addValue("completado", Boolean.TRUE)
						;

						// Si los dias pagados superan los devengados, se
						// recalculan con los pagos de vacaciones registrados.
						if (NumericUtils.gt(vac.getDiasPagados(), diasVacaciones)) {
							// Replaces the stored paid days with the sum of all pagovacaciones
							// rows for this control, including scheduled rows with zero amount.
							BigDecimal diasPagados = queryBigDecimal(Query.select(getConnectionProvider().getEmpresaId(), "pagovacaciones as e")
									.setProjection(Projections.sum("e.diaspago", "valor"))
									.add(Restrictions.eq("e.vacaciones_id", vac.getId())));
							update.addValue("diaspagados", diasPagados);
						}

						// Si los dias pagados de prima superan los devengados, se
						// recalculan con los pagos de prima vacacional registrados.
						if (NumericUtils.gt(vac.getDiasPagadosPrima(), diasVacacionesPrima)) {
							BigDecimal diasPagadosPrima = queryBigDecimal(Query.select(getConnectionProvider().getEmpresaId(), "pagoprimavacacional as e")
									.setProjection(Projections.sum("e.diaspago", "valor"))
									.add(Restrictions.eq("e.vacaciones_id", vac.getId())));
							update.addValue("diaspagadosprima", diasPagadosPrima);
						}
						// Each closed year is written separately before the current anniversary is
						// handled, so the next-anniversary step below sees consistent history.
						executeUpdate2(update);
					}
				}

				// Se crea o se actualiza el seguimiento del siguiente aniversario
				int anioIngreso = PayrollReport.yearsBetweenLocalDates(e.getFechaIngreso(),hoy);
				LocalDate ingresoMasAnios = e.getFechaIngreso().plusYears(anioIngreso);
				LocalDate ingresoProximoAnio = ingresoMasAnios.plusYears(1);
				int antiguedad = anioIngreso + 1;
				// Rows are keyed by the calendar year of their anniversary, so the next
				// anniversary's year decides whether a row already exists.
				VacacionesDto vac = tempMap.get(ingresoProximoAnio.getYear());
				int diasVacaciones = 0;
				BigDecimal diasVacacionesPrima = NumericUtils.ZERO;
				TablaVacacionesDto tab = null;

				Query query;
				// A missing row is inserted with entitlement and premium from the vacation table
				// for seniority antiguedad, zero paid days and completado false; an existing row
				// keeps its stored entitlement and premium and only gets the accrual columns
				// refreshed.
				if (vac == null) {
					tab = PayrollReport.findVacationTable(
							e.getFechaIngreso(), e.getTablaVacaciones(), antiguedad, ingresoProximoAnio.getYear(), tablas
					);

					diasVacaciones = tab.getDiasVacaciones();
					diasVacacionesPrima = tab.getPrima();
					// The new id is drawn from the shared "cofac_sequence" sequence, which every
					// insert in this class also uses.
					int id = queryInt(Query.fromSequence(getConnectionProvider().getEmpresaId(), "cofac_sequence"));
					query = Query.insert(getConnectionProvider().getEmpresaId(), "vacaciones")
							.addValue("id", id)
							.addValue("empleado_id", e.getId())
							.addValue("version", e.getVersion())
							.addValue("anio", ingresoProximoAnio.getYear())
							.addValue("tabla", e.getTablaVacaciones())
							.addValue("fechaaniversario", ingresoProximoAnio)
							.addValue("antiguedadaniversario", antiguedad)
							.addValue("diasvacaciones", tab.getDiasVacaciones())
							.addValue("diaspagados", NumericUtils.ZERO)
							.addValue("prima", tab.getPrima())
							.addValue("diaspagadosprima", NumericUtils.ZERO)
							.addValue("completado", Boolean.FALSE)
					;
				} else {
					diasVacaciones = vac.getDiasVacaciones();
					diasVacacionesPrima = vac.getPrima();
					query = Query.update(getConnectionProvider().getEmpresaId(), "vacaciones")
								.add(Restrictions.eq("id", vac.getId()));
				}

				// Days since the last anniversary; e.g. 144 days with 12 entitled days gives 144 ×
				// 12 / 365 = 4.733…, stored as 4.73.
				int diasTranscurridos = (int) ChronoUnit.DAYS.between(ingresoMasAnios, hoy);
				// Caps elapsed days at 365, so a 366-day span never accrues more than the full
				// entitlement.
				if (diasTranscurridos > 365) {
					diasTranscurridos = 365;
				}
				BigDecimal diasDevengados = NumericUtils.bgRound(
						NumericUtils.bgDivide(
								NumericUtils.bgMuliply(
										NumericUtils.newBg(diasTranscurridos), diasVacaciones
								), 365
						), 2
				);
				// Premium days are derived from the already rounded accrued days and rounded again
				// to two decimals.
				BigDecimal diasDevengadosPrima = NumericUtils.bgRound(NumericUtils.bgAmountOfPercent(diasDevengados, diasVacacionesPrima), 2);

				query.addValue("diastranscurridos", diasTranscurridos)
						.addValue("diasdevengados", diasDevengados)
						.addValue("diasdevengadosprima", diasDevengadosPrima)
				;
				// Runs the insert or update built above; for a new row the accrual columns are
				// added to the same insert.
				executeUpdate2(query);
			}

			// Only the batch run records its date, so single-employee calls never block a later
			// batch run for the same day.
			if (empleado == null) {
				contextoEmpresa.configuracionDao().setLocalDate("__5001__", hoy);
			}
		}
	}

	/**
	 * Creates one tracking row for an active employee and a chosen year, validating the year
	 * range, computing accrual as of today and recording carried-over payments from an employer
	 * substitution.
	 */
	@Override
	public int saveVacation(int empleado_id, int anio, String tabla) {
		Assert.isTrue(empleado_id > 0, "El id del empleado es inv\u00E1lido");
		Assert.isTrue(anio > 0, "El a\u00F1o es inv\u00E1lido");
		Assert.hasText(tabla, "La tabla de vacaciones es inv\u00E1lida");

		EmpleadoNominaDto empleado = contextoEmpresa.empleadoNominaDao().findOne(
				CollectionUtils.toList(
						FilterFactory.eq("e.id", empleado_id)
				)
		);
		Assert.notNull(empleado, "El empleado no existe con el id proporcionado");
		// Only employees with status "Alta" may get a new tracking row.
		Assert.isTrue("Alta".equals(empleado.getStatus()), "El empleado no est\u00E1 activo");

		LocalDate hoy = LocalDate.now();
		// No se puede crear un seguimiento para un anio anterior o igual al
		// anio de ingreso del empleado
		Assert.isTrue(
				anio > empleado.getFechaIngreso().getYear(),
				String.format("El a\u00F1o %s debe ser mayor al a\u00F1o de ingreso", anio)
		);
		// Advances from the start date in whole years until reaching today or later, giving the
		// next anniversary on or after today; its year is the latest anio accepted.
		LocalDate aniversario = empleado.getFechaIngreso();
		while (aniversario.isBefore(hoy)) {
			aniversario = aniversario.plusYears(1);
		}

		// no se puede crear seguimientos para mas alla del siguiente anio
		Assert.isTrue(
				anio <= aniversario.getYear(),
				"Est\u00E1 creando seguimiento para a\u00F1os futuros"
		);

		// Podria ser el caso de sustitución patronal
		LocalDate fechaInicialPorRelacionLaboral = null;
		// When the start date is before the date returned by getFechaAltaImss, the anniversary
		// preceding that date becomes the start of the substitution relationship and anio must be
		// later than its year.
		if (empleado.getFechaIngreso().isBefore(empleado.getFechaAltaImss())) {
			int fechaInicialPorRelacionLaboralAnio = PayrollReport.yearsBetweenLocalDates(
					empleado.getFechaIngreso(),
					empleado.getFechaAltaImss()
			);
			fechaInicialPorRelacionLaboral = empleado.getFechaIngreso().plusYears(fechaInicialPorRelacionLaboralAnio);
			// No se puede crear una aniversario para el mismo anio en que
			// inicio la relación laboral
			Assert.isTrue(
					anio > fechaInicialPorRelacionLaboral.getYear(),
					String.format(
							"El a\u00F1o %s debe ser igual o mayor que el a\u00F1o del alta en el imss cuando " +
							"el empleado fue contratado por sustituci\u00F3n patronal",
							anio
					)
			);
		}

		// Se valida que no exista el mismo anio registrado
		VacacionesDto vac = findOne(
				CollectionUtils.toList(
						FilterFactory.eq("e.empleado_id", empleado.getId()),
						FilterFactory.eq("e.anio", anio),
						FilterFactory.eq("e.version", empleado.getVersion())
				)
		);
		// Duplicates are checked per employee, year and current version, so a row from another
		// version does not block creation.
		Assert.isNull(vac, "El seguimiento de vacaciones ya existe para el a\u00F1o seleccionado");

		// Se arma la fecha de aniversario
		LocalDate fechaAniversario = empleado.getFechaIngreso().withYear(anio);

		Map<String, Map<Integer, TablaVacacionesDto>> tablas = contextoGlobal.globalTablaVacacionesDao().buscarMapa();
		// fechaAniversario is the start date moved to year anio; for a start on 29 February,
		// LocalDate.withYear gives 28 February in non-leap years. Seniority counts whole years up
		// to that date.
		int antiguedad = PayrollReport.yearsBetweenLocalDates(empleado.getFechaIngreso(), fechaAniversario);
		// The table lookup uses the requested table name, not the employee's stored one.
		TablaVacacionesDto tablaVacaciones = PayrollReport.findVacationTable(
				empleado.getFechaIngreso(), tabla,
				antiguedad,
				fechaAniversario.getYear(), tablas
		);

		// Se busca si al empleado se le pagaron dias de vacaciones o prima por
		// sustitución patronal
		BigDecimal diasVacacionesPagados = NumericUtils.ZERO;
		BigDecimal diasVacacionesPrimaPagados = NumericUtils.ZERO;
		// Carried-over paid days are read from the employee's extra JSON; with no "sustitucion"
		// object both paid amounts stay zero.
		JSONObject jsonObj = VentaJsonUtils.parseJsonOrEmpty(empleado.getExtra());
		JSONObject jsonSustitucion = jsonObj.optJSONObject("sustitucion");
		if (jsonSustitucion != null) {
			// Only when the year stored under "an_vac" equals anio are "dvdp" (paid days) and
			// "dpvp" (paid premium days) applied to this row.
			if (anio == jsonSustitucion.getInt("an_vac")) {
				diasVacacionesPagados = NumericUtils.newBg(jsonSustitucion.getInt("dvdp"));
				diasVacacionesPrimaPagados = jsonSustitucion.getBigDecimal("dpvp");
			}
		}

		// The row is inserted with the carried-over paid days already in diaspagados and
		// diaspagadosprima; the matching payment rows are added after the insert.
		int id = queryInt(Query.fromSequence(getConnectionProvider().getEmpresaId(), "cofac_sequence"));
		Query query = Query.insert(getConnectionProvider().getEmpresaId(), "vacaciones")
							.addValue("id", id)
							.addValue("empleado_id", empleado.getId())
							.addValue("version", empleado.getVersion())
							.addValue("anio", anio)
							.addValue("tabla", tabla)
							.addValue("fechaaniversario", fechaAniversario)
							.addValue("antiguedadaniversario", antiguedad)
							.addValue("diasvacaciones", tablaVacaciones.getDiasVacaciones())
							.addValue("diaspagados", diasVacacionesPagados)
							.addValue("prima", tablaVacaciones.getPrima())
							.addValue("diaspagadosprima", diasVacacionesPrimaPagados)
		;

		// Se verifica si el anio ya estaba cumplido o no
		if (LocalDateUtils.gte(hoy, fechaAniversario)) {
			// If today is on or after the anniversary the year is complete, so the full
			// entitlement accrues with 365 elapsed days.
			BigDecimal diasDevengados = NumericUtils.newBg(tablaVacaciones.getDiasVacaciones());
			BigDecimal diasDevengadosPrima = NumericUtils.bgRound(
					NumericUtils.bgAmountOfPercent(diasDevengados, tablaVacaciones.getPrima()), 2
			);
			query
					.addValue("diastranscurridos", 365)
					.addValue("diasdevengados", diasDevengados)
					.addValue("diasdevengadosprima", diasDevengadosPrima)
					.addValue("completado", Boolean.TRUE)
			;
		} else {
			// For a year still running, elapsed days count from one year before the anniversary;
			// e.g. 100 days left before the anniversary in a 365-day year gives 265 elapsed, and
			// 265 × 12 / 365 = 8.71 accrued days.
			int diasTranscurridos = (int) ChronoUnit.DAYS.between(fechaAniversario.minusYears(1), hoy);
			BigDecimal diasDevengados = NumericUtils.bgRound(
					NumericUtils.bgDivide(
							NumericUtils.bgMuliply(
								NumericUtils.newBg(diasTranscurridos), tablaVacaciones.getDiasVacaciones()
							), 365
					), 2
			);
			BigDecimal diasDevengadosPrima = NumericUtils.bgRound(
					NumericUtils.bgAmountOfPercent(diasDevengados, tablaVacaciones.getPrima()),
					2
			);
			query
					.addValue("diastranscurridos", diasTranscurridos)
					.addValue("diasdevengados", diasDevengados)
					.addValue("diasdevengadosprima", diasDevengadosPrima)
					.addValue("completado", Boolean.FALSE)
			;
		}
		// The row must exist before the substitution payment rows below, which reference its id.
		executeUpdate2(query);

		// Si existe un pago por sustitucion patronal se agregan al control de
		// vacaciones
		if (fechaInicialPorRelacionLaboral != null) {
			// The carried-over payment rows are created only when the substitution branch set
			// fechaInicialPorRelacionLaboral, dated at the start of that relationship; dvdp was
			// read as an int so intValue loses nothing.
			if (NumericUtils.gtZero(diasVacacionesPagados)) {
				setVacationDays(id, fechaInicialPorRelacionLaboral, diasVacacionesPagados.intValue());
			}

			if (NumericUtils.gtZero(diasVacacionesPrimaPagados)) {
				updateVacationPayment(id, fechaInicialPorRelacionLaboral, diasVacacionesPrimaPagados);
			}
		}
		// Returns the new tracking row's id.
		return id;
	}

	/**
	 * Switches a tracking row to another vacation table, rebuilding entitlement, premium and
	 * accrual from the row's stored seniority and year, and writes only the columns that changed.
	 */
	@Override
	public void setVacationNote(int vacaciones_id, String nuevaTabla) {
		VacacionesDto vac = findOne(
				Filters.on().eq("e.id", vacaciones_id).get()
		);
		Assert.notNull(vac, "El control de vacaciones no existe con el id proporcionado");
		Assert.hasText(nuevaTabla, "La nueva tabla de vacaciones es inv\u00E1lida");

		EmpleadoNominaDto empleado = contextoEmpresa.empleadoNominaDao().findOne(
				FilterBuilders.byId(vac.getEmpleadoId())
		);
		// The employee is looked up by the row's employee id; only active employees may change
		// table.
		Assert.isTrue(
				"Alta".equals(empleado.getStatus()),
				"El empleado '" + empleado.getPersonaNombre() + "' no se encuentra en ALTA"
		);

		Map<String, Map<Integer, TablaVacacionesDto>> tablas = contextoGlobal.globalTablaVacacionesDao().buscarMapa();
		TablaVacacionesDto nuevaTablaVacaciones = PayrollReport.findVacationTable(
				empleado.getFechaIngreso(), nuevaTabla, vac.getAntiguedadAniversario(), vac.getAnio(), tablas
		);
		// A new table may not give fewer days than are already paid or used; e.g. 8 paid days
		// blocks a table giving 6.
		Assert.isTrue(NumericUtils.gte(NumericUtils.newBg(nuevaTablaVacaciones.getDiasVacaciones()), vac.getDiasPagados()),
				"No se pueden reducir los dias de vacaciones del empleado por que ya fueron disfrutados o pagados [" + vac.getDiasPagados() + "=>" + nuevaTablaVacaciones.getDiasVacaciones() + "]");

		Query query = Query.update(getConnectionProvider().getEmpresaId(), "vacaciones")
							.add(Restrictions.eq("id", vac.getId()));
		if (Helper.isDiff(vac.getTabla(), nuevaTabla)) {
			query.addValue("tabla", nuevaTabla);
		}
		// Entitlement is an int on both sides, so this is a plain numeric comparison.
		if (vac.getDiasVacaciones() != nuevaTablaVacaciones.getDiasVacaciones()) {
			query.addValue("diasvacaciones", nuevaTablaVacaciones.getDiasVacaciones());
		}

		// Los dias transcurridos no pueden exceder 365
		int diasTranscurridos = vac.getDiasTranscurridos();
		// Elapsed days are capped at 365 before prorating, and the capped value is written back
		// only if it differs.
		if (diasTranscurridos > 365) {
			diasTranscurridos = 365;
		}
		if (vac.getDiasTranscurridos() != diasTranscurridos) {
			query.addValue("diastranscurridos", diasTranscurridos);
		}
		// Accrual is recomputed from the possibly capped elapsed days and the new table's
		// entitlement, with the same two-decimal rounding as setVacationStart.
		BigDecimal diasDevengados = NumericUtils.bgRound(
				NumericUtils.bgDivide(
						NumericUtils.bgMuliply(
								NumericUtils.newBg(diasTranscurridos), nuevaTablaVacaciones.getDiasVacaciones()
						), 365
				), 2
		);
		BigDecimal diasDevengadosPrima = NumericUtils.bgRound(
				NumericUtils.bgAmountOfPercent(
						diasDevengados, nuevaTablaVacaciones.getPrima()
				), 2
		);
		if (Helper.isDiff(vac.getDiasDevengados(), diasDevengados)) {
			query.addValue("diasdevengados", diasDevengados);
		}
		if (Helper.isDiff(vac.getPrima(), nuevaTablaVacaciones.getPrima())) {
			query.addValue("prima", nuevaTablaVacaciones.getPrima());
		}
		if (Helper.isDiff(vac.getDiasDevengadosPrima(), diasDevengadosPrima)) {
			query.addValue("diasdevengadosprima", diasDevengadosPrima);
		}
		// When nothing differs no update is issued.
		if (query.getValues().size() > 0) {
			executeUpdate2(query);
		}
	}

	/**
	 * Deletes a tracking row only when none of its day or premium payments has an amount above
	 * zero; its zero-amount payment rows are deleted first.
	 */
	@Override
	public void deleteVacation(int vacaciones_id) {
		VacacionesDto vac = findOne(
				CollectionUtils.toList(
						FilterFactory.eq("e.id", vacaciones_id)
				)
		);
		Assert.notNull(vac, "Las vacaciones no existe con el id proporcionado");

		// Counts payment rows with a positive amount; such rows block deletion, while scheduled or
		// carried-over rows with zero amount do not.
		Assert.isTrue(queryInt(Query.select(getConnectionProvider().getEmpresaId(), "pagovacaciones as e")
						.setProjection(Projections.sql("count(e.*)", "count"))
						.add(Restrictions.eq("e.vacaciones_id", vac.getId()))
						.add(Restrictions.gt("e.importepago", NumericUtils.ZERO))
			) == 0, "El control de vacaciones tiene dias pagados, debe eliminarlos primero");

		Assert.isTrue(queryInt(Query.select(getConnectionProvider().getEmpresaId(), "pagoprimavacacional as e")
				.setProjection(Projections.sql("count(e.*)", "count"))
				.add(Restrictions.eq("e.vacaciones_id", vac.getId()))
				.add(Restrictions.gt("e.importepago", NumericUtils.ZERO))
		) == 0, "El control de vacaciones tiene dias pagados de prima, debe eliminarlos primero");

		// Child payment rows go before the tracking row they reference.
		executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "pagovacaciones")
				.add(Restrictions.eq("vacaciones_id", vacaciones_id)));
		executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "pagoprimavacacional")
				.add(Restrictions.eq("vacaciones_id", vacaciones_id)));
		executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "vacaciones")
				.add(Restrictions.eq("id", vac.getId())));
	}

	/**
	 * Inserts a single "Sustitución Patronal" day-payment row on fechaInicio with zero amount and
	 * no payroll calculation; saveVacation calls it for carried-over days.
	 */
	@Override
	public void setVacationDays(int vacaciones_id, LocalDate fechaInicio, int dias) {
		int id = queryInt(Query.fromSequence(getConnectionProvider().getEmpresaId(), "cofac_sequence"));
		executeUpdate2(Query.insert(getConnectionProvider().getEmpresaId(), "pagovacaciones")
				.addValue("id", id)
				.addValue("vacaciones_id", vacaciones_id)
				.addValue("fechainicio", fechaInicio)
				.addValue("fechatermino", fechaInicio)
				.addValue("tipopago", "Sustitución Patronal")
				.addValue("diaspago", NumericUtils.newBg(dias))
				.addValue("importepago", NumericUtils.ZERO)
				.addValue("calculopago_id", null)
		);
	}

	/**
	 * Turns a request for dias days starting at fechaInicio into one "Disfrutadas" payment row per
	 * working day, skipping holidays and rest days, after checking the remaining balance and that
	 * payroll for the start period was not yet issued.
	 */
	@Override
	public List<PagoVacacionesDto> scheduleVacationDays(int vacaciones_id, LocalDate fechaInicio, int dias) {
		Assert.notNull(fechaInicio, "La fecha de pago es inv\u00E1lida");
		Assert.isTrue(dias > 0, "Los d\u00EDas de pago deben ser mayor a 0");

		VacacionesDto vac = findOne(
				CollectionUtils.toList(
						FilterFactory.eq("e.id", vacaciones_id)
				)
		);
		Assert.notNull(vac, "Las vacaciones no existe con el id proporcionado");

		// Remaining days are the entitlement minus the sum of every existing day-payment row,
		// whatever its type or amount.
		BigDecimal totalVacacionesDisfrutadasOPagadas = queryBigDecimal(Query.select(getConnectionProvider().getEmpresaId(), "pagovacaciones as e")
					.setProjection(Projections.sum("e.diaspago", "valor"))
					.add(Restrictions.eq("e.vacaciones_id", vac.getId()))
		);
		BigDecimal sinDisfrutarOPagar = NumericUtils.bgDel(NumericUtils.newBg(vac.getDiasVacaciones()), totalVacacionesDisfrutadasOPagadas);
		Assert.isTrue(NumericUtils.lte(NumericUtils.newBg(dias), sinDisfrutarOPagar), "Los d\u00EDas ha disfrutar superan los d\u00EDas pendientes de vacaciones");

		EmpleadoNominaDto empleado = contextoEmpresa.empleadoNominaDao().findOne(
				CollectionUtils.toList(
						FilterFactory.eq("e.id", vac.getEmpleadoId())
				)
		);
		// Only active employees can be scheduled.
		Assert.isTrue("Alta".equals(empleado.getStatus()), "El empleado no esta en Alta");

		// Se buscan los dias festivos y el rol de asistencia del empleado
		// dentro de los seis meses a partir de la fecha de inicio
		LocalDate fechaInicialDeVacaciones = fechaInicio;
		// Holidays and attendance are loaded for six months from the start; days past that window
		// are judged only by the weekly rest days.
		LocalDate fechaFinalDeVacaciones = fechaInicialDeVacaciones.plusMonths(6);
		int cuenta = getConnectionProvider().getEmpresaId();
		// Holidays with no company id apply to all companies, and those with this company's id are
		// added.
		List<DiaFestivoDto> diasFestivos = contextoGlobal.globalDiaFestivoDao().buscar(
				CollectionUtils.toList(
						FilterFactory.bw("e.fecha", fechaInicialDeVacaciones, fechaFinalDeVacaciones),
						FilterFactory.or(
								FilterFactory.isNull("e.empresaid"),
								FilterFactory.eq("e.empresaid", cuenta)
						)
				),
				null, -1, -1
		);

		// Keyed by formatted date; when a global and a company holiday share a date the first is
		// kept.
		Map<String, DiaFestivoDto> rowsDiasFestivos = diasFestivos.stream().collect(Collectors.toMap(a -> a.getFecha().format(LocalDateUtils.SimpleDateFormat), Function.identity(), (a, b) -> a));

		List<RolAsistenciaDto> asistencias = contextoEmpresa.rolAsistenciaDao().findPage(
				CollectionUtils.toList(
						FilterFactory.eq("e.empleado_id", empleado.getId()),
						FilterFactory.bw("e.fecha", fechaInicialDeVacaciones, fechaFinalDeVacaciones)
				),
				null, -1, -1
		);
		// Keyed by formatted date with no merge function, so two attendance rows for the same date
		// make toMap throw IllegalStateException.
		Map<String, RolAsistenciaDto> rowsAsistencias = asistencias.stream().collect(Collectors.toMap(a -> a.getFecha().format(LocalDateUtils.SimpleDateFormat), Function.identity()));
		List<DayOfWeek> diaDescansoSemanaDt = new ArrayList<>();
		// The employee's rest days are a comma-separated list of day names, each trimmed and
		// converted to a DayOfWeek.
		String[] diasDescanso = StringUtils.split(empleado.getDiaDescanso(), ",");
		for (String diaDescanso: diasDescanso) {
			diaDescansoSemanaDt.add(CfdiReportUtils.dayNameToDayOfWeek(StringUtils.trim(diaDescanso)));
		}
		List<LocalDate> diasDondeSiEstuvo = new ArrayList<>();
		LocalDate ahora = fechaInicialDeVacaciones;

		// A day counts unless it is a holiday, has an attendance row marked as rest, or has no
		// attendance row and falls on a weekly rest day; an attendance row without rest overrides
		// the weekly rest day. E.g. 3 days starting two days before a single weekly rest day span
		// 4 calendar days.
		do {
			// Valida si tiene un deacanso oficial
			boolean descanso = false;
			String key = ahora.format(LocalDateUtils.SimpleDateFormat);
			if (rowsDiasFestivos.containsKey(key)) {
				descanso = true;
			}
			// Valida si el empleado tiene una marca de asistencia de descanso
			if (!descanso) {
				if (rowsAsistencias.containsKey(key)) {
					if (rowsAsistencias.get(key).isDescanso()) {
						descanso = true;
					}
				}
			}

			// valida si el empleado tiene ese día de la semana considerado
			// como su día de descanso
			if (!descanso) {
				if (!rowsAsistencias.containsKey(key)) {
					if (diaDescansoSemanaDt.contains(ahora.getDayOfWeek())) {
						descanso = true;
					}
				}
			}

			if (!descanso) {
				diasDondeSiEstuvo.add(ahora);
			}
			// The loop runs until dias counted days are collected; since dias > 0, the list is
			// never empty below.
			ahora = ahora.plusDays(1);
		} while (diasDondeSiEstuvo.size() < dias);

		// Buscar si tiene vacaciones en este periodo:
		int vacacionesEnEstasFechas = countVacations(
				CollectionUtils.toList(
						FilterFactory.eq("e.vacaciones_id", vac.getId()),
						FilterFactory.eq("e.tipopago", "Disfrutadas"),
						FilterFactory.bw(
								"e.fechainicio",
								diasDondeSiEstuvo.get(0), diasDondeSiEstuvo.get(diasDondeSiEstuvo.size() - 1)
						),
						FilterFactory.bw(
								"e.fechatermino",
								diasDondeSiEstuvo.get(0), diasDondeSiEstuvo.get(diasDondeSiEstuvo.size() - 1)
						)
				)
		);
		// Rejects the request if any "Disfrutadas" row for this control starts and ends within the
		// first and last collected days.
		Assert.isTrue(vacacionesEnEstasFechas == 0, "Ya existen dias de vacaciones programados para el periodo " +
				"indicado, eliminelos primero y reprograme");

		List<Filter> filtrosPeriodo = CollectionUtils.toList(
				FilterFactory.eq("e.periodicidad", empleado.getPeriodicidad()),
				FilterFactory.lte("e.inicio", fechaInicio),
				FilterFactory.gte("e.termino", fechaInicio)
		);
		// The payroll period containing the start date is looked up in the company's periods first
		// and then in the global ones; if neither has one, the receipt check is skipped.
		PeriodoNominaDto periodoNomina = contextoEmpresa.periodoNominaDao().findOne(filtrosPeriodo);
		if (periodoNomina == null) {
			periodoNomina = contextoGlobal.globalPeriodoNominaDao().findOne(filtrosPeriodo);
		}

		if (periodoNomina != null) {
			CalculoNominaDto calculo = contextoEmpresa.calculoNominaDao().findOne(
					CollectionUtils.toList(
							FilterFactory.eq("e.anio", periodoNomina.getAnio()),
							FilterFactory.eq("e.periodo", periodoNomina.getPeriodo()),
							FilterFactory.eq("e.periodicidad", periodoNomina.getPeriodicidad())
					)
			);

			// If a payroll calculation exists for that period and the employee already has a
			// "cfdinomina" row for it, scheduling is refused.
			if (calculo != null) {
				// No se puede programar si ya se calculó la nómina del periodo
				Assert.isTrue(queryInt(Query.select(getConnectionProvider().getEmpresaId(), "cfdinomina as e")
						.setProjection(Projections.count("e.*"))
						.add(Restrictions.eq("e.empleado_id", empleado.getId()))
						.add(Restrictions.eq("e.calculo_id", calculo.getId())))
						== 0,
						"Ya se realizó el cálculo de nómina " + calculo.getPeriodicidad() + " " + calculo.getPeriodo() + " para el empleado");
			}
		}

		List<PagoVacacionesDto> list = new ArrayList<>();
		// Each collected day becomes its own row with one day paid and zero amount, and the
		// returned DTOs mirror the inserted values, with calculation id and period 0 for the null
		// calculation.
		for (int i = 0; i < diasDondeSiEstuvo.size(); i++) {
			LocalDate dia = diasDondeSiEstuvo.get(i);
			int id = queryInt(Query.fromSequence(getConnectionProvider().getEmpresaId(), "cofac_sequence"));
			executeUpdate2(Query.insert(getConnectionProvider().getEmpresaId(), "pagovacaciones")
					.addValue("id", id)
					.addValue("vacaciones_id", vac.getId())
					.addValue("fechainicio", dia)
					.addValue("fechatermino", dia)
					.addValue("tipopago", "Disfrutadas")
					.addValue("diaspago", NumericUtils.ONE)
					.addValue("importepago", NumericUtils.ZERO)
					.addValue("calculopago_id", null)
			);
			PagoVacacionesDto row = new PagoVacacionesDto();
			row.setId(id);
			row.setVacacionesId(vac.getId());
			row.setFechaInicio(dia);
			row.setFechaTermino(row.getFechaInicio());
			row.setTipoPago("Disfrutadas");
			row.setDiasPago(NumericUtils.ONE);
			row.setImportePago(NumericUtils.ZERO);
			row.setCalculoPagoId(0);
			row.setCalculoPagoPeriodo(0);
			list.add(row);
		}
		return list;
	}

	/**
	 * Records a single "Trabajadas" payment of dias (fractions allowed) on fechaPago, drawing from
	 * the same remaining balance as scheduled days.
	 */
	@Override
	public PagoVacacionesDto addVacationPayment(int vacaciones_id, LocalDate fechaPago, BigDecimal dias) {
		Assert.notNull(fechaPago, "La fecha de pago es inv\u00E1lida");
		Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dias)), "Los d\u00EDas de pago deben ser mayor a 0");

		VacacionesDto vac = findOne(
				CollectionUtils.toList(
						FilterFactory.eq("e.id", vacaciones_id)
				)
		);
		Assert.notNull(vac, "Las vacaciones no existe con el id proporcionado");

		// Se buscan las vacaciones que aun no estan pagadas ni disfrutadas
		// para saber si la cantidad solicitada no supera a las pendientes
		BigDecimal totalVacacionesDisfrutadasOPagadas = queryBigDecimal(Query.select(getConnectionProvider().getEmpresaId(), "pagovacaciones as e")
				.setProjection(Projections.sum("e.diaspago", "valor"))
				.add(Restrictions.eq("e.vacaciones_id", vac.getId()))
		);
		// Remaining days are entitlement minus all day-payment rows; e.g. 12 entitled and 7.5
		// recorded leave 4.5, so 5 is rejected.
		BigDecimal sinDisfrutarOPagar = NumericUtils.bgDel(NumericUtils.newBg(vac.getDiasVacaciones()), totalVacacionesDisfrutadasOPagadas);
		Assert.isTrue(
				NumericUtils.lte(dias, sinDisfrutarOPagar),
				"Los d\u00EDas ha pagar superan los d\u00EDas pendientes de vacaciones"
		);

		EmpleadoNominaDto empleado = contextoEmpresa.empleadoNominaDao().findOne(
				CollectionUtils.toList(
						FilterFactory.eq("e.id", vac.getEmpleadoId())
				)
		);
		Assert.isTrue("Alta".equals(empleado.getStatus()), "El empleado no esta en Alta");

		// Se busca el periodo de nomina que corresponde a la fecha de pago
		List<Filter> filtrosPeriodo = CollectionUtils.toList(
				FilterFactory.eq("e.periodicidad", empleado.getPeriodicidad()),
				FilterFactory.lte("e.inicio", fechaPago),
				FilterFactory.gte("e.termino", fechaPago)
		);
		// Unlike scheduling, a payroll period containing fechaPago is required; the global lookup
		// must find one when the company has none.
		PeriodoNominaDto periodoNomina = contextoEmpresa.periodoNominaDao().findOne(filtrosPeriodo);
		if (periodoNomina == null) {
			periodoNomina = contextoGlobal.globalPeriodoNominaDao().findOne(filtrosPeriodo);
			Assert.notNull(periodoNomina, "No ha generado los periodos de nómina");
		}
		CalculoNominaDto calculo = contextoEmpresa.calculoNominaDao().findOne(CollectionUtils.toList(
				FilterFactory.eq("e.anio", periodoNomina.getAnio()),
				FilterFactory.eq("e.periodo", periodoNomina.getPeriodo()),
				FilterFactory.eq("e.periodicidad", periodoNomina.getPeriodicidad())
		));
		// A payment is refused once a payroll receipt for the employee exists in that period's
		// calculation.
		if (calculo != null) {
			// No se puede pagar si ya se calculó la nómina del periodo
			Assert.isTrue(queryInt(Query.select(getConnectionProvider().getEmpresaId(), "cfdinomina as e")
									.setProjection(Projections.count("e.*"))
									.add(Restrictions.eq("e.empleado_id", empleado.getId()))
									.add(Restrictions.eq("e.calculo_id", calculo.getId()))
					) == 0,
					"Ya se realizó el cálculo de nómina " + calculo.getPeriodicidad() + " " + calculo.getPeriodo() + " para el empleado");
		}

		int id = queryInt(Query.fromSequence(getConnectionProvider().getEmpresaId(), "cofac_sequence"));
		executeUpdate2(Query.insert(getConnectionProvider().getEmpresaId(), "pagovacaciones")
				.addValue("id", id)
				.addValue("vacaciones_id", vac.getId())
				.addValue("fechainicio", fechaPago)
				.addValue("fechatermino", fechaPago)
				.addValue("tipopago", "Trabajadas")
				.addValue("diaspago", dias)
				.addValue("importepago", NumericUtils.ZERO)
				.addValue("calculopago_id", null)
		);
		// The returned row mirrors the inserted values, with calculation id and period 0 for the
		// null calculation.
		PagoVacacionesDto row = new PagoVacacionesDto();
		row.setId(id);
		row.setVacacionesId(vac.getId());
		row.setFechaInicio(fechaPago);
		row.setFechaTermino(fechaPago);
		row.setTipoPago("Trabajadas");
		row.setDiasPago(dias);
		row.setImportePago(NumericUtils.ZERO);
		row.setCalculoPagoId(0);
		row.setCalculoPagoPeriodo(0);
		return row;
	}

	/**
	 * Removes one day-payment row unless it is a "Sustitución Patronal" carry-over or is linked to
	 * a payroll calculation (non-zero calculoPagoId from the calculonomina join).
	 */
	@Override
	public void deleteVacationPayment(int pagovacaciones_id) {
		PagoVacacionesDto vac = findVacationPayment(CollectionUtils.toList(FilterFactory.eq("e.id", pagovacaciones_id)));
		Assert.notNull(vac, "El objeto de pago no existe con el id proporcionado");
		Assert.isTrue(!"Sustitución Patronal".equals(vac.getTipoPago()),
				"El pago por sustitución patronal no se puede eliminar");
		Assert.isTrue(vac.getCalculoPagoId() == 0, "El pago de vacaciones ya fue realizado");
		executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "pagovacaciones")
				.add(Restrictions.eq("id", pagovacaciones_id)));
	}

	/**
	 * Inserts one "Sustitución Patronal" premium-payment row for dias with zero amount and no
	 * calculation; saveVacation calls it for carried-over premium days.
	 */
	@Override
	public void updateVacationPayment(int vacaciones_id, LocalDate fechaPago, BigDecimal dias) {
		int id = queryInt(Query.fromSequence(getConnectionProvider().getEmpresaId(), "cofac_sequence"));
		executeUpdate2(Query.insert(getConnectionProvider().getEmpresaId(), "pagoprimavacacional")
				.addValue("id", id)
				.addValue("vacaciones_id", vacaciones_id)
				.addValue("fechapago", fechaPago)
				.addValue("tipopago", "Sustitución Patronal")
				.addValue("diaspago", dias)
				.addValue("importepago", NumericUtils.ZERO)
				.addValue("calculopago_id", null)
		);
	}

	/**
	 * Records a premium payment of dias for a tracking row; tipoPago must be "En Ejercicio",
	 * "Anticipada" or "Atrasada".
	 */
	@Override
	public PagoPrimaVacacionalDto addVacationBonus(int vacaciones_id, LocalDate fechaPago, String tipoPago, BigDecimal dias) {
		Assert.notNull(fechaPago, "La fecha de pago es inv\u00E1lida");
		Assert.isTrue(
				"En Ejercicio".equals(tipoPago) ||
				"Anticipada".equals(tipoPago) ||
				"Atrasada".equals(tipoPago), "El tipo de pago es inv\u00E1lido"
		);
		Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dias)), "Los d\u00EDas de pago deben ser mayor a 0");

		VacacionesDto vac = findOne(
				Filters.on().eq("e.id", vacaciones_id).get()
		);
		Assert.notNull(vac, "El control de vacaciones no existe con el id proporcionado");

		// Se busca la prima total ganada menos la que ya fue pagada y se
		// valida que la que desea pagar no sea mayor a ésta
		BigDecimal primaGanada = NumericUtils.bgRound(NumericUtils.bgAmountOfPercent(NumericUtils.newBg(vac.getDiasVacaciones()), vac.getPrima()), 2);
		// Outstanding premium is the premium share of the full entitlement, rounded to two
		// decimals, minus every premium-payment row already recorded, scheduled or paid.
		BigDecimal primaPagada = queryBigDecimal(Query.select(getConnectionProvider().getEmpresaId(), "pagoprimavacacional as e")
				.setProjection(Projections.sum("e.diaspago", "valor"))
				.add(Restrictions.eq("e.vacaciones_id", vac.getId()))
		);
		BigDecimal sinPagar = NumericUtils.bgDel(primaGanada, primaPagada);
		Assert.isTrue(NumericUtils.lte(dias, sinPagar), "Los d\u00EDas ha pagar superan los d\u00EDas pendientes de pago");

		EmpleadoNominaDto empleado = contextoEmpresa.empleadoNominaDao().findOne(
				Filters.on().eq("e.id", vac.getEmpleadoId()).get()
		);
		Assert.isTrue("Alta".equals(empleado.getStatus()), "El empleado no esta en Alta");

		// Se busca el periodo de nomina que corresponde a la fecha de pago
		List<Filter> filtrosPeriodo = CollectionUtils.toList(
				FilterFactory.eq("e.periodicidad", empleado.getPeriodicidad()),
				FilterFactory.lte("e.inicio", fechaPago),
				FilterFactory.gte("e.termino", fechaPago)
		);
		// As with day payments, a payroll period containing fechaPago is required, looked up in
		// company periods first and then global ones.
		PeriodoNominaDto periodoNomina = contextoEmpresa.periodoNominaDao().findOne(filtrosPeriodo);
		if (periodoNomina == null) {
			periodoNomina = contextoGlobal.globalPeriodoNominaDao().findOne(filtrosPeriodo);
			Assert.notNull(periodoNomina, "No ha generado los periodos de nómina");
		}

		CalculoNominaDto calculo = contextoEmpresa.calculoNominaDao().findOne(CollectionUtils.toList(
				FilterFactory.eq("e.anio", periodoNomina.getAnio()),
				FilterFactory.eq("e.periodo", periodoNomina.getPeriodo()),
				FilterFactory.eq("e.periodicidad", periodoNomina.getPeriodicidad())
		));
		if (calculo != null) {
			// No se puede pagar si ya se calculó la nómina del periodo
			Assert.isTrue(queryInt(Query.select(getConnectionProvider().getEmpresaId(), "cfdinomina as e")
									.setProjection(Projections.count("e.*"))
									.add(Restrictions.eq("e.empleado_id", empleado.getId()))
									.add(Restrictions.eq("e.calculo_id", calculo.getId()))
					) == 0,
					"Ya se realizó el cálculo de nómina para el empleado");
		}

		// At most one premium payment per control may fall within the chosen payroll period,
		// whatever its type.
		Assert.isTrue(queryInt(Query.select(getConnectionProvider().getEmpresaId(), "pagoprimavacacional as e")
						.setProjection(Projections.count("e.*"))
						.add(Restrictions.eq("e.vacaciones_id", vac.getId()))
						.add(Restrictions.ge("e.fechapago", periodoNomina.getInicio()))
						.add(Restrictions.le("e.fechapago", periodoNomina.getTermino()))
				) == 0, "Ya existe otro pago de prima vacacional programado para el periodo");

		int id = queryInt(Query.fromSequence(getConnectionProvider().getEmpresaId(), "cofac_sequence"));
		executeUpdate2(Query.insert(getConnectionProvider().getEmpresaId(), "pagoprimavacacional")
				.addValue("id", id)
				.addValue("vacaciones_id", vac.getId())
				.addValue("fechapago", fechaPago)
				.addValue("tipopago", tipoPago)
				.addValue("diaspago", dias)
				.addValue("importepago", NumericUtils.ZERO)
				.addValue("calculopago_id", null)
		);
		// The returned row mirrors the inserted values, with calculation id and period 0 for the
		// null calculation.
		PagoPrimaVacacionalDto row = new PagoPrimaVacacionalDto();
		row.setId(id);
		row.setVacacionesId(vac.getId());
		row.setFechaPago(fechaPago);
		row.setTipoPago(tipoPago);
		row.setDiasPago(dias);
		row.setImportePago(NumericUtils.ZERO);
		row.setCalculoPagoId(0);
		row.setCalculoPagoPeriodo(0);
		return row;
	}

	/**
	 * Removes one premium-payment row under the same rules as deleteVacationPayment: no
	 * "Sustitución Patronal" rows and none linked to a calculation.
	 */
	@Override
	public void deleteVacationBonus(int pagoprimavacacional_id) {
		PagoPrimaVacacionalDto vac = findVacationBonus(CollectionUtils.toList(FilterFactory.eq("e.id", pagoprimavacacional_id)));
		Assert.notNull(vac, "El objeto de pago no existe con el id proporcionado");
		Assert.isTrue(!"Sustitución Patronal".equals(vac.getTipoPago()),
				"El pago por sustitución patronal no se puede eliminar");
		Assert.isTrue(vac.getCalculoPagoId() == 0, "El pago de prima vacacional ya fue realizado");
		executeUpdate2(Query.delete(getConnectionProvider().getEmpresaId(), "pagoprimavacacional")
				.add(Restrictions.eq("id", pagoprimavacacional_id)));
	}

	/**
	 * For each tracking id, rewrites diaspagados and diaspagadosprima from the payment rows that
	 * have a positive amount or are "Sustitución Patronal"; scheduled rows with zero amount are
	 * not counted as paid.
	 */
	@Override
	public void recalculate(Set<Integer> control_vacaciones) {
		for (Integer vac: control_vacaciones) {
			// Each sum is stored as returned by queryBigDecimal, including when no rows match.
			BigDecimal diasPagados = queryBigDecimal(Query.select(getConnectionProvider().getEmpresaId(), "pagovacaciones as e")
					.setProjection(Projections.sum("e.diaspago", "valor"))
					.add(Restrictions.eq("e.vacaciones_id", vac))
					.add(
							Restrictions.or(
									Restrictions.gt("e.importepago", NumericUtils.ZERO),
									Restrictions.eq("e.tipopago", "Sustitución Patronal")
							)
					)
			);
			BigDecimal diasPagadosPrima = queryBigDecimal(Query.select(getConnectionProvider().getEmpresaId(), "pagoprimavacacional as e")
					.setProjection(Projections.sum("e.diaspago", "valor"))
					.add(Restrictions.eq("e.vacaciones_id", vac))
					.add(
							Restrictions.or(
									Restrictions.gt("e.importepago", NumericUtils.ZERO),
									Restrictions.eq("e.tipopago", "Sustitución Patronal")
							)
					)
			);
			// Both paid columns are written in one update per tracking id, whether or not they
			// changed.
			executeUpdate2(
					Query.update(getConnectionProvider().getEmpresaId(), "vacaciones")
							.addValue("diaspagados", diasPagados)
							.addValue("diaspagadosprima", diasPagadosPrima)
							.add(Restrictions.eq("id", vac))
			);
		}
	}

	/**
	 * Counts tracking rows with the same joins as findPage, so filters may use e., empl. and p.
	 * columns.
	 */
	@Override
	public int count(List<Filter> filters) {
		Query query = Query.select(getConnectionProvider().getEmpresaId(), "vacaciones as e")
						.setProjection(Projections.count("e.*"))
						.leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
						.leftJoin("persona as p", "p.id", "empl.persona_id")
		;
		applyFilters(query, filters);
		return queryInt(query);
	}

	/**
	 * Selects tracking rows joined to the employee and person so each DTO also carries employee
	 * number and person name, applying the caller's filters and orders and mapping with
	 * VacacionesMapper.
	 */
	@Override
	public List<VacacionesDto> findPage(List<Filter> filters, List<Order> orders, int start, int limit) {
		Query query = Query.select(getConnectionProvider().getEmpresaId(), "vacaciones as e")
						.setProjection(
								Projections.createList()
										.add(Projections.property("e.id"))
										.add(Projections.property("empl.id", "empleadoId"))
										.add(Projections.property("empl.numero", "empleadoNumero"))
										.add(Projections.property("p.id", "personaId"))
										.add(Projections.property("p.nombre", "personaNombre"))
										.add(Projections.property("e.version"))
										.add(Projections.property("e.anio"))
										.add(Projections.property("e.tabla"))
										.add(Projections.property("e.fechaaniversario"))
										.add(Projections.property("e.antiguedadaniversario"))
										.add(Projections.property("e.diasvacaciones"))
										.add(Projections.property("e.diastranscurridos"))
										.add(Projections.property("e.diasdevengados"))
										.add(Projections.property("e.diaspagados"))
										.add(Projections.property("e.prima"))
										.add(Projections.property("e.diasdevengadosprima"))
										.add(Projections.property("e.diaspagadosprima"))
										.add(Projections.property("e.completado"))
						)
						.leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
						.leftJoin("persona as p", "p.id", "empl.persona_id")
		;
		applyFilters(query, filters);
		applyOrders(query, orders);
		return queryList(query, new VacacionesMapper());
	}

	/**
	 * Runs findPage with no ordering and passes the rows to singleOrNull; callers throughout this
	 * class use it for lookups by id or by employee, year and version.
	 */
	public VacacionesDto findOne(List<Filter> filters) {
		List<VacacionesDto> rows = findPage(filters, null, -1, -1);
		return singleOrNull(rows);
	}

	/**
	 * Counts day-payment rows joined to their calculation, so filters may use c. columns;
	 * scheduleVacationDays uses it for its overlap check.
	 */
	@Override
	public int countVacations(List<Filter> filters) {
		Query query = Query.select(getConnectionProvider().getEmpresaId(), "pagovacaciones as e")
						.setProjection(Projections.count("e.*"))
						.leftJoin("calculonomina as c", "c.id", "e.calculopago_id")
		;
		applyFilters(query, filters);
		return queryInt(query);
	}

	/**
	 * Day-payment rows joined to their tracking row and employee, so filters may use v. and empl.
	 * columns; calculoPagoId and calculoPagoPeriodo come from the linked calculation.
	 */
	@Override
	public List<PagoVacacionesDto> searchVacationPayments(List<Filter> filters, List<Order> orders, int start, int limit) {
		Query query = Query.select(getConnectionProvider().getEmpresaId(), "pagovacaciones as e")
						.setProjection(
								Projections.createList()
										.add(Projections.property("e.id"))
										.add(Projections.property("e.vacaciones_id", "vacacionesId"))
										.add(Projections.property("e.fechainicio"))
										.add(Projections.property("e.fechatermino"))
										.add(Projections.property("e.tipopago"))
										.add(Projections.property("e.diaspago"))
										.add(Projections.property("e.importepago"))
										.add(Projections.property("c.id", "calculoPagoId"))
										.add(Projections.property("c.periodo", "calculoPagoPeriodo"))
						)
						.leftJoin("vacaciones as v", "v.id", "e.vacaciones_id")
						.leftJoin("empleadonomina as empl", "empl.id", "v.empleado_id")
						.leftJoin("calculonomina as c", "c.id", "e.calculopago_id")
		;
		applyFilters(query, filters);
		applyOrders(query, orders);
		return queryList(query, new PagoVacacionesRowMapper());
	}

	/**
	 * Single-row form of searchVacationPayments with no ordering; deleteVacationPayment uses it by
	 * id.
	 */
	@Override
	public PagoVacacionesDto findVacationPayment(List<Filter> filters) {
		List<PagoVacacionesDto> rows = searchVacationPayments(filters, null, -1, -1);
		return singleOrNull(rows);
	}

	/**
	 * Counts rows of the premium-payment table, joined to their calculation like countVacations.
	 */
	@Override
	public int countVacationPayments(List<Filter> filters) {
		Query query = Query.select(getConnectionProvider().getEmpresaId(), "pagoprimavacacional as e")
				.setProjection(Projections.count("e.*"))
				.leftJoin("calculonomina as c", "c.id", "e.calculopago_id")
		;
		applyFilters(query, filters);
		return queryInt(query);
	}

	/**
	 * Premium-payment rows joined to their tracking row (alias vac) and employee, with calculation
	 * id and period from the linked calculation.
	 */
	@Override
	public List<PagoPrimaVacacionalDto> searchVacationBonuses(List<Filter> filters, List<Order> orders, int start, int limit) {
			Query query = Query.select(getConnectionProvider().getEmpresaId(), "pagoprimavacacional as e")
					.setProjection(
							Projections.createList()
									.add(Projections.property("e.id"))
									.add(Projections.property("e.vacaciones_id", "vacacionesId"))
									.add(Projections.property("e.fechapago"))
									.add(Projections.property("e.tipopago"))
									.add(Projections.property("e.diaspago"))
									.add(Projections.property("e.importepago"))
									.add(Projections.property("c.id", "calculoPagoId"))
									.add(Projections.property("c.periodo", "calculoPagoPeriodo"))
					)
					.leftJoin("vacaciones as vac", "vac.id", "e.vacaciones_id")
					.leftJoin("empleadonomina as empl", "empl.id", "vac.empleado_id")
					.leftJoin("calculonomina as c", "c.id", "e.calculopago_id")
			;
			applyFilters(query, filters);
			applyOrders(query, orders);
			return queryList(query, new PagoPrimaVacacionalMapper());
	}

	/**
	 * Single-row form of searchVacationBonuses with no ordering; deleteVacationBonus uses it by
	 * id.
	 */
	@Override
	public PagoPrimaVacacionalDto findVacationBonus(List<Filter> filters) {
		List<PagoPrimaVacacionalDto> rows = searchVacationBonuses(filters, null, -1, -1);
		return singleOrNull(rows);
	}

	/**
	 * Passes an untyped filter list straight to findOne and returns its result as Object.
	 */
	public Object buscarVacacionGenerica(List filters) {
		return findOne(filters);
	}
}
