/*
 * Keeps each company's fiscal-year state in the statusejercicio table. Each row is keyed by year
 * id and holds one Abierto/Cerrado column per month, a yearly status and the id of a year-end
 * entry. findFiscalYearStatuses reads recent rows and inserts missing ones as fully open. The
 * close and reopen methods update a month column or the yearly status, then write an audit record
 * through the global audit DAO, dated at the last millisecond of that period. addYearEndEntry
 * creates a period-14 entry through the company poliza DAO and stores its id, which
 * reopenFiscalYear later clears and deletes. Every query is scoped to the connection provider's
 * empresa id.
 */
package com.belnovio.cofac.accounting.catalog;

import com.belnovio.cofac.accounting.FiscalYearStatusDao;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.mapper.common.StringRowMapper;
import com.belnovio.cofac.rowmapper.StatusEjercicioRowMapper;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.StatusEjercicioDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Implements FiscalYearStatusDao with BaseQueryDao's query helpers; the two injected contexts
 * supply the DAOs it delegates to.
 */
public class EjercicioServiceImpl extends BaseQueryDao implements FiscalYearStatusDao {

	/**
	 * Supplies the audit DAO called after every state change.
	 */
	@Autowired
	private GlobalDataContext globalContext;
	
	/**
	 * Supplies the company poliza DAO used to insert and delete year-end entries.
	 */
	@Autowired
	private EmpresaDataContext empresaContext;

	/**
	 * Returns statuses for years ejercicio down to ejercicio - ultimos + 1, newest first, never
	 * going below 2010. For example, ejercicio 2012 with ultimos 5 yields only 2012, 2011 and
	 * 2010.
	 */
	@Override
	public List<StatusEjercicioDto> findFiscalYearStatuses(int ejercicio, int ultimos) {
		Assert.isTrue(ejercicio >= 2010, "El anio debe ser mayor o igual al 2010");
		Assert.isTrue(ultimos > 0, "Los últimos deben ser mayor que 0");
		// Reads at most ultimos rows with id <= ejercicio in descending order, so years after
		// ejercicio are never read.
		List<StatusEjercicioDto> resultList =
				queryList(
						Query.select(getConnectionProvider().getEmpresaId(), "statusejercicio as e")
								.setProjection(Projections.createList()
										.add(Projections.property("e.id"))
										.add(Projections.property("e.ene"))
										.add(Projections.property("e.feb"))
										.add(Projections.property("e.mar"))
										.add(Projections.property("e.abr"))
										.add(Projections.property("e.may"))
										.add(Projections.property("e.jun"))
										.add(Projections.property("e.jul"))
										.add(Projections.property("e.ago"))
										.add(Projections.property("e.sep"))
										.add(Projections.property("e.oct"))
										.add(Projections.property("e.nov"))
										.add(Projections.property("e.dic"))
										.add(Projections.property("e.status"))
										.add(Projections.property("e.poliza_id", "polizaId"))
								)
								.add(Restrictions.le("e.id", ejercicio))
								.setPageSize(ultimos)
								.orderDesc("e.id"), new StatusEjercicioRowMapper());
		// Indexing by id lets the loop detect gaps, such as a missing 2011 between 2012 and 2010.
		Map<Integer, StatusEjercicioDto> map = new HashMap<Integer, StatusEjercicioDto>();
		for (StatusEjercicioDto item : resultList) {
			map.put(item.getId(), item);
		}
		// The list is reused as output; its order comes from the loop below, not from the query.
		resultList.clear();
		for (int i = ejercicio; i > ejercicio - ultimos; i--) {
			if (i < 2010) {
				break;
			}
			StatusEjercicioDto item = map.get(i);
			if (item == null) {
				// A missing year is persisted as open so later updates by id have a row to match.
				executeUpdate(
						Query.insert(getConnectionProvider().getEmpresaId(), "statusejercicio")
								.addValue("id", i)
								.addValue("ene", "Abierto")
								.addValue("feb", "Abierto")
								.addValue("mar", "Abierto")
								.addValue("abr", "Abierto")
								.addValue("may", "Abierto")
								.addValue("jun", "Abierto")
								.addValue("jul", "Abierto")
								.addValue("ago", "Abierto")
								.addValue("sep", "Abierto")
								.addValue("oct", "Abierto")
								.addValue("nov", "Abierto")
								.addValue("dic", "Abierto")
								.addValue("status", "Abierto")
								.addValue("poliza_id", null)
				);
				// The DTO mirrors the inserted values; polizaId 0 stands for no year-end entry,
				// the value addYearEndEntry requires.
				item = new StatusEjercicioDto();
				item.setId(i);
				item.setEne("Abierto");
				item.setFeb("Abierto");
				item.setMar("Abierto");
				item.setAbr("Abierto");
				item.setMay("Abierto");
				item.setJun("Abierto");
				item.setJul("Abierto");
				item.setAgo("Abierto");
				item.setSep("Abierto");
				item.setOct("Abierto");
				item.setNov("Abierto");
				item.setDic("Abierto");
				item.setStatus("Abierto");
				item.setPolizaId(0);
			}
			resultList.add(item);
		}
		return resultList;
	}

	/**
	 * Removes the year's row; a later findFiscalYearStatuses that covers this year recreates it
	 * fully open.
	 */
	@Override
	public void deleteFiscalYearStatus(int ejercicio) {
		Assert.isTrue(ejercicio >= 2010, "El ejercicio debe ser mayor o igual al 2010");
		executeUpdate(Query.delete(getConnectionProvider().getEmpresaId(), "statusejercicio")
				.add(Restrictions.eq("id", ejercicio))
		);
	}

	@Override
	public String closeFiscalMonth(int ejercicio, int mes) {
		Assert.isTrue(ejercicio >= 2010, "El ejercicio debe ser mayor o igual al 2010");
		// Only closing has an upper bound, one year past PayrollReport.currentYear.
		Assert.isTrue(ejercicio <= (PayrollReport.currentYear + 1), "El ejercicio debe ser menor o igual al " + (PayrollReport.currentYear + 1));
		Assert.isTrue(mes >= 1 && mes <= 12, "El mes debe estar entre 1 y 12");
		// Only the month's column changes; the yearly status is left as it is.
		executeUpdate(Query.update(getConnectionProvider().getEmpresaId(), "statusejercicio")
				.addValue(monthColumn(mes), "Cerrado")
				.add(Restrictions.eq("id", ejercicio))
		);

		// The audit detail reads like "2015:03 [Cerrado]", with the month padded to two digits.
		globalContext.globalAuditoriaDao().registrar(
				getConnectionProvider().getEmpresaId(),
				"Contabilidad",
				"Modificar",
				"Periodo",
				getPeriodToDate(ejercicio, mes),
				new StringBuilder().append(ejercicio).append(":").append(FormatUtils.TwoDigitsFormat.format(mes)).append(" [").append("Cerrado").append("]").toString());
		return "Cerrado";
	}

	/**
	 * Unlike closing, reopening a month has no upper year bound.
	 */
	@Override
	public String reopenFiscalMonth(int ejercicio, int mes) {
		Assert.isTrue(ejercicio >= 2010, "El ejercicio debe ser mayor o igual al 2010");
		Assert.isTrue(mes >= 1 && mes <= 12, "El mes debe estar entre 1 y 12");
		executeUpdate(Query.update(getConnectionProvider().getEmpresaId(), "statusejercicio")
				.addValue(monthColumn(mes), "Abierto")
				.add(Restrictions.eq("id", ejercicio))
		);

		globalContext.globalAuditoriaDao().registrar(
				getConnectionProvider().getEmpresaId(),
				"Contabilidad",
				"Modificar",
				"Periodo",
				getPeriodToDate(ejercicio, mes),
				new StringBuilder().append(ejercicio).append(":").append(FormatUtils.TwoDigitsFormat.format(mes)).append(" [").append("Abierto").append("]").toString());
		return "Abierto";
	}

	@Override
	public void closeFiscalYear(int ejercicio) {
		Assert.isTrue(ejercicio >= 2010, "El ejercicio debe ser mayor o igual al 2010");
		String status = queryString(Query.select(getConnectionProvider().getEmpresaId(), "statusejercicio as e")
				.setProjection(Projections.property("e.status"))
				.add(Restrictions.eq("e.id", ejercicio)));
		// A null status (no row, or an empty column) passes. Any value other than Abierto stops
		// the close.
		Assert.isTrue(status == null || "Abierto".equals(status), new StringBuilder().append("El ejercicio ").append(ejercicio).append(" ya fue cerrado").toString());
		executeUpdate(Query.update(getConnectionProvider().getEmpresaId(), "statusejercicio")
				.addValue("status", "Cerrado")
				.add(Restrictions.eq("id", ejercicio))
		);

		globalContext.globalAuditoriaDao().registrar(
				getConnectionProvider().getEmpresaId(),
				"Contabilidad",
				"Modificar",
				"Ejercicio",
				getPeriodToDate(ejercicio),
				new StringBuilder().append(ejercicio).append(" [").append("Cerrado").append("]").toString());
	}

	/**
	 * Stores the year's closing entry and closes the year if it is still open. An open year gets
	 * the entry, its id, status Cerrado and an audit record. A year already Cerrado without an
	 * entry only gets the id, with no audit.
	 */
	@Override
	public int addYearEndEntry(int ejercicio, PolizaDto polizaDto, List<PolizaMovimientoDto> movimientos) {
		Assert.isTrue(ejercicio >= 2010, "El ejercicio debe ser mayor o igual al 2010");
		int polizaId = queryInt(Query.select(getConnectionProvider().getEmpresaId(), "statusejercicio as e")
				.setProjection(Projections.property("e.poliza_id"))
				.add(Restrictions.eq("e.id", ejercicio)));
		// A stored entry id other than 0 means the year already has its closing entry.
		Assert.isTrue(polizaId == 0, "El ejerció ya fué cerrado");
		// The status is read before the insert, so the update below knows whether it must also
		// close the year.
		String status = queryString(Query.select(getConnectionProvider().getEmpresaId(), "statusejercicio as e")
				.setProjection(Projections.property("e.status"))
				.add(Restrictions.eq("e.id", ejercicio)));
		// Period 14 is the closing period. isPeriodClosed treats months 13 and 14 as the yearly
		// status.
		polizaDto.setPeriodo(14);
		// The new entry id is stored in the row and is also the return value.
		polizaId = empresaContext.polizaDao().insert(polizaDto, movimientos);
		Query query = Query.update(getConnectionProvider().getEmpresaId(), "statusejercicio")
				.addValue("poliza_id", polizaId)
				.add(Restrictions.eq("id", ejercicio));
		if (status == null || "Abierto".equals(status)) {
			query.addValue("status", "Cerrado");
		}

		executeUpdate(query);
		// The audit is written only when this call changed the status.
		if (status == null || "Abierto".equals(status)) {
			globalContext.globalAuditoriaDao().registrar(
					getConnectionProvider().getEmpresaId(),
					"Contabilidad",
					"Modificar",
					"Ejercicio",
					getPeriodToDate(ejercicio),
					new StringBuilder().append(ejercicio).append(" [").append("Cerrado").append("]").toString());
		}
		return polizaId;
	}

	/**
	 * Reopens only a year whose status is Cerrado, and removes the closing entry stored for it.
	 */
	@Override
	public String reopenFiscalYear(int ejercicio) {
		Assert.isTrue(ejercicio >= 2010, "El ejercicio debe ser mayor o igual al 2010");
		String status = queryString(Query.select(getConnectionProvider().getEmpresaId(), "statusejercicio as e")
				.setProjection(Projections.property("e.status"))
				.add(Restrictions.eq("e.id", ejercicio)));
		Assert.isTrue("Cerrado".equals(status), new StringBuilder().append("El ejercicio ").append(ejercicio).append(" no se encuentra cerrado").toString());
		// The entry id must be read here, because the update below clears it.
		int polizaId = queryInt(Query.select(getConnectionProvider().getEmpresaId(), "statusejercicio as e")
				.setProjection(Projections.property("e.poliza_id"))
				.add(Restrictions.eq("e.id", ejercicio)));
		executeUpdate(Query.update(getConnectionProvider().getEmpresaId(), "statusejercicio")
				.addValue("status", "Abierto")
				.addValue("poliza_id", null)
				.add(Restrictions.eq("id", ejercicio))
		);

		// A value of 0 means no entry is stored, so there is nothing to delete.
		if (polizaId > 0) {
			empresaContext.polizaDao().delete(polizaId);
		}
		globalContext.globalAuditoriaDao().registrar(
				getConnectionProvider().getEmpresaId(),
				"Contabilidad",
				"Modificar",
				"Ejercicio",
				getPeriodToDate(ejercicio),
				new StringBuilder().append(ejercicio).append(" [").append("Abierto").append("]").toString());
		return "Abierto";
	}

	/**
	 * Months 13 and 14 check only the yearly status. Months 1 to 12 count as closed when either
	 * the year or that month is Cerrado. For example, a Cerrado year with mar Abierto makes month
	 * 3 closed.
	 */
	@Override
	public boolean isPeriodClosed(int ejercicio, int mes) {
		Assert.isTrue(ejercicio >= 2009, "El ejercicio debe ser mayor o igual al 2010");
		Assert.isTrue(mes >= 1 && mes <= 14, "El mes debe estar entre 1 y 14");

		if (mes > 12) {
			return "Cerrado".equals(queryString(
					Query.select(getConnectionProvider().getEmpresaId(), "statusejercicio as e")
							.setProjection(Projections.property("status"))
							.add(Restrictions.eq("e.id", ejercicio))
			));
		}

		String[] statuses =
				queryOne(Query.select(getConnectionProvider().getEmpresaId(), "statusejercicio as e")
								.setProjection(Projections.createList()
										.add(Projections.property("status"))
										.add(Projections.property(monthColumn(mes)))
								)
								.add(Restrictions.eq("e.id", ejercicio)),
						new ParTextoMapper(this));
		// A null result is treated as an open period.
		if (statuses != null) {
			if ("Cerrado".equals(statuses[0]) || "Cerrado".equals(statuses[1])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks whether the date's year and month fall in a closed period.
	 */
	@Override
	public boolean isDateInClosedPeriod(Date date) {
		Assert.notNull(date, "La fecha es inválida");
		Calendar calendar = DateUtils.getCalendar();
		calendar.setTime(date);
		// Calendar.MONTH counts from zero, so January (0) becomes month 1.
		return isPeriodClosed(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
	}

	/**
	 * Returns true only when the stored yearly status equals Cerrado; a missing value gives false.
	 */
	@Override
	public boolean isFiscalYearClosed(int ejercicio) {
		String status = queryOne(
				Query.select(getConnectionProvider().getEmpresaId(), "statusejercicio")
						.setProjection(Projections.property("status"))
						.add(Restrictions.eq("id", ejercicio)),
				new StringRowMapper());
		return status != null && "Cerrado".equals(status);
	}

	@Override
	public List<Integer> listOpenYearIds() {
		// Lists the ids of the statusejercicio rows in ascending order.
		return queryIntegers(
				Query.select(getConnectionProvider().getEmpresaId(), "statusejercicio as e")
						.setProjection(Projections.property("e.id"))
						.orderAsc("e.id")
		);
	}

	// Last millisecond of the given month
	private Date getPeriodToDate(int ejercicio, int mes) {
		// For 2015 and month 2 this gives Feb 1 00:00, then Mar 1, then Feb 28 23:59:59.999. For
		// month 12 the add rolls into the next January and back to Dec 31.
		Calendar calendar = DateUtils.getCalendar();
		calendar.set(Calendar.YEAR, ejercicio);
		calendar.set(Calendar.MONTH, mes - 1);
		// The day is pinned to 1 so the current day of month cannot push a short month into the
		// next one.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.MONTH, 1);
		calendar.add(Calendar.MILLISECOND, -1);
		return calendar.getTime();
	}

	// Last millisecond of the given year
	private Date getPeriodToDate(int ejercicio) {
		// For 2015 this gives Jan 1 2016 00:00 minus one millisecond, which is Dec 31 2015
		// 23:59:59.999.
		Calendar calendar = DateUtils.getCalendar();
		calendar.set(Calendar.YEAR, ejercicio);
		calendar.set(Calendar.DAY_OF_YEAR, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.YEAR, 1);
		calendar.add(Calendar.MILLISECOND, -1);
		return calendar.getTime();
	}

	/**
	 * Maps months 1 to 12 to their column names. Callers check the range first, and isPeriodClosed
	 * calls this only for months up to 12.
	 */
	private String monthColumn(int mes) {
		switch (mes) {
			case 1:
				return "ene";
			case 2:
				return "feb";
			case 3:
				return "mar";
			case 4:
				return "abr";
			case 5:
				return "may";
			case 6:
				return "jun";
			case 7:
				return "jul";
			case 8:
				return "ago";
			case 9:
				return "sep";
			case 10:
				return "oct";
			case 11:
				return "nov";
			case 12:
				return "dic";
		}
		// Reached only for values outside 1 to 12.
		throw new RuntimeException(new StringBuilder().append("El mes es inválido: ").append(mes).toString());
	}

}
