/*
 * Computes one payroll run for a year, a periodicity and the fixed period 60 by running a Groovy
 * formula, read from configuration, once per employee. calculate checks the request against any
 * existing calculation for that key. It then loads employees, ISR tables, minimum wages, UMA,
 * concepts, salary events, incidences and attendance counts into a variable map, which a
 * PayrollScriptContext exposes to the script as closures. The script appends PayrollFunction items
 * to a shared result list, and calculate adds an ISN metadata item per employee. The items are
 * persisted under the calculation id only when guardar is set, and are always turned into the
 * returned DTOs.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EventoSalarioDto;
import com.belnovio.cofac.dto.empresa.nominas.IncidenciaNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.MetadatoCalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.RegistroNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoNominaDto;
import com.belnovio.cofac.dto.global.UmaDto;
import com.belnovio.cofac.service.api.empresa.ConfiguracionDao;
import com.belnovio.cofac.payroll2.PayrollCalculation;
import com.belnovio.cofac.service.api.global.GlobalConfiguracionDao;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.payroll.PayrollFormulaBase;
import com.belnovio.cofac.payroll.PayrollFunction;
import com.belnovio.cofac.payroll.PayrollScriptContext;
import com.belnovio.cofac.payroll.ConceptRecordWriter;
import com.belnovio.cofac.payroll.EmployeeMetadataWriter;
import com.belnovio.cofac.payroll.EmployeePayrollCalc;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.NominaConceptUtils;
import com.belnovio.cofac.util.function.ClosureWrapper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.fiscal.catalogos.MetodoPagoSatAgnostico;
import com.belnovio.fiscal.catalogos.RegimenFiscalAgnostico;
import com.belnovio.fiscal.catalogos.SatCatalogo;
import com.belnovio.fiscal.catalogos.UsoCfdiSatAgnostico;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class PayrollCalculator extends QueryDaoSupport implements PayrollCalculation {
    /**
     * Injected data contexts: the global one supplies shared fiscal tables, concepts and
     * configuration, and the company one supplies employees, incidences, company configuration and
     * the calculation DAO.
     */
    @Autowired
    private GlobalDataContext globalDataContext;
    @Autowired
    private EmpresaDataContext empresaDataContext;


    /**
     * Returns the calculation header together with CFDIs, concept records and metadata. When
     * guardar is false nothing is written, but the same items are built and returned for preview.
     * A null empleados list means every eligible employee, and a non-null list must not be empty.
     */
    @Override
    public ResultadoCalculoNominaDto calculate(int anio, String periodicidad, Date fechaPago, List<Integer> empleados, boolean guardar) {
        CalculoNominaDto oldCalculoNominaDto;
        ConfiguracionDao empresaConfiguracionDao;
        GlobalConfiguracionDao globalConfiguracionDao;
        String payrollFormulaRetencionKey;
        String payrollFormulaKey;
        String payrollFormula;
        String payrollFormulaAguinaldo;
        String cfdiSerieKey;
        String cfdiSerie;
        String cfdiSerieGlobal;
        Date now;
        BigDecimal bgAnio;
        List<String> isnPercepcionesSatClaves;
        List<String> isnDeduccionesSatClaves;
        Calendar calendar;
        Date fechaInicial;
        Date fechaFinal;
        int diasAnio;
        List<Integer> numeros;
        Map<String, Map<String, ConceptoNominaDto>> conceptoNominaMap;
        Map<String, ConceptoNominaDto> conceptoCommon;
        List<EventoSalarioDto> eventosSalario;
        Map<Integer, Optional<EventoSalarioDto>> eventoPorEmpleadoMap;
        List<IncidenciaNominaDto> incidencias;
        Map<Integer, Map<String, Map<String, List<IncidenciaNominaDto>>>> incidenciasPorEmpleadoMap;
        List<Object[]> asistencias;
        Map<Integer, Map<String, BigDecimal>> asistenciaPorEmpleadoMap;
        Map<String, Object> payrollCalculatorVariables;
        List<PayrollFunction> result;
        PayrollScriptContext ctx;
        Binding binding;
        GroovyShell shell;
        BigDecimal totalCalculado;
        Assert.isTrue(anio >= 2014, "El año debe ser igual o mayor al 2014");
        // A non-null list must hold at least one number, so an empty list is rejected rather than
        // read as "all employees".
        Assert.isTrue(empleados == null || empleados.size() > 0, "Debe especificar una lista de empleados cuando es no nula");
        if (empleados == null && guardar) {
            Assert.notNull(fechaPago, "La fecha de pago es inválida");
        }
        // Looks for an existing calculation with the same periodicidad, fixed period 60 and anio.
        // Its presence decides whether this run creates a new header or adds to the existing one.
        oldCalculoNominaDto = empresaDataContext.calculoNominaDao().findOne(FilterFactory.toList(
                FilterFactory.eq("e.periodicidad", periodicidad),
                FilterFactory.eq("e.periodo", 60),
                FilterFactory.eq("e.anio", anio)));
        // The checks below apply only when saving, so a preview may run on top of a calculation
        // that could not be saved again.
        if (guardar) {
            if (oldCalculoNominaDto != null) {
                if (empleados != null && empleados.size() > 0) {
                    for (Integer numero : empleados) {
                        // For each requested employee, the existing calculation must hold no CFDI
                        // rows joined to that employee number. Otherwise the run stops with a
                        // message naming that number.
                        Assert.isTrue(queryInt(Query.select(getQueryContext().getDialect(), "cfdinomina as e")
                                .setProjection(Projections.count("e.*"))
                                .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
                                .add(Restrictions.eq("e.calculo_id", oldCalculoNominaDto.getId()))
                                .add(Restrictions.eq("empl.numero", numero))) == 0, "El CFDI del empleado '" + numero + "' no ha sido cancelado");
                    }
                } else {
                    // Recalculating everyone on an existing calculation is allowed only when its
                    // stored employee count is zero.
                    Assert.isTrue(oldCalculoNominaDto.getEmpleados() == 0, "El cálculo ya existe, debe cancelarlo primero");
                }
            } else {
                // With no prior calculation, a saved run must cover all employees so that the
                // header is created from the complete set.
                Assert.isNull(empleados, "El primer cálculo debe ser para todos los empleados");
            }
        }
        if (empleados != null) {
            // Counts active employees of this periodicity whose number is in the list. Any number
            // that is inactive, of another periodicity or repeated makes the sizes differ; for
            // example, the list 5, 5 has size 2 but a count of at most 1.
            int size = empresaDataContext.empleadoNominaDao().count(FilterFactory.toList(
                    FilterFactory.eq("e.periodicidad", periodicidad),
                    FilterFactory.eq("e.status", "Alta"),
                    FilterFactory.in("e.numero", empleados)));
            Assert.isTrue(empleados.size() == size, "No todos los empleados corresponden a la periodicidad indicada");
        }
        empresaConfiguracionDao = empresaDataContext.configuracionDao();
        globalConfiguracionDao = globalDataContext.globalConfiguracionDao();
        // Each periodicity selects a pair of configuration keys, one company-level and one global.
        // Any value not matched here, including a misspelling, falls through to the last pair.
        if ("Semanal".equals(periodicidad)) {
            payrollFormulaRetencionKey = "__281__";
            payrollFormulaKey = "__031__";
        } else if ("Decenal".equals(periodicidad)) {
            payrollFormulaRetencionKey = "__282__";
            payrollFormulaKey = "__032__";
        } else if ("Catorcenal".equals(periodicidad)) {
            payrollFormulaRetencionKey = "__286__";
            payrollFormulaKey = "__036__";
        } else if ("Quincenal".equals(periodicidad)) {
            payrollFormulaRetencionKey = "__283__";
            payrollFormulaKey = "__033__";
        } else {
            payrollFormulaRetencionKey = "__284__";
            payrollFormulaKey = "__034__";
        }
        // The company value for the periodicity key becomes a suffix: the formula text is stored
        // under "aguinaldo:" plus that value. A blank result after trimming falls back to the
        // global key in the same way.
        String payrollFormulaRetencion = empresaConfiguracionDao.getValor(payrollFormulaRetencionKey);
        payrollFormulaAguinaldo = StringUtils.trimToNull(empresaConfiguracionDao.getValor("aguinaldo:" + payrollFormulaRetencion));
        if (payrollFormulaAguinaldo == null) {
            payrollFormula = globalConfiguracionDao.getValor(payrollFormulaKey);
            payrollFormulaAguinaldo = StringUtils.trimToNull(globalConfiguracionDao.getValor("aguinaldo:" + payrollFormula));
            // Only the global fallback is asserted, so a run needs a non-blank formula in at least
            // one of the two configurations.
            Assert.notNull(payrollFormulaAguinaldo, "No se ha definido la fórmula de cálculo para empleados");
        }
        now = new Date();
        // Strips the time so that the payment date compares by day in the filters and in the
        // stored pago value.
        if (fechaPago != null) fechaPago = DateUtils.trimDate(fechaPago);
        bgAnio = NumericUtils.newBg(anio);
        cfdiSerieKey = empresaConfiguracionDao.getValor("__290__");
        cfdiSerieGlobal = globalConfiguracionDao.getValor("__040__");
        // A non-empty company series wins, and otherwise the global series is used. Employees may
        // still override it per CFDI below.
        cfdiSerie = cfdiSerieKey.length() > 0 ? cfdiSerieKey : cfdiSerieGlobal;
        // Comma-separated SAT keys: perception keys that add to the ISN base and deduction keys
        // that subtract from it.
        isnPercepcionesSatClaves = CollectionUtils.stringCommaToStringList(globalConfiguracionDao.getValor("__046__"));
        isnDeduccionesSatClaves = CollectionUtils.stringCommaToStringList(globalConfiguracionDao.getValor("__045__"));
        // Derives the calendar-year bounds of fechaPago: fechaInicial is the start of the first
        // day of the year and fechaFinal is one millisecond before the next year starts. diasAnio
        // is 366 in a leap year and 365 otherwise. The same calendar, left at fechaFinal, is
        // handed to the script binding.
        calendar = Calendar.getInstance();
        calendar.setTime(fechaPago);
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        fechaInicial = calendar.getTime();
        diasAnio = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
        calendar.add(Calendar.YEAR, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        fechaFinal = calendar.getTime();
        // Eligible employees are active, of this periodicity, hired on or before the payment date
        // and of the employee tax regime, optionally restricted to the requested numbers.
        List<Filter> empleadosFilters = FilterFactory.toList(
                FilterFactory.eq("e.periodicidad", periodicidad),
                FilterFactory.eq("e.status", "Alta"),
                FilterFactory.lte("e.fechaingreso", fechaPago),
                FilterFactory.eq("e.regimenfiscal", RegimenFiscalAgnostico.EMPLEADO.getName())
        );
        if (empleados != null)
            empleadosFilters.add(FilterFactory.in("e.numero", empleados));
        List<EmpleadoNominaDto> empleadoNominaDtos = empresaDataContext.empleadoNominaDao().find(empleadosFilters, Order.toList(Order.asc("e.numero")), -1, -1);
        Assert.isTrue(empleadoNominaDtos.size() > 0, "No existen empleados con estatus en 'Alta' para la periodicidad indicada");
        // The employee numbers must be unique within the run, and the first repeat aborts the
        // whole calculation before any formula runs.
        numeros = new ArrayList<>();
        for (EmpleadoNominaDto empleadoNominaDto : empleadoNominaDtos) {
            if (numeros.contains(empleadoNominaDto.getNumero())) {
                Assert.isTrue(false, "El número de empleado '" + empleadoNominaDto.getNumero() + "' está repetido");
            }
            numeros.add(empleadoNominaDto.getNumero());
        }
        // Otros datos
        Map isrRetencionesMap = NominaConceptUtils.groupIsrByPeriodicidad(globalDataContext.globalIsrRetencionesDao().find(
                FilterFactory.toList(FilterFactory.eq("e.anio", anio)),
                Order.toList(Order.asc("e.periodicidad"), Order.asc("e.limiteinferior")), -1, -1));
        // Minimum wage in force on the payment date for each of the keys A, B and F, exposed to
        // the script by those keys.
        Map<String, Object> salarioMinimoMap = new HashMap<>();
        salarioMinimoMap.put("A", globalDataContext.globalSalarioMinimoDao().findVigente("A", fechaPago, fechaPago));
        salarioMinimoMap.put("B", globalDataContext.globalSalarioMinimoDao().findVigente("B", fechaPago, fechaPago));
        salarioMinimoMap.put("F", globalDataContext.globalSalarioMinimoDao().findVigente("F", fechaPago, fechaPago));
        UmaDto umaDto = globalDataContext.globalUmaDao().findVigente(fechaPago);
        // Global concepts are listed before company concepts, and the map keeps the first concept
        // per tipo and clave. A company concept with the same tipo and clave as a global one is
        // therefore ignored.
        List<ConceptoNominaDto> conceptoNominaDtos = globalDataContext.globalConceptoNominaDao().find(null, null, -1, -1);
        conceptoNominaDtos.addAll(empresaDataContext.conceptoNominaDao().find(null, null, -1, -1));
        conceptoNominaMap = new HashMap<>();
        for (ConceptoNominaDto conceptoNominaDto : conceptoNominaDtos) {
            conceptoCommon = conceptoNominaMap.get(conceptoNominaDto.getTipo());
            if (conceptoCommon == null) {
                conceptoCommon = new HashMap<>();
                conceptoNominaMap.put(conceptoNominaDto.getTipo(), conceptoCommon);
            }
            if (!conceptoCommon.containsKey(conceptoNominaDto.getClave()))
                conceptoCommon.put(conceptoNominaDto.getClave(), conceptoNominaDto);
        }
        // Salary events on or before the payment date for active employees of this periodicity,
        // narrowed to the requested numbers when a list is given.
        List<Filter> eventoFilters = FilterFactory.toList(
                FilterFactory.lte("e.fecha", fechaPago),
                FilterFactory.eq("empl.periodicidad", periodicidad),
                FilterFactory.eq("empl.status", "Alta")
        );
        if (empleados != null)
            eventoFilters.add(FilterFactory.in("empl.numero", empleados));
        eventosSalario = empresaDataContext.empleadoNominaDao().findEventosSalario(eventoFilters,
                Order.toList(Order.asc("empl.numero"), Order.asc("e.fecha")), -1, -1);
        // Último evento de salario por empleado
        eventoPorEmpleadoMap = eventosSalario.stream().collect(Collectors.groupingBy(EventoSalarioDto::getEmpleadoId,
                Collectors.maxBy((x, y) -> x.getFecha().compareTo(y.getFecha()))));
        // Incidences for this year, period 60 and periodicity are nested as employee id, then
        // concept tipo, then concept clave, then a list kept in query order.
        List<Filter> incidenciaFilters = FilterFactory.toList(
                FilterFactory.eq("e.anio", anio),
                FilterFactory.eq("e.periodo", 60),
                FilterFactory.eq("empl.periodicidad", periodicidad)
        );
        if (empleados != null)
            incidenciaFilters.add(FilterFactory.in("empl.numero", empleados));
        incidencias = empresaDataContext.incidenciaNominaDao().
                find(incidenciaFilters, Order.toList(Order.asc("e.empleado_id")), -1, -1);
        incidenciasPorEmpleadoMap = new HashMap<>();
        for (IncidenciaNominaDto incidenciaNominaDto : incidencias) {
            Map<String, Map<String, List<IncidenciaNominaDto>>> conceptos = incidenciasPorEmpleadoMap
                    .get(incidenciaNominaDto.getEmpleadoId());
            if (conceptos == null) {
                conceptos = new HashMap<>();
                incidenciasPorEmpleadoMap.put(incidenciaNominaDto.getEmpleadoId(), conceptos);
            }
            Map<String, List<IncidenciaNominaDto>> clave = conceptos.get(incidenciaNominaDto.getConceptoTipo());
            if (clave == null) {
                clave = new HashMap<>();
                conceptos.put(incidenciaNominaDto.getConceptoTipo(), clave);
            }
            List<IncidenciaNominaDto> lista = clave.get(incidenciaNominaDto.getConcepto());
            if (lista == null) {
                lista = new ArrayList<>();
                clave.put(incidenciaNominaDto.getConcepto(), lista);
            }
            lista.add(incidenciaNominaDto);
        }
        // Attendance rows are counted per employee and tipo from the start of the year, ignoring
        // rows dated before the employee's hire date, for active employees only.
        Query query = Query.select(getQueryContext().getDialect(), "asistencia as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.empleado_id", "empleadoId"))
                        .add(Projections.property("e.tipo"))
                        .add(Projections.count("e.*", "cantidad")))
                .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
                .add(Restrictions.ge("e.fecha", fechaInicial))
                .add(Restrictions.geProp("e.fecha", "empl.fechaingreso"))
                .add(Restrictions.eq("empl.status", "Alta"))
                .addGroupBy("e.empleado_id")
                .addGroupBy("e.tipo");
        if (empleados != null && empleados.size() > 0) {
            query.add(Restrictions.in("empl.numero", empleados));
        }
        asistencias = queryList(query, new EmployeeTypeCountRowMapper(this));
        asistenciaPorEmpleadoMap = new HashMap<>();
        // Each row is read by position: employee id, tipo and count. The count becomes a
        // BigDecimal in the per-employee map, so a later row for the same pair would replace an
        // earlier one.
        for (Object[] objects : asistencias) {
            Integer empleadoId = (Integer) objects[0];
            String tipo = (String) objects[1];
            int value = (Integer) objects[2];
            Map<String, BigDecimal> tmpMap = asistenciaPorEmpleadoMap.get(empleadoId);
            if (tmpMap == null)
                asistenciaPorEmpleadoMap.put(empleadoId, tmpMap = new HashMap<>());
            tmpMap.put(tipo, NumericUtils.newBg(value));
        }
        // These variables are what the PayrollScriptContext closures read. Two keys are present
        // but hold null, so script functions that depend on them get no data.
        payrollCalculatorVariables = new HashMap<>();
        payrollCalculatorVariables.put("__IsrRetenciones__", isrRetencionesMap);
        payrollCalculatorVariables.put("__SubsidioEmpleo__", null);
        payrollCalculatorVariables.put("__SalarioMinimo__", salarioMinimoMap);
        payrollCalculatorVariables.put("__UMA__", umaDto);
        payrollCalculatorVariables.put("__DiaFestivo__", null);
        payrollCalculatorVariables.put("__Concepto__", conceptoNominaMap);
        payrollCalculatorVariables.put("__EventosSalario__", eventoPorEmpleadoMap);
        payrollCalculatorVariables.put("__Incidencias__", incidenciasPorEmpleadoMap);
        payrollCalculatorVariables.put("__Asistencia__", asistenciaPorEmpleadoMap);
        result = new ArrayList<>();
        // The context writes generated items into result, the same list this method reads later,
        // so script output and ISN metadata share one ordered list.
        ctx = new PayrollScriptContext(getQueryContext(), payrollCalculatorVariables, result);
        // Script functions are bound as closures over ctx, and the $-prefixed values are fixed for
        // the whole run. The binding and shell are shared by all employees, and only ctx changes
        // per employee.
        binding = PayrollFormulaBase.createBinding(now, calendar);
        binding.setVariable("tarifaIsr", new ClosureWrapper(ctx::tarifaIsr));
        binding.setVariable("salarioMinimo", new ClosureWrapper(ctx::salarioMinimo));
        binding.setVariable("uma", new ClosureWrapper(ctx::uma));
        binding.setVariable("empleado", new ClosureWrapper(ctx::empleado));
        binding.setVariable("sd", new ClosureWrapper(ctx::salarioDiario));
        binding.setVariable("incidencias", new ClosureWrapper(ctx::incidencias));
        binding.setVariable("asistenciaPor", new ClosureWrapper(ctx::asistenciaPor));
        binding.setVariable("agregarPercepcion", new ClosureWrapper(ctx::agregarPercepcion));
        binding.setVariable("agregarDeduccion", new ClosureWrapper(ctx::agregarDeduccion));
        binding.setVariable("agregarMetadato", new ClosureWrapper(ctx::agregarMetadato));
        binding.setVariable("setCfdi", new ClosureWrapper(ctx::setCfdi));
        binding.setVariable("$Anio", bgAnio);
        binding.setVariable("$Periodo", NumericUtils.newBg(60));
        binding.setVariable("$FechaInicialCalculo", fechaInicial);
        binding.setVariable("$FechaFinalCalculo", fechaFinal);
        binding.setVariable("$FechaPago", fechaPago);
        binding.setVariable("$DiasAnio", NumericUtils.newBg(diasAnio));
        binding.setVariable("$365", NumericUtils.newBg(365));
        // Aquí empieza el cálculo, de la fórmula recuperada
        shell = new GroovyShell(binding);
        totalCalculado = NumericUtils.ZERO;
        // Employees are processed in ascending number order. Each gets its own calculation item,
        // added to result before the formula runs so that it precedes that employee's concept
        // items.
        for (EmpleadoNominaDto empleado : empleadoNominaDtos) {
            EmployeePayrollCalc cfdiNomina = new EmployeePayrollCalc(empleado);
            // The literal "<Usar Predeterminado>" on the employee means that the resolved company
            // or global series is used, and any other value is used as the series itself.
            cfdiNomina.setSerie("<Usar Predeterminado>".equals(empleado.getCfdiSerie()) ? cfdiSerie : empleado.getCfdiSerie());
            cfdiNomina.setFecha(fechaPago);
            cfdiNomina.setMetodoPago(SatCatalogo.satValueByKey(MetodoPagoSatAgnostico.NOMINA));
            cfdiNomina.setFolio("");
            cfdiNomina.setUsoCfdi(SatCatalogo.satValueByKey(UsoCfdiSatAgnostico.NOMINA));
            cfdiNomina.setObservaciones("");
            result.add(cfdiNomina);
            // Points the context at the current employee so that closures such as empleado, sd and
            // agregarPercepcion act on this employee and on cfdiNomina.
            ctx.iniciarEmpleado(empleado, cfdiNomina);
            // Manejo de ISN
            int resultSize = result.size();
            // The formula's last value must be a BigDecimal, or the cast throws ClassCastException
            // and aborts the run. That value is both the employee total and part of the run total.
            BigDecimal calculo = (BigDecimal) shell.evaluate(payrollFormulaAguinaldo);
            totalCalculado = NumericUtils.bgAdd(totalCalculado, calculo);
            cfdiNomina.setImporteTotal(calculo);
            int lastResultSize = result.size();
            // ISN
            if (NumericUtils.gtZero(empleado.getTasaIsn()) && isnPercepcionesSatClaves.size() > 0) {
                BigDecimal totalBase = NumericUtils.ZERO;
                for (int i = resultSize; i < lastResultSize; i++) {
                    if (result.get(i) instanceof ConceptRecordWriter) {
                        ConceptRecordWriter temp = (ConceptRecordWriter) result.get(i);
                        if (!temp.getConcepto().isVirtual()) {
                            if ("Percepcion".equals(temp.getConcepto().getTipo())
                                    && isnPercepcionesSatClaves.contains(temp.getConcepto().getSatClave())) {
                                totalBase = NumericUtils.bgAdd(totalBase, temp.getImporteGravado(), temp.getImporteExento());
                            } else if ("Deduccion".equals(temp.getConcepto().getTipo())
                                    && isnDeduccionesSatClaves.contains(temp.getConcepto().getSatClave())) {
                                totalBase = NumericUtils.bgDel(totalBase, temp.getImporteGravado(), temp.getImporteExento());
                            }
                        }
                    }
                }
                // The rounded percentage of the base at the employee's rate is stored as text
                // metadata named ISN. It is added after the formula's items and is not included in
                // the importe total.
                BigDecimal isn = (CurrencyUtils.round(NumericUtils.bgAmountOfPercent(totalBase, empleado.getTasaIsn())));
                result.add(new EmployeeMetadataWriter(empleado, "ISN", isn.toString()));
            }
        }
        // Los totales
        if (oldCalculoNominaDto == null) {
            oldCalculoNominaDto = new CalculoNominaDto();
            oldCalculoNominaDto.setCreacion(now);
            oldCalculoNominaDto.setCreador(getTenant());
            oldCalculoNominaDto.setAnio(anio);
            oldCalculoNominaDto.setPeriodo(60);
            oldCalculoNominaDto.setPeriodicidad(periodicidad);
            oldCalculoNominaDto.setInicio(fechaPago);
            oldCalculoNominaDto.setTermino(fechaPago);
            oldCalculoNominaDto.setPago(fechaPago);
            oldCalculoNominaDto.setTotal(totalCalculado);
            oldCalculoNominaDto.setEmpleados(empleadoNominaDtos.size());
            oldCalculoNominaDto.setTimbrado(NumericUtils.ZERO);
            if (guardar) {
                oldCalculoNominaDto.setId(queryInt(Query.fromSequence(getQueryContext().getDialect(), "cofac_sequence")));
                executeUpdate(Query.insert(getQueryContext().getDialect(), "calculonomina")
                        .addValue("id", oldCalculoNominaDto.getId())
                        .addValue("creacion", oldCalculoNominaDto.getCreacion())
                        .addValue("creador", oldCalculoNominaDto.getCreador())
                        .addValue("anio", oldCalculoNominaDto.getAnio())
                        .addValue("periodo", oldCalculoNominaDto.getPeriodo())
                        .addValue("periodicidad", oldCalculoNominaDto.getPeriodicidad())
                        .addValue("inicio", fechaInicial)
                        .addValue("termino", fechaFinal)
                        .addValue("pago", oldCalculoNominaDto.getPago())
                        .addValue("total", oldCalculoNominaDto.getTotal())
                        .addValue("ajustesubsidio", false)
                        .addValue("ajusteisr", false)
                );
            }
        } else {
            // Existing header: pago is updated only when it differs, and this run's total is added
            // to the stored total. The UPDATE runs only when saving, while the returned DTO shows
            // the accumulated values in both cases.
            Query query2 = Query.update(getQueryContext().getDialect(), "calculonomina");
            // Actualizar fecha de pago si va cambiando
            if (Helper.isDiff(oldCalculoNominaDto.getPago(), fechaPago)) {
                oldCalculoNominaDto.setPago(fechaPago);
                query2.addValue("pago", oldCalculoNominaDto.getPago());
            }
            oldCalculoNominaDto.setTotal(NumericUtils.bgAdd(oldCalculoNominaDto.getTotal(), totalCalculado));
            query2.addValue("total", oldCalculoNominaDto.getTotal());
            if (guardar) {
                query2.add(Restrictions.eq("id", oldCalculoNominaDto.getId()));
                executeUpdate(query2);
            }
        }
        // Los items de cálculo, aquí el flujo depende de guardar o almacenar en memoria
        if (guardar) {
            // Each item writes itself with the JDBC template and the calculation id, in list
            // order: each employee's calculation item, then its formula items, then its ISN
            // metadata.
            for (PayrollFunction payrollFunction : result) {
                payrollFunction.run(getJdbcTemplate(), empresaDataContext.calculoNominaDao(),
                        oldCalculoNominaDto.getId());
            }
        }
        // Regreso de items generados
        List cfdiNominaDtos = new ArrayList<>();
        List<RegistroNominaDto> registroNominaDtos = new ArrayList<>();
        List<MetadatoCalculoNominaDto> metadatoCalculoNominaDtos = new ArrayList<>();
        // The return lists are built whether or not anything was saved. Concept records whose
        // exempt and taxed amounts are both zero are left out unless the item forces registration.
        for (PayrollFunction payrollFunction : result) {
            if (payrollFunction instanceof ConceptRecordWriter) {
                ConceptRecordWriter conceptRecordWriter = (ConceptRecordWriter) payrollFunction;
                if (NumericUtils.eqZero(conceptRecordWriter.getImporteExento())
                        && NumericUtils.eqZero(conceptRecordWriter.getImporteGravado())
                        && !conceptRecordWriter.isForzarRegistro()) continue;
                RegistroNominaDto registroNominaDto = new RegistroNominaDto();
                registroNominaDto.setCalculoId(oldCalculoNominaDto.getId());
                registroNominaDto.setEmpleadoId(conceptRecordWriter.getEmployee().getId());
                registroNominaDto.setEmpleadoNumero(conceptRecordWriter.getEmployee().getNumero());
                registroNominaDto.setPersonaId(conceptRecordWriter.getEmployee().getPersonaId());
                registroNominaDto.setPersonaNombre(conceptRecordWriter.getEmployee().getPersonaNombre());
                registroNominaDto.setConcepto(conceptRecordWriter.getConcepto().getClave());
                registroNominaDto.setConceptoTipo(conceptRecordWriter.getConcepto().getTipo());
                registroNominaDto.setConceptoDescripcion(conceptRecordWriter.getConcepto().getDescripcion());
                registroNominaDto.setConceptoVirtual(conceptRecordWriter.getConcepto().isVirtual());
                registroNominaDto.setConceptoSatClave(conceptRecordWriter.getConcepto().getSatClave());
                registroNominaDto.setImporteExento(conceptRecordWriter.getImporteExento());
                registroNominaDto.setImporteGravado(conceptRecordWriter.getImporteGravado());
                registroNominaDtos.add(registroNominaDto);
            } else if (payrollFunction instanceof EmployeePayrollCalc) {
                EmployeePayrollCalc calc = (EmployeePayrollCalc) payrollFunction;
                // Only calculation items that hold a CFDI contribute to the returned CFDI list.
                if (calc.getCfdi() != null)
                    cfdiNominaDtos.add(calc.getCfdi());
            } else if (payrollFunction instanceof EmployeeMetadataWriter) {
                EmployeeMetadataWriter metadataWriter = (EmployeeMetadataWriter) payrollFunction;
                MetadatoCalculoNominaDto dto = new MetadatoCalculoNominaDto();
                dto.setEmpleadoId(metadataWriter.getEmployee().getId());
                dto.setEmpleadoNumero(metadataWriter.getEmployee().getNumero());
                dto.setMetadato(metadataWriter.getMetadato());
                dto.setValor(metadataWriter.getValor());
                metadatoCalculoNominaDtos.add(dto);
            }
        }
        ResultadoCalculoNominaDto nominaDto = new ResultadoCalculoNominaDto();
        nominaDto.setCalculoDto(oldCalculoNominaDto);
        nominaDto.setCfdis(cfdiNominaDtos);
        nominaDto.setRegistros(registroNominaDtos);
        nominaDto.setMetadatos(metadatoCalculoNominaDtos);
        return nominaDto;
    }

}
