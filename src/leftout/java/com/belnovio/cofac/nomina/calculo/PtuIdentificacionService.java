/*
 * Keeps one profit-sharing (PTU) identification row per employee and year, and turns the rows
 * marked to receive it into a payroll calculation. buildIdentifications fills a year's rows from
 * paid, current payroll: days paid, salary earned, latest daily salaries and, from 2021 on, the
 * PTU paid in the last three years with the caps derived from it. insert, update and the two
 * deletes let those rows be adjusted by hand. calculatePtu reads them to split each share into
 * exempt and taxable parts, withhold ISR and alimony, apply ISR credit and total the net pay, and
 * it stores the result only when asked. Every method that writes first checks that no period-70
 * calculation exists for the following year, which is the header calculatePtu itself stores, so
 * rows freeze once PTU has been calculated.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.ExtraJsonParser;
import com.belnovio.cofac.accounting2.NominaConceptUtils;
import com.belnovio.cofac.dao.api.common.ConceptoNominaDao;
import com.belnovio.cofac.dao.api.empresa.ConfiguracionDao;
import com.belnovio.cofac.payroll2.IdentificacionPtuService;
import com.belnovio.cofac.dao.api.global.GlobalConfiguracionDao;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.payroll.PayrollFunction;
import com.belnovio.cofac.payroll.CompensacionIsrEntry;
import com.belnovio.cofac.payroll.ConceptRecordWriter;
import com.belnovio.cofac.payroll.EmployeeMetadataWriter;
import com.belnovio.cofac.payroll.EmployeePayrollCalc;
import com.belnovio.cofac.mapper.nomina.IdentificacionPtuMapper;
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
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.payroll.catalog.ConceptRegistry;
import com.belnovio.payroll.catalog.ConceptoDeduccion;
import com.belnovio.payroll.catalog.PaymentCodes;
import com.belnovio.payroll.catalog.PayrollConcepts;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.sql.ResultSet;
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
import org.apache.commons.lang3.tuple.Triple;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Inherits its query helpers from QueryDaoSupport (queryList, queryInt, executeUpdate,
 * applyFilters, the sequence access and getTenant). The tenant value fills the creator column of
 * every row written here.
 */
public class PtuIdentificacionService extends QueryDaoSupport implements IdentificacionPtuService {

    /**
     * Company-scoped DAOs: payroll calculations, employees and their salary events, company
     * configuration, payroll concepts and annual calculations.
     */
    @Autowired
    private EmpresaDataContext empresaDataContext;

    /**
     * Global DAOs shared by all companies: configuration, payroll concepts, ISR withholding
     * brackets, minimum wages and UMA.
     */
    @Autowired
    private GlobalDataContext globalDataContext;

    /**
     * Builds and stores every identification row for the year in one pass, in ascending
     * employee-number order, and returns DTOs that mirror the stored rows. It can run only once
     * per year, because the second check rejects any year that already has rows.
     */
    @Override
    public List<IdentificacionPtuDto> buildIdentifications(int year) {
        // This generator accepts years from 2010, while insert and deleteByYear demand 2014 or
        // later.
        Assert.isTrue(year >= 2010, "El año debe ser mayor o igual que el 2010");
        Assert.isTrue(this.countByFilters(FilterFactory.toList(
                FilterFactory.eq("e.anio", year)
        )) == 0, "Ya existe la identificación de cada empleado para pago");
        // The period-70 calculation for year + 1 is what calculatePtu stores for this year's
        // identifications; once it exists, rebuilding would leave the rows out of step with a PTU
        // that has already been calculated.
        Assert.isTrue(this.empresaDataContext.calculoNominaDao().countByFilters(FilterFactory.toList(
                FilterFactory.eq("e.anio", year + 1),
                FilterFactory.eq("e.periodo", 70)
        )) == 0, "No se puede ejecutar la identificación por que el cálculo de PTU ya fué realizado");
        // The calendar is reset field by field so the range begins at midnight on the first day of
        // the year with no leftover time from the current clock.
        Calendar calendar = DateUtils.getCalendar();
        //Primer día del año
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date inicio = calendar.getTime();
        //Ultimo día del año
        calendar.add(Calendar.YEAR, 1);
        // Adding a year and then subtracting one millisecond ends the range at the last
        // millisecond of the year, so the range filter takes payments on the last day and none
        // from the next year.
        calendar.add(Calendar.MILLISECOND, -1);
        Date fin = calendar.getTime();
        //Se obtienen todos los días pagados a cada trabajador en el año
        List<Integer[]> rows = this.queryList(Query.select(this.getQueryContext().getDialect(), "nomina as e")
                .setProjection(
                        Projections.createList()
                                .add(Projections.property("empl.id", "emplId"))
                                .add(Projections.sum("e.diaspagados", "dias"))
                ).leftJoin("ingreso as i", "i.nomina_id", "e.id")
                .leftJoin("empleadonomina as empl", "empl.persona_id", "i.persona_id")
                .add(Restrictions.bw("e.fechapago", inicio, fin))
                .add(Restrictions.eq("i.status", "Vigente"))
                .addGroupBy("empl.id"), new EmployeeDaysRowMapper(this)
        );
        // An empty result means no current payroll was paid in the year, so nothing could be
        // identified.
        Assert.notEmpty(rows, "No existen  nóminas pagadas para el año: " + year);
        // Maps employee id to total days paid, and the id list keeps the order in which each id
        // was first seen. The query already groups by employee, yet the loop still adds up
        // repeated ids: two rows for id 7 with 200 and 150 days give 350.
        Map<Integer, Integer> uniqueRows = new HashMap<>();
        List<Integer> ids = new ArrayList<>();
        for (Integer[] arr : rows) {
            Integer emplId = arr[0];
            Integer dias = arr[1];
            Integer values = uniqueRows.get(emplId);
            // The first time an id appears it has no entry yet, so counting starts from zero.
            if (values == null) {
                values = new Integer(0);
            }
            uniqueRows.put(emplId, new Integer(values.intValue() + dias.intValue()));
            // The linear contains check keeps each id once in the list used as the IN filter
            // below.
            if (!ids.contains(emplId)) {
                ids.add(emplId);
            }
        }
        //Se obtienen todos los empleados que se recuperaron anteriormente, ordenados por número de empleado
        List<EmpleadoNominaDto> empleados = this.empresaDataContext.empleadoNominaDao().findByFilters(
                FilterFactory.toList(
                        FilterFactory.in("e.id", ids)
                ), Order.toList(
                        Order.asc("e.numero")
                ), -1, -1
        );
        // A count mismatch means some paid employee id has no employee record; the loop below
        // reads days for every employee it gets back.
        Assert.isTrue(empleados.size() == ids.size(), "Diferentes empleados obtenidos");
        //Lista de las percepciones exentas y gravadas del cálculo de la ptu.
        List<String> satClavesPercepcion = new ArrayList<>();
        satClavesPercepcion.add(PayrollConcepts.salary.getName());
        //Deducciones solicitadas
        List<String> satClavesDeduccion = new ArrayList<>();
        satClavesDeduccion.add(ConceptoDeduccion.incapacidad.getName());
        satClavesDeduccion.add(ConceptoDeduccion.ausencia.getName());
        satClavesDeduccion.add(ConceptoDeduccion.descuentoSalarial.getName());
        // One mapper serves both sum queries below, since each returns an employee id with a
        // summed amount.
        EmployeeSumRowMapper sumRowMapper = new EmployeeSumRowMapper(this);
        //Percepciones: Exentas + Gravadas por trabajador
        List<Object[]> percepciones = this.queryList(Query.select(this.getQueryContext().getDialect(), "percepcion as e")
                .setProjection(
                        Projections.createList()
                                .add(Projections.property("empl.id", "emplId"))
                                .add(Projections.free("sum(e.importegravado + e.importeexento)", "suma"))
                ).leftJoin("nomina as n", "n.id", "e.nomina_id")
                .leftJoin("ingreso as i", "i.nomina_id", "e.nomina_id")
                .leftJoin("empleadonomina as empl", "empl.persona_id", "i.persona_id")
                .add(Restrictions.bw("n.fechapago", inicio, fin))
                .add(Restrictions.eq("i.status", "Vigente"))
                .add(Restrictions.in("e.satclave", satClavesPercepcion))
                .addGroupBy("empl.id"), sumRowMapper);
        //Deducciones: Exentas + Gravadas por trabajador
        List<Object[]> deducciones = this.queryList(Query.select(this.getQueryContext().getDialect(), "deduccion as e")
                .setProjection(
                        Projections.createList()
                                .add(Projections.property("empl.id", "emplId"))
                                .add(Projections.free("sum(e.importegravado + e.importeexento)", "suma"))
                ).leftJoin("nomina as n", "n.id", "e.nomina_id")
                .leftJoin("ingreso as i", "i.nomina_id", "e.nomina_id")
                .leftJoin("empleadonomina as empl", "empl.persona_id", "i.persona_id")
                .add(Restrictions.bw("n.fechapago", inicio, fin))
                .add(Restrictions.eq("i.status", "Vigente"))
                .add(Restrictions.in("e.satclave", satClavesDeduccion))
                .addGroupBy("empl.id"), sumRowMapper);
        //Lista de percepciones
        Map<Integer, BigDecimal> uniquePercepciones = new HashMap<>();
        // Both queries group by employee, so each id is put once; an employee with no matching
        // perception or deduction rows is left out of that map.
        for (Object[] arr : percepciones) {
            uniquePercepciones.put((Integer) arr[0], (BigDecimal) arr[1]);
        }
        //Lista de deducciones
        Map<Integer, BigDecimal> uniqueDeducciones = new HashMap<>();
        for (Object[] arr : deducciones) {
            uniqueDeducciones.put((Integer) arr[0], (BigDecimal) arr[1]);
        }
        //PTU de los últimos tres años
        Map<Integer, Map<Integer, BigDecimal>> mapPtu = Collections.emptyMap();
        // PTU history and its caps exist only for years from 2021 on; for earlier years they stay
        // null, the shape that insert and update require for those years.
        if (year >= 2021) {
            // Looks up the period-70 calculations stored for the three years ending with this one;
            // the one tagged with this year holds the PTU for the previous year's identifications.
            List<CalculoNominaDto> calculos = this.empresaDataContext.calculoNominaDao().findByFilters(Arrays.asList(
                    FilterFactory.in("e.anio", new Integer[]{year - 2, year - 1, year}),
                    FilterFactory.eq("e.periodo", 70)
            ), null, -1, -1);
            // Without any such calculation the history map stays empty, and every employee then
            // gets zero PTU for all three years and a zero average cap.
            if (calculos.size() > 0) {
                List<Triple<Integer, Integer, BigDecimal>> records = this.queryList(Query
                        .select(this.getQueryContext().getDialect(), "registronomina as e")
                        .setProjection(
                                Projections.createList()
                                        .add(Projections.property("e.empleado_id"))
                                        .add(Projections.property("cal.anio"))
                                        .add(Projections.sum("e.importeexento"))
                                        .add(Projections.sum("e.importegravado"))

                        ).add(Restrictions.in("e.calculo_id", (Object) calculos.stream().map(dto -> dto.getId())
                                .collect(Collectors.toList())))
                        .add(Restrictions.eq("e.conceptotipo", "Percepcion"))
                        .add(Restrictions.eq("e.conceptovirtual", Boolean.FALSE))
                        .add(Restrictions.eq("e.conceptosatclave", PayrollConcepts.profitSharing.getName()))
                        .leftJoin("calculonomina as cal", "cal.id", "e.calculo_id")
                        .addGroupBy("e.empleado_id").addGroupBy("cal.anio"),
                        (ResultSet rst, int i) -> {
                            // Each row becomes (employee id, calculation year, exempt + taxable
                            // PTU).
                            return Triple.of(rst.getInt(1), rst.getInt(2),
                                    CurrencyUtils.add(rst.getBigDecimal(3), rst.getBigDecimal(4)));
                        }
                );
                // Nests the rows as employee id to (year to amount). toMap throws on a duplicate
                // key, but the query groups by employee and year, so each pair arrives once.
                mapPtu = records.stream().collect(Collectors.groupingBy(tri -> tri.getLeft(),
                        Collectors.toMap(tri -> tri.getMiddle(), tri -> tri.getRight())));
            }
        }
        // One timestamp and creator are shared by every row inserted in this run.
        Date ahora = new Date();
        String creador = this.getTenant();
        List<IdentificacionPtuDto> identificaciones = new ArrayList<>();
        for (EmpleadoNominaDto empleado : empleados) {
            // Each employee came back through the id list, so this lookup always finds a count.
            Integer dias = uniqueRows.get(empleado.getId());
            // Days are capped at 365; for example, 380 paid days are stored as 365.
            if (dias.intValue() > 365) {
                dias = new Integer(365);
            }
            // Salary earned is the summed salary perceptions minus the summed incapacity, absence
            // and salary-discount deductions; for example 120000 − 5000 = 115000. An employee
            // missing from a map yields null there, which passes through safeBg.
            BigDecimal salarios = NumericUtils.bgDel(
                    NumericUtils.safeBg(uniquePercepciones.get(empleado.getId())),
                    NumericUtils.safeBg(uniqueDeducciones.get(empleado.getId()))
            );
            // Daily salary and monthly salary stay zero when the employee has no salary event.
            // Such rows must get a positive monthly salary through update before calculatePtu,
            // which asserts it for every recipient.
            BigDecimal ultimoSd = NumericUtils.ZERO;
            BigDecimal ceroAdicional = NumericUtils.ZERO;
            BigDecimal salarioMensual = NumericUtils.ZERO;
            BigDecimal ptuUltimoAnio = null;
            BigDecimal ptuPenultimoAnio = null;
            BigDecimal ptuAntepenultimoAnio = null;
            BigDecimal topePromedio = null;
            BigDecimal topeTresMeses = null;
            //Primero lo intenta sacar de la tabla de eventos de salarios pero en caso contrario saca el salario
            //de la última nómina pagada a ese trabajador.
            List<EventoSalarioDto> eventos = this.empresaDataContext.empleadoNominaDao().findEventosSalario(
                    FilterFactory.toList(
                            FilterFactory.eq("e.empleado_id", empleado.getId())
                    ), Order.toList(
                            Order.desc("e.fecha")
                    ), 1, 0);
            BigDecimal salarioDiarioIntegrado;
            // Only the newest salary event is read, thanks to the descending date order with a
            // page size of 1.
            if (eventos.size() > 0) {
                ultimoSd = eventos.get(0).getSalarioDiario();
                salarioDiarioIntegrado = eventos.get(0).getSalarioDiarioIntegrado();
                // Monthly salary is the daily salary times 30.4; for example 500 × 30.4 = 15200.
                salarioMensual = NumericUtils.bgMuliply(eventos.get(0).getSalarioDiario(), NumericUtils.newBg(30.4));
            } else {
                //Se obtiene el salario diario integrado de la última nómina pagada
                salarioDiarioIntegrado = this.queryBigDecimal(Query.select(this.getQueryContext().getDialect(), "nomina as e")
                        .setProjection(Projections.property("e.salariodiariointegrado", "valor"))
                        .leftJoin("ingreso as i", "i.nomina_id", "e.id")
                        .add(Restrictions.bw("e.fechapago", inicio, fin))
                        .add(Restrictions.eq("i.status", "Vigente"))
                        .add(Restrictions.eq("i.persona_id", empleado.getPersonaId()))
                        .orderDesc("e.fechapago").setPageSize(1)
                );
            }
            // Builds the three-year PTU history and the two caps that calculatePtu later compares
            // against the computed share.
            if (year >= 2021) {
                // Missing years count as zero, so an employee absent from the history gets zeros
                // everywhere.
                Map<Integer, BigDecimal> ptuPorAnio = mapPtu.getOrDefault(empleado.getId(), Collections.emptyMap());
                ptuUltimoAnio = ptuPorAnio.getOrDefault(year, NumericUtils.ZERO);
                ptuPenultimoAnio = ptuPorAnio.getOrDefault(year - 1, NumericUtils.ZERO);
                ptuAntepenultimoAnio = ptuPorAnio.getOrDefault(year - 2, NumericUtils.ZERO);
                // The average divides the three-year sum by the number of years actually found for
                // this employee, not by three. For example, 1000 in this year and 2000 in the
                // previous one with no third year gives 3000 / 2 = 1500.
                topePromedio = ptuPorAnio.size() == 0 ? NumericUtils.ZERO : CurrencyUtils.round(NumericUtils.bgDivide(CurrencyUtils
                        .add(ptuUltimoAnio, ptuPenultimoAnio, ptuAntepenultimoAnio), ptuPorAnio.size()));
                // Three months of salary: 15200 × 3 = 45600.
                topeTresMeses = CurrencyUtils.round(NumericUtils.bgMuliply(salarioMensual, 3));
            }
            //Asignación del número de secuencia
            int idSecuencia = this.queryInt(Query.fromSequence(this.getQueryContext().getDialect(), "cofac_sequence"));
            //Inserción a la base de datos
            this.executeUpdate(Query.insert(this.getQueryContext().getDialect(), "identificacionptu")
                    .addValue("id", idSecuencia)
                    .addValue("creacion", ahora)
                    .addValue("creador", creador)
                    .addValue("anio", year)
                    .addValue("empleado_id", empleado.getId())
                    .addValue("dias", dias)
                    .addValue("salarios", salarios)
                    .addValue("diasoriginal", dias)
                    .addValue("salariosoriginal", salarios)
                    .addValue("recibe", (dias.intValue() >= 60))
                    .addValue("comentarios", "")
                    .addValue("ultimosd", ultimoSd)
                    .addValue("ultimosdi", salarioDiarioIntegrado)
                    .addValue("salariomensual", salarioMensual)
                    .addValue("ptupagadaultimoanio", ptuUltimoAnio)
                    .addValue("ptupagadapenultimoanio", ptuPenultimoAnio)
                    .addValue("ptupagadaantepenultimoanio", ptuAntepenultimoAnio)
                    .addValue("topeptupromedioanual", topePromedio)
                    .addValue("topeptutresmeses", topeTresMeses)
            );
            //Creación del DTO a regresar.
            IdentificacionPtuDto identificacion = new IdentificacionPtuDto();
            // The DTO repeats the stored values and adds the employee's number, name and
            // periodicity from the employee record.
            identificacion.setId(idSecuencia);
            identificacion.setCreacion(ahora);
            identificacion.setCreador(creador);
            identificacion.setAnio(year);
            identificacion.setEmpleadoId(empleado.getId());
            identificacion.setEmpleadoNumero(empleado.getNumero());
            identificacion.setEmpleado(empleado.getPersonaNombre());
            identificacion.setEmpleadoPeriodicidad(empleado.getPeriodicidad());
            identificacion.setDias(dias);
            identificacion.setSalarios(salarios);
            identificacion.setDiasOriginal(dias);
            identificacion.setSalariosOriginal(salarios);
            // Receives PTU only with at least 60 days, the same rule used for the stored recibe
            // column.
            identificacion.setRecibe(identificacion.getDias() >= 60);
            identificacion.setComentarios("");
            identificacion.setUltimoSd(ultimoSd);
            identificacion.setUltimoSdi(salarioDiarioIntegrado);
            identificacion.setSalarioMensual(salarioMensual);
            identificacion.setPtuPagadaUltimoAnio(ptuUltimoAnio);
            identificacion.setPtuPagadaPenultimoAnio(ptuPenultimoAnio);
            identificacion.setPtuPagadaAntepenultimoAnio(ptuAntepenultimoAnio);
            identificacion.setTopePtuPromedioAnual(topePromedio);
            identificacion.setTopePtuTresMeses(topeTresMeses);
            identificaciones.add(identificacion);
        }
        return identificaciones;
    }

    /**
     * Removes all of a year's identifications at once. This is what lets buildIdentifications run
     * again for that year, since it rejects any year that already has rows.
     */
    @Override
    public void deleteByYear(int year) {
        Assert.isTrue(year >= 2014, "El año debe ser igual o mayor al 2014");
        // Same freeze as elsewhere: once the period-70 calculation for year + 1 exists, the rows
        // can no longer be removed.
        Assert.isTrue(this.empresaDataContext.calculoNominaDao().countByFilters(FilterFactory.toList(
                FilterFactory.eq("e.anio", year + 1),
                FilterFactory.eq("e.periodo", 70)
        )) == 0, "No se puede eliminar la identificación por que el cálculo de PTU ya fué realizado");
        this.executeUpdate(Query.delete(this.getQueryContext().getDialect(), "identificacionptu")
                .add(Restrictions.eq("anio", year)));
    }

    /**
     * Adds one identification by hand and returns its new sequence id. The original days and
     * salary columns start equal to the entered ones, and recibe comes from the 60-day rule, not
     * from the DTO.
     */
    @Override
    public int insert(IdentificacionPtuDto dto) {
        // Validación
        Assert.notNull(dto, "El dto es inválido");
        // A new row must carry id 0; the real id comes from the sequence below.
        Assert.isTrue(dto.getId() == 0, "El id es diferente de cero");
        Assert.isTrue(dto.getAnio() >= 2014, "El año debe ser igual o mayor al 2014");
        Assert.isTrue(dto.getEmpleadoId() > 0, "El id del empleado es cero");
        Assert.isTrue(dto.getDias() > 0, "Los días deben ser mayor que cero");
        Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getSalarios())),
                "El salario devengado debe ser mayor que cero");
        Assert.isTrue(NumericUtils.gteZero(NumericUtils.safeBg(dto.getUltimoSd())),
                "El salario diario debe ser igual o mayor que cero");
        Assert.isTrue(NumericUtils.gteZero(NumericUtils.safeBg(dto.getUltimoSdi())),
                "El salario diario integrado debe ser igual mayor que cero");
        Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getSalarioMensual())),
                "El salario mensual promedio debe ser mayor que cero");
        // Before 2021 the PTU history and caps must all be null. From 2021 on they must be present
        // and not negative, and the three-month cap must be strictly positive, since calculatePtu
        // uses it as the fallback cap.
        if (dto.getAnio() < 2021) {
            Assert.isNull(dto.getPtuPagadaUltimoAnio(), "El ptu pagada del ultimo año no debe existir");
            Assert.isNull(dto.getPtuPagadaPenultimoAnio(), "El ptu pagada del penultimo año no debe existir");
            Assert.isNull(dto.getPtuPagadaAntepenultimoAnio(), "El ptu pagada del antepenultimo año no debe existir");
            Assert.isNull(dto.getTopePtuPromedioAnual(), "El tope de ptu de los ultimos 3 años no debe existir");
            Assert.isNull(dto.getTopePtuTresMeses(), "El tope de ptu de 3 meses de sueldo no debe existir");
        } else {
            Assert.isTrue(dto.getPtuPagadaUltimoAnio() != null && NumericUtils.gteZero(dto.getPtuPagadaUltimoAnio()),
                    "El ptu pagada del ultimo año debe ser igual o mayor que cero");
            Assert.isTrue(dto.getPtuPagadaPenultimoAnio() != null && NumericUtils.gteZero(dto.getPtuPagadaPenultimoAnio()),
                    "El ptu pagada del penultimo año debe ser igual o mayor que cero");
            Assert.isTrue(dto.getPtuPagadaAntepenultimoAnio() != null && NumericUtils.gteZero(dto.getPtuPagadaAntepenultimoAnio()),
                    "El ptu pagada del antepenultimo año debe ser igual o mayor que cero");
            Assert.isTrue(dto.getTopePtuPromedioAnual() != null && NumericUtils.gteZero(dto.getTopePtuPromedioAnual()),
                    "El tope de ptu de los ultimos 3 años debe ser igual o mayor que cero");
            Assert.isTrue(dto.getTopePtuTresMeses() != null && NumericUtils.gtZero(dto.getTopePtuTresMeses()),
                    "El tope de ptu de los 3 meses de sueldo debe ser mayor que cero");
        }
        // Checks that the employee exists before checking for a duplicate, so a bad id is reported
        // as a missing employee.
        EmpleadoNominaDto empleado = this.empresaDataContext.empleadoNominaDao().findOne(
                FilterFactory.toList(
                        FilterFactory.eq("e.id", dto.getEmpleadoId())));
        Assert.notNull(empleado, "El empleado no existe con el id proporcionado");
        // Only one identification per employee per year; later changes must go through update.
        Assert.isTrue(this.countByFilters(FilterFactory.toList(
                FilterFactory.eq("e.anio", dto.getAnio()), FilterFactory.eq("e.empleado_id", empleado.getId())
        )) == 0, "El empleado ya fue identificado, debe modificar su información en lugar de agregarlo");
        Assert.isTrue(this.empresaDataContext.calculoNominaDao().countByFilters(FilterFactory.toList(
                FilterFactory.eq("e.anio", dto.getAnio() + 1),
                FilterFactory.eq("e.periodo", 70)
        )) == 0, "No se puede agregar un nuevo empleado por que el cálculo de PTU ya fué realizado");
        // Datos de registro
        Date ahora = new Date();
        String creador = this.getTenant();
        //Asignación del número de secuencia
        int id = this.queryInt(Query.fromSequence(this.getQueryContext().getDialect(), "cofac_sequence"));
        //Inserción a la base de datos
        this.executeUpdate(Query.insert(this.getQueryContext().getDialect(), "identificacionptu")
                .addValue("id", id)
                .addValue("creacion", ahora)
                .addValue("creador", creador)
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
                .addValue("topeptutresmeses", dto.getTopePtuTresMeses())
        );
        //Se regresa el número de secuencia generado
        return id;
    }

    /**
     * Rewrites only the columns whose values changed, and never touches the original days and
     * salary, which keep the generated values for comparison.
     */
    @Override
    public void update(IdentificacionPtuDto dto) {
        // Validación
        Assert.notNull(dto, "El dto es inválido");
        Assert.isTrue(dto.getId() > 0, "El id es diferente cero");
        Assert.isTrue(dto.getDias() > 0, "Los días deben ser mayor que cero");
        Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getSalarios())),
                "El salario devengado debe ser mayor que cero");
        // Comments are trimmed before the comparison, so a value that differs only by surrounding
        // spaces writes nothing.
        dto.setComentarios(StringUtils.trimToEmpty(dto.getComentarios()));
        Assert.isTrue(NumericUtils.gteZero(NumericUtils.safeBg(dto.getUltimoSd())),
                "El salario diario debe ser igual o mayor que cero");
        Assert.isTrue(NumericUtils.gteZero(NumericUtils.safeBg(dto.getUltimoSdi())),
                "El salario diario integrado debe ser igual mayor que cero");
        Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(dto.getSalarioMensual())),
                "El salario mensual promedio debe ser mayor que cero");
        // The stored row decides which cap rules apply, while the freeze check below uses the year
        // carried by the DTO.
        IdentificacionPtuDto existente = this.findOne(FilterFactory.toList(
                FilterFactory.eq("e.id", dto.getId())));
        Assert.notNull(existente, "El dto no existe con el id proporcionado");
        Assert.isTrue(this.empresaDataContext.calculoNominaDao().countByFilters(FilterFactory.toList(
                FilterFactory.eq("e.anio", dto.getAnio() + 1),
                FilterFactory.eq("e.periodo", 70)
        )) == 0, "No se puede modificar el empleado por que el cálculo de PTU ya fué realizado");
        // Same null or non-negative rules as insert, chosen by the stored year.
        if (existente.getAnio() < 2021) {
            Assert.isNull(dto.getPtuPagadaUltimoAnio(), "El ptu pagada del ultimo año no debe existir");
            Assert.isNull(dto.getPtuPagadaPenultimoAnio(), "El ptu pagada del penultimo año no debe existir");
            Assert.isNull(dto.getPtuPagadaAntepenultimoAnio(), "El ptu pagada del antepenultimo año no debe existir");
            Assert.isNull(dto.getTopePtuPromedioAnual(), "El tope de ptu de los ultimos 3 años no debe existir");
            Assert.isNull(dto.getTopePtuTresMeses(), "El tope de ptu de 3 meses de sueldo no debe existir");
        } else {
            Assert.isTrue(dto.getPtuPagadaUltimoAnio() != null && NumericUtils.gteZero(dto.getPtuPagadaUltimoAnio()),
                    "El ptu pagada del ultimo año debe ser igual o mayor que cero");
            Assert.isTrue(dto.getPtuPagadaPenultimoAnio() != null && NumericUtils.gteZero(dto.getPtuPagadaPenultimoAnio()),
                    "El ptu pagada del penultimo año debe ser igual o mayor que cero");
            Assert.isTrue(dto.getPtuPagadaAntepenultimoAnio() != null && NumericUtils.gteZero(dto.getPtuPagadaAntepenultimoAnio()),
                    "El ptu pagada del antepenultimo año debe ser igual o mayor que cero");
            Assert.isTrue(dto.getTopePtuPromedioAnual() != null && NumericUtils.gteZero(dto.getTopePtuPromedioAnual()),
                    "El tope de ptu de los ultimos 3 años debe ser igual o mayor que cero");
            Assert.isTrue(dto.getTopePtuTresMeses() != null && NumericUtils.gtZero(dto.getTopePtuTresMeses()),
                    "El tope de ptu de los 3 meses de sueldo debe ser mayor que cero");
        }

        // Update
        Query query = Query.update(this.getQueryContext().getDialect(), "identificacionptu");
        // Days and recibe are written together, so the 60-day flag always follows the new count:
        // lowering 90 days to 45 sets recibe to false.
        if (existente.getDias() != dto.getDias()) {
            query.addValue("dias", dto.getDias());
            query.addValue("recibe", (dto.getDias() >= 60));
        }
        if (Helper.isDiff(existente.getSalarios(), dto.getSalarios())) {
            query.addValue("salarios", dto.getSalarios());
        }
        if (Helper.isDiff(existente.getComentarios(), dto.getComentarios())) {
            query.addValue("comentarios", dto.getComentarios());
        }
        if (Helper.isDiff(existente.getUltimoSd(), dto.getUltimoSd())) {
            query.addValue("ultimosd", dto.getUltimoSd());
        }
        if (Helper.isDiff(existente.getUltimoSdi(), dto.getUltimoSdi())) {
            query.addValue("ultimosdi", dto.getUltimoSdi());
        }
        if (Helper.isDiff(existente.getSalarioMensual(), dto.getSalarioMensual())) {
            query.addValue("salariomensual", dto.getSalarioMensual());
        }
        if (Helper.isDiff(existente.getPtuPagadaUltimoAnio(), dto.getPtuPagadaUltimoAnio())) {
            query.addValue("ptupagadaultimoanio", dto.getPtuPagadaUltimoAnio());
        }
        if (Helper.isDiff(existente.getPtuPagadaPenultimoAnio(), dto.getPtuPagadaPenultimoAnio())) {
            query.addValue("ptupagadapenultimoanio", dto.getPtuPagadaPenultimoAnio());
        }
        if (Helper.isDiff(existente.getPtuPagadaAntepenultimoAnio(), dto.getPtuPagadaAntepenultimoAnio())) {
            query.addValue("ptupagadaantepenultimoanio", dto.getPtuPagadaAntepenultimoAnio());
        }
        if (Helper.isDiff(existente.getTopePtuPromedioAnual(), dto.getTopePtuPromedioAnual())) {
            query.addValue("topeptupromedioanual", dto.getTopePtuPromedioAnual());
        }
        if (Helper.isDiff(existente.getTopePtuTresMeses(), dto.getTopePtuTresMeses())) {
            query.addValue("topeptutresmeses", dto.getTopePtuTresMeses());
        }
        // With no changed column no statement is run; the id restriction is added only when there
        // is something to update.
        if (query.getValues().size() > 0) {
            query.add(Restrictions.eq("id", dto.getId()));
            this.executeUpdate(query);
        }
    }

    /**
     * Deletes one identification by id, after checking that it exists and that its year is not
     * frozen by a stored PTU calculation.
     */
    @Override
    public void deleteById(int id) {
        Assert.isTrue(id > 0, "El id es cero");
        IdentificacionPtuDto dto = this.findOne(FilterFactory.toList(
                FilterFactory.eq("e.id", id)));
        Assert.notNull(dto, "El dto no existe con el id proporcionado");
        Assert.isTrue(this.empresaDataContext.calculoNominaDao().countByFilters(FilterFactory.toList(
                FilterFactory.eq("e.anio", dto.getAnio() + 1),
                FilterFactory.eq("e.periodo", 70)
        )) == 0, "No se puede modificar el empleado por que el cálculo de PTU ya fué realizado");
        // Borrado
        this.executeUpdate(Query.delete(this.getQueryContext().getDialect(), "identificacionptu")
                .add(Restrictions.eq("id", id)));
    }

    /**
     * Works out the PTU payroll for every identified recipient of the year. When
     * validarAnioSiguiente is true it also requires the payment date to fall in year + 1 and
     * stores the calculation; when false, nothing is written and the call acts as a preview. In
     * both cases it returns the concept records, metadata and any CFDI produced.
     */
    @Override
    public ResultadoCalculoNominaDto calculatePtu(
            int year, Date fechaPago,
            BigDecimal factorDias, BigDecimal factorSalarios,
            Boolean aplicarAjuste, boolean validarAnioSiguiente) {
        Assert.isTrue(year >= 2010, "El año debe ser mayor o igual que el 2010");
        Assert.notNull(fechaPago, "La fecha de pago es inválida");
        Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(factorDias)),
                "El factor de dias debe ser mayor que cero");
        Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(factorSalarios)),
                "El factor de salarios debe ser mayor que cero");
        // Validación de fecha
        Calendar calendar = DateUtils.getCalendar();
        calendar.setTime(fechaPago);
        // The calculation belongs to the year after the identifications, the year in which PTU is
        // paid.
        int anioCalculo = year + 1;
        Assert.isTrue(!validarAnioSiguiente || calendar.get(Calendar.YEAR) == anioCalculo,
                "La fecha de pago debe ser el siguiente año a calcular");
        // Runs only once per payment year: a stored period-70 calculation for year + 1 blocks
        // another one.
        Assert.isTrue(this.empresaDataContext.calculoNominaDao().countByFilters(FilterFactory.toList(
                        FilterFactory.eq("e.anio", anioCalculo),
                        FilterFactory.eq("e.periodo", 70))) == 0,
                "El cálculo de PTU ya fué realizado");
        // Cálculo
        List<IdentificacionPtuDto> identificaciones = this.findByFilters(
                FilterFactory.toList(
                        FilterFactory.eq("e.anio", year),
                        FilterFactory.eq("e.recibe", Boolean.TRUE)),
                null, -1, -1);
        // Only rows with recibe true take part. Each must have a positive monthly salary, which
        // the ISR steps use as the base, so rows generated without a salary event have to be
        // updated first.
        Map<Integer, IdentificacionPtuDto> mapIdentificaciones = new HashMap<>();
        List<Integer> listaIds = new ArrayList<>();
        for (IdentificacionPtuDto identificacion : identificaciones) {
            Assert.isTrue(NumericUtils.gtZero(identificacion.getSalarioMensual()),
                    "El salario mensual es inválido para el empleado: " + identificacion.getEmpleado());
            mapIdentificaciones.put(identificacion.getEmpleadoId(), identificacion);
            listaIds.add(identificacion.getEmpleadoId());
        }
        List<EmpleadoNominaDto> empleados = this.empresaDataContext.empleadoNominaDao().findByFilters(
                FilterFactory.toList(
                        FilterFactory.in("e.id", listaIds)
                ), Order.toList(
                        Order.asc("e.numero")
                ), -1, -1);
        // Every recipient must still exist as an employee; the later lookups by employee id depend
        // on it.
        Assert.isTrue(listaIds.size() == empleados.size(), "La lista de empleados no coincide con la lista de identificaciones");
        // Employee numbers must be unique within each periodicity, because records are reported by
        // number; the same number in two periodicities is allowed.
        Map<String, List<Integer>> mapCheckUniqueEmpleados = new HashMap<>();
        for (EmpleadoNominaDto empleado : empleados) {
            List<Integer> numeros = mapCheckUniqueEmpleados.get(empleado.getPeriodicidad());
            if (numeros == null) {
                mapCheckUniqueEmpleados.put(empleado.getPeriodicidad(), numeros = new ArrayList<>());
            }
            if (numeros.contains(empleado.getNumero())) {
                Assert.isTrue(false, "El número de empleado '" + empleado.getNumero() + "' está repetido");
            }
            numeros.add(empleado.getNumero());
        }
        Date ahora = new Date();
        String creador = this.getTenant();
        // Configuración y valores globales
        ConfiguracionDao configuracionDao = this.empresaDataContext.configuracionDao();
        GlobalConfiguracionDao globalConfiguracion = this.globalDataContext.globalConfiguracionDao();
        String serieConfig = configuracionDao.getValor("__290__");
        String serieAlt = globalConfiguracion.getValor("__040__");
        // The company series wins when it is not empty; otherwise the global one is used.
        // Employees whose CFDI series is "<Usar Predeterminado>" get this value.
        String serieFactura = (serieConfig.length() > 0) ? serieConfig : serieAlt;
        ConceptoNominaDao conceptoNomina = this.empresaDataContext.conceptoNominaDao();
        ConceptoNominaDao globalConceptoNomina = this.globalDataContext.globalConceptoNominaDao();
        // Conceptos
        ConceptoNominaDto conceptoUtilidades = NominaConceptUtils.findConceptoByClave("Percepcion",
                PayrollConcepts.profitSharing.getName(), conceptoNomina, globalConceptoNomina);
        ConceptoNominaDto conceptoOtroBonoAnual = NominaConceptUtils.findConceptoByClave("Percepcion",
                PayrollConcepts.otherAnnualBonus.getName(), conceptoNomina, globalConceptoNomina);
        ConceptoNominaDto conceptoOtroReembolsoMedico = NominaConceptUtils.findConceptoByClave("Percepcion",
                PayrollConcepts.otherMedicalReimbursement.getName(), conceptoNomina, globalConceptoNomina);
        ConceptoNominaDto conceptoIsrRetenido = NominaConceptUtils.findConceptoByClave(
                "Deduccion", ConceptoDeduccion.isr.getName(), conceptoNomina, globalConceptoNomina);
        ConceptoNominaDto conceptoPensionAlimenticia = NominaConceptUtils.findConceptoByClave("Deduccion",
                ConceptoDeduccion.pensionAlimenticia.getName(), conceptoNomina, globalConceptoNomina);
        ConceptoNominaDto conceptoTotalPercepciones = NominaConceptUtils.findConceptoByClave(
                "Percepcion", "150", conceptoNomina, globalConceptoNomina);
        ConceptoNominaDto conceptoSubsidioEmpleo = NominaConceptUtils.findConceptoByClave(
                "Deduccion", "230", conceptoNomina, globalConceptoNomina);
        ConceptoNominaDto conceptoPensionAlim1 = NominaConceptUtils.findConceptoByClave(
                "Deduccion", "232", conceptoNomina, globalConceptoNomina);
        ConceptoNominaDto conceptoPensionAlim2 = NominaConceptUtils.findConceptoByClave(
                "Deduccion", "233", conceptoNomina, globalConceptoNomina);
        ConceptoNominaDto conceptoTotalDeducciones = NominaConceptUtils.findConceptoByClave(
                "Deduccion", "250", conceptoNomina, globalConceptoNomina);
        ConceptoNominaDto conceptoNetoPagar = NominaConceptUtils.findConceptoByClave(
                "Deduccion", "251", conceptoNomina, globalConceptoNomina);
        // ISN
        List<String> isnClaves = CollectionUtils.stringCommaToStringList(
                globalConfiguracion.getValor("__046__"));
        // ISR (Impuesto sobre la renta) y retenciones de ISR
        List<IsrRetencionesDto> isrRetenciones = this.globalDataContext.globalIsrRetencionesDao().findByFilters(
                FilterFactory.toList(
                        FilterFactory.eq("e.anio", anioCalculo),
                        FilterFactory.eq("e.periodicidad", "Mensual")),
                Order.toList(
                        Order.asc("e.limiteinferior")), -1, -1);
        // Salarios mínimos generales
        Map<String, BigDecimal> salariosMinimosA = this.globalDataContext.globalSalarioMinimoDao().findSalariosMinimos(
                "A", fechaPago, fechaPago);
        Map<String, BigDecimal> salariosMinimosB = this.globalDataContext.globalSalarioMinimoDao().findSalariosMinimos(
                "B", fechaPago, fechaPago);
        Map<String, BigDecimal> salariosMinimosF = this.globalDataContext.globalSalarioMinimoDao().findSalariosMinimos(
                "F", fechaPago, fechaPago);
        // Minimum wages come back keyed by formatted date, so the payment date is formatted the
        // same way to pick the value for each zone.
        String fechaPagoKey = FormatUtils.SimpleDateFormat.format(fechaPago);
        Map<String, BigDecimal> salarioMinimoPorZona = new HashMap<>(); //Por zona: A, B y F
        salarioMinimoPorZona.put("A", NumericUtils.safeBg(salariosMinimosA.get(fechaPagoKey)));
        salarioMinimoPorZona.put("B", NumericUtils.safeBg(salariosMinimosB.get(fechaPagoKey)));
        salarioMinimoPorZona.put("F", NumericUtils.safeBg(salariosMinimosF.get(fechaPagoKey)));
        // Picks this year's annual calculations marked "Compensar" that still have ISR credit left
        // (compensated below the credit), which can offset the ISR withheld here.
        List<Filter> filtrosCompensacion = FilterFactory.toList(FilterFactory
                .eq("e.ajuste", "Compensar"),
                FilterFactory.ltOp("e.isrcompensado", "e.isrfavor"),
                FilterFactory.eq("e.anio", year));
        List<CalculoAnualNominaDto> calculosAnuales = this.empresaDataContext.calculoAnualNominaDao().findByFilters(filtrosCompensacion,
                Order.toList(Order.asc("e.anio")), -1, -1); // Cálculo anual de nómina
        // Keeps the first calculation returned for each RFC and ignores the rest.
        Map<String, CalculoAnualNominaDto> calculoAnualPorRfc = new HashMap<>();
        for (CalculoAnualNominaDto calculoAnualDto : calculosAnuales) {
            if (!calculoAnualPorRfc.containsKey(calculoAnualDto.getRfc())) {
                calculoAnualPorRfc.put(calculoAnualDto.getRfc(), calculoAnualDto);
            }
        }
        // When no UMA is found for the payment date, the exempt limit falls back to the minimum
        // wage of the employee's economic zone.
        UmaDto uma = this.globalDataContext.globalUmaDao().findByFecha(fechaPago); // UMA (Unidad de medida y actualización)
        // The header is filled in here but stored only later, and only when validarAnioSiguiente
        // is true. The total and employee count grow with each employee in the loop.
        CalculoNominaDto calculo = new CalculoNominaDto();
        calculo.setCreacion(ahora);
        calculo.setCreador(creador);
        calculo.setAnio(anioCalculo);
        calculo.setPeriodo(70);
        calculo.setPeriodicidad("Todas");
        calculo.setInicio(fechaPago);
        calculo.setTermino(fechaPago);
        calculo.setPago(fechaPago);
        calculo.setTotal(NumericUtils.ZERO);
        calculo.setEmpleados(0);
        calculo.setTimbrado(NumericUtils.ZERO);
        // 365 days and 30.4 days per month turn the taxable excess into a monthly share in the ISR
        // branch without adjustment.
        BigDecimal dias365 = NumericUtils.newBg(365);
        BigDecimal diasMes = NumericUtils.newBg(30.4);
        // Collects every write for all employees in order; the list is later executed against the
        // database or turned into the returned records.
        List<PayrollFunction> identificacionesCalc = new ArrayList<>();
        for (EmpleadoNominaDto empleado : empleados) {
            // The employee's document calculation goes into the list ahead of that employee's
            // concept rows; its total is set at the end of the loop body.
            EmployeePayrollCalc calc = new EmployeePayrollCalc(empleado);
            calc.setSerie(("<Usar Predeterminado>"
                    .equals(empleado.getCfdiSerie())) ? serieFactura : empleado.getCfdiSerie());
            calc.setFecha(fechaPago);
            calc.setCatalogCode(ConceptRegistry.codeOf(CatalogConstants.payroll));
            calc.setCatalogDescription("");
            calc.setPaymentCode(ConceptRegistry.codeOf(PaymentCodes.payroll));
            calc.setPaymentDescription("");
            calc.setQuantity(NumericUtils.ONE);
            calc.setFactor(NumericUtils.ONE);
            identificacionesCalc.add(calc);
            // Tope exento: 15 veces la UMA diaria o, sin UMA, el salario mínimo de la zona
            BigDecimal umaQuincena = NumericUtils.bgRound(
                    NumericUtils.bgMuliply(uma != null ? uma.getDiario() :
                            salarioMinimoPorZona.get(empleado.getZonaEconomica()), 15), 2);
            IdentificacionPtuDto identificacionPtu = mapIdentificaciones.get(empleado.getId());
            // Percepción: Utilidades
            BigDecimal montoPtuDias = NumericUtils.bgRound(NumericUtils.bgMuliply(factorDias, identificacionPtu.getDias()), 2);
            BigDecimal montoPtuSalarios = NumericUtils.bgRound(NumericUtils.bgMuliply(factorSalarios, identificacionPtu.getSalarios()), 2);
            identificacionesCalc.add(new EmployeeMetadataWriter(empleado, "PtuDias", montoPtuDias.toString()));
            identificacionesCalc.add(new EmployeeMetadataWriter(empleado, "PtuSalarios", montoPtuSalarios.toString()));
            // Despite its name this is the full PTU share, both exempt and taxable; it is split
            // further down.
            BigDecimal ptuGravable = CurrencyUtils.add(montoPtuDias, montoPtuSalarios);
            //Partes del PTU de días y de salarios calculados para un máximo de percepción
            if (identificacionPtu.getAnio() >= 2021) {
                // The average-PTU cap is used only when it is positive and larger than the
                // three-month cap; otherwise the three-month cap applies. With an average of 4000
                // and three months of 45600 the cap is 45600, and a zero average always falls back
                // to three months.
                BigDecimal topeAplicable = NumericUtils.gtZero(identificacionPtu.getTopePtuPromedioAnual()) &&
                        NumericUtils.gt(identificacionPtu.getTopePtuPromedioAnual(), identificacionPtu.getTopePtuTresMeses()) ?
                        identificacionPtu.getTopePtuPromedioAnual() : identificacionPtu.getTopePtuTresMeses(); // Se usa el mayor de los topes
                // A share above the cap is cut to it, so a share of 50000 with a 45600 cap becomes
                // 45600.
                if (NumericUtils.gt(ptuGravable, topeAplicable)) {
                    ptuGravable = topeAplicable;
                }
            }
            // The exempt limit is 15 times the daily UMA (or zone minimum wage) rounded to cents,
            // for example 100 × 15 = 1500. With a 5150 share that gives 1500 exempt and 5150 −
            // 1500 = 3650 taxable; a share at or under the limit is entirely exempt.
            BigDecimal ptuExenta = (NumericUtils.gt(ptuGravable, umaQuincena)) ? umaQuincena : ptuGravable;
            BigDecimal excedenteGravado = (NumericUtils.gt(ptuGravable, umaQuincena)) ? NumericUtils.bgDel(ptuGravable, umaQuincena) : NumericUtils.ZERO;
            // The final false marks the row as not forced, so it is left out of the returned
            // records when both amounts are zero.
            identificacionesCalc.add(new ConceptRecordWriter(empleado, conceptoUtilidades, ptuExenta, excedenteGravado, false));
            // Otro bono anual
            identificacionesCalc.add(new ConceptRecordWriter(empleado, conceptoOtroBonoAnual, NumericUtils.ZERO, NumericUtils.ZERO, true));
            // Subsidio al empleo
            identificacionesCalc.add(new EmployeeMetadataWriter(empleado, "SubEmpl", NumericUtils.ZERO.toString()));
            // ISR stays zero when there is no taxable excess or when aplicarAjuste is null; in
            // those cases no ISR record and no 230 record are written.
            BigDecimal isrRetenido = NumericUtils.ZERO;
            if (NumericUtils.gtZero(excedenteGravado) && aplicarAjuste != null) {
                // Excedente PTU (Utilidades)
                identificacionesCalc.add(new ConceptRecordWriter(empleado, conceptoSubsidioEmpleo, excedenteGravado, NumericUtils.ZERO, false));
                // Both branches apply the bracket formula (amount − lower limit) × rate percent +
                // fixed fee; they differ in how the excess is brought into the monthly base.
                if (Boolean.TRUE.equals(aplicarAjuste)) {
                    // Retención mensual
                    IsrRetencionesDto isrRango = NominaConceptUtils
                            .pickIsrBracket(isrRetenciones, identificacionPtu.getSalarioMensual());
                    // Tax on the monthly salary alone: 15200 in a bracket with lower limit 10000,
                    // rate 20 and fee 1000 gives 5200 × 20% + 1000 = 2040.
                    BigDecimal isrBase = NumericUtils.bgAdd(NumericUtils.bgAmountOfPercent(
                            NumericUtils.bgDel(identificacionPtu.getSalarioMensual(), isrRango.getLimiteInferior()),
                            isrRango.getPorcentajeExcedente()), isrRango.getCuotaFija());
                    // Ajustado
                    BigDecimal baseMasExcedente = NumericUtils.bgAdd(excedenteGravado, identificacionPtu.getSalarioMensual());
                    IsrRetencionesDto isrRangoNuevo = NominaConceptUtils.pickIsrBracket(isrRetenciones, baseMasExcedente);
                    // Withholding is the tax on salary plus the whole excess minus the tax on
                    // salary alone: 18850 in the same bracket gives 2770, and 2770 − 2040 = 730.
                    isrRetenido = NumericUtils.bgRound(NumericUtils.bgDel(
                            NumericUtils.bgAdd(NumericUtils.bgAmountOfPercent(NumericUtils.bgDel(baseMasExcedente,
                                    isrRangoNuevo.getLimiteInferior()), isrRangoNuevo.getPorcentajeExcedente()),
                                    isrRangoNuevo.getCuotaFija()), isrBase), 2);
                } else {
                    // Spreads the excess over the year and keeps one month's worth: 3650 / 365 ×
                    // 30.4 = 304.
                    BigDecimal ajusteDias = NumericUtils.bgMuliply(NumericUtils.bgDivide(excedenteGravado, dias365), diasMes);
                    BigDecimal baseAjustada = NumericUtils.bgAdd(ajusteDias, identificacionPtu.getSalarioMensual());
                    IsrRetencionesDto isrRangoAjustado = NominaConceptUtils.pickIsrBracket(isrRetenciones, baseAjustada);
                    BigDecimal isrAjustado = NumericUtils.bgAdd(NumericUtils.bgAmountOfPercent(
                            NumericUtils.bgDel(baseAjustada, isrRangoAjustado.getLimiteInferior()),
                            isrRangoAjustado.getPorcentajeExcedente()), isrRangoAjustado.getCuotaFija());
                    IsrRetencionesDto isrRangoActual = NominaConceptUtils.pickIsrBracket(isrRetenciones, identificacionPtu.getSalarioMensual());
                    BigDecimal isrActual = NumericUtils.bgAdd(NumericUtils.bgAmountOfPercent(
                            NumericUtils.bgDel(identificacionPtu.getSalarioMensual(), isrRangoActual.getLimiteInferior()),
                            isrRangoActual.getPorcentajeExcedente()), isrRangoActual.getCuotaFija());
                    // Divides the extra tax by the monthly share to get an effective rate, then
                    // applies it to the whole excess. With an extra tax of 60.80: 60.80 / 304 ×
                    // 100 = 20, and 20% of 3650 = 730. A negative extra tax counts as zero, and
                    // the divisor is never zero because the excess is positive here.
                    isrRetenido = NumericUtils.bgRound(NumericUtils.bgAmountOfPercent(excedenteGravado, NumericUtils.bgMuliply(
                            NumericUtils.bgDivide((NumericUtils.gt(isrAjustado, isrActual)) ? NumericUtils.bgDel(isrAjustado, isrActual) : NumericUtils.ZERO,
                                    ajusteDias), NumericUtils.ONE_HUNDRED)), 2);
                }
                identificacionesCalc.add(new ConceptRecordWriter(empleado, conceptoIsrRetenido, isrRetenido, NumericUtils.ZERO, false));
            }
            // Pensión alimenticia
            BigDecimal pensionTotal = NumericUtils.ZERO;
            // Alimony settings live in the employee's extra JSON: an amount under pen_alim_1 /
            // pen_alim_2, with an optional type key beside each.
            JSONObject extra = ExtraJsonParser.parse(empleado.getExtra());
            if (extra.has("pen_alim_1") || extra.has("pen_alim_2")) {
                // Percepciones - Retenciones ISR
                BigDecimal baseAlimentos = CurrencyUtils.subtract(ptuGravable, isrRetenido);
                if (extra.has("pen_alim_1")) {
                    BigDecimal montoAlim1 = CurrencyUtils.round(extra.getBigDecimal("pen_alim_1"));
                    // A missing type counts as "Porcentaje": 20 then means 20% of 4420 = 884. Any
                    // other type takes the rounded figure as a fixed amount.
                    if ("Porcentaje".equals(extra.optString("pen_alim_1_tipo", "Porcentaje"))) {
                        montoAlim1 = CurrencyUtils.round(NumericUtils.bgAmountOfPercent(baseAlimentos, montoAlim1));
                    }
                    pensionTotal = CurrencyUtils.add(pensionTotal, montoAlim1);
                    identificacionesCalc.add(new ConceptRecordWriter(empleado, conceptoPensionAlim1, montoAlim1, NumericUtils.ZERO, false));
                }
                if (extra.has("pen_alim_2")) {
                    BigDecimal montoAlim2 = CurrencyUtils.round(extra.getBigDecimal("pen_alim_2"));
                    if ("Porcentaje".equals(extra.optString("pen_alim_2_tipo", "Porcentaje"))) {
                        montoAlim2 = CurrencyUtils.round(NumericUtils.bgAmountOfPercent(baseAlimentos, montoAlim2));
                    }
                    pensionTotal = CurrencyUtils.add(pensionTotal, montoAlim2);
                    identificacionesCalc.add(new ConceptRecordWriter(empleado, conceptoPensionAlim2, montoAlim2, NumericUtils.ZERO, false));
                }
                // The sum of both pensions is also written under the general alimony concept.
                identificacionesCalc.add(new ConceptRecordWriter(empleado, conceptoPensionAlimenticia, pensionTotal, NumericUtils.ZERO, false));
            }
            BigDecimal isrCompensado = NumericUtils.ZERO;
            // Credit applies only when ISR was withheld and a pending annual calculation exists
            // for the employee's RFC.
            if (NumericUtils.gtZero(isrRetenido) && calculoAnualPorRfc.containsKey(empleado.getPersonaRfc())) {
                CalculoAnualNominaDto calculoAnual = calculoAnualPorRfc.get(empleado.getPersonaRfc());
                // Offsets at most the credit still left: with a credit of 1000 and 600 already
                // used, 400 remains, so a 730 withholding is offset by 400.
                BigDecimal saldoFavor = NumericUtils.bgDel(calculoAnual.getIsrFavor(), calculoAnual.getIsrCompensado());
                isrCompensado = (NumericUtils.gt(isrRetenido, saldoFavor)) ? saldoFavor : isrRetenido;
                identificacionesCalc.add(new ConceptRecordWriter(
                        empleado, conceptoOtroReembolsoMedico, isrCompensado, NumericUtils.ZERO, false));
                // The entry records the new accumulated use and what is left: 600 + 400 = 1000
                // used and 1000 − 1000 = 0 remaining.
                BigDecimal compensadoAcumulado = NumericUtils.bgAdd(calculoAnual.getIsrCompensado(), isrCompensado);
                BigDecimal saldoRestante = NumericUtils.bgDel(calculoAnual.getIsrFavor(), compensadoAcumulado);
                identificacionesCalc.add(new CompensacionIsrEntry(
                        empleado, calculoAnual.getAnio(), calculoAnual.getIsrFavor(), isrCompensado, saldoRestante));
            }
            // Gran total
            BigDecimal totalPercepciones = NumericUtils.bgAdd(ptuExenta, excedenteGravado, isrCompensado);
            // Deductions are the ISR withheld plus alimony: 730 + 884 = 1614.
            BigDecimal totalDeducciones = NumericUtils.bgAdd(isrRetenido, pensionTotal);
            // Net pay is perceptions minus deductions: with 1500 + 3650 + 400 = 5550 in
            // perceptions, 5550 − 1614 = 3936.
            BigDecimal netoPagar = NumericUtils.bgDel(totalPercepciones, totalDeducciones);
            // The total rows carry their amount in the second amount slot, with zero in the first.
            identificacionesCalc.add(new ConceptRecordWriter(empleado, conceptoTotalPercepciones, NumericUtils.ZERO, totalPercepciones, false));
            identificacionesCalc.add(new ConceptRecordWriter(empleado, conceptoTotalDeducciones, NumericUtils.ZERO, totalDeducciones, false));
            identificacionesCalc.add(new ConceptRecordWriter(empleado, conceptoNetoPagar, NumericUtils.ZERO, netoPagar, false));
            // The employee's net pay becomes the total of that employee's document calculation.
            calc.setTotal(netoPagar);
            //El total general es la suma de totales y el total de empleados se cuenta
            calculo.setTotal(NumericUtils.bgAdd(calculo.getTotal(), netoPagar));
            calculo.setEmpleados(calculo.getEmpleados() + 1);
            // ISN (Impuesto sobre nóminas)
            if (NumericUtils.gtZero(empleado.getTasaIsn()) && isnClaves.contains(conceptoUtilidades.getSatClave())) {
                // ISN is the employee's rate applied to the capped PTU share and is kept as
                // metadata, not as a concept record; it applies only when the PTU concept's SAT
                // key is in the global ISN list.
                BigDecimal isnMonto = CurrencyUtils.round(NumericUtils.bgAmountOfPercent(ptuGravable, empleado.getTasaIsn()));
                identificacionesCalc.add(new EmployeeMetadataWriter(empleado, "ISN", isnMonto.toString()));
            }
        }
        // Stores the header and then runs every collected function in order against the new header
        // id. Without this flag, nothing is stored and the returned records carry the id held by
        // the unsaved header.
        if (validarAnioSiguiente) {
            // Asignar número de secuencia
            calculo.setId(this.queryInt(Query.fromSequence(this.getQueryContext().getDialect(), "cofac_sequence")));
            // Header del cálculo
            this.executeUpdate(Query.insert(this.getQueryContext().getDialect(), "calculonomina")
                    .addValue("id", calculo.getId())
                    .addValue("creacion", calculo.getCreacion())
                    .addValue("creador", calculo.getCreador())
                    .addValue("anio", calculo.getAnio())
                    .addValue("periodo", calculo.getPeriodo())
                    .addValue("periodicidad", calculo.getPeriodicidad())
                    .addValue("inicio", calculo.getInicio())
                    .addValue("termino", calculo.getTermino())
                    .addValue("pago", calculo.getPago())
                    .addValue("total", calculo.getTotal())
                    .addValue("ajustesubsidio", Boolean.FALSE)
                    .addValue("ajusteisr", Boolean.FALSE));
            // List order matters: each employee's document calculation comes before that
            // employee's concept and metadata writes.
            for (PayrollFunction calc : identificacionesCalc) {
                calc.execute(this.getJdbcTemplate(), this.empresaDataContext.calculoNominaDao(), calculo.getId());
            }
        }
        List comprobantes = new ArrayList<>();
        List<RegistroNominaDto> registros = new ArrayList<>();
        List<MetadatoCalculoNominaDto> metadatos = new ArrayList<>();
        // Turns the collected functions into the returned lists: concept rows, CFDI objects from
        // document calculations that produced one, and metadata entries.
        for (PayrollFunction calc : identificacionesCalc) {
            if (calc instanceof ConceptRecordWriter) {
                ConceptRecordWriter conceptoWriter = (ConceptRecordWriter) calc;
                // Zero rows are dropped unless forced, which is why the zero "other annual bonus"
                // row always appears.
                if (NumericUtils.eqZero(conceptoWriter.getImporteExento())
                        && NumericUtils.eqZero(conceptoWriter.getImporteGravado())
                        && !conceptoWriter.isForzarRegistro()) {
                    continue;
                }
                RegistroNominaDto registro = new RegistroNominaDto();
                registro.setCalculoId(calculo.getId());
                registro.setEmpleadoId(conceptoWriter.getEmployee().getId());
                registro.setEmpleadoNumero(conceptoWriter.getEmployee().getNumero());
                registro.setPersonaId(conceptoWriter.getEmployee().getPersonaId());
                registro.setPersonaNombre(conceptoWriter.getEmployee().getPersonaNombre());
                registro.setConcepto(conceptoWriter.getConcepto().getClave());
                registro.setConceptoTipo(conceptoWriter.getConcepto().getTipo());
                registro.setConceptoDescripcion(conceptoWriter.getConcepto().getDescripcion());
                registro.setConceptoVirtual(conceptoWriter.getConcepto().isVirtual());
                registro.setConceptoSatClave(conceptoWriter.getConcepto().getSatClave());
                registro.setImporteExento(conceptoWriter.getImporteExento());
                registro.setImporteGravado(conceptoWriter.getImporteGravado());
                registros.add(registro);
            } else if (calc instanceof EmployeePayrollCalc) {
                EmployeePayrollCalc comprobanteCalc = (EmployeePayrollCalc) calc;
                if (comprobanteCalc.getCfdi() != null) {
                    comprobantes.add(comprobanteCalc.getCfdi());
                }
            } else if (calc instanceof EmployeeMetadataWriter) {
                EmployeeMetadataWriter metadatoWriter = (EmployeeMetadataWriter) calc;
                MetadatoCalculoNominaDto metadato = new MetadatoCalculoNominaDto();
                metadato.setEmpleadoId(metadatoWriter.getEmployee().getId());
                metadato.setEmpleadoNumero(metadatoWriter.getEmployee().getNumero());
                metadato.setMetadato(metadatoWriter.getMetadato());
                metadato.setValor(metadatoWriter.getValor());
                metadatos.add(metadato);
            }
        }
        // The header in the result carries the running total and employee count whether or not it
        // was stored.
        ResultadoCalculoNominaDto resultado = new ResultadoCalculoNominaDto();
        resultado.setCalculoDto(calculo);
        resultado.setCfdis(comprobantes);
        resultado.setRegistros(registros);
        resultado.setMetadatos(metadatos);
        return resultado;
    }

    /**
     * Counts identification rows; joining the employee table lets filters refer to employee
     * columns as well as to the row's own.
     */
    @Override
    public int countByFilters(List<Filter> filters) {
        // Querier
        Query query = Query.select(this.getQueryContext().getDialect(), "identificacionptu as e")
                .setProjection(
                        Projections.count("e.id")
                ).leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id");
        this.applyFilters(query, filters);
        // Ejecución
        return this.queryInt(query);
    }

    /**
     * Returns identifications with the employee's number, periodicity and a full name built from
     * first name and both surnames, paged by the given size and number.
     */
    @Override
    public List<IdentificacionPtuDto> findByFilters(List<Filter> filters, List<Order> orders,
                                                    int pageSize, int pageNumber) {
        // Querier
        Query query = Query.select(this.getQueryContext().getDialect(), "identificacionptu as e")
                .setProjection(
                        Projections.createList()
                                .add(Projections.property("e.id"))
                                .add(Projections.property("e.creacion"))
                                .add(Projections.property("e.creador"))
                                .add(Projections.property("e.anio"))
                                .add(Projections.property("empl.id", "empleadoId"))
                                .add(Projections.property("empl.numero", "empleadoNumero"))
                                .add(Projections.free("empl.nombre || ' ' || empl.paterno || ' ' || empl.materno", "empleado"))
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
                                .add(Projections.property("e.topeptutresmeses"))
                ).leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);
        // Filters and orders are applied after the projection and joins, so they can use both the
        // e and empl aliases.
        this.applyFilters(query, filters);
        this.applyOrders(query, orders);
        // Ejecucion
        return this.queryList(query, new IdentificacionPtuMapper());
    }

    /**
     * Fetches all matches without paging and hands them to singleOrNull, which yields null when
     * nothing matches.
     */
    @Override
    public IdentificacionPtuDto findOne(List<Filter> filters) {
        return this.singleOrNull(this.findByFilters(filters, null, -1, -1));
    }
}
