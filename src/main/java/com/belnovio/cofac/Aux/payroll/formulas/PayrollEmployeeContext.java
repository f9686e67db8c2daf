/*
 * Exposes the functions that payroll formulas call for one employee's receipt, each taking its
 * arguments as Object... and casting them by position. The add and create functions append an
 * Accion (concept record, metadata or loan payment) to the inherited items list and return the
 * amount they recorded. The lookup functions read maps prepared in the inherited tables under the
 * static keys below and drill into them by the current employee's id. setEmployee must run before
 * any function that reads employee or cfdi, since both fields stay null until then.
 */
package com.belnovio.cofac.Aux.payroll.formulas;

import com.belnovio.cofac.nomina.calculo.Accion;
import com.belnovio.cofac.nomina.calculo.MetadatoCalculo;
import com.belnovio.cofac.nomina.calculo.PrestamoNomina;
import com.belnovio.cofac.nomina.calculo.ReciboNomina;
import com.belnovio.cofac.nomina.calculo.RegistroConcepto;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EventoSalarioDto;
import com.belnovio.cofac.dto.empresa.nominas.IncidenciaNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PrestamoNominaDto;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.util.Assert;

public class PayrollEmployeeContext extends PayrollFormulas<Accion> {

  /**
   * Table shapes as read below: events map an employee id to an Optional salary event, incidences
   * map id to type to concept key to a list, attendance maps id to attendance type to an amount,
   * and loans are looked up by employee id.
   */
  public static final String eventsKey = "__EventosSalario__";
  public static final String incidencesKey = "__Incidencias__";
  public static final String attendanceKey = "__Asistencia__";
  public static final String loansKey = "__Prestamos__";
  EmpleadoNominaDto employee;
  ReciboNomina cfdi;

  public PayrollEmployeeContext(AppContext appContext, Map<String, Object> tablas, List<Accion> acciones) {
    super(appContext, tablas, acciones);
  }

  /**
   * Rebinds the context to another employee and receipt, so the same instance can be reused across
   * employees.
   */
  public void setEmployee(EmpleadoNominaDto empleado, ReciboNomina recibo) {
    employee = empleado;
    cfdi = recibo;
  }

  public EmpleadoNominaDto getEmployee(Object... args) {
    return employee;
  }

  /**
   * args are concept key, taxed amount, exempt amount and an optional forced flag that defaults to
   * false; a missing required argument throws ArrayIndexOutOfBoundsException.
   */
  public BigDecimal addPerception(Object... args) {
    return addConcept(
        findConcept("Percepcion", (String) args[0]),
        (BigDecimal) args[1],
        (BigDecimal) args[2],
        args.length > 3 ? (boolean) args[3] : false
    );
  }

  /**
   * A deduction passes ZERO as the taxed amount and args[1] as the exempt amount, with the forced
   * flag taken from args[2] if present.
   */
  public BigDecimal addDeduction(Object... args) {
    return addConcept(
        findConcept("Deduccion", (String) args[0]),
        NumericUtils.ZERO,
        (BigDecimal) args[1],
        args.length > 2 ? (boolean) args[2] : false
    );
  }

  public BigDecimal addConcept(ConceptoNominaDto dto, BigDecimal importeGravado, BigDecimal importeExento,
      boolean forzado) {
    // RegistroConcepto takes the exempt amount before the taxed one, the reverse of this method's
    // parameter order.
    items.add(new RegistroConcepto(employee, dto, importeExento, importeGravado, forzado));
    return NumericUtils.bgAdd(importeGravado, importeExento);
  }

  public Object addMetadata(Object... args) {
    Assert.isTrue(args != null && args.length == 2,
        "La función 'agregarMetadato' require el nombre y su valor");
    // The value is stored as its toString() text but returned as the original object, so a formula
    // can chain it; a null value throws NullPointerException here.
    items.add(new MetadatoCalculo(employee, (String) args[0], args[1].toString()));
    return args[1];
  }

  public BigDecimal createLoanPayment(Object... args) {
    requireArgCount(3, "La función 'crearAbono' require 3 parámetros (prestamo, pagoCapital, pagoInteres)", args);
    Assert.isInstanceOf(PrestamoNominaDto.class, args[0],
        "El parámetro 1 en la función 'crearAbono' no es un préstamo");
    Assert.isInstanceOf(BigDecimal.class, args[1],
        "El parámetro 2 en la función 'crearAbono' no es un valor numérico");
    Assert.isInstanceOf(BigDecimal.class, args[2],
        "El parámetro 3 en la función 'crearAbono' no es un valor numérico");
    final PrestamoNominaDto prestamo = cast(args[0]);
    final BigDecimal pagoCapital = cast(args[1]);
    final BigDecimal pagoInteres = cast(args[2]);
    items.add(new PrestamoNomina(employee, prestamo, pagoCapital, pagoInteres));
    return NumericUtils.bgAdd(pagoCapital, pagoInteres);
  }

  /**
   * Only the six property names below are applied to the receipt; any other name is ignored, yet
   * the value is still returned.
   */
  public Object setCfdiProperty(Object... args) {
    Assert.isTrue(args != null && args.length == 2,
        "La función 'setCfdi' require la propiedad y su valor");
    if ("DiasPagados".equals(args[0])) {
      cfdi.setDiasPagados((BigDecimal)args[1]);
    } else if ("Antiguedad".equals(args[0])) {
      cfdi.setAntiguedad((BigDecimal)args[1]);
    } else if ("Serie".equals(args[0])) {
      cfdi.setSerie((String) args[1]);
    } else if ("FormaDePago".equals(args[0])) {
      cfdi.setFormaPago((String) args[1] );
    } else if ("CondicionesDePago".equals(args[0])) {
      cfdi.setCondicionesPago((String) args[1]);
    } else if ("MetodoDePago".equals(args[0])) {
      cfdi.setMetodoPago((String) args[1]);
    }
    return args[1];
  }

  public BigDecimal getDailySalary(Object... args) {
    // Optional.get() throws NoSuchElementException when the employee's entry is empty, and a
    // missing entry throws NullPointerException.
    return ((Map<Integer, Optional<EventoSalarioDto>>) tables.get(eventsKey)).get(employee.getId())
        .get().getSalarioDiario();
  }

  public Object getIncidenceTotal(Object... args) {
    Assert.isTrue(args != null && args.length == 2,
        "La función 'incidencias' requiere el tipo y el concepto");
    final ConceptoNominaDto dto = findConcept((String) args[0], (String) args[1]);
    // Incidencias por empleado, luego por tipo y por clave del concepto
    final Map<Integer, Map<String, Map<String, List<IncidenciaNominaDto>>>> porEmpleado =
        (Map<Integer, Map<String, Map<String, List<IncidenciaNominaDto>>>>) tables.get(
            incidencesKey);
    final Map<String, Map<String, List<IncidenciaNominaDto>>> porTipo = porEmpleado.get(employee.getId());
    BigDecimal total = NumericUtils.ZERO;
    // Each missing level (no incidences for the employee, type or concept key) leaves the total at
    // ZERO instead of failing.
    if (porTipo != null) {
      final Map<String, List<IncidenciaNominaDto>> porClave = porTipo.get(dto.getTipo());
      if (porClave != null) {
        final List<IncidenciaNominaDto> incidencias = porClave.get(dto.getClave());
        if (incidencias != null) {
          for (final IncidenciaNominaDto incidencia : incidencias) {
            total = NumericUtils.bgAdd(total, incidencia.getValor());
          }
        }
      }
    }
    return total;
  }

  public Object getAttendance(Object... args) {
    Assert.isTrue(args != null && args.length == 1,
        "La función 'asistenciaPor' requiere el tipo de asistencia");
    // The "AT" attendance type is rejected outright, whatever data the table holds for it.
    Assert.isTrue(!"AT".equals(args[0]), "No se puede solicitar la asistencia por AT");
    final Map<Integer, Map<String, BigDecimal>> porTipo = (Map<Integer, Map<String, BigDecimal>>) cast(tables.get(
        attendanceKey));
    final Map<String, BigDecimal> porTipoAsistencia = porTipo.get(employee.getId());
    if (porTipoAsistencia == null) {
      return NumericUtils.ZERO;
    }
    // A type absent from the employee's map is passed through safeBg rather than returned as null.
    return NumericUtils.safeBg(porTipoAsistencia.get(args[0]));
  }

  public List<PrestamoNominaDto> getLoans(Object... args) {
    // The loans table must be present, since getOrDefault is called on it directly; an employee
    // with no entry gets an empty list.
    requireNoArguments("La función 'prestamos' no requiere argumentos", args);
    return ((Map<String, List<PrestamoNominaDto>>) cast(tables.get(loansKey)))
        .getOrDefault(employee.getId(), Collections.emptyList());
  }
}
