/*
 * Provides the per-employee functions that a payroll calculation calls with untyped Object
 * varargs. The add* methods append result records to the inherited items list and usually return
 * the amount they recorded. These records cover concepts, vacation payments, incapacities,
 * overtime, metadata, loan payments and savings deductions. The get* and sum methods read the
 * inherited tables map, first by one of the keys declared here and then mostly by employee id.
 * setEmpleado must run before any call that touches the employee or the receipt, because those
 * calls dereference the fields it sets. Where argument counts and types are checked, Spring Assert
 * throws IllegalArgumentException before anything is appended.
 */
package com.belnovio.cofac.Aux.payroll.formulas;

import com.belnovio.aux.catalog.PerceptionTypeCatalog;
import com.belnovio.cofac.nomina.calculo.Accion;
import com.belnovio.cofac.nomina.calculo.CompensacionNomina;
import com.belnovio.cofac.nomina.calculo.DeduccionNomina;
import com.belnovio.cofac.nomina.calculo.DiasPagadosVacaciones;
import com.belnovio.cofac.nomina.calculo.HorasExtraNomina;
import com.belnovio.cofac.nomina.calculo.IncapacidadNomina;
import com.belnovio.cofac.nomina.calculo.MetadatoCalculo;
import com.belnovio.cofac.nomina.calculo.PagoPrimaVacacional;
import com.belnovio.cofac.nomina.calculo.PagoVacaciones;
import com.belnovio.cofac.nomina.calculo.PrestamoNomina;
import com.belnovio.cofac.nomina.calculo.ReciboNomina;
import com.belnovio.cofac.nomina.calculo.RegistroConcepto;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.IncidenciaNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PagoPrimaVacacionalDto;
import com.belnovio.cofac.dto.empresa.nominas.PagoVacacionesDto;
import com.belnovio.cofac.dto.empresa.nominas.PrestamoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.AjusteMensualDto;
import com.belnovio.cofac.dto.empresa.nominas.support.PagoCapitalInteresSupport;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.util.Assert;

/**
 * Arguments arrive as Object... and are cast by position. A method without Assert checks fails
 * with ClassCastException when an argument has the wrong type.
 */
public class PayrollFunctions extends PayrollFormulas<Accion> {
    /**
     * Keys of the inherited tables map. Each lookup below reads the entry under one key, and most
     * then look up the current employee's id inside that entry.
     */
    public static final String PRIMA_RIESGO = "__PrimaRiesgo__";
    public static final String ROL_ASISTENCIA = "__RolAsistencia__";
    public static final String ASISTENCIA = "__Asistencia__";
    public static final String TIEMPO_EXTRA = "__TiempoExtra__";
    public static final String SALARIO_DIARIO = "__SalarioDiario__";
    public static final String SALARIO_INTEGRADO = "__SalarioIntegrado__";
    public static final String SALARIO_BASE_COTIZACION = "__SalarioBaseCotizacion__";
    public static final String INCIDENCIAS = "__Incidencias__";
    public static final String VACACIONES_DISFRUTADAS = "__VacacionesDisfrutadas__";
    public static final String PAGO_VACACIONES_DISFRUTADAS = "__PagoVacacionesDisfrutadas__";
    public static final String PAGO_VACACIONES_TRABAJADAS = "__PagoVacacionesTrabajadas__";
    public static final String PAGO_PRIMA_VACACIONAL = "__PagoPrimaVacacional__";
    public static final String PRESTAMO = "__Prestamo__";
    public static final String COMPENSACION_ISR_FAVOR = "__CompensancionIsrFavor__";
    public static final String AJUSTE_MENSUAL = "__AjusteMensual__";

    /**
     * The employee and receipt that later calls record against or modify. Both are replaced
     * together by setEmpleado.
     */
    EmpleadoNominaDto empleado;
    ReciboNomina cfdi;

    /**
     * The tables map and items list go straight to PayrollFormulas. Every add* method below
     * appends its records to that same items list.
     */
    public PayrollFunctions(AppContext appContext, Map<String,Object> tables, List<Accion> items) {
        super(appContext,tables,items);
    }

    public void setEmpleado(EmpleadoNominaDto empleado,ReciboNomina cfdi){
        this.empleado = empleado;
        this.cfdi = cfdi;
    }

    /**
     * Ignores its arguments and returns the employee from the last setEmpleado, or null before the
     * first call.
     */
    public EmpleadoNominaDto getEmpleado(Object... ignored){
        return empleado;
    }

    /**
     * The arguments are the concept key, the gravado amount, the exento amount and an optional
     * Boolean usarEnFormula that counts as false when absent. The concept is resolved under
     * "Percepcion". The result is gravado plus exento, so 500 gravado and 0 exento returns 500.
     */
    public BigDecimal addPercepcion(Object... values){
        ConceptoNominaDto concept = findConcept("Percepcion",(String)values[0]);
        BigDecimal gravado = cast(values[1]);
        // A concept whose key matches otherSalaryIncome is rejected when its exempt amount is above
        // zero. The check runs before anything is appended, so a rejected call leaves items
        // unchanged.
        if (PerceptionTypeCatalog.otherSalaryIncome.getName().equals(concept.getClave())
                && NumericUtils.gtZero((BigDecimal) values[2])) {
            // Assert.isTrue(false) always throws IllegalArgumentException, so this branch only
            // reports the error.
            Assert.isTrue(false,String.format("La percepción %s está asociada a la clave SAT 038 la cual solo permite valores gravados",concept.getClave()));
        }
        return addConcepto(
                concept,
                gravado,
                (BigDecimal) values[2],
                values.length > 3 && (Boolean) values[3]
        );
    }

    /**
     * Deductions have no taxed part, so gravado is fixed at zero and values[1] fills the exento
     * slot. The returned total therefore equals values[1]. An optional third Boolean sets
     * usarEnFormula.
     */
    public BigDecimal addDeduccion(Object... values){
        return addConcepto(
                findConcept("Deduccion",(String) values[0]),
                NumericUtils.ZERO,
                (BigDecimal) values[1],
                values.length > 2 && (Boolean) values[2]
        );
    }

    /**
     * RegistroConcepto takes exento before gravado, the reverse of this method's parameter order.
     * The result is the sum of both amounts, for example 300 + 200 = 500.
     */
    public BigDecimal addConcepto(ConceptoNominaDto concepto, BigDecimal gravado, BigDecimal exento,boolean usarEnFormula){
        items.add(new RegistroConcepto(empleado,concepto,exento,gravado,usarEnFormula));
        return NumericUtils.bgAdd(gravado,exento);
    }

    /**
     * Records the payment built from the DTO and amount, then returns the amount unchanged.
     */
    public BigDecimal addPagoVacaciones(Object... values){
        items.add(new PagoVacaciones(contextService,(PagoVacacionesDto) values[0],(BigDecimal) values[1]));
        return (BigDecimal) values[1];
    }

    /**
     * Works like addPagoVacaciones but with a PagoPrimaVacacional record.
     */
    public BigDecimal addPagoPrimaVacacional(Object... values){
        items.add(new PagoPrimaVacacional(contextService,(PagoPrimaVacacionalDto) values[0],(BigDecimal) values[1]));
        return (BigDecimal) values[1];
    }

    /**
     * Records the Integer day count and always returns zero, so its result contributes no amount.
     */
    public BigDecimal addDias(Object... values){
        items.add(new DiasPagadosVacaciones(contextService,(Integer) values[0]));
        return NumericUtils.ZERO;
    }

    /**
     * Requires exactly three arguments: days (any Number), type and discount. Returns the
     * discount.
     */
    public Object addIncapacidad(Object... values){
        Assert.isTrue(values != null && values.length == 3,"La función 'agregarIncapacidad' require los dias, el tipo y el descuento");
        items.add(new IncapacidadNomina(empleado, (Number) values[0], (String) values[1], (BigDecimal) values[2]));
        return (BigDecimal) values[2];
    }

    /**
     * Requires exactly four arguments: days, type, hours and amount. Returns the amount object
     * exactly as passed, without casting it.
     */
    public Object addHoraExtra(Object... values){
        Assert.isTrue(values != null && values.length == 4,"La función 'agregarHoraExtra' require los dias, el tipo, horas y el  importe");
        items.add(new HorasExtraNomina(empleado, (Number) values[0], (String) values[1], (BigDecimal) values[2], (BigDecimal) values[3]));
        return values[3];
    }

    public Object addMetadato(Object... values){
        Assert.isTrue(values != null && values.length == 2,"La función 'agregarMetadato' require el nombre y su valor");
        // The value is stored as its toString text, so a null value throws NullPointerException
        // here. The original object is what gets returned.
        items.add(new MetadatoCalculo(empleado, (String) values[0], values[1].toString()));
        return values[1];
    }

    public Object addDetalleImss(Object... values){
        Assert.isTrue(values != null && values.length == 2,"La función 'crearDetalleImss' require los dos mapas: patronal y obrero");
        // Both maps are read by fixed keys, and a key missing from a map passes null to
        // putIfPositive.
        Map<String,BigDecimal> pat = (Map<String,BigDecimal>) values[0];
        Map<String,BigDecimal> ob = (Map<String,BigDecimal>) values[1];
        // The employer side reads nine keys and the worker side reads four.
        JSONObject patronal = new JSONObject();
        VentaJsonUtils.putIfPositive(patronal, "EMCF", pat.get("EMCF"));
        VentaJsonUtils.putIfPositive(patronal, "EMEX", pat.get("EMEX"));
        VentaJsonUtils.putIfPositive(patronal, "EMDI", pat.get("EMDI"));
        VentaJsonUtils.putIfPositive(patronal, "RT", pat.get("RT"));
        VentaJsonUtils.putIfPositive(patronal, "IV", pat.get("IV"));
        VentaJsonUtils.putIfPositive(patronal, "SR", pat.get("SR"));
        VentaJsonUtils.putIfPositive(patronal, "CV", pat.get("CV"));
        VentaJsonUtils.putIfPositive(patronal, "GP", pat.get("GP"));
        VentaJsonUtils.putIfPositive(patronal, "INF", pat.get("INF"));

        JSONObject obrero = new JSONObject();
        VentaJsonUtils.putIfPositive(obrero, "EMEX", ob.get("EMEX"));
        VentaJsonUtils.putIfPositive(obrero, "EMDI", ob.get("EMDI"));
        VentaJsonUtils.putIfPositive(obrero, "IV", ob.get("IV"));
        VentaJsonUtils.putIfPositive(obrero, "CV", ob.get("CV"));

        JSONObject imss = new JSONObject();
        imss.put("Pat",patronal);
        imss.put("Obr",obrero);

        // Stored as "Imss" metadata holding a JSON object with "Pat" and "Obr" members, each
        // containing whatever entries putIfPositive wrote. The return value is the worker map, not
        // a total.
        items.add(new MetadatoCalculo(empleado, "Imss", imss.toString()));
        return values[1];
    }

    public Object addCompensacion(Object... values){
        // Requires exactly four arguments: year (Integer), balance in favor, amount and remainder.
        // Returns the amount.
        Assert.isTrue(values != null && values.length == 4,"La función 'crearCompensacion' require el año, saldo a favor, monto y remanente");
        items.add(new CompensacionNomina(
                empleado,
                (Integer) values[0],
                (BigDecimal) values[1],
                (BigDecimal) values[2],
                (BigDecimal) values[3]
        ));
        return values[2];
    }

    public BigDecimal addAbonoPrestamo(Object... values){
        // Count and types are checked before any cast, so a wrong argument fails with a message
        // naming its position. Returns capital plus interest, for example 1000 + 45.50 = 1045.50.
        requireArgCount(3,"La función 'crearAbono' require 3 parámetros (prestamo, pagoCapital, pagoInteres)",values);
        Assert.isInstanceOf(PrestamoNominaDto.class,values[0],"El parámetro 1 en la función 'crearAbono' no es un préstamo");
        Assert.isInstanceOf(BigDecimal.class,values[1],"El parámetro 2 en la función 'crearAbono' no es un valor numérico");
        Assert.isInstanceOf(BigDecimal.class,values[2],"El parámetro 3 en la función 'crearAbono' no es un valor numérico");
        PrestamoNominaDto prestamo = cast(values[0]);
        BigDecimal pagoCapital = cast(values[1]);
        BigDecimal pagoInteres = cast(values[2]);
        items.add(new PrestamoNomina(empleado, prestamo, pagoCapital, pagoInteres));
        return NumericUtils.bgAdd(pagoCapital, pagoInteres);
    }

    public BigDecimal addFondoAhorro(Object... values){
        requireArgCount(4,"La función 'registrarFondoAhorro' require 4 parámetros (conceptoEmpleado, montoEmpleado, conceptoEmpresa, montoEmpresa)",values);
        Assert.isInstanceOf(String.class,values[0],"El parámetro 1 en la función 'registrarFondoAhorro' no es un String");
        Assert.isInstanceOf(BigDecimal.class,values[1],"El parámetro 2 en la función 'registrarFondoAhorro' no es un BigDecimal");
        Assert.isInstanceOf(String.class,values[2],"El parámetro 3 en la función 'registrarFondoAhorro' no es un String");
        Assert.isInstanceOf(BigDecimal.class,values[3],"El parámetro 4 en la función 'registrarFondoAhorro' no es un BigDecimal");

        // Both concepts resolve under "Deduccion".
        ConceptoNominaDto conceptoEmpleado = findConcept("Deduccion",cast(values[0]));
        BigDecimal montoEmpleado = cast(values[1]);
        ConceptoNominaDto conceptoEmpresa = findConcept("Deduccion",cast(values[2]));
        BigDecimal montoEmpresa = cast(values[3]);
        // Three records are appended. The first is one "Fondo" DeduccionNomina that carries both
        // amounts. Then each concept gets its own RegistroConcepto with usarEnFormula false.
        items.add(new DeduccionNomina(empleado, "Fondo", "Descuento", montoEmpleado, montoEmpresa));
        // Each amount goes in the third RegistroConcepto argument, the slot addConcepto fills with
        // exento.
        items.add(new RegistroConcepto(empleado, conceptoEmpleado, montoEmpleado, NumericUtils.ZERO, false));
        items.add(new RegistroConcepto(empleado, conceptoEmpresa, montoEmpresa, NumericUtils.ZERO, false));
        // Returns the employee and company amounts combined, for example 100 + 100 = 200.
        return NumericUtils.bgAdd(montoEmpleado, montoEmpresa);
    }

    public BigDecimal addCajaAhorro(Object... values){
        requireArgCount(2,"La función 'registrarCajaAhorro' require 2 parámetros (concepto, monto)",values);
        Assert.isInstanceOf(String.class,values[0],"El parámetro 1 en la función 'registrarCajaAhorro' no es un String");
        Assert.isInstanceOf(BigDecimal.class,values[1],"El parámetro 2 en la función 'registrarCajaAhorro' no es un BigDecimal");
        ConceptoNominaDto concepto = findConcept("Deduccion",cast(values[0]));
        BigDecimal monto = cast(values[1]);
        // The employer part is zero, and the amount goes in the fourth RegistroConcepto argument,
        // the slot addConcepto fills with gravado.
        items.add(new DeduccionNomina(empleado, "Caja", "Descuento", monto, NumericUtils.ZERO));
        items.add(new RegistroConcepto(empleado, concepto, NumericUtils.ZERO, monto, false));
        return monto;
    }

    public Object setCfdi(Object... values) {
        // Property names are matched exactly with equals. An unmatched name changes nothing and
        // raises no error, and the value is returned either way.
        Assert.isTrue(values != null && values.length == 2,"La función 'setCfdi' require la propiedad y su valor");
        if ("DiasPagados".equals(values[0])) {
            cfdi.setDiasPagados((BigDecimal) values[1]);
        } else if ("Antiguedad".equals(values[0])) {
            cfdi.setAntiguedad((BigDecimal) values[1]);
        } else if ("Serie".equals(values[0])) {
            cfdi.setSerie((String) values[1]);
        } else if ("FormaDePago".equals(values[0])) {
            cfdi.setFormaPago((String) values[1]);
        } else if ("CondicionesDePago".equals(values[0])) {
            cfdi.setCondicionesPago((String) values[1]);
        } else if ("MetodoDePago".equals(values[0])) {
            cfdi.setMetodoPago((String) values[1]);
        }
        return values[1];
    }

    // ------------------ Tablas

    public Object getSueldoDiario(Object... values) {
        // This and the other five date lookups below only check for one argument, then delegate to
        // getValorPorFecha with their own table key.
        Assert.isTrue(values != null && values.length == 1,"La función 'getSueldoDiario' requiere la fecha");
        return getValorPorFecha(SALARIO_DIARIO,values[0]);
    }

    public Object getSalarioIntegrado(Object... values) {
        Assert.isTrue(values != null && values.length == 1,"La función 'getSalarioIntegrado' requiere la fecha");
        return getValorPorFecha(SALARIO_INTEGRADO,values[0]);
    }

    public Object getSalarioBaseCotizacion(Object... values) {
        Assert.isTrue(values != null && values.length == 1,"La función 'getSalarioBaseCotizacion' requiere la fecha");
        return getValorPorFecha(SALARIO_BASE_COTIZACION,values[0]);
    }

    public Object getPrimaRiesgo(Object... values) {
        // Keyed by the employee's registro patronal instead of the employee id. Any arguments are
        // ignored.
        return ((Map)tables.get(PRIMA_RIESGO)).get(empleado.getRegistroPatronal());
    }

    public Object getRolAsistencia(Object... values) {
        Assert.isTrue(values != null && values.length == 1,"La función 'rol' requiere la fecha");
        return getValorPorFecha(ROL_ASISTENCIA,values[0]);
    }

    public Object getAsistencia(Object... values) {
        Assert.isTrue(values != null && values.length == 1,"La función 'asistencia' requiere la fecha");
        return getValorPorFecha(ASISTENCIA,values[0]);
    }

    public Object getTiempoExtra(Object... values) {
        Assert.isTrue(values != null && values.length == 1,"La función 'getTiempoExtra' requiere la fecha");
        return getValorPorFecha(TIEMPO_EXTRA,values[0]);
    }

    public Object getValorPorFecha(String table,Object fecha){
        // The lookup has two levels. The table holds a map per employee id, and that map is keyed
        // by the date text from LocalDateUtils.SimpleDateFormat. A date missing from the map
        // returns null.
        Map map = (Map)((Map)tables.get(table)).get(empleado.getId());
        if (fecha instanceof LocalDate) {
            return map.get(((LocalDate) fecha).format(LocalDateUtils.SimpleDateFormat));
        } if (fecha instanceof LocalDateTime) {
            return map.get(((LocalDateTime) fecha).format(LocalDateUtils.SimpleDateFormat));
        }
        // Any fecha that is not a LocalDate or a LocalDateTime ends here.
        throw new RuntimeException("El parámetro fecha no es de tipo LocalDate~Time");
    }

    public Object esVacaciones(Object... values) {
        Assert.isTrue(values != null && values.length == 1,"La función 'esVacaciones' requiere la fecha");
        List dias = (List)((Map) tables.get(VACACIONES_DISFRUTADAS)).get(empleado.getId());
        // Unlike getValorPorFecha, only a LocalDate is accepted. The result is false when the
        // employee has no list, and true only when the formatted date string appears in it.
        return dias != null && dias.contains(LocalDateUtils.SimpleDateFormat.format((LocalDate)values[0]));
    }

    public Object getPagoVacacionesDisfrutadas(Object... values) {
        // This and the next two lookups ignore their arguments and return whatever the table holds
        // for the employee id, or null.
        return ((Map) tables.get(PAGO_VACACIONES_DISFRUTADAS)).get(empleado.getId());
    }

    public Object getPagoVacacionesTrabajadas(Object... values) {
        return ((Map) tables.get(PAGO_VACACIONES_TRABAJADAS)).get(empleado.getId());
    }

    public Object getPagoPrimaVacacional(Object... values) {
        return ((Map) tables.get(PAGO_PRIMA_VACACIONAL)).get(empleado.getId());
    }

    public Object sumIncidencias(Object... values) {
        Assert.isTrue(values != null && values.length == 2,"La función 'incidencias' requiere la el tipo y el concepto");
        // The concept is resolved from the type and key arguments, and its own tipo and clave are
        // then used to index the grouped incidences.
        ConceptoNominaDto concepto = findConcept((String)values[0], (String)values[1]);
        // The incidences are nested as employee id, then concept tipo, then concept clave, then a
        // list. A missing level at any depth leaves the sum at zero.
        Map<String,Map<String,List<IncidenciaNominaDto>>> incidencias = (Map<String,Map<String,List<IncidenciaNominaDto>>>)((Map)tables.get(INCIDENCIAS)).get(empleado.getId());
        BigDecimal sum = NumericUtils.ZERO;
        if (incidencias != null) {
            Map<String,List<IncidenciaNominaDto>> incidencias2 = incidencias.get(concepto.getTipo());
            if (incidencias2 != null){
                List<IncidenciaNominaDto> incidencias3 = incidencias2.get(concepto.getClave());
                if (incidencias3 != null){
                    for (IncidenciaNominaDto incidencia : incidencias3) {
                        // Values accumulate in list order, so incidences of 1.5 and 2 give 3.5.
                        sum = NumericUtils.bgAdd(sum, incidencia.getValor());
                    }
                }
            }
        }
        return sum;
    }

    public List<PrestamoNominaDto> getPrestamos(Object... values) {
        requireArgCount(1,"La función 'prestamos' requiere 1 argumento (tipo)",values);
        // An employee without loans maps to an empty map, which yields an empty list. Callers can
        // therefore iterate the result without a null check.
        Map<String,List<PrestamoNominaDto>> map = (Map<String,List<PrestamoNominaDto>>) ((Map)cast(tables.get(PRESTAMO)))
                .getOrDefault(empleado.getId(), Collections.EMPTY_MAP);
        return map.getOrDefault(values[0], Collections.EMPTY_LIST);
    }

    public PagoCapitalInteresSupport calcularAbono(Object... values) {
        Assert.isTrue(values != null && values.length == 1,"La función 'calcularAbono' requiere el préstamo");
        Assert.isInstanceOf(PrestamoNominaDto.class,values[0],"El parámetro en la función 'calcularAbono' no es un préstamo");
        PrestamoNominaDto prestamo = (PrestamoNominaDto) values[0];
        // Only computes the split; nothing is appended to items.
        return PayrollReport.computeLoanPrincipalInterest(prestamo);
    }

    public Object getCompensacionIsrFavor(Object... values) {
        // Returns null when the employee has no entry.
        return ((Map)cast(tables.get(COMPENSACION_ISR_FAVOR))).get(empleado.getId());
    }

    public Object getAjusteMensual(Object... values){
        AjusteMensualDto ajuste = ((Map<String,AjusteMensualDto>)cast(tables.get(AJUSTE_MENSUAL)))
                .getOrDefault(empleado.getId(),null);
        // The zero is returned before the argument is examined. For an employee without an
        // adjustment, even an unsupported name yields zero.
        if (ajuste == null) {
            return NumericUtils.ZERO;
        } if ("Ingreso".equals(values[0])) {
            // "Ingreso" is the only derived value, combining percepciones and deducciones through
            // NumericUtils.bgDel. Every other name returns a stored field.
            return NumericUtils.bgDel(ajuste.getPercepciones(), ajuste.getDeducciones());
        } if ("IsrCalculado".equals(values[0])) {
            return ajuste.getIsrCalculado();
        } if ("IsrRetenido".equals(values[0])) {
            return ajuste.getIsrRetenido();
        } if ("IsrRetenidoEnMes".equals(values[0])) {
            return ajuste.getIsrRetenidoEnMes();
        } if ("IsrReintegradoEnMes".equals(values[0])) {
            return ajuste.getIsrReintegradoEnMes();
        } if ("SubsidioCausado".equals(values[0])) {
            return ajuste.getSubsidioCausado();
        } if ("SubsidioAjustado".equals(values[0])) {
            return ajuste.getSubsidioAjustado();
        } if ("SubsidioEntregado".equals(values[0])) {
            return ajuste.getSubsidioEntregado();
        }
        // Reached only when an adjustment exists and the name matches none of the eight supported
        // ones.
        throw new RuntimeException("El argumento no es soportado para la función ajusteSubsidio: " + values[0]);
    }
}
