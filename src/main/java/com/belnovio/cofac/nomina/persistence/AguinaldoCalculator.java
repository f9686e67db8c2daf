/*
 * Runs one payroll calculation for a whole year, at period 60, for a given pay frequency. It
 * checks the inputs and any existing calculation for that frequency, year and period. It then
 * loads employees, tax tables, minimum wages, UMA, concepts, salary events, incidences, attendance
 * and optional loans into one data map that a PayrollEmployeeContext reads. Methods of that
 * context are exposed to a configured Groovy formula, which is evaluated once per employee. The
 * formula and this class append Accion entries to one shared list. That list is then replayed to
 * the database when saving, and turned into the result DTOs either way.
 */
package com.belnovio.cofac.nomina.persistence;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.PaymentCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog2;
import com.belnovio.cofac.nomina.calculo.Accion;
import com.belnovio.cofac.nomina.calculo.ContextoNomina;
import com.belnovio.cofac.nomina.calculo.MetadatoCalculo;
import com.belnovio.cofac.nomina.calculo.ReciboNomina;
import com.belnovio.cofac.nomina.calculo.RegistroConcepto;
import com.belnovio.cofac.Aux.payroll.formulas.PayrollFormulas;
import com.belnovio.cofac.Aux.payroll.formulas.PayrollEmployeeContext;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.config.PropertyStore;
import com.belnovio.cofac.dao2.ConfiguracionDao;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.NominaCatalogs;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EventoSalarioDto;
import com.belnovio.cofac.dto.empresa.nominas.IncidenciaNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.MetadatoCalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PrestamoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.RegistroNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoNominaDto;
import com.belnovio.cofac.dto.global.UmaDto;
import com.belnovio.cofac.payroll.PayrollResultCalculator;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.util.function.ClosureWrapper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Order;
import com.belnovio.common.querier.Orders;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Company and global data contexts are injected, and they supply every DAO and configuration store
 * used below.
 */
public class AguinaldoCalculator extends BaseQueryDao implements PayrollResultCalculator {

  @Autowired
  private GlobalDataContext globalData; 
  @Autowired
  private EmpresaDataContext empresaData;
  
  
  /**
   * A null ids means every employee, and a non-null ids limits the run to those employee numbers.
   * When grabar is false, nothing is written to the database, but the full result is still
   * computed and returned.
   */
  @Override
  public ResultadoCalculoNominaDto calculatePayrollResult(int anio, String periodicidad, LocalDate pago,
      List<Integer> ids, boolean abonarPrestamos, boolean grabar) {
    // Years before 2014 are rejected before any query runs.
    Assert.isTrue(anio >= 2014, "El año debe ser igual o mayor al 2014");
    // An empty list is refused, so callers must pass null rather than an empty list to mean all
    // employees.
    Assert.isTrue(ids == null || ids.size() > 0, "Debe especificar una lista de empleados cuando es no nula");
    // The payment date is checked here only for a saved run over all employees.
    if (ids == null && grabar)
      Assert.notNull(pago, "La fecha de pago es inválida");
    
    /*
     * Verificamos que el cálculo no exista
     */
    CalculoNominaDto calculoDto = empresaData.calculoNominaDao().findOne(CollectionUtils.toList(//
        FilterFactory.eq("e.periodicidad", periodicidad),
        FilterFactory.eq("e.periodo", 60),
        FilterFactory.eq("e.anio", anio)));
    
    // Saving requires one of three states. With no prior calculation, the run must cover all
    // employees. With a prior calculation and a full run, it must report zero employees. With a
    // prior calculation and a partial run, none of the listed employees may still have a CFDI
    // under it.
    if (grabar) {
      if (calculoDto != null) {
        /*
         * Si la lista de números es nula entonces todos los empleados serán incluidos
         */
        if (ids != null && ids.size() > 0) {
          /*
           * Si se calculará solamente algunos empleados, buscamos los CFDI que ya están timbrados
           */
          for (Integer id : ids) {
            // Counts cfdinomina rows of this calculation joined to the employee with this number,
            // and fails on the first employee whose count is not zero.
            Assert.isTrue(//
                queryInt(Query.select(getConnectionProvider().getDialect(), "cfdinomina as e")//
                    .setProjection(Projections.count("e.*"))//
                    .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")//
                    .add(Restrictions.eq("e.calculo_id", calculoDto.getId()))
                    .add(Restrictions.eq("empl.numero", id))) == 0, //
                "El CFDI del empleado '" + id + "' no ha sido cancelado");
          }
        } else
          Assert.isTrue(calculoDto.getEmpleados() == 0, "El cálculo ya existe, debe cancelarlo primero");
      } else
        Assert.isNull(ids, "El primer cálculo debe ser para todos los empleados");
    }
    
    // The IN filter matches each number once, so a list with a repeat fails here. For example, ids
    // [5, 5] has size 2 but a count of 1.
    if (ids != null) {
      /*
       * Buscamos cuantos empleados de alta tenemos con ese ID
       */
      int count = empresaData.empleadoNominaDao().count(CollectionUtils.toList(//
          FilterFactory.eq("e.periodicidad", periodicidad),
          FilterFactory.eq("e.status", "Alta"),
          FilterFactory.in("e.numero", ids)));
      Assert.isTrue(ids.size() == count, "No todos los empleados corresponden a la periodicidad indicada");
    }
    
    // The company configuration is read first, and the global configuration is only a fallback.
    PropertyStore _configuracionDao = empresaData.configuracionDao();
    ConfiguracionDao globalConfiguracionDao = globalData.globalConfiguracionDao();
    
    /*
     * Fórmula a utilizar
     */
    String formulaAguinaldo = StringUtils.trimToNull(_configuracionDao.getString("aguinaldo:"));
    // The global formula is used only when the company value is blank after trimming. The run also
    // stops if the global boolean key __706__ is true.
    if (formulaAguinaldo == null) {
      formulaAguinaldo = StringUtils.trimToNull(globalConfiguracionDao.getString("aguinaldo:"));
      Assert.notNull(formulaAguinaldo, "No se ha definido la fórmula de cálculo para empleados");
      Assert.isTrue(!globalConfiguracionDao.getBoolean("__706__"), "Tiene pendiente de actualizar la fórmula de aguinaldo, actualícela en Global -> Periodos y Fórmulas de Nómina");
    }
    
    /*
     * Año y serie
     */
    BigDecimal al = NumericUtils.newBg(anio);
    
    // A non-empty company series takes precedence over the global series.
    String serieEmpresa = _configuracionDao.getString("__290__");
    String serieGlobal = globalConfiguracionDao.getString("__040__");
    String serie = serieEmpresa.length() > 0 ? serieEmpresa : serieGlobal;
    
    // Comma-separated SAT keys of the perceptions and deductions that make up the ISN base.
    List<String> isnPercepciones = CollectionUtils.stringCommaToStringList(globalConfiguracionDao.getString("__046__"));
    List<String> isnDeducciones = CollectionUtils.stringCommaToStringList(globalConfiguracionDao.getString("__045__"));
    
    // The year range is taken from anio, so a payment dated in another year does not shift the
    // range. An anio of 2024 gives 2024-01-01 to 2024-12-31 and 366 days.
    LocalDate primerDia = LocalDate.of(anio, Month.JANUARY, 1);
    // Used later as $DiasAnio.
    int diasAnio = primerDia.lengthOfYear();
    LocalDate ultimoDia = primerDia.plusYears(1).minusDays(1); //31 diciembre del año en curso
    
    // Active salaried employees of this frequency who were hired on or before the payment date,
    // optionally narrowed to ids, and sorted by employee number.
    List<Filter> filtros = CollectionUtils.toList(//
        FilterFactory.eq("e.periodicidad", periodicidad), 
        FilterFactory.eq("e.status", "Alta"),
        FilterFactory.lte("e.fechaingreso", pago),
        FilterFactory.eq("e.regimenfiscal", PerceptionTypeCatalog2.salaries.getName())); 
    if (ids != null)
      filtros.add(FilterFactory.in("e.numero", ids));
    List<EmpleadoNominaDto> empleadoDtoList = empresaData.empleadoNominaDao()//
      	.findPage(filtros, CollectionUtils.toList(//
    			Order.asc("e.numero")), -1, -1);
    // The run stops if no employee matches.
    Assert.isTrue(empleadoDtoList.size() > 0, "No existen empleados con estatus en 'Alta' para la periodicidad indicada");

    /*
     * Preparamos algunas tareas y estructuras
     */
    
    List<Integer> yaIncluidos = new ArrayList<>();
    // Each employee number may appear only once, and the first repeat found aborts the whole
    // calculation.
    for (EmpleadoNominaDto empl : empleadoDtoList) {
      if (yaIncluidos.contains(empl.getNumero()))
        Assert.isTrue(false, "El número de empleado '" + empl.getNumero() + "' está repetido");
      yaIncluidos.add(empl.getNumero());
    }
    
    /*
     * IsrRetenciones
     */
    Map<?, ?> isrRetenciones = NominaCatalogs//
    		.groupIsrByPeriodicidad(globalData.globalIsrRetencionesDao()//
    				.findAll(CollectionUtils.toList(//
    						FilterFactory.eq("e.anio", anio)), //
    						CollectionUtils.toList(//
    								Order.asc("e.periodicidad"), 
    								Order.asc("e.limiteinferior")), -1, -1));
    
    /*
     * Salario Mínimo
     */
    Map<String, BigDecimal> salarioMinimoA = Collections.singletonMap(pago.format(LocalDateUtils.SimpleDateFormat),
        globalData.globalSalarioMinimoDao().getVigente("A", pago));
    Map<String, BigDecimal> salarioMinimoB = Collections.singletonMap(pago.format(LocalDateUtils.SimpleDateFormat),
        globalData.globalSalarioMinimoDao().getVigente("B", pago));
    Map<String, BigDecimal> salarioMinimoF = Collections.singletonMap(pago.format(LocalDateUtils.SimpleDateFormat),
        globalData.globalSalarioMinimoDao().getVigente("F", pago));
    // Zones A, B and F each map to a single-entry map. Its key is the payment date formatted with
    // LocalDateUtils.SimpleDateFormat, and its value is the wage in force on that date.
    Map<String, Map<String, BigDecimal>> salarioMinimo = new HashMap<>();
    salarioMinimo.put("A", salarioMinimoA);
    salarioMinimo.put("B", salarioMinimoB);
    salarioMinimo.put("F", salarioMinimoF);
    
    /*
     * UMA
     */
    UmaDto uma = globalData.globalUmaDao().getVigente(pago);
    
    /*
     * Conceptos
     */
    List<ConceptoNominaDto> conceptos = globalData.globalConceptoNominaDao().findPage(null, null, -1, -1);
    // Global concepts come first in the list, and company concepts are appended after them.
    conceptos.addAll(empresaData.conceptoNominaDao().findPage(null, null, -1, -1));
    
    // Groups concepts by type and then by key. The first concept seen for a type and key is kept,
    // so a global concept hides a company concept with the same type and key.
    Map<String, Map<String, ConceptoNominaDto>> conceptosMap = new HashMap<>();
    for (ConceptoNominaDto c : conceptos) {
      Map<String, ConceptoNominaDto> ct = conceptosMap.get(c.getTipo());
      if (ct == null)
        conceptosMap.put(c.getTipo(), ct = new HashMap<>());
      if (!ct.containsKey(c.getClave()))
        ct.put(c.getClave(), c);
    }
    
    /*
     * Eventos de Salario
     */
    List<Filter> filtrosEven = CollectionUtils.toList(//
        FilterFactory.lte("e.fecha", pago),
        FilterFactory.eq("empl.periodicidad", periodicidad),
        FilterFactory.eq("empl.status", "Alta"));
    if (ids != null)
      filtrosEven.add(FilterFactory.in("empl.numero", ids));
    // Salary events up to the payment date are grouped by employee id, keeping the latest by date.
    // On equal dates, Collectors.maxBy keeps the one met first in the query order.
    Map<Integer, Optional<EventoSalarioDto>> esl = empresaData.empleadoNominaDao()//
        .searchSalaryEvents(
            filtrosEven,//
        	CollectionUtils.toList(//
              Order.asc("empl.numero"),//
              Order.asc("e.fecha")), -1, -1)//
        .stream().collect(//
        		Collectors.groupingBy(//
        			evento -> evento.getEmpleadoId(),
        			Collectors.maxBy((ev1, ev2) -> ev1.getFecha().compareTo(ev2.getFecha()))));
    
    /*
     * Incidencias del año en curso
     */
    Map<Integer, Map<String, Map<String, List<IncidenciaNominaDto>>>> incidencias = new HashMap<>();
    {
      // Only incidences of this year, period 60 and frequency are loaded.
      List<Filter> fil = CollectionUtils.toList(//
          FilterFactory.eq("e.anio", anio),
          FilterFactory.eq("e.periodo", 60),
          FilterFactory.eq("empl.periodicidad", periodicidad));
      if (ids != null)
        fil.add(FilterFactory.in("empl.numero", ids));
      List<IncidenciaNominaDto> l = empresaData.incidenciaNominaDao().findPage(//
    	  fil, CollectionUtils.toList(//
              Order.asc("e.empleado_id")), -1, -1);
      // Builds a map from employee id to concept type to concept key to a list of incidences. Each
      // list keeps the query order by employee id.
      for (IncidenciaNominaDto i : l) {
        Map<String, Map<String, List<IncidenciaNominaDto>>> s0 = incidencias.get(i.getEmpleadoId());
        if (s0 == null)
          incidencias.put(i.getEmpleadoId(), s0 = new HashMap<>());
        Map<String, List<IncidenciaNominaDto>> s1 = s0.get(i.getConceptoTipo());
        if (s1 == null)
          s0.put(i.getConceptoTipo(), s1 = new HashMap<>());
        List<IncidenciaNominaDto> s2 = s1.get(i.getConcepto());
        if (s2 == null)
          s1.put(i.getConcepto(), s2 = new ArrayList<>());
        s2.add(i);
      }
    }
    
    
    /*
     * Asistencia de los empleados
     */
    Map<Integer, Map<String, BigDecimal>> asistenciaXEmpleado = new HashMap<>();
    {
      // Attendance is counted per employee and type from January 1 of anio, and never
      // before the hire date. There is no upper date bound.
      Query query = Query.select(getConnectionProvider().getDialect(), "asistencia as e")//
          .setProjection(Projections.createList()//
              .add(Projections.property("e.empleado_id", "empleadoId"))
              .add(Projections.property("e.tipo"))
              .add(Projections.count("e.*", "cantidad")))//
          .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")//
          //
          .add(Restrictions.ge("e.fecha", primerDia))
          .add(Restrictions.geProp("e.fecha", "empl.fechaingreso"))
          .add(Restrictions.eq("empl.status", "Alta"))
          //
          .addGroupBy("e.empleado_id")//
          .addGroupBy("e.tipo");
      // Attendance rows are restricted to the requested employee numbers when a subset was given.
      if (ids != null && ids.size() > 0)
        query.add(Restrictions.in("empl.numero", ids));
      // Each row holds the employee id, the attendance type and the row count for that pair.
      List<Object[]> l = queryList(query, new EmpleadoTipoCantidadRowMapper(this));
      for (Object[] oo : l) {
        Integer empleadoId = (Integer) oo[0];
        String tipo = (String) oo[1];
        Integer cantidad = (Integer) oo[2];
        Map<String, BigDecimal> s0 = asistenciaXEmpleado.get(empleadoId);
        if (s0 == null)
          asistenciaXEmpleado.put(empleadoId, s0 = new HashMap<>());
        // GROUP BY on employee and type yields one row per pair, so the put never overwrites an
        // earlier count.
        s0.put(tipo, NumericUtils.newBg(cantidad));
      }
    }
    
    /*
     * La lista de préstamos está vacía por defecto
     */
    Map<Integer, List<PrestamoNominaDto>> prestamos2 = Collections.emptyMap();
    
    /*
     * Checamos si tenemos que buscar los préstamos de cada empleado para el periodo
     */
    if (abonarPrestamos) { 
      // Loans of type Empresa with a positive balance that are not paused and that started between
      // the employee's hire date and the payment date. They are sorted by employee and then by
      // start date.
      List<PrestamoNominaDto> l = empresaData.prestamoNominaDao()//
          .getList(Filters.on()//
              .gteOp("fechaInicio", "empleadoFechaIngreso")//
              .lte("fechaInicio", pago)//
              .eq("tipo", "Empresa")//
              .gt("saldo", NumericUtils.ZERO)//
              .eq("pausado", false)//
              .eq("empl.periodicidad", periodicidad)
              .eq("empl.status", "Alta")
              //
              .get(),
              Orders.on().asc("empleadoId").asc("fechaInicio").get());
      
      // Each employee's list keeps the start-date order. Without abonarPrestamos, formulas see the
      // empty map.
      prestamos2 = l.stream().collect(//
    		  Collectors.groupingBy(prestamo -> prestamo.getEmpleadoId()));
    }
    
    /*
     * Datos disponibles para las fórmulas
     */
    Map<String, Object> datos = new HashMap<>();
    // These keys are read by PayrollEmployeeContext. Subsidy and holiday data are left null for this
    // calculation type.
    datos.put("__IsrRetenciones__", isrRetenciones);
    // The null entries are still put, so the context finds each key present with a null value.
    datos.put("__SubsidioEmpleo__", null);
    datos.put("__SubsidioEmpleo2024__", null);
    datos.put("__SalarioMinimo__", salarioMinimo);
    datos.put("__UMA__", uma);
    datos.put("__DiaFestivo__", null);
    datos.put("__Concepto__", conceptosMap);
    datos.put("__EventosSalario__", esl);
    datos.put("__Incidencias__", incidencias);
    datos.put("__Asistencia__", asistenciaXEmpleado);
    datos.put("__Prestamos__", prestamos2);
    
    // One list is shared by every employee. It holds the receipts added here and whatever the
    // formula adds through the context.
    List<Accion> entries = new ArrayList<>();
    
    // The context reads datos and appends to entries, so both must be filled or created before any
    // formula runs.
    PayrollEmployeeContext empleadoCtx = new PayrollEmployeeContext(//
        getConnectionProvider(),
        datos, entries);
    
    // Each closure forwards to the single context, which acts on whichever employee was last set
    // with setEmployee.
    Binding binding = PayrollFormulas.createBinding(LocalDateTime.now());
    binding.setVariable("tarifaIsr", new ClosureWrapper(//
        empleadoCtx::getIsrTariff));
    binding.setVariable("salarioMinimo", new ClosureWrapper(//
        empleadoCtx::getMinimumWage));
    binding.setVariable("uma", new ClosureWrapper(//
        empleadoCtx::getUma));
    binding.setVariable("empleado", new ClosureWrapper(//
        empleadoCtx::getEmployee));
    binding.setVariable("sd", new ClosureWrapper(//
        empleadoCtx::getDailySalary));
    binding.setVariable("incidencias", new ClosureWrapper(//
        empleadoCtx::getIncidenceTotal));
    binding.setVariable("asistenciaPor", new ClosureWrapper(//
        empleadoCtx::getAttendance));
    binding.setVariable("prestamos", new ClosureWrapper(//
        empleadoCtx::getLoans));
    binding.setVariable("agregarPercepcion", new ClosureWrapper(//
        empleadoCtx::addPerception));
    binding.setVariable("agregarDeduccion", new ClosureWrapper(//
        empleadoCtx::addDeduction));
    binding.setVariable("agregarMetadato", new ClosureWrapper(//
        empleadoCtx::addMetadata));
    binding.setVariable("crearAbono", new ClosureWrapper(//
        empleadoCtx::createLoanPayment));
    binding.setVariable("setCfdi", new ClosureWrapper(//
        empleadoCtx::setCfdiProperty));
    
    // These variables are the same for every employee. For an anio of 2024, $FechaInicialCalculo
    // is 2024-01-01, $FechaFinalCalculo is 2024-12-31 and $DiasAnio is 366.
    binding.setVariable("$Anio", al);
    binding.setVariable("$Periodo", NumericUtils.newBg(60));
    binding.setVariable("$FechaInicialCalculo", primerDia);
    binding.setVariable("$FechaFinalCalculo", ultimoDia);
    binding.setVariable("$FechaPago", pago);
    binding.setVariable("$DiasAnio", NumericUtils.newBg(diasAnio));
    // $365 is a fixed divisor, while $DiasAnio follows anio and is 366 in leap years.
    binding.setVariable("$365", NumericUtils.newBg(365));

    // One shell and binding serve every employee. Variables the script assigns without a
    // declaration land in the binding and remain visible when the next employee is evaluated.
    GroovyShell shell = new GroovyShell(binding);
    
    /*
     * Ahora vamos a procesar a todos los empleados
     */
    BigDecimal total = NumericUtils.ZERO;

    for (EmpleadoNominaDto empl : empleadoDtoList) {
      ReciboNomina nomina;
      
        /*
         * Por cada empleado, iniciamos su recibo de nómina y lo añadimos a las entradas
         */
        nomina = new ReciboNomina(empl);
        // The placeholder serie "<Usar Predeterminado>" is replaced by the company or global
        // series chosen above, and any other value is kept.
        nomina.setSerie("<Usar Predeterminado>".equals(empl.getCfdiSerie()) ? serie: empl.getCfdiSerie());
        nomina.setFechaPago(pago);
        // Payment form is set to the catalog's to-be-defined entry, and payment method is set to
        // single payment.
        nomina.setFormaPago(DescriptionCatalog.toKey(PaymentFormCatalog.toBeDefined));
        nomina.setCondicionesPago("");
        nomina.setMetodoPago(DescriptionCatalog.toKey(PaymentCatalog.SINGLE_PAYMENT));
        nomina.setCuentaPago("");
        
        // The receipt is added before the formula runs, so it comes before that employee's concept
        // entries in the list.
        entries.add(nomina);
        
        // This call must come before evaluate, because the closures add perceptions and deductions
        // to this employee and this receipt.
        empleadoCtx.setEmployee(empl, nomina);

        // entrada and salida mark the range of entries the formula added for this employee alone.
        int entrada = entries.size();
        // The formula's last value must be a BigDecimal, or the cast fails. It becomes the receipt
        // amount and is added to the run total.
        BigDecimal resultado = (BigDecimal) shell.evaluate(formulaAguinaldo);
        total = NumericUtils.bgAdd(total, resultado);
        nomina.setImporte(resultado);
        int salida = entries.size();
        
        // ISN is computed only when the employee has a rate above zero and at least one perception
        // key is configured.
        if (NumericUtils.gtZero(empl.getTasaIsn()) && isnPercepciones.size() > 0) {
          /*
           * La base de ISN es la cantidad exenta mas la cantidad gravada de las percepciones configuradas,
           * menos la de las deducciones configuradas
           */
          BigDecimal bisn = NumericUtils.ZERO;
          // Only entries from this employee's formula run are read, so receipts and metadata of
          // other employees are skipped.
          for (int i = entrada; i < salida; i++) {
	          if (entries.get(i) instanceof RegistroConcepto) {
	            RegistroConcepto conc = (RegistroConcepto) entries.get(i);
	            /*
	             * Ignoramos los conceptos virtuales
	             */
	            if (!conc.getConcepto().isVirtual() && //
	                "Percepcion".equals(conc.getConcepto().getTipo())) {
	              // For example, a listed perception of 1000 taxed and 200 exempt, plus a listed
	              // deduction of 100 taxed, gives a base of 1000 + 200 - 100 = 1100.
	              if (isnPercepciones.contains(conc.getConcepto().getSatClave()))
	                bisn = NumericUtils.bgAdd(bisn, conc.getImporteGravado(), conc.getImporteExento());
	            } else if (!conc.getConcepto().isVirtual() && //
	                "Deduccion".equals(conc.getConcepto().getTipo())) {
	              if (isnDeducciones.contains(conc.getConcepto().getSatClave()))
	                bisn = NumericUtils.bgDel(bisn, conc.getImporteGravado(), conc.getImporteExento());
	            }
	          }
          }
          
          // The amount is rounded to two decimals and stored as "ISN" metadata in string form.
          BigDecimal isn = CfdiReportUtils.round2(//
            NumericUtils.bgAmountOfPercent(bisn, empl.getTasaIsn()));
          // The metadata is added after salida, so it never enters this or any other employee's
          // ISN base.
          entries.add(new MetadatoCalculo(empl, "ISN", isn.toString()));
        }
    }
    
    // A new calculation starts its timbrado value at zero. The DTO keeps the payment date as its
    // start and end, while the inserted row stores the year's first and last day.
    if (calculoDto == null) {
      calculoDto = new CalculoNominaDto();
      calculoDto.setCreacion(LocalDateTime.now());
      calculoDto.setCreador(getSchemaName());
      calculoDto.setTipo("Aguinaldo");
      calculoDto.setAnio(anio);
      calculoDto.setPeriodo(60);
      calculoDto.setPeriodicidad(periodicidad);
      calculoDto.setInicio(pago);
      calculoDto.setTermino(pago);
      calculoDto.setPago(pago);
      calculoDto.setTotal(total);
      calculoDto.setEmpleados(empleadoDtoList.size());
      calculoDto.setTimbrado(NumericUtils.ZERO);
      if (grabar) {
        // An id is taken from cofac_sequence only when saving. Otherwise the DTO, and every record
        // built from it, carries whatever id it has unset.
        calculoDto.setId(
                queryInt(Query.fromSequence(getConnectionProvider().getDialect(), "cofac_sequence")));
        // Both adjustment flags are stored as false for this calculation type.
        executeUpdate2(//
          Query.insert(getConnectionProvider().getDialect(), "calculonomina")//
              .addValue("id", calculoDto.getId())
              .addValue("creacion", calculoDto.getCreacion())
              .addValue("creador", calculoDto.getCreador())
              .addValue("tipo", calculoDto.getTipo())
              .addValue("anio", calculoDto.getAnio())
              .addValue("periodo", calculoDto.getPeriodo())
              .addValue("periodicidad", calculoDto.getPeriodicidad())
              .addValue("inicio", primerDia)
              .addValue("termino", ultimoDia)
              .addValue("pago", calculoDto.getPago())
              .addValue("total", calculoDto.getTotal())
              .addValue("ajustesubsidio", false)
              .addValue("ajusteisr", false));
      }
    } else {
      // A repeat run adds onto the existing calculation instead of replacing it.
      Query query = Query.update(getConnectionProvider().getDialect(), "calculonomina");
      
      /*
       * Si la fecha del siguiente pago es diferente a la actual, entonces ponemos la nueva fecha
       */
      if (Helper.isDiff(calculoDto.getPago(), pago)) {
        // The payment date is changed only when it differs, so an equal date leaves that column
        // out of the update.
        calculoDto.setPago(pago);
        query.addValue("pago", calculoDto.getPago());
      }
      
      // The total accumulates. For example, an existing 50000 plus 7000 from this run becomes
      // 57000.
      calculoDto.setTotal(NumericUtils.bgAdd(calculoDto.getTotal(), total));
      query.addValue("total", calculoDto.getTotal());
      // Without grabar, the DTO still shows the new date and total, but nothing is written.
      if (grabar) {
        query.add(Restrictions.eq("id", calculoDto.getId()));
        executeUpdate2(query);
      }
    }
    
    /*
     * Guardamos todas las entradas hacia la base de datos
     */
    
    if (grabar) {
      // Entries are replayed in list order: each receipt, then its concept entries, then its ISN
      // metadata. All are tied to calculoDto, whose id was set above.
      ContextoNomina on = new ContextoNomina(getJdbcTemplate(), 
      		empresaData.calculoNominaDao(), calculoDto);
      for (Accion sig2 : entries) {
        sig2.accept(on);
      }
    }
    
    List versiones = new ArrayList<>();
    List<RegistroNominaDto> registros = new ArrayList<>();
    List<MetadatoCalculoNominaDto> mets = new ArrayList<>();

    // The result is built from the same entries whether or not they were saved.
    for (Accion sig3 : entries) {
      if (sig3 instanceof RegistroConcepto) {
        RegistroConcepto conc = (RegistroConcepto) sig3;
        
        // Ignoramos los conceptos de importe cero y no forzados
        if (!(NumericUtils.eqZero(conc.getImporteExento()) && //
            NumericUtils.eqZero(conc.getImporteGravado()) && //
            !conc.isForzado())) {
          
          RegistroNominaDto rn = new RegistroNominaDto();
          rn.setCalculoId(calculoDto.getId());
          rn.setEmpleadoId(conc.getEmpleado().getId());
          rn.setEmpleadoNumero(conc.getEmpleado().getNumero());
          rn.setPersonaId(conc.getEmpleado().getPersonaId());
          rn.setPersonaNombre(conc.getEmpleado().getPersonaNombre());
          rn.setConcepto(conc.getConcepto().getClave());
          rn.setConceptoTipo(conc.getConcepto().getTipo());
          rn.setConceptoDescripcion(conc.getConcepto().getDescripcion());
          rn.setConceptoVirtual(conc.getConcepto().isVirtual());
          rn.setConceptoSatClave(conc.getConcepto().getSatClave());
            rn.setImporteExento(conc.getImporteExento());
          rn.setImporteGravado(conc.getImporteGravado());
          registros.add(rn);
        }
      } else if (sig3 instanceof ReciboNomina) {
        ReciboNomina on2 = (ReciboNomina) sig3;
        // Only receipts whose getNomina() returns non-null are included.
        if (on2.getNomina() != null)
          versiones.add(on2.getNomina());
      } else if (sig3 instanceof MetadatoCalculo) {
        // Each metadata entry, including the ISN values, is copied with the employee id and
        // number.
        MetadatoCalculo met = (MetadatoCalculo) sig3;
        MetadatoCalculoNominaDto mc = new MetadatoCalculoNominaDto();
        mc.setEmpleadoId(met.getEmpleado().getId());
        mc.setEmpleadoNumero(met.getEmpleado().getNumero());
        mc.setMetadato(met.getMetadato());
        mc.setValor(met.getValor());
        mets.add(mc);
      }
    }
    
    // The result bundles the calculation DTO, the receipts, the concept records and the metadata.
    ResultadoCalculoNominaDto rn = new ResultadoCalculoNominaDto();
    rn.setCalculoDto(calculoDto);
    rn.setCfdis(versiones);
    rn.setRegistros(registros);
    rn.setMetadatos(mets);
    
    return rn;
  }

}
