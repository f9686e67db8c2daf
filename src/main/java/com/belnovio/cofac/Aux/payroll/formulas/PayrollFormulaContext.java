/*
 * Provides the formula functions for a settlement (finiquito) calculation of a single employee
 * fixed at construction. Each add or create function appends an OperacionFiniquito (concept,
 * metadata, loan payment or fund delivery) to the inherited items list and returns an amount,
 * while the getters read values placed in the inherited tables under the static keys: risk
 * premium, incidences, loans, monthly adjustment and savings and fund balances. Unlike the
 * per-employee payroll context, the incidence and loan tables here are not keyed by employee id,
 * and fund deliveries are capped by the balances stored in the tables.
 */
package com.belnovio.cofac.Aux.payroll.formulas;

import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PrestamoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.AjusteMensualDto;
import com.belnovio.cofac.nomina.calculo.ReciboNomina;
import com.belnovio.cofac.nomina.finiquito.operaciones.ConceptoFiniquito;
import com.belnovio.cofac.nomina.finiquito.operaciones.MetadatoFiniquito;
import com.belnovio.cofac.nomina.finiquito.operaciones.MovimientoEntrega;
import com.belnovio.cofac.nomina.finiquito.operaciones.OperacionFiniquito;
import com.belnovio.cofac.nomina.finiquito.operaciones.PrestamoFiniquito;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.util.Assert;

public class PayrollFormulaContext extends PayrollFormulas<OperacionFiniquito> {

  /**
   * Table keys read by the functions below; each value must have the type its reader casts to, or
   * the cast throws ClassCastException.
   */
  public static final String riskPremiumKey = "PRIMA_RIESGO";
  public static final String incidencesKey = "__Incidencias__";
  public static final String loansKey = "__Prestamos__";
  public static final String adjustmentKey = "__AjusteMensual__";
  public static final String savingsBalanceKey = "__CajaAhorroSaldo__";
  public static final String employeeFundBalanceKey = "__FondoAhorroEmpleadoSaldo_";
  public static final String companyFundBalanceKey = "__FondoAhorroEmpresaSaldo__";
  EmpleadoNominaDto employee;
  ReciboNomina cfdi;

  public PayrollFormulaContext(AppContext appContext, Map<String, Object> tablas,
      List<OperacionFiniquito> operaciones, EmpleadoNominaDto empleado) {
    super(appContext, tablas, operaciones);
    employee = empleado;
  }

  public Object getEmployee(Object... args) {
    return employee;
  }

  public Object getRiskPremium(Object... args) {
    // Returns null when no premium was stored; any non-BigDecimal value fails the cast.
    return (BigDecimal) tables.get(riskPremiumKey);
  }

  /**
   * args are concept key, taxed amount, exempt amount and an optional forced flag that defaults to
   * false.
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
   * Deductions record ZERO as taxed and args[1] as exempt; args[2] is the optional forced flag.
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
    // ConceptoFiniquito is given the exempt amount before the taxed one, reversing this method's
    // parameter order, and unlike the payroll variant it carries no employee.
    items.add(new ConceptoFiniquito(dto, importeExento, importeGravado, forzado));
    return NumericUtils.bgAdd(importeGravado, importeExento);
  }

  public Object addMetadata(Object... args) {
    Assert.isTrue(args != null && args.length == 2,
        "La función 'agregarMetadato' require el nombre y su valor");
    // Stores the value's text but returns the original object; a null value throws
    // NullPointerException on toString().
    items.add(new MetadatoFiniquito(employee, (String) args[0], args[1].toString()));
    return args[1];
  }

  /**
   * Builds a JSON object with "Pat" holding nine employer keys and "Obr" holding four worker keys,
   * each added through putIfPositive, and stores its text as "Imss" metadata.
   */
  public Object createImssDetail(Object... args) {
    Assert.isTrue(args != null && args.length == 2,
        "La función 'crearDetalleImss' require los dos mapas: patronal y obrero");
    final Map mapPatronal = (Map) args[0];
    final Map mapObrero = (Map) args[1];
    final JSONObject jsonPatronal = new JSONObject();
    VentaJsonUtils.putIfPositive(jsonPatronal, "EMCF", (BigDecimal) mapPatronal.get("EMCF"));
    VentaJsonUtils.putIfPositive(jsonPatronal, "EMEX", (BigDecimal) mapPatronal.get("EMEX"));
    VentaJsonUtils.putIfPositive(jsonPatronal, "EMDI", (BigDecimal) mapPatronal.get("EMDI"));
    VentaJsonUtils.putIfPositive(jsonPatronal, "RT", (BigDecimal) mapPatronal.get("RT"));
    VentaJsonUtils.putIfPositive(jsonPatronal, "IV", (BigDecimal) mapPatronal.get("IV"));
    VentaJsonUtils.putIfPositive(jsonPatronal, "SR", (BigDecimal) mapPatronal.get("SR"));
    VentaJsonUtils.putIfPositive(jsonPatronal, "CV", (BigDecimal) mapPatronal.get("CV"));
    VentaJsonUtils.putIfPositive(jsonPatronal, "GP", (BigDecimal) mapPatronal.get("GP"));
    VentaJsonUtils.putIfPositive(jsonPatronal, "INF", (BigDecimal) mapPatronal.get("INF"));
    final JSONObject jsonObrero = new JSONObject();
    VentaJsonUtils.putIfPositive(jsonObrero, "EMEX", (BigDecimal) mapObrero.get("EMEX"));
    VentaJsonUtils.putIfPositive(jsonObrero, "EMDI", (BigDecimal) mapObrero.get("EMDI"));
    VentaJsonUtils.putIfPositive(jsonObrero, "IV", (BigDecimal) mapObrero.get("IV"));
    VentaJsonUtils.putIfPositive(jsonObrero, "CV", (BigDecimal) mapObrero.get("CV"));
    final JSONObject jsonImss = new JSONObject();
    jsonImss.put("Pat", jsonPatronal);
    jsonImss.put("Obr", jsonObrero);
    items.add(new MetadatoFiniquito(employee, "Imss", jsonImss.toString()));
    // The worker map passed as args[1] is what the formula receives back, not the JSON.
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
    items.add(new PrestamoFiniquito(employee, prestamo, pagoCapital, pagoInteres));
    return NumericUtils.bgAdd(pagoCapital, pagoInteres);
  }

  public BigDecimal createFundDelivery(Object... args) {
    requireArgCount(3, "La función 'crearEntregaFondo' require 3 parámetros (montoEmpleado, montoEmpresa, montoIntereses)", args);
    Assert.isInstanceOf(BigDecimal.class, args[0],
        "El parámetro 1 en la función 'crearEntregaFondo' no es un valor numérico");
    Assert.isInstanceOf(BigDecimal.class, args[1],
        "El parámetro 2 en la función 'crearEntregaFondo' no es un valor numérico");
    Assert.isInstanceOf(BigDecimal.class, args[2],
        "El parámetro 3 en la función 'crearEntregaFondo' no es un valor numérico");
    // When both fund balances are zero, nothing is appended and ZERO is returned, even if interest
    // was requested.
    final BigDecimal saldoEmpleado = cast(tables.get(employeeFundBalanceKey));
    final BigDecimal saldoEmpresa = cast(tables.get(companyFundBalanceKey));
    if (NumericUtils.eqZero(saldoEmpleado) && NumericUtils.eqZero(saldoEmpresa)) {
      return NumericUtils.ZERO;
    }
    BigDecimal montoEmpleado = cast(args[0]);
    BigDecimal montoEmpresa = cast(args[1]);
    final BigDecimal montoIntereses = cast(args[2]);
    BigDecimal excedente = NumericUtils.ZERO;
    // Each requested amount is capped at its own balance; when gt reports it above the balance,
    // bgDel of request and balance accumulates into excedente. For example, asking 700 against an
    // employee balance of 500 delivers 500.
    if (NumericUtils.gt(montoEmpleado, saldoEmpleado)) {
      excedente = NumericUtils.bgDel(montoEmpleado, saldoEmpleado);
      montoEmpleado = saldoEmpleado;
    }
    if (NumericUtils.gt(montoEmpresa, saldoEmpresa)) {
      excedente = NumericUtils.bgAdd(excedente, NumericUtils.bgDel(montoEmpresa, saldoEmpresa));
      montoEmpresa = saldoEmpresa;
    }
    final StringBuilder descripcion = new StringBuilder("Entrega realizada en finiquito");
    // The excess is only reported in the movement's description text; it is not returned or
    // recorded as an amount.
    if (NumericUtils.gtZero(excedente)) {
      descripcion.append(", con un excedente de ");
      descripcion.append(FormatUtils.MillionFormat.format(excedente));
    }
    items.add(new MovimientoEntrega(employee, "Fondo", montoEmpleado, montoEmpresa, montoIntereses, descripcion.toString()));
    // The returned amount uses the capped employee and company amounts plus the uncapped interest.
    return NumericUtils.bgAdd(montoEmpleado, montoEmpresa, montoIntereses);
  }

  /**
   * Same flow as the fund delivery but against one savings balance, with the company amount fixed
   * at ZERO and the movement typed "Caja".
   */
  public BigDecimal createSavingsDelivery(Object... args) {
    requireArgCount(2, "La función 'crearEntregaCaja' require 2 parámetros (montoEmpleado, montoIntereses)", args);
    Assert.isInstanceOf(BigDecimal.class, args[0], "El parámetro 1 en la función 'crearEntregaCaja' no es un valor numérico");
    Assert.isInstanceOf(BigDecimal.class, args[1], "El parámetro 2 en la función 'crearEntregaCaja' no es un valor numérico");
    final BigDecimal saldoCaja = cast(tables.get(savingsBalanceKey));
    // A zero savings balance skips the delivery entirely and returns ZERO.
    if (NumericUtils.eqZero(saldoCaja)) {
      return NumericUtils.ZERO;
    }
    BigDecimal montoEmpleado = cast(args[0]);
    final BigDecimal montoIntereses = cast(args[1]);
    BigDecimal excedente = NumericUtils.ZERO;
    if (NumericUtils.gt(montoEmpleado, saldoCaja)) {
      excedente = NumericUtils.bgDel(montoEmpleado, saldoCaja);
      montoEmpleado = saldoCaja;
    }
    final StringBuilder descripcion = new StringBuilder("Entrega realizada en finiquito");
    if (NumericUtils.gtZero(excedente)) {
      descripcion.append(", con un excedente de ");
      descripcion.append(FormatUtils.MillionFormat.format(excedente));
    }
    items.add(new MovimientoEntrega(employee, "Caja", montoEmpleado, NumericUtils.ZERO, montoIntereses, descripcion.toString()));
    return NumericUtils.bgAdd(montoEmpleado, montoIntereses);
  }

  public Object getIncidences(Object... args) {
    Assert.isTrue(args != null && args.length == 2,
        "La función 'incidencias' requiere la el tipo y el concepto");
    final ConceptoNominaDto dto = findConcept((String) args[0], (String) args[1]);
    // This table maps type to concept key to a single amount, with no employee level; if it is
    // absent, or the type or key is missing, the result is ZERO.
    final Map<String, Map<String, BigDecimal>> incidencias = (Map<String, Map<String, BigDecimal>>) tables.get(incidencesKey);
    BigDecimal importe = NumericUtils.ZERO;
    if (incidencias != null) {
      importe = incidencias.getOrDefault(dto.getTipo(), Collections.emptyMap())
          .getOrDefault(dto.getClave(), NumericUtils.ZERO);
    }
    return importe;
  }

  public List<PrestamoNominaDto> getLoans(Object... args) {
    // Loans are selected by the type given in args[0], not by employee; the table must exist, and
    // an unknown type gives an empty list.
    requireArgCount(1, "La función 'prestamos' requiere 1 argumento (tipo)", args);
    return ((Map<String, List<PrestamoNominaDto>>) tables.get(loansKey))
        .getOrDefault(args[0], Collections.emptyList());
  }

  public Object getAdjustmentValue(Object... args) {
    // With no adjustment stored, every argument, even an unsupported one, yields ZERO.
    final AjusteMensualDto ajuste = (AjusteMensualDto) tables.get(adjustmentKey);
    if (ajuste == null) {
      return NumericUtils.ZERO;
    }
    if ("Ingreso".equals(args[0])) {
      // "Ingreso" is the only derived value, bgDel of perceptions and deductions; every other name
      // returns one stored field.
      return NumericUtils.bgDel(ajuste.getPercepciones(), ajuste.getDeducciones());
    }
    if ("IsrCalculado".equals(args[0])) {
      return ajuste.getIsrCalculado();
    }
    if ("IsrRetenido".equals(args[0])) {
      return ajuste.getIsrRetenido();
    }
    if ("IsrRetenidoEnMes".equals(args[0])) {
      return ajuste.getIsrRetenidoEnMes();
    }
    if ("IsrReintegradoEnMes".equals(args[0])) {
      return ajuste.getIsrReintegradoEnMes();
    }
    if ("SubsidioCausado".equals(args[0])) {
      return ajuste.getSubsidioCausado();
    }
    if ("SubsidioAjustado".equals(args[0])) {
      return ajuste.getSubsidioAjustado();
    }
    if ("SubsidioEntregado".equals(args[0])) {
      return ajuste.getSubsidioEntregado();
    }
    // Reached only when an adjustment exists and args[0] matches none of the eight names.
    throw new RuntimeException("El argumento no es soportado para la función ajusteSubsidio: " + args[0]);
  }
}
