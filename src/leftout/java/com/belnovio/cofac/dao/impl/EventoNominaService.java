/*
 * Builds two reminder lists across every company returned by the remote DAO. The first finds
 * active employees whose work anniversary falls within a window of at most 100 days and who have
 * not yet been paid their full vacation days or vacation premium for that year, using vacation
 * tables indexed by name and seniority. The second collects seal certificates, the FIEL and
 * mailbox credentials that expire within two months. Each company runs in its own try block, so a
 * failure in one company is printed and the loop moves on to the next.
 */
package com.belnovio.cofac.dao.impl;

import com.belnovio.cofac.dao.api.global.EmpresaInformacionDao;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dto.empresa.CertificadoEmisorDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.EmpleadoEventoDtoSupport;
import com.belnovio.cofac.dto.empresa.support.ContraseniaEventoDtoSupport;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.fiscal.TablaVacacionesDto;
import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class EventoNominaService extends QueryDaoSupport implements EmpresaInformacionDao {

	@Autowired
	private GlobalDataContext globalData;
	@Autowired
	private EmpresaDataContext empresaData;
	
	@Override
	public List<EmpleadoEventoDtoSupport> findEventosVacaciones(Date fechaDesde, Date fechaHasta) {
		
		Assert.notNull(fechaDesde, "La fecha desde es inválida");
		Assert.notNull(fechaHasta, "La fecha hasta es inválida");
		Assert.isTrue(DateUtils.lte(fechaDesde, fechaHasta), "La fecha desde debe ser menor o igual que la fecha hasta");
		// Limiting the window to 100 days means the anniversary search below finds at most one
		// anniversary per employee.
		Assert.isTrue(DateUtils.getDatesDifferenceInDays(fechaDesde, fechaHasta) <= 100L, "La diferencia de dias no puede ser mayor a 100");
		
		Calendar cal = DateUtils.getCalendar();
		
		cal.setTime(fechaDesde);
		int day_of_year_from = cal.get(Calendar.DAY_OF_YEAR);
		cal.setTime(fechaHasta);
		// Only the day of the year is compared in SQL. A window that crosses the new year, such as
		// day 354 to day 10, has from greater than to, so the query uses an OR of the two ends
		// instead of BETWEEN.
		int day_of_year_to = cal.get(Calendar.DAY_OF_YEAR);
		
		List<EmpresaDto> empresas = globalData.globalRemotoDao().listEmpresas();
		
		// All vacation tables are loaded once, with no filter and -1 paging, ordered by name and
		// then by starting seniority.
		List<TablaVacacionesDto> tablas = globalData.globalTablaVacacionesDao().findTablas(null, Order.toList(Order.asc("e.nombre"), Order.asc("e.antiguedadinicial")), -1, -1);
		Map<String, Map<Integer, TablaVacacionesDto>> tablasMap = new HashMap<>();
		for (TablaVacacionesDto tabla : tablas) {
			Map<Integer, TablaVacacionesDto> map = tablasMap.get(tabla.getNombre());
			if (map == null) {
				map = new HashMap<>();
				tablasMap.put(tabla.getNombre(), map);
			}
			// Each seniority year in a table's range gets its own map key; for example, a range of
			// 6 to 10 maps keys 6, 7, 8, 9 and 10 to one table. If ranges overlap within a name,
			// the table with the later start wins for the shared years.
			for (int i = tabla.getAntiguedadInicial(); i <= tabla.getAntiguedadFinal(); i++) {
				map.put(i, tabla);
			}
		}
		
		List<EmpleadoEventoDtoSupport> eventos = new ArrayList<>();
		
		for (EmpresaDto empresa : empresas) {
			
			try {
				List<EmpleadoNominaDto> empleados = queryList(Query.select(empresa.getId(), "empleadonomina as e")
						.setProjection(
								Projections.createList()
								.add(Projections.property("e.id", "id"))
								.add(Projections.property("e.numero", "numero"))
								.add(Projections.property("p.nombre", "nombre"))
								.add(Projections.property("e.fechaingreso", "fechaingreso"))
								.add(Projections.property("e.tablavacaciones", "tablavacaciones"))
								.add(Projections.property("e.diasaguinaldo", "diasaguinaldo"))
								.add(Projections.property("e.salariodiario", "salario"))
								.add(Projections.property("e.version", "version"))
						)
						.leftJoin("persona as p", "p.id", "e.persona_id")
						.add(Restrictions.eq("e.status", "Alta"))
						.add(day_of_year_from <= day_of_year_to
								? Restrictions.sql("date_part('doy', e.fechaingreso) between ? and ?", day_of_year_from, day_of_year_to)
								: Restrictions.sql("(date_part('doy', e.fechaingreso) >= ? or date_part('doy', e.fechaingreso) <= ?)", day_of_year_from, day_of_year_to))
						.add(Restrictions.lt("e.fechaingreso", fechaDesde))
						.orderAsc("e.numero")
						, new EmpleadoNominaRowMapper(this));
				
				if (empleados.size() == 0) continue;
				
				for (EmpleadoNominaDto e : empleados) {
					
					// The Calendar created above is reused here, and it is reset to each
					// employee's hire date.
					cal.setTime(e.getFechaIngreso());
					
					Date aniversario = null;
					// One year is added at a time from the hire date until the date falls inside
					// the window or passes its end. Each step moves forward, so the loop always
					// ends. Because the additions build on each other, a hire date of 29 February
					// becomes 28 February and stays there.
					while (aniversario == null) {
						cal.add(Calendar.YEAR, 1);
						Date date = cal.getTime();
						if (DateUtils.bw(date, fechaDesde, fechaHasta)) {
							aniversario = date;
						} else if (DateUtils.gt(date, fechaHasta)) {
							break;
						}
					}
					
					if (aniversario != null) {
						// como ya calculamos la fecha de aniversario, obtenemos el anio:
						int anio = cal.get(Calendar.YEAR);
						
						// Employees whose table name has no loaded entries produce no event.
						Map<Integer, TablaVacacionesDto> tmap = tablasMap.get(e.getTablaVacaciones());
						if (tmap == null) continue;
						int antiguedad = AnioConfig.calcularAntiguedad(e.getFechaIngreso(), aniversario);
						// The previous entitlement uses the seniority completed before this
						// anniversary. For example, at a 5-year anniversary it looks up 4, after
						// adjustment by ajustarAntiguedad.
						int antiguedadVacaciones = antiguedad - 1;
						
						EmpleadoEventoDtoSupport evento = new EmpleadoEventoDtoSupport();
						evento.setId(e.getId());
						evento.setNumero(e.getNumero());
						evento.setEmpleado(e.getPersonaNombre());
						evento.setFechaIngreso(e.getFechaIngreso());
						evento.setAntiguedad(antiguedadVacaciones);
						evento.setEmpresa(empresa.getAlias());
						evento.setEmpresaRfc(empresa.getRfc());
						evento.setFechaAniversario(aniversario);
						evento.setNuevaAntiguedad(antiguedad);
						evento.setDiasVacaciones(tmap.get(CurrencyUtils.ajustarAntiguedad(antiguedadVacaciones)).getDiasVacaciones());
						
						TablaVacacionesDto tabla = tmap.get(antiguedad);
						
						evento.setNuevoDiasVacaciones(tabla.getDiasVacaciones());
						
						// A new factor is computed only when the entitlement changes. It uses the
						// most recent salary event dated on or before the end of the window.
						if (evento.getDiasVacaciones() != evento.getNuevoDiasVacaciones()) {
							BigDecimal salarioDiario = queryBigDecimal(Query.select(empresa.getId(), "eventosalario as e")
									.setProjection(Projections.property("e.salariodiario"))
									.add(Restrictions.eq("e.empleado_id", e.getId()))
									.add(Restrictions.le("e.fecha", fechaHasta))
									.orderDesc("e.fecha")
									.setPageSize(1));
							evento.setNuevoFactor(AnioConfig.calcularFactor(e.getDiasAguinaldo(), tabla, salarioDiario));
						}
						
						// These sums cover days paid for the anniversary year and the employee's
						// current version only.
						BigDecimal pagoVacaciones = queryBigDecimal(Query.select(empresa.getId(), "pagovacaciones as e")
								.setProjection(Projections.sum("e.diaspago"))
								.leftJoin("vacaciones as v", "v.id", "e.vacaciones_id")
								.add(Restrictions.eq("v.empleado_id", e.getId()))
								.add(Restrictions.eq("v.anio", anio))
								.add(Restrictions.eq("v.version", e.getVersion())));
						BigDecimal pagoPrimaVacacional = queryBigDecimal(Query.select(empresa.getId(), "pagoprimavacacional as e")
								.setProjection(Projections.sum("e.diaspago"))
								.leftJoin("primavacacional as pv", "pv.id", "e.primavacacional_id")
								.add(Restrictions.eq("pv.empleado_id", e.getId()))
								.add(Restrictions.eq("pv.anio", anio))
								.add(Restrictions.eq("pv.version", e.getVersion())));
						
						BigDecimal diasVacaciones = NumericUtils.newBg(tabla.getDiasVacaciones());
						BigDecimal primaAmount = NumericUtils.bgAmountOfPercent(diasVacaciones, tabla.getPrima());
						// The event is reported when either the vacation days paid or the premium
						// paid is below what the new table grants.
						if (NumericUtils.lt(pagoVacaciones, diasVacaciones) || NumericUtils.lt(pagoPrimaVacacional, primaAmount)) {
							eventos.add(evento);
						}
					}
				}
				
			} catch (Exception e) {
				// Any exception, such as a seniority with no table entry, abandons the rest of
				// this company's employees.
				e.printStackTrace();
			}
			
		}
		
		return eventos;
	}
	
	@Override
	public List<ContraseniaEventoDtoSupport> findEventosContrasenia() {
		
		Date now = new Date();
		
		Calendar cal = DateUtils.getCalendar();
		cal.setTime(now);
		// The alert horizon is two months from now. Items at or before it are reported, including
		// those already past.
		cal.add(Calendar.MONTH, 2);
		Date limite = cal.getTime();
		
		List<EmpresaDto> empresas = globalData.globalRemotoDao().listEmpresas();
		
		List<ContraseniaEventoDtoSupport> contra = new ArrayList<>();
		
		for (EmpresaDto empresa : empresas) {
			
			// This sets which company the empresaData DAOs query. The finally block clears it so
			// the next company or a later caller does not inherit it.
			getQueryContext().setEmpresaId(empresa.getId());
			
			try {

				List<CertificadoEmisorDto> certificados = empresaData.certificadoEmisorDao().listCertificadosEmisor();
				
				boolean certVigente = false;
				for (CertificadoEmisorDto certificado : certificados) {
					// The first pass skips expired certificates and reports only unexpired ones
					// that expire by the horizon.
					if (DateUtils.lt(certificado.getHasta(), now)) continue;
					certVigente = true;
					if (DateUtils.lte(certificado.getHasta(), limite)) {
						contra.add(new ContraseniaEventoDtoSupport("CSD (sello)", certificado.getSerie(), certificado.getHasta(), empresa));
					}	
				}
				
				// When no certificate is still valid, every certificate is reported. An empty list
				// reports nothing.
				if (!certVigente) {
					for (CertificadoEmisorDto certificado : certificados) {
						contra.add(new ContraseniaEventoDtoSupport("CSD (sello)", certificado.getSerie(), certificado.getHasta(), empresa));
					}
				}
				
				Date fechaFiel = empresaData.configuracionDao().getConfiguracionFecha("__042__");
				if (fechaFiel != null && DateUtils.lte(fechaFiel, limite)) {
					contra.add(new ContraseniaEventoDtoSupport("FIEL", "(sin usuario)", fechaFiel, empresa));
				}
				
				JSONArray buzones = empresaData.configuracionDao().getConfiguracionArray("__026__");
				
				// Only mailbox entries with a "v" date are checked; "a" and "u" supply the event's
				// first two fields.
				for (int i = 0; i < buzones.length(); i++) {
					JSONObject buzon = buzones.getJSONObject(i);
					if (buzon.has("v")) {
						Date fecha = FormatUtils.parse(FormatUtils.SimpleDateFormat, buzon.getString("v"));
						if (DateUtils.lte(fecha, limite)) {
							contra.add(new ContraseniaEventoDtoSupport(buzon.getString("a"), buzon.getString("u"), fecha, empresa));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				getQueryContext().clearEmpresa();
			}
		}
		
		return contra;
	}

}
