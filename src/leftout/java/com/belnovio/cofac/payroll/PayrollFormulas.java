/*
 * Exposes functions that payroll formulas call with positional Object arguments. Lookup functions
 * read the current employee's data from the inherited contextData map, using the key constants,
 * then the employee id and sometimes a formatted date. Add functions queue writer steps into the
 * inherited steps list instead of writing at once, and return the amount they register so a
 * formula can total it. setContext must run before any function, because almost every one
 * dereferences employee. Arguments are cast without checks, so a wrong type throws
 * ClassCastException; where Spring's Assert guards the argument count, a wrong count throws
 * IllegalArgumentException.
 */
package com.belnovio.cofac.payroll;

import com.belnovio.cofac.accounting2.ExtraJsonParser;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.IncidenciaNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PagoPrimaVacacionalDto;
import com.belnovio.cofac.dto.empresa.nominas.PagoVacacionesDto;
import com.belnovio.cofac.dto.empresa.nominas.support.AjusteMensualDto;
import com.belnovio.cofac.payroll.steps.CompensationWriter;
import com.belnovio.cofac.payroll.steps.ConceptRecordWriter;
import com.belnovio.cofac.payroll.steps.EmployeeMetadataWriter;
import com.belnovio.cofac.payroll.steps.EmployeePayrollCalc;
import com.belnovio.cofac.payroll.steps.IncapacidadWriter;
import com.belnovio.cofac.payroll.steps.OvertimeWriter;
import com.belnovio.cofac.payroll.steps.VacationPayAdjuster;
import com.belnovio.cofac.payroll.steps.VacationPayWriter;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.util.Assert;

public class PayrollFormulas extends PayrollFormulaBase {
    /**
     * Keys into contextData. Most map employee id to a value; date-based keys add another level
     * keyed by the formatted date. PRIMA_RIESGO_KEY is keyed by employer registration instead.
     */
    public static final String
            PRIMA_RIESGO_KEY = "__PrimaRiesgo__",
            ROL_ASISTENCIA_KEY = "__RolAsistencia__",
            ASISTENCIA_KEY = "__Asistencia__",
            TIEMPO_EXTRA_KEY = "__TiempoExtra__",
            SALARIO_DIARIO_KEY = "__SalarioDiario__",
            SALARIO_INTEGRADO_KEY = "__SalarioIntegrado__",
            SALARIO_BASE_COTIZACION_KEY = "__SalarioBaseCotizacion__",
            INCIDENCIAS_KEY = "__Incidencias__",
            VACACIONES_KEY = "__Vacaciones__",
            VACACIONES_DISFRUTADAS_KEY = "__VacacionesDisfrutadas__",
            PAGO_VACACIONES_DISFRUTADAS_KEY = "__PagoVacacionesDisfrutadas__",
            PAGO_VACACIONES_TRABAJADAS_KEY = "__PagoVacacionesTrabajadas__",
            PRIMA_VACACIONAL_KEY = "__PrimaVacacional__",
            PAGO_PRIMA_VACACIONAL_KEY = "__PagoPrimaVacacional__",
            COMPENSACION_ISR_FAVOR_KEY = "__CompensancionIsrFavor__",
            AJUSTE_MENSUAL_KEY = "__AjusteMensual__";
    /**
     * Current employee and receipt under calculation; both are replaced by each setContext call,
     * so one instance serves one employee at a time.
     */
    EmpleadoNominaDto employee;
    EmployeePayrollCalc cfdi;

    public PayrollFormulas(AppContext companySelection,
                           Map<String, Object> cont,
                           List<PayrollFunction> functionList) {
        super(companySelection, cont, functionList);
    }

    public void setContext(EmpleadoNominaDto employee, EmployeePayrollCalc cfdi) {
        this.employee = employee;
        this.cfdi = cfdi;
    }

    public EmpleadoNominaDto getEmployee(Object... args) {
        return employee;
    }

    public BigDecimal addPercepcion(Object... args) {
        // Arguments are concept key, taxed amount, exempt amount and an optional force flag that
        // defaults to false. For example ("P001", 100, 20) queues one record and returns 120.
        return addConcepto(findConcepto("Percepcion", (String)args[0]), (BigDecimal)args[1], (BigDecimal)args[2], args.length > 3 ? (Boolean)args[3] : false);
    }

    public BigDecimal addDeduccion(Object... args) {
        // A deduction has no taxed part, so args[1] goes in as the exempt amount with a zero taxed
        // amount, and the returned total equals args[1].
        return addConcepto(findConcepto("Deduccion", (String)args[0]), NumericUtils.ZERO, (BigDecimal)args[1], args.length > 2 ? (Boolean)args[2] : false);
    }

    public BigDecimal addConcepto(ConceptoNominaDto concepto, BigDecimal importeGravado, BigDecimal importeExento, boolean forzarRegistro) {
        // The record is only queued here; the returned sum lets the calling formula accumulate
        // totals before any step runs.
        steps.add(new ConceptRecordWriter(employee, concepto, importeGravado, importeExento, forzarRegistro));
        return NumericUtils.bgAdd(importeGravado, importeExento);
    }

    public BigDecimal addPagoVacaciones(Object... args) {
        // Unlike the employee-based writers, this step and the vacation premium step below receive
        // payrollContext. The amount in args[1] is returned unchanged.
        steps.add(new VacationPayWriter(payrollContext, (PagoVacacionesDto)args[0], (BigDecimal) args[1]));
        return (BigDecimal) args[1];
    }

    public BigDecimal addPagoPrimaVacacional(Object... args) {
        steps.add(new VacationPayAdjuster(payrollContext, (PagoPrimaVacacionalDto)args[0], (BigDecimal) args[1]));
        return (BigDecimal) args[1];
    }

    public BigDecimal getCeroImporte(Object... args) {
        return NumericUtils.ZERO;
    }

    public BigDecimal getIngresoCero(Object... args) {
        return NumericUtils.ZERO;
    }

    public Object addIncapacidad(Object... args) {
        // Expects exactly days, type and discount, in that order; the discount is returned.
        Assert.isTrue((args != null && args.length == 3), "La función 'agregarIncapacidad' require los dias, el tipo y el descuento");
        steps.add(new IncapacidadWriter(employee, ((Number)args[0]), ((String)args[1]), ((BigDecimal)args[2])));
        return  ((BigDecimal)args[2]);
    }

    public Object addHoraExtra(Object... args) {
        // Expects days, type, hours and amount; the amount in args[3] is returned without a cast.
        Assert.isTrue((args != null && args.length == 4), "La función 'agregarHoraExtra' require los dias, el tipo, horas y el  importe");
        steps.add(new OvertimeWriter(employee, ((Number)args[0]), ((String)args[1]), ((BigDecimal)args[2]), ((BigDecimal)args[3])));
        return  args[3];
    }

    public Object addMetadato(Object... args) {
        Assert.isTrue((args != null && args.length == 2), "La función 'agregarMetadato' require el nombre y su valor");
        // The value is stored through toString, so a null value throws NullPointerException.
        steps.add(new EmployeeMetadataWriter(employee, (String)args[0],  args[1].toString()));
        return  args[1];
    }

    public Object addImss(Object... args) {
        // Copies fixed keys from the employer and worker maps into JSON shaped as {"Pat":{nine
        // keys},"Obr":{four keys}} and stores it as the "Imss" metadata; the worker map itself is
        // returned.
        Assert.isTrue((args != null && args.length == 2), "La función 'crearDetalleImss' require los dos mapas: patronal y obrero");
        Map patronal = (Map) args[0];
        Map obrero = (Map) args[1];
        JSONObject jsonPatronal = new JSONObject();
        ExtraJsonParser.putDecimal(jsonPatronal, "EMCF", (BigDecimal) patronal.get("EMCF"));
        ExtraJsonParser.putDecimal(jsonPatronal, "EMEX", (BigDecimal) patronal.get("EMEX"));
        ExtraJsonParser.putDecimal(jsonPatronal, "EMDI", (BigDecimal) patronal.get("EMDI"));
        ExtraJsonParser.putDecimal(jsonPatronal, "RT", (BigDecimal) patronal.get("RT"));
        ExtraJsonParser.putDecimal(jsonPatronal, "IV", (BigDecimal) patronal.get("IV"));
        ExtraJsonParser.putDecimal(jsonPatronal, "SR", (BigDecimal) patronal.get("SR"));
        ExtraJsonParser.putDecimal(jsonPatronal, "CV", (BigDecimal) patronal.get("CV"));
        ExtraJsonParser.putDecimal(jsonPatronal, "GP", (BigDecimal) patronal.get("GP"));
        ExtraJsonParser.putDecimal(jsonPatronal, "INF", (BigDecimal) patronal.get("INF"));
        JSONObject jsonObrero = new JSONObject();
        ExtraJsonParser.putDecimal(jsonObrero, "EMEX", (BigDecimal)obrero.get("EMEX"));
        ExtraJsonParser.putDecimal(jsonObrero, "EMDI", (BigDecimal)obrero.get("EMDI"));
        ExtraJsonParser.putDecimal(jsonObrero, "IV", (BigDecimal)obrero.get("IV"));
        ExtraJsonParser.putDecimal(jsonObrero, "CV", (BigDecimal)obrero.get("CV"));
        JSONObject imss = new JSONObject();
        imss.put("Pat", jsonPatronal);
        imss.put("Obr", jsonObrero);
        steps.add(new EmployeeMetadataWriter(employee, "Imss",  imss.toString()));
        return  args[1];
    }

    public Object addCompensacion(Object... args) {
        Assert.isTrue((args != null && args.length == 4), "La función 'crearCompensacion' require el año, saldo a favor, monto y remanente");
        // Arguments are year (Integer), balance in favour, amount and remainder; only the amount
        // is returned.
        steps.add(new CompensationWriter(employee, (Integer)args[0], (BigDecimal) args[1], (BigDecimal) args[2], (BigDecimal) args[3]));
        return  args[2];
    }

    public Object setCfdi(Object... args) {
        Assert.isTrue((args != null && args.length == 2), "La función 'setCfdi' require la propiedad y su valor");
        // Property names not matched below are ignored without error, but the value is still
        // returned.
        if ("DiasPagados".equals(args[0])) cfdi.setDiasPagados((BigDecimal) args[1]);
        else if ("Antiguedad".equals(args[0])) cfdi.setAntiguedad((BigDecimal) args[1]);
        else if ("Serie".equals(args[0])) cfdi.setSerie((String) args[1]);
        else if ("FormaDePago".equals(args[0])) cfdi.setFormaDePago((String) args[1]);
        else if ("CondicionesDePago".equals(args[0])) cfdi.setCondicionesDePago((String) args[1]);
        else if ("MetodoDePago".equals(args[0])) cfdi.setMetodoDePago((String) args[1]);
        return  args[1];
    }

    public Object getSueldoDiario(Object... args) {
        Assert.isTrue((args != null && args.length == 1), "La función 'getSueldoDiario' requiere la fecha");
        // Each date-based getter checks the argument count and then defers to getDatoPorFecha with
        // its own key.
        return getDatoPorFecha(PayrollFormulas.SALARIO_DIARIO_KEY, (Date)args[0]);
    }

    public Object getSalarioIntegrado(Object... args) {
        Assert.isTrue((args != null && args.length == 1), "La función 'getSalarioIntegrado' requiere la fecha");
        return getDatoPorFecha(PayrollFormulas.SALARIO_INTEGRADO_KEY, (Date)args[0]);
    }

    public Object getSalarioBaseCotizacion(Object... args) {
        Assert.isTrue((args != null && args.length == 1), "La función 'getSalarioBaseCotizacion' requiere la fecha");
        return getDatoPorFecha(PayrollFormulas.SALARIO_BASE_COTIZACION_KEY, (Date)args[0]);
    }

    public Object getPrimaRiesgo(Object... args) {
        // Throws NullPointerException if no risk-premium map was loaded; an unknown registration
        // returns null.
        return ((Map)contextData.get(PRIMA_RIESGO_KEY)).get(employee.getRegistroPatronal());
    }

    public Object getRolAsistencia(Object... args) {
        Assert.isTrue((args != null && args.length == 1), "La función 'rol' requiere la fecha");
        return getDatoPorFecha(ROL_ASISTENCIA_KEY, (Date)args[0]);
    }

    public Object getAsistencia(Object... args) {
        Assert.isTrue((args != null && args.length == 1), "La función 'asistencia' requiere la fecha");
        return getDatoPorFecha(ASISTENCIA_KEY, (Date)args[0]);
    }

    public Object getTiempoExtra(Object... args) {
        Assert.isTrue((args != null && args.length == 1), "La función 'getTiempoExtra' requiere la fecha");
        return getDatoPorFecha(TIEMPO_EXTRA_KEY, (Date)args[0]);
    }

    // Looks up the employee's value for the given data key and date
    public Object getDatoPorFecha(String key, Date date) {
        // Resolves contextData[key][employeeId][formatted date]. A missing key or employee throws
        // NullPointerException because the chain dereferences null, while a missing date only
        // returns null.
        return ((Map)((Map)contextData.get(key)).get(employee.getId())).get(FormatUtils.SimpleDateFormat.format(date));
    }

    public Object esVacacionesDisfrutadas(Object... args) {
        Assert.isTrue((args != null && args.length == 1), "La función 'esVacacionesDisfrutadas' requiere la fecha");
        // Vacation days taken are stored as a list of formatted date strings per employee; an
        // employee with no list yields false rather than an exception.
        List fechas = (List)((Map)contextData.get(PayrollFormulas.VACACIONES_DISFRUTADAS_KEY)).get(employee.getId());
        return fechas != null && fechas.contains(FormatUtils.SimpleDateFormat.format(((Date) args[0])));
    }

    public Object getPagoVacacionesDisfrutadas(Object... args) {
        // These three getters return the employee's entry or null, with no default.
        return ((Map)contextData.get(PayrollFormulas.PAGO_VACACIONES_DISFRUTADAS_KEY)).get(employee.getId());
    }

    public Object getPagoVacacionesTrabajadas(Object... args) {
        return ((Map)contextData.get(PayrollFormulas.PAGO_VACACIONES_TRABAJADAS_KEY)).get(employee.getId());
    }

    public Object getPagoPrimaVacacional(Object... args) {
        return ((Map)contextData.get(PayrollFormulas.PAGO_PRIMA_VACACIONAL_KEY)).get(employee.getId());
    }

    public Object getIncidencias(Object... args) {
        Assert.isTrue((args != null && args.length == 2), "La función 'incidencias' requiere la el tipo y el concepto");
        // The concept is resolved first because its tipo and clave are the two inner keys of the
        // incidencias map.
        ConceptoNominaDto concepto = findConcepto((String)args[0], (String) args[1]);

        // The data is nested as employee id, then tipo, then clave, then a list of incidencias. A
        // missing level at any depth yields zero. For example, two incidencias valued 1.5 and 2
        // give 3.5.
        Map porTipo = ((Map)((Map)contextData.get(PayrollFormulas.INCIDENCIAS_KEY)).get(employee.getId()));
        BigDecimal total = NumericUtils.ZERO;

        if(porTipo != null) {
            Map porClave = (Map) porTipo.get(concepto.getTipo());

            if (porClave != null) {
                List incidencias = (List) porClave.get(concepto.getClave());

                if (incidencias != null) {
                    for(IncidenciaNominaDto incidencia : ((List<IncidenciaNominaDto>)incidencias))
                        total = NumericUtils.bgAdd(total,incidencia.getValor());
                }
            }
        }

        return total;
    }

    public Object getCompensacionIsrFavor(Object... args) {
        return ((Map)contextData.get(COMPENSACION_ISR_FAVOR_KEY)).get(employee.getId());
    }

    public Object getAjusteMensual(Object... args) {
        // An employee with no monthly adjustment gets zero for every selector, so an unsupported
        // selector only throws once an adjustment exists.
        AjusteMensualDto ajuste = ((Map<String,AjusteMensualDto>)contextData.get(PayrollFormulas.AJUSTE_MENSUAL_KEY)).getOrDefault(employee.getId(), null);
        if(ajuste == null) return NumericUtils.ZERO;
        // "Ingreso" combines percepciones and deducciones through NumericUtils.bgDel; the other
        // selectors return a single stored field.
        if("Ingreso".equals(args[0])) return NumericUtils.bgDel(ajuste.getPercepciones(),ajuste.getDeducciones());
        if("IsrCalculado".equals(args[0])) return ajuste.getIsrCalculado();
        if("IsrRetenido".equals(args[0])) return ajuste.getIsrRetenido();
        if("IsrRetenidoEnMes".equals(args[0])) return ajuste.getIsrRetenidoEnMes();
        if("SubsidioCausado".equals(args[0])) return ajuste.getSubsidioCausado();
        if("SubsidioEntregado".equals(args[0])) return ajuste.getSubsidioEntregado();
        throw new RuntimeException("El argumento no es soportado para la función ajusteSubsidio: " + args[0]);
    }
}
