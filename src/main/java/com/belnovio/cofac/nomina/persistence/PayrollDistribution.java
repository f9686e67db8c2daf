/*
 * Turns the delivery movements recorded on one pay date into a payroll calculation with one
 * receipt per employee. Each public method loads the movements, rejects employees already present
 * in an existing calculation for that date, resolves the receipt series and concepts, and then,
 * per movement, appends a receipt, percepción records, loan repayments drawn from the delivered
 * amount and closing records to one ordered list of Accion entries. The two public methods differ
 * only in the movement control value, the concept keys and the period number. Both hand the list
 * to persistPayroll, which optionally writes the calculation header and applies each entry in
 * order, then turns the entries into the returned DTO lists. The header's total and employee count
 * are accumulated in the loop before persistPayroll reads them.
 */
package com.belnovio.cofac.nomina.persistence;

import static com.belnovio.common.util.NumericUtils.ONE;
import static com.belnovio.common.util.NumericUtils.ZERO;
import static com.belnovio.common.util.NumericUtils.bgAdd;
import static com.belnovio.common.util.NumericUtils.bgDel;
import static com.belnovio.common.util.NumericUtils.gt;
import static com.belnovio.common.util.NumericUtils.gtZero;
import static com.belnovio.common.util.NumericUtils.newBg;
import static com.belnovio.aux.catalog.DescriptionCatalog.toKey;
import static com.belnovio.aux.catalog.PaymentCatalog.SINGLE_PAYMENT;

import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog;
import com.belnovio.cofac.concepto.ConceptoNominaService;
import com.belnovio.cofac.config.PropertyStore;
import com.belnovio.cofac.payroll.PayrollResultService;
import com.belnovio.cofac.dao2.ConfiguracionDao;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.Aux.payroll.formulas.EntryConsumer;
import com.belnovio.cofac.nomina.calculo.Accion;
import com.belnovio.cofac.nomina.calculo.ContextoNomina;
import com.belnovio.cofac.nomina.calculo.MetadatoCalculo;
import com.belnovio.cofac.nomina.calculo.PrestamoNomina;
import com.belnovio.cofac.nomina.calculo.ReciboNomina;
import com.belnovio.cofac.nomina.calculo.RegistroConcepto;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.MetadatoCalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.MovimientoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PrestamoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.RegistroNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoNominaDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.NominaCatalogs;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Orders;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Query helpers inherited from BaseQueryDao (queryIntegers, queryInt, executeUpdate2,
 * getConnectionProvider, getJdbcTemplate, getSchemaName) do the direct SQL work, while the two
 * injected contexts supply the DAOs for movements, employees, loans, calculations, configuration
 * and concepts.
 */
public class PayrollDistribution extends BaseQueryDao implements PayrollResultService {

  /**
   * Company-level DAOs: movements, existing calculations, employees, loans, company configuration
   * and company concepts.
   */
  @Autowired
  private EmpresaDataContext empresaDataContext;
  /**
   * Global configuration and global concepts, passed alongside the company ones when resolving the
   * series and each concept.
   */
  @Autowired
  private GlobalDataContext globalDataContext;

  /**
   * Builds the calculation for "Fondo" deliveries on fechaPago; empleados optionally narrows by
   * employee number, the three validar flags choose which loan types are repaid from the delivery,
   * and guardar decides whether anything is written. Fails through Spring's Assert
   * (IllegalArgumentException) when fechaPago is null, no matching movement exists, or an employee
   * already appears in this date's calculation.
   */
  @Override
  public ResultadoCalculoNominaDto calculatePayrollForDate(LocalDate fechaPago, List<Integer> empleados, boolean validarEmpresa,
      boolean validarFondo, boolean validarCaja, boolean guardar) {
    // Movimientos:
    Assert.notNull(fechaPago, "La fecha de pago es inválida");
    // Only delivery ("Entrega") movements of the "Fondo" control dated exactly fechaPago are
    // distributed.
    Filters filtrosMovimientos = Filters.on().eq("control", "Fondo").eq("tipo", "Entrega").eq("fecha", fechaPago);
    // A null or empty list means all employees; the filter compares against the employee number,
    // not the employee id used further down.
    if (empleados != null && empleados.size() > 0) {
      filtrosMovimientos.in("empleadoNumero", empleados);
    }
    // Ascending employee number fixes the order of receipts and of every entry built in the loop.
    List<MovimientoNominaDto> movimientos = empresaDataContext.movimientoNominaDao().getList(filtrosMovimientos.get(),
        Orders.on().asc("empleadoNumero").get());
    Assert.notEmpty(movimientos, "No existen entregas realizadas en la fecha de pago proporcionada");
    // Empleados:
    CalculoNominaDto calculo = empresaDataContext.calculoNominaDao().findOne(Filters.on().eq("e.tipo", "Fondo").eq("e.pago", fechaPago).get());
    // An existing "Fondo" calculation for this pay date is reused, so a later run on the same date
    // adds employees to it instead of creating a second header.
    if (calculo != null) {
      // Employee ids that already have a receipt row in cfdinomina for that calculation; any
      // overlap with the current movements aborts the whole run before anything is built, so a
      // partial repeat is rejected rather than skipped.
      List<Integer> xpids = queryIntegers(Query.select(getConnectionProvider().getConnection(), "cfdinomina as e").setProjection(Projections.property("e.empleado_id"))
          .add(Restrictions.eq("e.calculo_id", calculo.getId())));
      for (MovimientoNominaDto m : movimientos) {
        Assert.isTrue(!xpids.contains(m.getEmpleadoId()), "El reparto ya fue realizado para el empleado: " + m.getPersonaNombre());
      }
    }
    // These ids feed both the employee lookup and the loan filter; an employee with several
    // movements appears several times.
    List<Integer> empleadosid = movimientos.stream().map(m -> m.getEmpleadoId()).collect(Collectors.toList());
    // Employee records keyed by id, read back in the loop by each movement's employee id.
    Map<Integer, EmpleadoNominaDto> lempleados = empresaDataContext.empleadoNominaDao().findPage(Filters.on().in("e.id", empleadosid).get(), null, -1, -1).stream()
        .collect(Collectors.toMap(e -> e.getId(), Function.identity()));
    // Datos generales de calculo:
    String schema = getSchemaName();
    PropertyStore configuracionE = empresaDataContext.configuracionDao();
    ConfiguracionDao configuracionG = globalDataContext.globalConfiguracionDao();
    String serieE = configuracionE.getString("__290__");
    String serieG = configuracionG.getString("__040__");
    // The company series wins when it is non-empty; otherwise the global one is used. Employees
    // whose own series is the placeholder text receive this value in the loop.
    String serie = serieE.length() > 0 ? serieE : serieG;
    // Conceptos:
    ConceptoNominaService cne = empresaDataContext.conceptoNominaDao();
    ConceptoNominaService cng = globalDataContext.globalConceptoNominaDao();
    // Percepción concepts 119, 120 and 121 carry, in the loop, the absolute montoUno, the absolute
    // montoDos and the movement interest respectively.
    ConceptoNominaDto cExentoGlobal = NominaCatalogs.findConceptoByClave("Percepcion", "119", cne, cng);
    ConceptoNominaDto cGravadoGlobal = NominaCatalogs.findConceptoByClave("Percepcion", "120", cne, cng);
    ConceptoNominaDto cInteresGlobal = NominaCatalogs.findConceptoByClave("Percepcion", "121", cne, cng);
    ConceptoNominaDto cRequiereSubsidio = NominaCatalogs.findConceptoByClave("Percepcion", "147", cne, cng);
    // Deduction concepts for loan repayments: 212 for "Fondo" loans, 213 for "Caja" loans and 205
    // for any other type.
    ConceptoNominaDto cAbonoFondo = NominaCatalogs.findConceptoByClave("Deduccion", "205", cne, cng);
    ConceptoNominaDto cAbonoFFondo = NominaCatalogs.findConceptoByClave("Deduccion", "212", cne, cng);
    ConceptoNominaDto cAbonoFCaja = NominaCatalogs.findConceptoByClave("Deduccion", "213", cne, cng);
    ConceptoNominaDto cOperacion = NominaCatalogs.findConceptoByClave("Percepcion", PerceptionTypeCatalog.operationAnnualBonus.getName(), cne, cng);
    // These three close each receipt: 150 records the gross amount including the fixed cent, 250
    // the part applied to loans and 251 the amount left to pay.
    ConceptoNominaDto cInformativo = NominaCatalogs.findConceptoByClave("Percepcion", "150", cne, cng);
    ConceptoNominaDto cInformativoP = NominaCatalogs.findConceptoByClave("Deduccion", "250", cne, cng);
    ConceptoNominaDto cPercDPagar = NominaCatalogs.findConceptoByClave("Deduccion", "251", cne, cng);
    // Prestamos:
    Map<Integer, List<PrestamoNominaDto>> xpdas = Collections.emptyMap();
    // Loans are loaded only when at least one type is requested; otherwise the empty map gives
    // every employee no loans and the whole delivery plus the fixed cent is payable.
    if (validarEmpresa || validarFondo || validarCaja) {
      List<String> ca = new ArrayList<>();
      CfdiReportUtils.addIfNotNullAndFlag(ca, validarEmpresa, "Empresa");
      CfdiReportUtils.addIfNotNullAndFlag(ca, validarFondo, "Fondo");
      CfdiReportUtils.addIfNotNullAndFlag(ca, validarCaja, "Caja");
      // Only unpaused loans with a positive saldo, starting on or after the employee's hire date,
      // for the employees in this run; the fechaInicio-then-folio order survives groupingBy, so
      // each employee's earliest loan is repaid first.
      xpdas = empresaDataContext.prestamoNominaDao().getList(
          Filters.on().in("tipo", ca).gteOp("fechaInicio", "empleadoFechaIngreso").in("empleadoId", empleadosid).eq("pausado", Boolean.FALSE).gt("saldo", ZERO)
              .get(),
          Orders.on().asc("fechaInicio").asc("folio").get()).stream().collect(Collectors.groupingBy(PrestamoNominaDto::getEmpleadoId));
    }
    // Si no existe creo uno nuevo:
    if (calculo == null) {
      // A new header starts with zero total and zero employees so the loop accumulates into it
      // exactly as into a reused one; inicio, termino and pago all equal the pay date.
      calculo = new CalculoNominaDto();
      calculo.setCreacion(LocalDateTime.now());
      calculo.setCreador(schema);
      calculo.setTipo("Fondo");
      calculo.setAnio(fechaPago.getYear());
      // Period 100 marks "Fondo" calculations; the "Caja" method uses 110.
      calculo.setPeriodo(100);
      calculo.setPeriodicidad("Todas");
      calculo.setInicio(fechaPago);
      calculo.setTermino(fechaPago);
      calculo.setPago(fechaPago);
      calculo.setTotal(ZERO);
      calculo.setEmpleados(0);
      calculo.setTimbrado(ZERO);
    }
    List<Accion> entradas = new ArrayList<>();
    // Fixed amount of 0.01 added to every receipt as concept 147 and included in both the gross
    // and the payable totals.
    BigDecimal diezcFijo = newBg(.01);
    for (MovimientoNominaDto m : movimientos) {
      // Valores:
      EmpleadoNominaDto empleado = lempleados.get(m.getEmpleadoId());
      // Both amounts are taken as absolute values, so a movement stored with negative amounts
      // still yields positive percepciones.
      BigDecimal ie = m.getMontoUno().abs(), ig = m.getMontoDos().abs();
      // Recibo:
      ReciboNomina recibo = new ReciboNomina(empleado);
      // The literal "<Usar Predeterminado>" on the employee selects the resolved default series;
      // any other value, empty included, is used unchanged.
      recibo.setSerie("<Usar Predeterminado>".equals(empleado.getCfdiSerie()) ? serie : empleado.getCfdiSerie());
      recibo.setFechaPago(fechaPago);
      recibo.setFormaPago(toKey(PaymentFormCatalog.toBeDefined));
      recibo.setCondicionesPago("");
      recibo.setMetodoPago(toKey(SINGLE_PAYMENT));
      recibo.setCuentaPago("");
      recibo.setDiasPagados(ONE);
      recibo.setAntiguedad(ONE);
      // The receipt is appended first so it precedes all of this employee's entries when
      // persistPayroll applies them in order.
      entradas.add(recibo);
      entradas.add(new RegistroConcepto(empleado, cExentoGlobal, ie, ZERO, false));
      entradas.add(new RegistroConcepto(empleado, cGravadoGlobal, ig, ZERO, false));
      entradas.add(new RegistroConcepto(empleado, cInteresGlobal, m.getInteres(), ZERO, false));
      // The only forced record: with both amounts zero it would otherwise be dropped from the
      // returned registros.
      entradas.add(new RegistroConcepto(empleado, cOperacion, ZERO, ZERO, true));
      // Metadata SubEmpl is recorded as the string form of ZERO for every employee.
      entradas.add(new MetadatoCalculo(empleado, "SubEmpl", ZERO.toString()));
      // Prestamos:
      BigDecimal xd = bgAdd(ie, ig, m.getInteres());
      BigDecimal xrem = xd;
      List<PrestamoNominaDto> prestamos = xpdas.getOrDefault(m.getEmpleadoId(), Collections.emptyList());
      // Stops at the end of the employee's loans or as soon as xrem reaches zero, so later loans
      // get no entries once the delivery is used up.
      for (int x = 0; x < prestamos.size() && gtZero(xrem); x++) {
        PrestamoNominaDto xpda = prestamos.get(x);
        // Outstanding capital and interest, computed from the loan's amounts minus what was
        // already paid, not from its saldo.
        BigDecimal sc = bgDel(xpda.getMonto(), xpda.getPagadoCapital()),
            si = bgDel(xpda.getInteres(), xpda.getPagadoInteres());
        BigDecimal rc = ZERO, ri = ZERO;
        // Interest is settled before capital: with xrem 1000, si 50 and sc 2000, ri = 50 leaves
        // 950, then rc = 950 leaves xrem 0 and the loop ends.
        if (gtZero(si)) { // interes
          if (gt(si, xrem)) {
            ri = xrem;
            xrem = ZERO;
          } else {
            ri = si;
            xrem = bgDel(xrem, ri);
          }
        }
        // Capital takes what the interest step left; when sc is not greater than xrem the capital
        // is paid in full and the rest carries to the next loan.
        if (gtZero(sc)) { // capital
          if (gt(sc, xrem)) {
            rc = xrem;
            xrem = ZERO;
          } else {
            rc = sc;
            xrem = bgDel(xrem, rc);
          }
        }
        // Concepto:
        ConceptoNominaDto con = cAbonoFondo;
        // Loan type picks the deduction concept; a type other than "Fondo" or "Caja" keeps concept
        // 205.
        if ("Fondo".equals(xpda.getTipo())) {
          con = cAbonoFFondo;
        } else {
          if ("Caja".equals(xpda.getTipo())) {
            con = cAbonoFCaja;
          }
        }
        // A PrestamoNomina entry carries the capital and interest applied to this loan and a
        // matching deduction record carries their sum; a loan with nothing outstanding still adds
        // both, with zero amounts.
        entradas.add(new PrestamoNomina(empleado, xpda, rc, ri));
        entradas.add(new RegistroConcepto(empleado, con, bgAdd(rc, ri), ZERO, false));
      }
      // Amount applied to loans; xmddp then equals xrem, the unapplied part. Continuing the
      // example with 600 applied, xdesc is 600 and xmddp 400.
      BigDecimal xdesc = bgDel(xd, xrem);
      BigDecimal xmddp = bgDel(xd, xdesc);
      // The fixed cent is added after the loan step, so it never goes towards repaying loans.
      entradas.add(new RegistroConcepto(empleado, cRequiereSubsidio, diezcFijo, ZERO, false));
      // Gross and payable both grow by the cent, to 1000.01 and 400.01 in the example, while xdesc
      // stays 600.
      xd = bgAdd(xd, diezcFijo);
      xmddp = bgAdd(xmddp, diezcFijo);
      // These closing records put their amount in the second position, unlike the percepción
      // records above.
      entradas.add(new RegistroConcepto(empleado, cInformativo, ZERO, xd, false));
      entradas.add(new RegistroConcepto(empleado, cInformativoP, ZERO, xdesc, false));
      entradas.add(new RegistroConcepto(empleado, cPercDPagar, ZERO, xmddp, false));
      // Almacenando el monto total en el recibo:
      recibo.setImporte(xmddp);
      calculo.setTotal(bgAdd(calculo.getTotal(), xmddp));
      calculo.setEmpleados(calculo.getEmpleados() + 1);
    }
    // Persistir o devolver:
    return persistPayroll(calculo, entradas, guardar);
  }

  /**
   * Mirrors calculatePayrollForDate for "Caja" deliveries: same checks, loan step and closing
   * records, with a "Caja" header of period 110 and concepts 122 and 123 for the delivered
   * amounts. It writes data when guardar is true, exactly as the other method does.
   */
  @Override
  public ResultadoCalculoNominaDto previewPayrollForDate(LocalDate fechaPago, List<Integer> empleados, boolean validarEmpresa,
      boolean validarFondo, boolean validarCaja, boolean guardar) {
    // Calculo para caja
    // Movimientos:
    Assert.notNull(fechaPago, "La fecha de pago es inválida");
    // Only "Caja" delivery movements count here, so neither method reads the other's movements.
    Filters filtrosMovimientos = Filters.on().eq("control", "Caja").eq("tipo", "Entrega").eq("fecha", fechaPago);
    if (empleados != null && empleados.size() > 0) {
      filtrosMovimientos.in("empleadoNumero", empleados);
    }
    List<MovimientoNominaDto> movimientos = empresaDataContext.movimientoNominaDao().getList(filtrosMovimientos.get(),
        Orders.on().asc("empleadoNumero").get());
    Assert.notEmpty(movimientos, "No existen entregas realizadas en la fecha de pago proporcionada");
    // Empleados:
    CalculoNominaDto calculo = empresaDataContext.calculoNominaDao().findOne(Filters.on().eq("e.tipo", "Caja").eq("e.pago", fechaPago).get());
    // Validar que no se haya repartido ya con esta CFD:
    if (calculo != null) {
      // Same duplicate check as in the "Fondo" method, against this date's "Caja" calculation.
      List<Integer> xpids = queryIntegers(Query.select(getConnectionProvider().getConnection(), "cfdinomina as e").setProjection(Projections.property("e.empleado_id"))
          .add(Restrictions.eq("e.calculo_id", calculo.getId())));
      for (MovimientoNominaDto m : movimientos) {
        Assert.isTrue(!xpids.contains(m.getEmpleadoId()), "El reparto ya fue realizado para el empleado: " + m.getPersonaNombre());
      }
    }
    // Empleados
    List<Integer> empleadosid = movimientos.stream().map(m -> m.getEmpleadoId()).collect(Collectors.toList());
    Map<Integer, EmpleadoNominaDto> lempleados = empresaDataContext.empleadoNominaDao().findPage(Filters.on().in("e.id", empleadosid).get(), null, -1, -1).stream()
        .collect(Collectors.toMap(e -> e.getId(), Function.identity()));
    // Datos generales de calculo:
    String schema = getSchemaName();
    PropertyStore configuracionE = empresaDataContext.configuracionDao();
    ConfiguracionDao configuracionG = globalDataContext.globalConfiguracionDao();
    String serieE = configuracionE.getString("__290__");
    String serieG = configuracionG.getString("__040__");
    String serie = serieE.length() > 0 ? serieE : serieG;
    // Conceptos:
    ConceptoNominaService cne = empresaDataContext.conceptoNominaDao();
    ConceptoNominaService cng = globalDataContext.globalConceptoNominaDao();
    // Concept 122 takes the capital and 123 the interest; there is no third concept for interest
    // as in the "Fondo" method.
    ConceptoNominaDto cExentoGlobal = NominaCatalogs.findConceptoByClave("Percepcion", "122", cne, cng);
    ConceptoNominaDto cGravadoGlobal = NominaCatalogs.findConceptoByClave("Percepcion", "123", cne, cng);
    ConceptoNominaDto cRequiereSubsidio = NominaCatalogs.findConceptoByClave("Percepcion", "147", cne, cng);
    ConceptoNominaDto cAbonoFondo = NominaCatalogs.findConceptoByClave("Deduccion", "205", cne, cng);
    ConceptoNominaDto cAbonoFFondo = NominaCatalogs.findConceptoByClave("Deduccion", "212", cne, cng);
    ConceptoNominaDto cAbonoFCaja = NominaCatalogs.findConceptoByClave("Deduccion", "213", cne, cng);
    ConceptoNominaDto cOperacion = NominaCatalogs.findConceptoByClave("Percepcion", PerceptionTypeCatalog.operationAnnualBonus.getName(), cne, cng);
    ConceptoNominaDto cInformativo = NominaCatalogs.findConceptoByClave("Percepcion", "150", cne, cng);
    ConceptoNominaDto cInformativoP = NominaCatalogs.findConceptoByClave("Deduccion", "250", cne, cng);
    ConceptoNominaDto cPercDPagar = NominaCatalogs.findConceptoByClave("Deduccion", "251", cne, cng);
    // Prestamos:
    Map<Integer, List<PrestamoNominaDto>> xpdas = Collections.emptyMap();
    if (validarEmpresa || validarFondo || validarCaja) {
      List<String> ca = new ArrayList<>();
      CfdiReportUtils.addIfNotNullAndFlag(ca, validarEmpresa, "Empresa");
      CfdiReportUtils.addIfNotNullAndFlag(ca, validarFondo, "Fondo");
      CfdiReportUtils.addIfNotNullAndFlag(ca, validarCaja, "Caja");
      xpdas = empresaDataContext.prestamoNominaDao().getList(
          Filters.on().in("tipo", ca).gteOp("fechaInicio", "empleadoFechaIngreso").in("empleadoId", empleadosid).eq("pausado", Boolean.FALSE).gt("saldo", ZERO)
              .get(),
          Orders.on().asc("fechaInicio").asc("folio").get()).stream().collect(Collectors.groupingBy(PrestamoNominaDto::getEmpleadoId));
    }
    // Si no existe creo uno nuevo:
    if (calculo == null) {
      calculo = new CalculoNominaDto();
      calculo.setCreacion(LocalDateTime.now());
      calculo.setCreador(schema);
      calculo.setTipo("Caja");
      calculo.setAnio(fechaPago.getYear());
      calculo.setPeriodo(110);
      calculo.setPeriodicidad("Todas");
      calculo.setInicio(fechaPago);
      calculo.setTermino(fechaPago);
      calculo.setPago(fechaPago);
      calculo.setTotal(ZERO);
      calculo.setEmpleados(0);
      calculo.setTimbrado(ZERO);
    }
    List<Accion> entradas = new ArrayList<>();
    BigDecimal diezcFijo = newBg(.01);
    for (MovimientoNominaDto m : movimientos) {
      // Valores:
      EmpleadoNominaDto empleado = lempleados.get(m.getEmpleadoId());
      // Capital is the absolute montoUno; with the movement interest it forms the gross amount.
      BigDecimal cajaCapital = m.getMontoUno().abs();
      // Recibo:
      ReciboNomina recibo = new ReciboNomina(empleado);
      recibo.setSerie("<Usar Predeterminado>".equals(empleado.getCfdiSerie()) ? serie : empleado.getCfdiSerie());
      recibo.setFechaPago(fechaPago);
      recibo.setFormaPago(toKey(PaymentFormCatalog.toBeDefined));
      recibo.setCondicionesPago("");
      recibo.setMetodoPago(toKey(SINGLE_PAYMENT));
      recibo.setCuentaPago("");
      recibo.setDiasPagados(ONE);
      recibo.setAntiguedad(ONE);
      entradas.add(recibo);
      entradas.add(new RegistroConcepto(empleado, cExentoGlobal, cajaCapital, ZERO, false));// $ Caja Capital
      entradas.add(new RegistroConcepto(empleado, cGravadoGlobal, m.getInteres(), ZERO, false));// $ Caja Interés
      entradas.add(new RegistroConcepto(empleado, cOperacion, ZERO, ZERO, true));
      entradas.add(new MetadatoCalculo(empleado, "SubEmpl", ZERO.toString()));
      // Prestamos:
      BigDecimal totalPercepciones = bgAdd(cajaCapital, m.getInteres());
      BigDecimal xrem = totalPercepciones;
      List<PrestamoNominaDto> prestamos = xpdas.getOrDefault(m.getEmpleadoId(), Collections.emptyList());
      for (int x = 0; x < prestamos.size() && gtZero(xrem); x++) {
        PrestamoNominaDto xpda = prestamos.get(x);
        BigDecimal sc = bgDel(xpda.getMonto(), xpda.getPagadoCapital()),
            si = bgDel(xpda.getInteres(), xpda.getPagadoInteres());
        BigDecimal rc = ZERO, ri = ZERO;
        if (gtZero(si)) { // interes
          if (gt(si, xrem)) {
            ri = xrem;
            xrem = ZERO;
          } else {
            ri = si;
            xrem = bgDel(xrem, ri);
          }
        }
        if (gtZero(sc)) { // capital
          if (gt(sc, xrem)) {
            rc = xrem;
            xrem = ZERO;
          } else {
            rc = sc;
            xrem = bgDel(xrem, rc);
          }
        }
        // Concepto:
        ConceptoNominaDto con = cAbonoFondo;
        if ("Fondo".equals(xpda.getTipo())) {
          con = cAbonoFFondo;
        } else {
          if ("Caja".equals(xpda.getTipo())) {
            con = cAbonoFCaja;
          }
        }
        entradas.add(new PrestamoNomina(empleado, xpda, rc, ri));
        entradas.add(new RegistroConcepto(empleado, con, bgAdd(rc, ri), ZERO, false));
      }
      // Same split as in the other method: with 520 gross and 300 applied, importePagar is 220,
      // and 220.01 once the cent is added.
      BigDecimal aplicadoPrestamos = bgDel(totalPercepciones, xrem);
      BigDecimal importePagar = bgDel(totalPercepciones, aplicadoPrestamos);
      entradas.add(new RegistroConcepto(empleado, cRequiereSubsidio, diezcFijo, ZERO, false));
      totalPercepciones = bgAdd(totalPercepciones, diezcFijo);
      importePagar = bgAdd(importePagar, diezcFijo);
      entradas.add(new RegistroConcepto(empleado, cInformativo, ZERO, totalPercepciones, false));
      entradas.add(new RegistroConcepto(empleado, cInformativoP, ZERO, aplicadoPrestamos, false));
      entradas.add(new RegistroConcepto(empleado, cPercDPagar, ZERO, importePagar, false));
      // Almacenando el monto total en el recibo:
      recibo.setImporte(importePagar);
      calculo.setTotal(bgAdd(calculo.getTotal(), importePagar));
      calculo.setEmpleados(calculo.getEmpleados() + 1);
    }
    // Persistir o devolver:
    return persistPayroll(calculo, entradas, guardar);
  }

  /**
   * Shared tail of both public methods: optionally persists the header and applies the entries,
   * then converts the entries into the result whether or not anything was saved.
   */
  private ResultadoCalculoNominaDto persistPayroll(CalculoNominaDto calculo, List<Accion> entradas, boolean guardar) {
    // Persistir si es requerimiento:
    if (guardar) {
      // A new calculation gets its id from the sequence only when saving; an existing one keeps
      // its id and only its total is updated. In a dry run, calculo keeps whatever id it had
      // before, which is none for a new calculation.
      if (calculo.getId() == 0) {
        // The id is written back into calculo before the insert, so every entry applied and every
        // record returned below sees it.
        calculo.setId(queryInt(Query.fromSequence(getConnectionProvider().getConnection(), "cofac_sequence")));
        // Only these columns are written; the header's empleados and timbrado are not part of the
        // insert, and both adjustment flags start false.
        executeUpdate2(Query.insert(getConnectionProvider().getConnection(), "calculonomina").addValue("id", calculo.getId())
            .addValue("creacion", calculo.getCreacion()).addValue("creador", calculo.getCreador()).addValue("tipo", calculo.getTipo())
            .addValue("anio", calculo.getAnio()).addValue("periodo", calculo.getPeriodo()).addValue("periodicidad", calculo.getPeriodicidad())
            .addValue("inicio", calculo.getInicio()).addValue("termino", calculo.getTermino()).addValue("pago", calculo.getPago())
            .addValue("total", calculo.getTotal()).addValue("ajustesubsidio", Boolean.FALSE).addValue("ajusteisr", Boolean.FALSE));
      } else {
        // A reused calculation only has its accumulated total rewritten.
        executeUpdate2(Query.update(getConnectionProvider().getConnection(), "calculonomina").addValue("total", calculo.getTotal())
            .add(Restrictions.eq("id", calculo.getId())));
      }
      // Built after the header has its id, giving every entry the same JDBC template, calculation
      // DAO and header.
      ContextoNomina contexto = new ContextoNomina(getJdbcTemplate(), empresaDataContext.calculoNominaDao(), calculo);
      // Entries are applied strictly in build order, per employee: receipt, percepción records,
      // metadata, loan pairs, then closing records.
      for (Accion a : entradas) {
        a.accept(contexto);
      }
    }
    // Devolver resultado:
    List recibos = new ArrayList<>();
    List<RegistroNominaDto> registrosConcepto = new ArrayList<>();
    List<MetadatoCalculoNominaDto> metadatos = new ArrayList<>();
    // Runs even when nothing was saved, so a dry run still returns the full breakdown;
    // PrestamoNomina entries match no branch and are left out.
    for (EntryConsumer x : entradas) {
      if (x instanceof RegistroConcepto) {
        RegistroConcepto n = (RegistroConcepto) x;
        // Records with both amounts zero are dropped unless forced, which removes zero loan
        // deductions and any other empty concept.
        if (NumericUtils.eqZero(n.getImporteExento()) && NumericUtils.eqZero(n.getImporteGravado()) && !n.isForzado()) {
          continue;
        }
        RegistroNominaDto registro = new RegistroNominaDto();
        // The header's stored id, or the one just assigned when saving a new calculation.
        registro.setCalculoId(calculo.getId());
        registro.setEmpleadoId(n.getEmpleado().getId());
        registro.setEmpleadoNumero(n.getEmpleado().getNumero());
        registro.setPersonaId(n.getEmpleado().getPersonaId());
        registro.setPersonaNombre(n.getEmpleado().getPersonaNombre());
        registro.setConcepto(n.getConcepto().getClave());
        registro.setConceptoTipo(n.getConcepto().getTipo());
        registro.setConceptoDescripcion(n.getConcepto().getDescripcion());
        registro.setConceptoVirtual(n.getConcepto().isVirtual());
        registro.setConceptoSatClave(n.getConcepto().getSatClave());
        registro.setImporteExento(n.getImporteExento());
        registro.setImporteGravado(n.getImporteGravado());
        registrosConcepto.add(registro);
      } else if (x instanceof ReciboNomina) {
        ReciboNomina n = (ReciboNomina) x;
        // Only receipts that produced a nomina are returned.
        if (n.getNomina() != null)
          recibos.add(n.getNomina());
      } else if (x instanceof MetadatoCalculo) {
        MetadatoCalculo n = (MetadatoCalculo) x;
        MetadatoCalculoNominaDto m = new MetadatoCalculoNominaDto();
        m.setEmpleadoId(n.getEmpleado().getId());
        m.setEmpleadoNumero(n.getEmpleado().getNumero());
        m.setMetadato(n.getMetadato());
        m.setValor(n.getValor());
        metadatos.add(m);
      }
    }
    // Bundles the header, with its accumulated total, together with the receipts, concept records
    // and metadata.
    ResultadoCalculoNominaDto resultado = new ResultadoCalculoNominaDto();
    resultado.setCalculoDto(calculo);
    resultado.setCfdis(recibos);
    resultado.setRegistros(registrosConcepto);
    resultado.setMetadatos(metadatos);
    return resultado;
  }

}
