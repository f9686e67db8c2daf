/*
 * Scans every company returned by the global remote dao and builds two reminder lists.
 * findEmployeeEvents picks active payroll employees whose hiring anniversary falls within the next
 * 20 days. It reports those whose vacation days or vacation premium for the new year are not fully
 * paid, with the old and new day counts and, when the count changes, a new daily factor.
 * findPasswordEvents reports certificates, the FIEL date and stored password entries that expire
 * within two months. Each company runs inside startIsolatedCall and endIsolatedCall so its queries
 * reach that company, and an exception is printed before the scan moves on to the next company.
 */
package com.belnovio.cofac.config.store;

import com.belnovio.cofac.dao2.EventoDao;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.dto.empresa.CertificadoEmisorDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.VacacionesDto;
import com.belnovio.cofac.dto.empresa.nominas.support.EmpleadoEventoDtoSupport;
import com.belnovio.cofac.dto.empresa.support.ContraseniaEventoDtoSupport;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.fiscal.TablaVacacionesDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

public class EventoServiceImpl extends BaseQueryDao implements EventoDao {

    @Autowired
    private GlobalDataContext globalDataContext;
    @Autowired
    private EmpresaDataContext empresaDataContext;

    @Override
    public List<EmpleadoEventoDtoSupport> findEmployeeEvents() {
        LocalDate now = LocalDate.now();
        // Worked example: today 2024-12-20 is day 355 and the limit 2025-01-09 is day 9, so
        // nowDays > limitDays and the wrapped condition in the query is used.
        LocalDate limit = now.plusDays(20l);
        int nowDays = now.getDayOfYear();
        int limitDays = limit.getDayOfYear();
        List<EmpresaDto> empresas = globalDataContext.globalRemotoDao().findAllEmpresas();
        // The vacation tables are loaded once, outside the company loop, and
        // PayrollReport.findVacationTable picks a table from this map for every employee.
        Map<String, Map<Integer, TablaVacacionesDto>> vacationTables = globalDataContext.globalTablaVacacionesDao().findAllAsMap();
        List<EmpleadoEventoDtoSupport> events = new ArrayList<>();
        for (EmpresaDto empresa : empresas) {
            // Routes the following queries to this company; the finally block ends the call on
            // every path, including continue and exceptions.
            getConnectionProvider().startIsolatedCall(empresa.getId());
            try {
                // Only employees with status Alta, a hiring day-of-year inside the window and a
                // hiring date strictly before today are read, sorted by employee number.
                List<EmpleadoNominaDto> employees = queryList(Query.select(empresa.getId(), "empleadonomina as e")
                        .setProjection(Projections.createList()
                                .add(Projections.property("e.id", "id"))
                                .add(Projections.property("e.numero", "numero"))
                                .add(Projections.property("p.nombre", "nombre"))
                                .add(Projections.property("e.fechaingreso", "fechaingreso"))
                                .add(Projections.property("e.tablavacaciones", "tablavacaciones"))
                                .add(Projections.property("e.diasaguinaldo", "diasaguinaldo"))
                                .add(Projections.property("e.salariodiario", "salario"))
                                .add(Projections.property("e.version", "version")))
                        .leftJoin("persona as p", "p.id", "e.persona_id")
                        .add(Restrictions.eq("e.status", "Alta"))
                        // when the 20-day window crosses the end of the year the day range wraps around
                        .add(nowDays <= limitDays
                                ? Restrictions.sql("date_part('doy', e.fechaingreso) between ? and ?", new Object[]{nowDays, limitDays})
                                : Restrictions.sql("(date_part('doy', e.fechaingreso) >= ? or date_part('doy', e.fechaingreso) <= ?)", new Object[]{nowDays, limitDays}))
                        .add(Restrictions.lt("e.fechaingreso", now))
                        .sortAsc("e.numero"), new EmpleadoNominaRowMapper(this));
                if (employees.size() == 0)
                    continue;
                for (EmpleadoNominaDto employee : employees) {
                    int age, diasVacaciones, diasVacacionesNuevo;
                    BigDecimal factor;
                    LocalDate fechaAniversario = employee.getFechaIngreso();
                    // advance to the first anniversary that is not before today
                    for (; fechaAniversario.isBefore(now);) {
                        fechaAniversario = fechaAniversario.plusYears(1l);
                    }
                    // The query compares day-of-year numbers only; this check compares the actual
                    // anniversary date with limit.
                    if (fechaAniversario.isAfter(limit))
                        continue;
                    // For a hire on 2015-03-10 and today 2024-03-01, the loop above stops at
                    // 2024-03-10, prevMonth becomes 2023-03-10, and prevAge is one less than the
                    // age computed up to the anniversary.
                    age = PayrollReport.yearsBetweenLocalDates(employee.getFechaIngreso(), fechaAniversario);
                    LocalDate prevMonth = fechaAniversario.minusYears(1l);
                    int prevAge = age - 1;
                    // Fetches this employee's vacation records for both the previous and the
                    // anniversary year at the employee's version. Collectors.toMap throws if two
                    // records share a year, and the catch below then skips the rest of this
                    // company.
                    Map<Integer, VacacionesDto> actualVacacionesMap = empresaDataContext.vacacionesDao().findPage(Filters.on()
                            .eq("e.empleado_id", employee.getId()).in("e.anio", Arrays.asList(prevMonth.getYear(), fechaAniversario.getYear()))
                            .eq("e.version", employee.getVersion())
                            .get(), null, -1, -1)
                            .stream().collect(Collectors.toMap(t -> t.getAnio(), Function.identity()));
                    int actualVacacionesId = 0;
                    BigDecimal pagadoDias = NumericUtils.ZERO;
                    BigDecimal pagadoPrima = NumericUtils.ZERO;
                    VacacionesDto actualVacaciones = null;
                    // A stored record for the year takes priority. Without one, the table chosen
                    // for that seniority and year supplies the days, and when no table is found
                    // the employee is skipped.
                    if (!actualVacacionesMap.containsKey(prevMonth.getYear())) {
                        TablaVacacionesDto table = PayrollReport.findVacationTable(employee.getFechaIngreso(), employee.getTablaVacaciones(), prevAge, prevMonth.getYear(), vacationTables);
                        if (table == null)
                            continue;
                        diasVacaciones = table.getDiasVacaciones();
                    } else {
                        actualVacaciones = actualVacacionesMap.get(prevMonth.getYear());
                        diasVacaciones = actualVacaciones.getDiasVacaciones();
                    }
                    BigDecimal prima;
                    // The same rule applies to the anniversary year, which also supplies prima for
                    // the premium amount below.
                    if (!actualVacacionesMap.containsKey(fechaAniversario.getYear())) {
                        TablaVacacionesDto table = PayrollReport.findVacationTable(employee.getFechaIngreso(), employee.getTablaVacaciones(), age, fechaAniversario.getYear(), vacationTables);
                        if (table == null)
                            continue;
                        diasVacacionesNuevo = table.getDiasVacaciones();
                        prima = table.getPrima();
                    } else {
                        actualVacaciones = actualVacacionesMap.get(fechaAniversario.getYear());
                        diasVacacionesNuevo = actualVacaciones.getDiasVacaciones();
                        prima = actualVacaciones.getPrima();
                    }
                    EmpleadoEventoDtoSupport support = new EmpleadoEventoDtoSupport();
                    support.setId(employee.getId());
                    support.setNumero(employee.getNumero());
                    support.setEmpleado(employee.getPersonaNombre());
                    support.setFechaIngreso(employee.getFechaIngreso());
                    support.setAntiguedad(prevAge);
                    support.setEmpresa(empresa.getAlias());
                    support.setEmpresaRfc(empresa.getRfc());
                    support.setFechaAniversario(fechaAniversario);
                    support.setNuevaAntiguedad(age);
                    support.setDiasVacaciones(diasVacaciones);
                    support.setNuevoDiasVacaciones(diasVacacionesNuevo);
                    // A new factor is computed only when the day count changes between the two
                    // years; otherwise nuevoFactor is left unset.
                    if (support.getDiasVacaciones() != support.getNuevoDiasVacaciones()) {
                        // Takes the latest salary event dated on or before limit, limited to one
                        // row by the descending date sort and page size 1.
                        BigDecimal salario = queryBigDecimal(Query.select(empresa.getId(), "eventosalario as e").setProjection(Projections.property("e.salariodiario"))
                                .add(Restrictions.eq("e.empleado_id", employee.getId())).add(Restrictions.le("e.fecha", limit))
                                .sortDesc("e.fecha").setPageSize(1));
                        factor = PayrollReport.dailyFactor(employee.getDiasAguinaldo(), diasVacacionesNuevo, prima, salario);
                        support.setNuevoFactor(factor);
                    }
                    // Sums the days already paid for vacation and for premium in the anniversary
                    // year at the employee's version, joined through vacaciones.
                    pagadoDias = queryBigDecimal(Query.select(empresa.getId(), "pagovacaciones as e").setProjection(Projections.sum("e.diaspago"))
                            .leftJoin("vacaciones as v", "v.id", "e.vacaciones_id")
                            .add(Restrictions.eq("v.empleado_id", employee.getId())).add(Restrictions.eq("v.anio", fechaAniversario.getYear()))
                            .add(Restrictions.eq("v.version", employee.getVersion())));
                    pagadoPrima = queryBigDecimal(Query.select(empresa.getId(), "pagoprimavacacional as e").setProjection(Projections.sum("e.diaspago"))
                            .leftJoin("vacaciones as v", "v.id", "e.vacaciones_id")
                            .add(Restrictions.eq("v.empleado_id", employee.getId())).add(Restrictions.eq("v.anio", fechaAniversario.getYear()))
                            .add(Restrictions.eq("v.version", employee.getVersion())));
                    BigDecimal dias = NumericUtils.newBg(diasVacacionesNuevo);
                    BigDecimal montoPrima = NumericUtils.bgAmountOfPercent(dias, prima);
                    // The employee is reported when either paid total is below what is owed; when
                    // both are fully paid, no event is produced.
                    if (NumericUtils.lt(pagadoDias, dias) || NumericUtils.lt(pagadoPrima, montoPrima))
                        events.add(support);
                }
            } catch (Exception ex) {
                // Events already added for this company stay in the list; its remaining employees
                // are not examined.
                ex.printStackTrace();
            } finally {
                getConnectionProvider().endIsolatedCall();
            }
        }
        return events;
    }

    @Override
    public List<ContraseniaEventoDtoSupport> findPasswordEvents() {
        Date now = new Date();
        Calendar calendar = DateUtils.getCalendar();
        calendar.setTime(now);
        // Calendar clamps the day to the target month, so 2024-12-31 plus two months gives
        // 2025-02-28.
        calendar.add(Calendar.MONTH, 2);
        Date limit = calendar.getTime();
        List<EmpresaDto> empresas = globalDataContext.globalRemotoDao().findAllEmpresas();
        List<ContraseniaEventoDtoSupport> events = new ArrayList<>();
        for (EmpresaDto empresa : empresas) {
            getConnectionProvider().startIsolatedCall(empresa.getId());
            try {
                List<CertificadoEmisorDto> csds = empresaDataContext.certificadoEmisorDao().findAll();
                boolean hasVigente = false;
                // Expired certificates are skipped. Any unexpired one sets hasVigente and is
                // reported only if it expires on or before limit.
                for (CertificadoEmisorDto csd : csds) {
                    if (DateUtils.lt(csd.getHasta(), now))
                        continue;
                    hasVigente = true;
                    if (DateUtils.lte(csd.getHasta(), limit))
                        events.add(new ContraseniaEventoDtoSupport("CSD (sello)", csd.getSerie(), csd.getHasta(), empresa));
                }
                // With no unexpired certificate, every certificate is reported, including expired
                // ones; with no certificates at all, nothing is added.
                if (!hasVigente) {
                    for (CertificadoEmisorDto csd : csds)
                        events.add(new ContraseniaEventoDtoSupport("CSD (sello)", csd.getSerie(), csd.getHasta(), empresa));
                }
                // Only an upper bound is checked, so a FIEL date already in the past is reported
                // as well.
                Date fiel = empresaDataContext.configuracionDao().getDate("__042__");
                if (fiel != null && DateUtils.lte(fiel, limit))
                    events.add(new ContraseniaEventoDtoSupport("FIEL", "(sin usuario)", fiel, empresa));
                // Each entry with a "v" date is parsed with FormatUtils.SimpleDateFormat and
                // reported when it falls on or before limit, past dates included. "a" and "u" fill
                // the same constructor positions as the label and serie of the certificate events,
                // and entries without "v" are ignored.
                JSONArray passwords = empresaDataContext.configuracionDao().getJsonArray("__026__");
                for (int i = 0; i < passwords.length(); i++) {
                    JSONObject object = passwords.getJSONObject(i);
                    if (object.has("v")) {
                        Date date = FormatUtils.parse(FormatUtils.SimpleDateFormat, object.getString("v"));
                        if (DateUtils.lte(date, limit))
                            events.add(new ContraseniaEventoDtoSupport(object.getString("a"), object.getString("u"), date, empresa));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                getConnectionProvider().endIsolatedCall();
            }
        }
        return events;
    }

}
