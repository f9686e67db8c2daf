/*
 * Keeps payroll employees and their salary history in the empleadonomina and eventosalario tables,
 * building every statement with the query helpers inherited from QueryDaoSupport. Employees are
 * inserted En Proceso with zero salaries, become Alta through one of two activation methods, and
 * go back through cancelarAlta; deletion is allowed only while En Proceso. Each activation and
 * salary change inserts an eventosalario row whose id comes from cofac_sequence, and every new
 * change must be dated after the employee's latest event. Changes also look up the payroll period
 * holding their date, company periods before global ones, and stop when that period's calculation
 * already involves the employee, or has any calculation at all in the batch method.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EventoSalarioDto;
import com.belnovio.cofac.dto.global.fiscal.TablaVacacionesDto;
import com.belnovio.cofac.payroll2.EmpleadoNominaApi;
import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.mapper.nomina.EmpleadoNominaRowMapper;
import com.belnovio.cofac.mapper.nomina.EventoSalarioMapper;
import com.belnovio.cofac.persistence.mapper.common.ClienteNameMapper;
import com.belnovio.payroll.catalog.RegimenFiscalUtils;
import com.belnovio.fiscal.catalog.regimen.RegimenFiscalEmpresaCatalog;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Employee payroll service: employee rows, their activation life cycle and salary events. Status
 * moves from En Proceso to Alta on activation and back to En Proceso or Baja on cancelarAlta;
 * every salary change is an eventosalario row.
 */
public class EmpleadoNominaServiceImpl extends QueryDaoSupport implements EmpleadoNominaApi {
  /**
   * Shared catalogs: minimum wages, global payroll periods and vacation tables.
   */
  @Autowired
  private GlobalDataContext globalDataContext;
  /**
   * Per-company DAOs: persona, sucursal, payroll periods, calculations and vacations.
   */
  @Autowired
  private EmpresaDataContext empresaDataContext;

  /**
   * Checks required fields and length ranges, and normalises tasaIsn and redondeo on the given
   * DTO; optional text fields accept length 0.
   */
  private void validateEmpleado(EmpleadoNominaDto dto) {
    Assert.notNull(dto, "El dto es inválido");
    // Only nombre and paterno need at least one character here; materno is written without any
    // length check.
    Assert.isTrue(
        Helper.safeBw(dto.getNombre(), 1, 64),
        "El nombre del alumno debe estar entre 1 y 64 caracteres");
    Assert.isTrue(
        Helper.safeBw(dto.getPaterno(), 1, 64),
        "El apellido paterno del alumno debe estar entre 1 y 64 caracteres");
    // numero is a primitive int, so there is no null case; zero and negative numbers fail, and
    // this method does not check whether another employee already uses the number.
    Assert.isTrue(dto.getNumero() > 0, "El número de empleado es requerido");
    // The comparison is exact and case-sensitive: "Mujer" passes, while "mujer" or "MUJER" fails.
    Assert.isTrue(
        "Hombre".equals(dto.getSexo()) || "Mujer".equals(dto.getSexo()),
        "El sexo debe ser hombre o mujer");
    // Both dates are required but are not compared with each other, so a fechaIngreso earlier than
    // fechaNacimiento passes this method.
    Assert.notNull(dto.getFechaNacimiento(), "La fecha de nacimiento es inválida");
    Assert.notNull(dto.getFechaIngreso(), "La fecha de ingreso es inválida");
    // The two regimes are checked against different catalogs: the company regime through
    // RegimenFiscalEmpresaCatalog and the employee regime through RegimenFiscalLookup. The
    // employee regime later decides between the sueldos y salarios path and the asimilados path.
    Assert.isTrue(
        RegimenFiscalEmpresaCatalog.findRegimen(dto.getRegimenFiscalEmpresa()) != null,
        "El régimen fiscal de la empresa es inválido");
    Assert.notNull(
        RegimenFiscalUtils.RegimenFiscalLookup.find(dto.getRegimenFiscal()),
        "El régimen fiscal es inválido");
    // From here on the optional identifiers and labels have a lower bound of zero, so an empty
    // value passes and only the upper length is enforced; for example, a 19-character clabe fails
    // the bound of 18.
    Assert.isTrue(
        Helper.safeBw(dto.getRegistroPatronal(), 0, 16),
        "El registro patronal debe estar entre 1 y 16 caracteres");
    Assert.isTrue(
        Helper.safeBw(dto.getImss(), 0, 32), "El número del IMSS debe estar entre 1 y 32 caracteres");
    Assert.isTrue(
        Helper.safeBw(dto.getInfonavit(), 0, 32),
        "El número de Infonavit debe ser menor o igual a 32 caracteres");
    Assert.isTrue(
        Helper.safeBw(dto.getFonacot(), 0, 32),
        "El número de Fonacot debe ser menor o igual a 32 caracteres");
    Assert.isTrue(
        Helper.safeBw(dto.getDepartamento(), 0, 128),
        "El departamento debe ser menor o igual a 128 caracteres");
    Assert.isTrue(
        Helper.safeBw(dto.getPuesto(), 0, 128), "El puesto debe estar entre 0 y 128 caracteres");
    Assert.isTrue(
        Helper.safeBw(dto.getTipoContrato(), 0, 128),
        "El tipo de contrato debe estar entre 0 y 128 caracteres");
    Assert.isTrue(
        Helper.safeBw(dto.getJornada(), 0, 128), "La jornada debe estar entre 0 y 128 caracteres");
    // periodicidad needs at least one character because the salary-change methods look up payroll
    // periods by it and the batch change groups employees by it.
    Assert.isTrue(
        Helper.safeBw(dto.getPeriodicidad(), 1, 128),
        "La periodicidad debe estar entre 1 y 128 caracteres");
    Assert.isTrue(
        Helper.safeBw(dto.getClabe(), 0, 18),
        "El número clabe debe ser menor o igual a 18 caracteres");
    // Zero is accepted; any other value must be at least 15.
    Assert.isTrue(
        dto.getDiasAguinaldo() == 0 || dto.getDiasAguinaldo() >= 15,
        "Los días de aguinaldo deben ser 15 días o más");
    // The vacation table only has to be non-null here, while activarEmpleado requires a non-blank
    // name; hasText on diaDescanso rejects empty and whitespace-only values.
    Assert.notNull(dto.getTablaVacaciones(), "La tabla de vacaciones es nula");
    Assert.hasText(dto.getDiaDescanso(), "El día de descanso es inválido");

    // A null or negative ISN rate becomes zero and a null or negative rounding becomes one, and
    // callers see the normalised values afterwards.
    if (dto.getTasaIsn() == null || NumericUtils.ltZero(dto.getTasaIsn())) {
      dto.setTasaIsn(NumericUtils.ZERO);
    }
    if (dto.getRedondeo() == null || NumericUtils.ltZero(dto.getRedondeo())) {
      dto.setRedondeo(NumericUtils.ONE);
    }
  }

  /**
   * Copies only nombre, RFC, CURP and clienteCorreoVentas onto the stored persona; every other
   * stored field keeps its value.
   */
  private PersonaDto mergePersona(PersonaDto dto, int personaId) {
    // The merged object is returned without being saved; insertEmpleado and updateEmpleado each
    // pass it to personaDao().update together with the addresses they received.
    PersonaDto persona =
        empresaDataContext.personaDao().findOne(FilterFactory.toList(FilterFactory.eq("e.id", personaId)));
    persona.setNombre(dto.getNombre());
    persona.setRfc(dto.getRfc());
    persona.setCurp(dto.getCurp());
    persona.setClienteCorreoVentas(dto.getClienteCorreoVentas());
    return persona;
  }

  /**
   * Creates the employee row and returns the sequence id. dto.getId() is not set to that id, but
   * dto.getPersonaId() does change when a new persona is inserted.
   */
  @Override
  public int insertEmpleado(
      EmpleadoNominaDto dto,
      PersonaDto persona, List<DomicilioFiscalDto> direcciones) {
    // Validation runs first and normalises tasaIsn and redondeo on the dto, so the insert below
    // writes the normalised values; for example, a tasaIsn of -1 is stored as zero.
    validateEmpleado(dto);
    // The caller must pass a fresh dto; the stored id always comes from the sequence below, never
    // from the dto.
    Assert.isTrue(dto.getId() == 0, "El id del nuevo empleado no es cero");
    // personaId 0 creates the persona from the argument; otherwise supplied persona data is merged
    // into the stored one, and nothing is touched when persona is null.
    if (dto.getPersonaId() == 0) {
      // A null persona is an error only when a persona must be created; with an existing
      // personaId, a null persona leaves the stored persona as it is.
      Assert.notNull(persona, "La persona es inválida");
      // The new persona id is written back into the dto before the employee row uses it as
      // persona_id.
      dto.setPersonaId(empresaDataContext.personaDao().insert(persona,direcciones));
    } else if (persona != null) {
      PersonaDto merged = mergePersona(persona, dto.getPersonaId());
      empresaDataContext.personaDao().update(merged,direcciones);
    }
    SucursalDto sucursal = null;
    // A positive sucursal id must name an existing sucursal; zero or a negative id leaves sucursal
    // null, so sucursal_id is stored as null.
    if (dto.getSucursalId() > 0) {
      sucursal =
          empresaDataContext
              .sucursalDao()
              .findOne(FilterFactory.toList(FilterFactory.eq("e.id", dto.getSucursalId())));
      Assert.notNull(sucursal, "La sucursal no existe con el id proporcionado");
    }
    // The id comes from the shared cofac_sequence, also used for eventosalario ids.
    int id = queryInt(Query.fromSequence(getContext().getSchema(), "cofac_sequence"));
    // New employees start En Proceso with zero salaries and no baja; salaries are set later by
    // activation. Text fields are trimmed, with banco stored as null when blank.
    executeUpdate(
        Query.insert(getContext().getSchema(), "empleadonomina")
            .addValue("id", id)
            .addValue("persona_id", dto.getPersonaId())
            .addValue("nombre", dto.getNombre())
            .addValue("paterno", dto.getPaterno())
            .addValue("materno", dto.getMaterno())
            .addValue("numero", dto.getNumero())
            .addValue("sexo", dto.getSexo())
            .addValue("estadoNacimiento", dto.getEstadoNacimiento())
            .addValue("fechaNacimiento", dto.getFechaNacimiento())
            .addValue("fechaIngreso", dto.getFechaIngreso())
            .addValue("regimenfiscalempresa", dto.getRegimenFiscalEmpresa())
            .addValue("regimenfiscal", dto.getRegimenFiscal())
            .addValue("sindicalizado", dto.isSindicalizado())
            .addValue("registropatronal", StringUtils.trimToEmpty(dto.getRegistroPatronal()))
            .addValue("imss", StringUtils.trimToEmpty(dto.getImss()))
            .addValue("infonavit", StringUtils.trimToEmpty(dto.getInfonavit()))
            .addValue("fonacot", StringUtils.trimToEmpty(dto.getFonacot()))
            .addValue("departamento", StringUtils.trimToEmpty(dto.getDepartamento()))
            .addValue("puesto", StringUtils.trimToEmpty(dto.getPuesto()))
            .addValue("tipoContrato", StringUtils.trimToEmpty(dto.getTipoContrato()))
            .addValue("jornada", StringUtils.trimToEmpty(dto.getJornada()))
            .addValue("periodicidad", StringUtils.trimToEmpty(dto.getPeriodicidad()))
            .addValue("clabe", StringUtils.trimToEmpty(dto.getClabe()))
            .addValue("banco", StringUtils.trimToNull(dto.getBanco()))
            .addValue("diasaguinaldo", dto.getDiasAguinaldo())
            .addValue("tablavacaciones", dto.getTablaVacaciones())
            .addValue("salarioDiario", NumericUtils.ZERO)
            .addValue("salarioDiarioIntegrado", NumericUtils.ZERO)
            .addValue("salarioBaseCotizacion", NumericUtils.ZERO)
            .addValue("zonaeconomica", StringUtils.trimToEmpty(dto.getZonaEconomica()))
            .addValue("sucursal_id", sucursal != null ? sucursal.getId() : null)
            .addValue("calculoanual", dto.isCalculoAnual())
            .addValue("calcularsubsidio", dto.isCalcularSubsidio())
            .addValue("diadescanso", dto.getDiaDescanso())
            .addValue("tasaisn", dto.getTasaIsn())
            .addValue("ministroculto", dto.isMinistroCulto())
            .addValue("extra", dto.getExtra())
            .addValue("status", "En Proceso")
            .addValue("cfdiserie", dto.getCfdiSerie())
            .addValue("cfdiformapago", dto.getCfdiFormaPago())
            .addValue("cfdicondicionespago", dto.getCfdiCondicionesPago())
            .addValue("cfdimetodopago", dto.getCfdiMetodoPago())
            .addValue("cfdicuentapago", dto.getCfdiCuentaPago())
            .addValue("redondeo", dto.getRedondeo())
            .addValue("fechabaja", null)
            .addValue("motivobaja", null)
            .addValue("version", 0));
    return id;
  }

  /**
   * Writes only the columns that differ from the stored row; no UPDATE runs when nothing changed.
   */
  @Override
  public void updateEmpleado(
      EmpleadoNominaDto empleado,
      PersonaDto persona, List<DomicilioFiscalDto> direcciones) {
    // The null check comes before validateEmpleado, which also normalises tasaIsn and redondeo, so
    // the diffs below compare against the normalised values.
    Assert.notNull(empleado, "Los datos del empleado son inválido");
    validateEmpleado(empleado);
    // An id of zero fails here, before any read or write.
    Assert.isTrue(empleado.getId() > 0, "El id del empleado es cero");

    // The stored row is the baseline: each column below is added to the UPDATE only when it
    // differs from this copy.
    EmpleadoNominaDto actual =
        findEmpleado(FilterFactory.toList(FilterFactory.eq("e.id", empleado.getId())));

    // A missing employee fails here, before any write, including the persona update below.
    Assert.notNull(actual, "El empleado no existe con el id proporcionado");

    // The persona is updated first, against the employee's stored personaId, not the one in the
    // DTO.
    if (persona != null) {
      PersonaDto persona2 = mergePersona(persona, actual.getPersonaId());
      empresaDataContext.personaDao().update(persona2,direcciones);
    }

    // Values are written as given, without the trimming that insertEmpleado applies, so a value
    // that differs only by surrounding spaces counts as a change.
    Query query = Query.update(getContext().getSchema(), "empleadonomina");

    if (Helper.isDiff(actual.getNombre(), empleado.getNombre())) {
      query.addValue("nombre", empleado.getNombre());
    }
    if (Helper.isDiff(actual.getPaterno(), empleado.getPaterno())) {
      query.addValue("paterno", empleado.getPaterno());
    }
    if (Helper.isDiff(actual.getMaterno(), empleado.getMaterno())) {
      query.addValue("materno", empleado.getMaterno());
    }
    // Primitive fields such as numero, sindicalizado and diasAguinaldo are compared with != rather
    // than Helper.isDiff.
    if (actual.getNumero() != empleado.getNumero()) {
      query.addValue("numero", empleado.getNumero());
    }
    if (Helper.isDiff(actual.getSexo(), empleado.getSexo())) {
      query.addValue("sexo", empleado.getSexo());
    }
    if (Helper.isDiff(actual.getEstadoNacimiento(), empleado.getEstadoNacimiento())) {
      query.addValue("estadonacimiento", empleado.getEstadoNacimiento());
    }
    if (Helper.isDiff(actual.getFechaNacimiento(), empleado.getFechaNacimiento())) {
      query.addValue("fechanacimiento", empleado.getFechaNacimiento());
    }
    // An active employee keeps its ingreso date; it only changes through salary events
    if (!"Alta".equals(actual.getStatus())) {
      if (Helper.isDiff(actual.getFechaIngreso(), empleado.getFechaIngreso())) {
        query.addValue("fechaIngreso", empleado.getFechaIngreso());
      }
    }
    if (Helper.isDiff(actual.getRegimenFiscalEmpresa(), empleado.getRegimenFiscalEmpresa())) {
      query.addValue("regimenfiscalempresa", empleado.getRegimenFiscalEmpresa());
    }
    if (Helper.isDiff(actual.getRegimenFiscal(), empleado.getRegimenFiscal())) {
      query.addValue("regimenfiscal", empleado.getRegimenFiscal());
    }
    if (actual.isSindicalizado() != empleado.isSindicalizado()) {
      query.addValue("sindicalizado", empleado.isSindicalizado());
    }
    if (Helper.isDiff(actual.getRegistroPatronal(), empleado.getRegistroPatronal())) {
      query.addValue("registropatronal", empleado.getRegistroPatronal());
    }
    if (Helper.isDiff(actual.getImss(), empleado.getImss())) {
      query.addValue("imss", empleado.getImss());
    }
    if (Helper.isDiff(actual.getInfonavit(), empleado.getInfonavit())) {
      query.addValue("infonavit", empleado.getInfonavit());
    }
    if (Helper.isDiff(actual.getFonacot(), empleado.getFonacot())) {
      query.addValue("fonacot", empleado.getFonacot());
    }
    if (Helper.isDiff(actual.getDepartamento(), empleado.getDepartamento())) {
      query.addValue("departamento", empleado.getDepartamento());
    }
    if (Helper.isDiff(actual.getPuesto(), empleado.getPuesto())) {
      query.addValue("puesto", empleado.getPuesto());
    }
    if (Helper.isDiff(actual.getTipoContrato(), empleado.getTipoContrato())) {
      query.addValue("tipoContrato", empleado.getTipoContrato());
    }
    if (Helper.isDiff(actual.getJornada(), empleado.getJornada())) {
      query.addValue("jornada", empleado.getJornada());
    }
    if (Helper.isDiff(actual.getPeriodicidad(), empleado.getPeriodicidad())) {
      query.addValue("periodicidad", empleado.getPeriodicidad());
    }
    if (Helper.isDiff(actual.getClabe(), empleado.getClabe())) {
      query.addValue("clabe", empleado.getClabe());
    }
    if (Helper.isDiff(actual.getBanco(), empleado.getBanco())) {
      query.addValue("banco", empleado.getBanco());
    }
    if (actual.getDiasAguinaldo() != empleado.getDiasAguinaldo()) {
      query.addValue("diasaguinaldo", empleado.getDiasAguinaldo());
    }
    if (Helper.isDiff(actual.getTablaVacaciones(), empleado.getTablaVacaciones())) {
      query.addValue("tablavacaciones", empleado.getTablaVacaciones());
    }
    if (Helper.isDiff(actual.getZonaEconomica(), empleado.getZonaEconomica())) {
      query.addValue("zonaeconomica", empleado.getZonaEconomica());
    }
    // A sucursalId of zero or less clears the sucursal; a positive one must exist.
    if (actual.getSucursalId() != empleado.getSucursalId()) {
      SucursalDto sucursal = null;
      if (empleado.getSucursalId() > 0) {
        sucursal =
            empresaDataContext
                .sucursalDao()
                .findOne(FilterFactory.toList(FilterFactory.eq("e.id", empleado.getSucursalId())));
        Assert.notNull(sucursal, "La sucursal no existe con el id proporcionado");
      }
      // Both ids are primitives, so a change from 3 to 0 clears the column, while a change from 0
      // to 5 first checks that sucursal 5 exists.
      query.addValue("sucursal_id", sucursal != null ? sucursal.getId() : null);
    }
    if (actual.isCalculoAnual() != empleado.isCalculoAnual()) {
      query.addValue("calculoanual", empleado.isCalculoAnual());
    }
    if (actual.isCalcularSubsidio() != empleado.isCalcularSubsidio()) {
      query.addValue("calcularsubsidio", empleado.isCalcularSubsidio());
    }
    if (Helper.isDiff(actual.getDiaDescanso(), empleado.getDiaDescanso())) {
      query.addValue("diadescanso", empleado.getDiaDescanso());
    }
    if (Helper.isDiff(actual.getTasaIsn(), empleado.getTasaIsn())) {
      query.addValue("tasaisn", empleado.getTasaIsn());
    }
    if (actual.isMinistroCulto() != empleado.isMinistroCulto()) {
      query.addValue("ministroculto", empleado.isMinistroCulto());
    }
    // extra is compared as JSON rather than as plain text.
    if (Helper.isDiffJson(actual.getExtra(), empleado.getExtra())) {
      query.addValue("extra", empleado.getExtra());
    }
    if (Helper.isDiff(actual.getCfdiSerie(), empleado.getCfdiSerie())) {
      query.addValue("cfdiserie", empleado.getCfdiSerie());
    }
    if (Helper.isDiff(actual.getCfdiFormaPago(), empleado.getCfdiFormaPago())) {
      query.addValue("cfdiformapago", empleado.getCfdiFormaPago());
    }
    if (Helper.isDiff(actual.getCfdiCondicionesPago(), empleado.getCfdiCondicionesPago())) {
      query.addValue("cfdicondicionespago", empleado.getCfdiCondicionesPago());
    }
    if (Helper.isDiff(actual.getCfdiMetodoPago(), empleado.getCfdiMetodoPago())) {
      query.addValue("cfdimetodopago", empleado.getCfdiMetodoPago());
    }
    if (Helper.isDiff(actual.getCfdiCuentaPago(), empleado.getCfdiCuentaPago())) {
      query.addValue("cfdicuentapago", empleado.getCfdiCuentaPago());
    }
    if (Helper.isDiff(actual.getRedondeo(), empleado.getRedondeo())) {
      query.addValue("redondeo", empleado.getRedondeo());
    }

    // With no changed column the WHERE clause is never added and no statement runs, but the
    // persona update above has already been applied by then.
    if (query.getValues().size() > 0) {
      query.add(Restrictions.eq("id", empleado.getId()));
      executeUpdate(query);
    }

    // actual still holds the old table, so the change is still detected after the row is written;
    // for an active employee the vacation and prima vacacional rows are dropped.
    if (Helper.isDiff(actual.getTablaVacaciones(), empleado.getTablaVacaciones())) {
      if ("Alta".equals(actual.getStatus())) {
        // The vacation and prima vacacional rows are only dropped here; this method does not
        // recreate them.
        empresaDataContext.vacacionesDao().deleteVacaciones(actual.getId(), 0);
        empresaDataContext.primaVacacionalDao().deletePrimaVacacional(actual.getId(), 0);
      }
    }
  }

  /**
   * Same diff update as updateEmpleado over fewer columns: names, numero, dates, IMSS, Infonavit,
   * Fonacot, clabe, banco and the CFDI payment fields other than serie are left alone, the persona
   * is not touched and vacation rows are never dropped.
   */
  @Override
  public void updateEmpleadoFields(EmpleadoNominaDto empleado) {
    // Same entry checks as updateEmpleado, but this method takes no persona or addresses.
    Assert.notNull(empleado, "Los datos del empleado son inválido");
    // validateEmpleado still checks every field, including the names, numero and dates that this
    // method never writes, so the dto must carry valid values for those as well.
    validateEmpleado(empleado);
    Assert.isTrue(empleado.getId() > 0, "El id del empleado es cero");

    EmpleadoNominaDto actual =
        findEmpleado(FilterFactory.toList(FilterFactory.eq("e.id", empleado.getId())));

    Assert.notNull(actual, "El empleado no existe con el id proporcionado");

    // Only the columns compared below can change here; the rest of the dto is read only for
    // validation.
    Query query = Query.update(getContext().getSchema(), "empleadonomina");

    if (Helper.isDiff(actual.getSexo(), empleado.getSexo())) {
      query.addValue("sexo", empleado.getSexo());
    }
    if (Helper.isDiff(actual.getEstadoNacimiento(), empleado.getEstadoNacimiento())) {
      query.addValue("estadonacimiento", empleado.getEstadoNacimiento());
    }
    if (Helper.isDiff(actual.getRegimenFiscalEmpresa(), empleado.getRegimenFiscalEmpresa())) {
      query.addValue("regimenfiscalempresa", empleado.getRegimenFiscalEmpresa());
    }
    if (Helper.isDiff(actual.getRegimenFiscal(), empleado.getRegimenFiscal())) {
      query.addValue("regimenfiscal", empleado.getRegimenFiscal());
    }
    if (actual.isSindicalizado() != empleado.isSindicalizado()) {
      query.addValue("sindicalizado", empleado.isSindicalizado());
    }
    if (Helper.isDiff(actual.getRegistroPatronal(), empleado.getRegistroPatronal())) {
      query.addValue("registropatronal", empleado.getRegistroPatronal());
    }
    if (Helper.isDiff(actual.getDepartamento(), empleado.getDepartamento())) {
      query.addValue("departamento", empleado.getDepartamento());
    }
    if (Helper.isDiff(actual.getPuesto(), empleado.getPuesto())) {
      query.addValue("puesto", empleado.getPuesto());
    }
    if (Helper.isDiff(actual.getTipoContrato(), empleado.getTipoContrato())) {
      query.addValue("tipoContrato", empleado.getTipoContrato());
    }
    if (Helper.isDiff(actual.getJornada(), empleado.getJornada())) {
      query.addValue("jornada", empleado.getJornada());
    }
    if (Helper.isDiff(actual.getPeriodicidad(), empleado.getPeriodicidad())) {
      query.addValue("periodicidad", empleado.getPeriodicidad());
    }
    if (actual.getDiasAguinaldo() != empleado.getDiasAguinaldo()) {
      query.addValue("diasaguinaldo", empleado.getDiasAguinaldo());
    }
    if (Helper.isDiff(actual.getTablaVacaciones(), empleado.getTablaVacaciones())) {
      query.addValue("tablavacaciones", empleado.getTablaVacaciones());
    }
    if (Helper.isDiff(actual.getZonaEconomica(), empleado.getZonaEconomica())) {
      query.addValue("zonaeconomica", empleado.getZonaEconomica());
    }
    // Same sucursal rule as updateEmpleado: zero or less clears the column, and a positive id must
    // exist.
    if (actual.getSucursalId() != empleado.getSucursalId()) {
      SucursalDto sucursal = null;
      if (empleado.getSucursalId() > 0) {
        sucursal =
            empresaDataContext
                .sucursalDao()
                .findOne(FilterFactory.toList(FilterFactory.eq("e.id", empleado.getSucursalId())));
        Assert.notNull(sucursal, "La sucursal no existe con el id proporcionado");
      }
      query.addValue("sucursal_id", sucursal != null ? sucursal.getId() : null);
    }
    if (actual.isCalculoAnual() != empleado.isCalculoAnual()) {
      query.addValue("calculoanual", empleado.isCalculoAnual());
    }
    if (actual.isCalcularSubsidio() != empleado.isCalcularSubsidio()) {
      query.addValue("calcularsubsidio", empleado.isCalcularSubsidio());
    }
    if (Helper.isDiff(actual.getDiaDescanso(), empleado.getDiaDescanso())) {
      query.addValue("diadescanso", empleado.getDiaDescanso());
    }
    if (Helper.isDiff(actual.getTasaIsn(), empleado.getTasaIsn())) {
      query.addValue("tasaisn", empleado.getTasaIsn());
    }
    if (actual.isMinistroCulto() != empleado.isMinistroCulto()) {
      query.addValue("ministroculto", empleado.isMinistroCulto());
    }
    if (Helper.isDiffJson(actual.getExtra(), empleado.getExtra())) {
      query.addValue("extra", empleado.getExtra());
    }
    if (Helper.isDiff(actual.getCfdiSerie(), empleado.getCfdiSerie())) {
      query.addValue("cfdiserie", empleado.getCfdiSerie());
    }
    if (Helper.isDiff(actual.getRedondeo(), empleado.getRedondeo())) {
      query.addValue("redondeo", empleado.getRedondeo());
    }

    // As in updateEmpleado, no statement runs when nothing changed.
    if (query.getValues().size() > 0) {
      query.add(Restrictions.eq("id", empleado.getId()));
      executeUpdate(query);
    }
  }

  /**
   * Removes an En Proceso employee together with its attendance and incident rows, and possibly
   * its persona. A positive idDest names the employee whose persona takes over the deleted
   * persona's ingresos.
   */
  @Override
  public void deleteEmpleado(int idDeleted, int idDest) {
    // Only idDeleted must be positive; an idDest of zero or less means there is no destination.
    Assert.isTrue(idDeleted > 0, "El id es cero");
    EmpleadoNominaDto empleado =
        findEmpleado(FilterFactory.toList(FilterFactory.eq("e.id", idDeleted)));
    Assert.notNull(empleado, "El empleado no existe con el id proporcionado");
    // Only En Proceso employees, as left by insertEmpleado or by cancelarAlta without a previous
    // settlement, can be deleted.
    Assert.isTrue("En Proceso".equals(empleado.getStatus()), "El empleado debe estar en proceso");

    // The lookup also filters on empl.id, tying the persona to the employee being deleted.
    PersonaDto persona =
        empresaDataContext
            .personaDao()
            .findOne(
                FilterFactory.toList(
                    FilterFactory.eq("e.id", empleado.getPersonaId()),
                    FilterFactory.eq("empl.id", idDeleted)));

    // Counts are taken before anything is deleted, since the persona removal at the end depends on
    // them.
    int ingresos =
        empresaDataContext.ingresoDao().count(FilterFactory.toList(FilterFactory.eq("e.persona_id", persona.getId())));
    // egresos and the total ingresos count decide, together with any other employees of the
    // persona, whether the persona row can be removed.
    int egresos =
        empresaDataContext.egresoDao().count(FilterFactory.toList(FilterFactory.eq("e.persona_id", persona.getId())));
    // ingresosNomina counts only the ingresos that carry a nomina_id, which are the ones tied to
    // payroll.
    int ingresosNomina =
        empresaDataContext
            .ingresoDao()
            .count(
                FilterFactory.toList(
                    FilterFactory.eq("e.persona_id", persona.getId()),
                    FilterFactory.notNull("e.nomina_id")));

    // Optional target employee that takes over the payroll CFDIs
    PersonaDto persona1 = null;
    // A positive idDest must name an existing employee, and that employee's persona becomes
    // persona1.
    if (idDest > 0) {
      EmpleadoNominaDto empleado1 =
          findEmpleado(FilterFactory.toList(FilterFactory.eq("e.id", idDest)));
      // A destination id that does not exist fails here, before any row is deleted.
      Assert.notNull(empleado1, "El empleado destino para los cfdis no existe con el id proporcionado");
      persona1 =
          empresaDataContext
              .personaDao()
              .findOne(FilterFactory.toList(FilterFactory.eq("e.id", empleado1.getPersonaId())));
    }
    // A persona already used in payroll ingresos can only be deleted when a destination employee
    // is given to take over those ingresos.
    if (ingresosNomina > 0 && persona1 == null) {
      // Assert.isTrue(false) always throws, so this branch ends the call with the message before
      // any row is deleted.
      Assert.isTrue(
          false,
          "No se puede eliminar el empleado por que ya fue utilizado en CFDI's de nómina, puede mover los CFDIS a otro empleado baso su propio riesgo");
    }

    // Counts cfdinomina rows by empleado_id, separately from the ingreso counts taken above.
    int calculosNomina =
        queryInt(
            Query.select(getContext().getSchema(), "cfdinomina")
                .setProjection(Projections.count("*"))
                .add(Restrictions.eq("empleado_id", empleado.getId())));
    // Any payroll CFDI row for the employee blocks deletion, even when a destination employee is
    // given.
    Assert.isTrue(
        calculosNomina == 0,
        "No se puede eliminar el empleado por que existen cálculos de nómina para él");

    // Vacation and prima vacacional rows exist only for sueldos y salarios, the only regime
    // activarEmpleado creates them for.
    if (RegimenFiscalUtils.esSueldosYSalarios(empleado.getRegimenFiscal())) {
      executeUpdate(
          Query.delete(getContext().getSchema(), "vacaciones")
              .add(Restrictions.eq("empleado_id", empleado.getId())));
      executeUpdate(
          Query.delete(getContext().getSchema(), "primavacacional")
              .add(Restrictions.eq("empleado_id", empleado.getId())));
    }
    // Dependent rows go first, then the empleadonomina row itself.
    executeUpdate(
        Query.delete(getContext().getSchema(), "rolasistencia")
            .add(Restrictions.eq("empleado_id", idDeleted)));
    // Attendance, roster and incident rows are removed for every regime, unlike the vacation rows
    // above.
    executeUpdate(
        Query.delete(getContext().getSchema(), "asistencia")
            .add(Restrictions.eq("empleado_id", idDeleted)));
    executeUpdate(
        Query.delete(getContext().getSchema(), "incidencianomina")
            .add(Restrictions.eq("empleado_id", idDeleted)));
    executeUpdate(
        Query.delete(getContext().getSchema(), "incidenciafijanomina")
            .add(Restrictions.eq("empleado_id", idDeleted)));

    // The employee row is deleted only after every dependent table keyed by empleado_id has been
    // cleared.
    executeUpdate(
        Query.delete(getContext().getSchema(), "empleadonomina").add(Restrictions.eq("id", idDeleted)));

    // The persona is removed only when nothing else references it; the employee row is already
    // gone, so countEmpleados counts only other employees of the same persona.
    if (ingresos == 0 && egresos == 0
        && countEmpleados(FilterBuilder.filterEq("e.persona_id", empleado.getPersonaId())) == 0) {
      // Worked case: with ingresos 0, egresos 0 and no other employee sharing the persona, the
      // persona is deleted here; with 2 ingresos it is kept here and handled only by the branch
      // below.
      empresaDataContext.personaDao().delete(empleado.getPersonaId());
    }

    // All ingresos of the persona, not only payroll ones, move to the destination persona; the
    // persona is then deleted only when no egresos or other employees reference it.
    if (ingresosNomina > 0 && persona1 != null) {
      // Worked case: ingresos 3 of which 2 are payroll, egresos 0 and idDest given. The first
      // persona check fails on ingresos, all 3 ingresos move to persona1, and the persona is then
      // deleted if no other employee uses it.
      executeUpdate(
          Query.update(getContext().getSchema(), "ingreso")
              .addValue("persona_id", persona1.getId())
              .add(Restrictions.eq("persona_id", persona.getId())));
      if (egresos == 0
          && countEmpleados(FilterBuilder.filterEq("e.persona_id", empleado.getPersonaId())) == 0) {
        empresaDataContext.personaDao().delete(empleado.getPersonaId());
      }
    }
  }

  /**
   * Activates a sueldos y salarios employee. It writes the supplied salaries and the Alta status,
   * inserts the Alta salary event, and creates the vacation and prima vacacional rows.
   */
  @Override
  public void activarEmpleado(
      int idEmpleado,
      Date fechaMovimiento,
      int diasAguinaldo,
      String tablaVacaciones,
      BigDecimal salarioDiario,
      BigDecimal factorIntegracion,
      BigDecimal salarioDiarioIntegrado,
      BigDecimal salarioBaseCotizacion,
      String tipoSalario,
      String tipoPago) {
    // Every argument is checked before the employee is read, so invalid input never reaches the
    // database.
    Assert.isTrue(idEmpleado > 0, "El id es inválido");
    Assert.notNull(fechaMovimiento, "La fecha de ingreso es inválida");
    // Stricter than validateEmpleado, which also accepts zero days.
    Assert.isTrue(diasAguinaldo >= 15, "Los días de aguinaldo deben ser");
    Assert.hasText(tablaVacaciones, "La tabla de vacaciones es inválida");
    // Each of the four amounts must be strictly greater than zero, so zero fails as well as
    // negative values.
    Assert.isTrue(
        NumericUtils.gtZero(NumericUtils.safeBg(salarioDiario)),
        "El salario diario debe ser mayor que cero");
    Assert.isTrue(
        NumericUtils.gtZero(NumericUtils.safeBg(factorIntegracion)),
        "El factor de integración debe ser mayor que cero");
    Assert.isTrue(
        NumericUtils.gtZero(NumericUtils.safeBg(salarioDiarioIntegrado)),
        "El salario diario integrado debe ser mayor que cero");
    Assert.isTrue(
        NumericUtils.gtZero(NumericUtils.safeBg(salarioBaseCotizacion)),
        "El salario base de cotización debe ser mayor que cero");
    // hasLength accepts whitespace-only text, unlike the hasText used for tablaVacaciones.
    Assert.hasLength(tipoSalario, "El tipo de salario es requerido");
    Assert.hasLength(tipoPago, "El tipo de pago es requerido");

    EmpleadoNominaDto empleado =
        findEmpleado(FilterFactory.toList(FilterFactory.eq("e.id", idEmpleado)));
    Assert.notNull(empleado, "El empleado no existe con el id proporcionado");
    // Any status other than Alta can be activated, which covers both a new En Proceso employee and
    // one in Baja.
    Assert.isTrue(
        !"Alta".equals(empleado.getStatus()), "El empleado ya se encuentra activo");
    // Asimilados employees fail here; they are activated through activarAsimilado.
    Assert.isTrue(
        RegimenFiscalUtils.esSueldosYSalarios(empleado.getRegimenFiscal()),
        "El empleado no está en un régimen por sueldos y salarios");

    // Latest event by date; the new alta must be strictly after it, and a Baja on or after the
    // date must be cancelled instead of reactivating.
    List<EventoSalarioDto> eventos =
        findEventos(
            FilterFactory.toList(FilterFactory.eq("e.empleado_id", idEmpleado)),
            Order.toList(Order.desc("e.fecha")),
            1,
            -1);
    // With no earlier events, as on a first activation, the date check is skipped. Example: if the
    // latest event is a Baja on day 10, an alta on day 10 or earlier fails with the
    // cancel-the-baja message, and an alta on day 11 passes.
    if (eventos.size() > 0) {
      EventoSalarioDto evento = eventos.get(0);
      if (!DateUtils.gt(fechaMovimiento, evento.getFecha())) {
        if ("Baja".equals(evento.getTipoEvento())) {
          Assert.isTrue(
              false,
              "La fecha de ingreso es menor a la fecha de baja registrada anteriormente, debe cancelar la baja en lugar de activar de nuevo");
        } else {
          Assert.isTrue(
              false,
              "La fecha de ingreso debe ser mayor a la última fecha de movimiento regitrada que es: "
                  + FormatUtils.SimpleDateFormat.format(evento.getFecha()));
        }
      }
    }

    // The employee UPDATE runs before the event insert, and both use the same fechaMovimiento.
    Query query = Query.update(getContext().getSchema(), "empleadonomina");
    // fechaingreso, aguinaldo days and vacation table are written only when they differ; salaries,
    // status, cleared baja fields and version are always written.
    if (Helper.isDiff(empleado.getFechaIngreso(), fechaMovimiento)) {
      query.addValue("fechaingreso", fechaMovimiento);
    }
    // diasAguinaldo is a primitive, so it is compared with != rather than Helper.isDiff.
    if (empleado.getDiasAguinaldo() != diasAguinaldo) {
      query.addValue("diasaguinaldo", diasAguinaldo);
    }
    if (Helper.isDiff(empleado.getTablaVacaciones(), tablaVacaciones)) {
      query.addValue("tablavacaciones", tablaVacaciones);
    }
    // The version rises on every activation; cancelarAlta lowers it again.
    empleado.setVersion(empleado.getVersion() + 1);
    // fechabaja and motivobaja are cleared, so a reactivated Baja employee no longer carries its
    // old termination data.
    query
        .addValue("salariodiario", salarioDiario)
        .addValue("salariodiariointegrado", salarioDiarioIntegrado)
        .addValue("salariobasecotizacion", salarioBaseCotizacion)
        .addValue("status", "Alta")
        .addValue("fechabaja", null)
        .addValue("motivobaja", null)
        .addValue("version", empleado.getVersion())
        .add(Restrictions.eq("id", idEmpleado));
    executeUpdate(query);

    int eventoId = queryInt(Query.fromSequence(getContext().getSchema(), "cofac_sequence"));
    // The Alta event records the starting salary as a fixed increment equal to the salary itself.
    executeUpdate(
        Query.insert(getContext().getSchema(), "eventosalario")
            .addValue("id", eventoId)
            .addValue("empleado_id", idEmpleado)
            .addValue("fecha", fechaMovimiento)
            .addValue("fechaidse", null)
            .addValue("tipoevento", "Alta")
            .addValue("tipoincremento", "Fijo")
            .addValue("valorincremento", salarioDiario)
            .addValue("salariodiario", salarioDiario)
            .addValue("factorintegracion", factorIntegracion)
            .addValue("salariodiariointegrado", salarioDiarioIntegrado)
            .addValue("salariobasecotizacion", salarioBaseCotizacion)
            .addValue("tiposalario", tipoSalario)
            .addValue("tipopago", tipoPago));

    // The in-memory DTO is brought up to date before createVacaciones and createPrimaVacacional
    // receive it, since the UPDATE above does not refresh it.
    empleado.setFechaIngreso(fechaMovimiento);
    empleado.setDiasAguinaldo(diasAguinaldo);
    empleado.setTablaVacaciones(tablaVacaciones);
    empleado.setStatus("Alta");

    // Vacation rows are created only on this activation path; cancelarAlta later deletes the rows
    // matching the employee's version.
    empresaDataContext.vacacionesDao().createVacaciones(empleado, null);
    empresaDataContext.primaVacacionalDao().createPrimaVacacional(empleado, null);
  }

  /**
   * Activates an asimilados employee with a single period salary. It follows the same status and
   * date rules as activarEmpleado but records no integration data.
   */
  @Override
  public void activarAsimilado(int idEmpleado, Date fechaMovimiento, BigDecimal sueldoPeriodo) {
    Assert.isTrue(idEmpleado > 0, "El id es inválido");
    Assert.notNull(fechaMovimiento, "La fecha de ingreso es inválida");
    // Only the period salary is required, and it must be strictly positive.
    Assert.isTrue(
        NumericUtils.gtZero(NumericUtils.safeBg(sueldoPeriodo)),
        "El sueldo del periodo debe ser mayor que cero");

    EmpleadoNominaDto empleado =
        findEmpleado(FilterFactory.toList(FilterFactory.eq("e.id", idEmpleado)));
    Assert.notNull(empleado, "El empleado no existe con el id proporcionado");
    Assert.isTrue(
        !"Alta".equals(empleado.getStatus()), "El empleado ya se encuentra activo");
    Assert.isTrue(
        RegimenFiscalUtils.esAsimilado(empleado.getRegimenFiscal()),
        "El empleado no está en un régimen de asimilados al salario");

    List<EventoSalarioDto> eventos =
        findEventos(
            FilterFactory.toList(FilterFactory.eq("e.empleado_id", idEmpleado)),
            Order.toList(Order.desc("e.fecha")),
            1,
            -1);
    // Same rule as activarEmpleado: the new date must be strictly after the latest event, and a
    // Baja on or after that date must be cancelled instead.
    if (eventos.size() > 0) {
      EventoSalarioDto evento = eventos.get(0);
      if (!DateUtils.gt(fechaMovimiento, evento.getFecha())) {
        if ("Baja".equals(evento.getTipoEvento())) {
          Assert.isTrue(
              false,
              "La fecha de ingreso es menor a la fecha de baja registrada anteriormente, debe cancelar la baja en lugar de activar de nuevo");
        } else {
          Assert.isTrue(
              false,
              "La fecha de ingreso debe ser mayor a la última fecha de movimiento regitrada que es: "
                  + FormatUtils.SimpleDateFormat.format(evento.getFecha()));
        }
      }
    }

    // For asimilados the period salary goes into salariodiario; aguinaldo days and vacation table
    // are left untouched and no vacation rows are created.
    Query query = Query.update(getContext().getSchema(), "empleadonomina");
    if (Helper.isDiff(empleado.getFechaIngreso(), fechaMovimiento)) {
      query.addValue("fechaingreso", fechaMovimiento);
    }
    // The version rises by one here as well, so the decrement in cancelarAlta balances it for
    // asimilados too.
    empleado.setVersion(empleado.getVersion() + 1);
    query
        .addValue("salariodiario", sueldoPeriodo)
        .addValue("status", "Alta")
        .addValue("fechabaja", null)
        .addValue("motivobaja", null)
        .addValue("version", empleado.getVersion())
        .add(Restrictions.eq("id", idEmpleado));
    // Unlike activarEmpleado, this UPDATE leaves salariodiariointegrado and salariobasecotizacion
    // with whatever values the row already had.
    executeUpdate(query);

    int eventoId = queryInt(Query.fromSequence(getContext().getSchema(), "cofac_sequence"));
    // Integration factor and derived salaries are zero, and tipo de salario and tipo de pago are
    // null for asimilados.
    executeUpdate(
        Query.insert(getContext().getSchema(), "eventosalario")
            .addValue("id", eventoId)
            .addValue("empleado_id", idEmpleado)
            .addValue("fecha", fechaMovimiento)
            .addValue("fechaidse", null)
            .addValue("tipoevento", "Alta")
            .addValue("tipoincremento", "Fijo")
            .addValue("valorincremento", sueldoPeriodo)
            .addValue("salariodiario", sueldoPeriodo)
            .addValue("factorintegracion", NumericUtils.ZERO)
            .addValue("salariodiariointegrado", NumericUtils.ZERO)
            .addValue("salariobasecotizacion", NumericUtils.ZERO)
            .addValue("tiposalario", null)
            .addValue("tipopago", null));

    empleado.setFechaIngreso(fechaMovimiento);
    empleado.setStatus("Alta");
  }

  /**
   * Undoes the last activation of an Alta employee when nothing after it depends on it. It
   * restores either the previous Baja from the latest settlement or the En Proceso state.
   */
  @Override
  public void cancelarAlta(int idEmpleado) {
    Assert.isTrue(idEmpleado > 0, "El id del empleado es cero");

    EmpleadoNominaDto empleado =
        findEmpleado(FilterFactory.toList(FilterFactory.eq("e.id", idEmpleado)));
    Assert.notNull(empleado, "El empleado no existe con el id proporcionado");
    // Only Alta employees qualify, so an En Proceso or Baja employee fails here.
    Assert.isTrue("Alta".equals(empleado.getStatus()), "El status del empleado no es alta");

    // Events dated on or after fechaIngreso; the only one allowed is the Alta event itself, so
    // scheduled salary changes must be removed first.
    List<EventoSalarioDto> eventos =
        findEventos(
            FilterFactory.toList(
                FilterFactory.eq("e.empleado_id", idEmpleado),
                    FilterFactory.gte("e.fecha", empleado.getFechaIngreso())),
            null,
            -1,
            -1);
    // Example: an Alta on day 5 and a Modificacion on day 20 give two events and fail; with only
    // the Alta event, the list has one element.
    Assert.isTrue(
        eventos.size() == 1,
        "El empleado cuenta con programaciones de cambio de salario despues de la fecha de ingreso");

    // CFDIs from calculations ending after fechaIngreso mean the activation was already paid on.
    int cfdis =
        queryInt(
            Query.select(getContext().getSchema(), "cfdinomina as e")
                .setProjection(Projections.count("e.*"))
                .add(Restrictions.eq("e.empleado_id", idEmpleado))
                .add(Restrictions.gt("c.termino", empleado.getFechaIngreso()))
                .leftJoin("calculonomina as c", "c.id", "e.calculo_id"));
    // The join limits the count to CFDIs whose calculation ends after fechaIngreso; CFDIs from
    // calculations ending on or before that date do not block.
    Assert.isTrue(
        cfdis == 0,
        "El empleado ya ha participado en cálculos de nómina, no puede cancelar su Activación (Alta)");

    // With a previous settlement the employee goes back to Baja, otherwise back to En Proceso
    List<CalculoFiniquitoDto> finiquitos =
        empresaDataContext.
        calculoFiniquitoDao().
        findPage(
            FilterFactory.toList(FilterFactory.eq("e.empleado_id", empleado.getId())),
            Order.toList(Order.desc("e.fechaingreso")),
            1,
            -1);
    // The settlement with the latest fechaingreso restores fechaingreso, baja date and motivo;
    // salaries come from the last event on or before its fechaBaja, and get(0) throws when there
    // is none.
    if (finiquitos.size() > 0) {
      // finiquitos is ordered by fechaingreso descending with a page size of 1, so its first
      // element is the latest settlement.
      CalculoFiniquitoDto finiquito = finiquitos.get(0);
      // The event read here is the last one on or before the settlement's fechaBaja, so its
      // salaries are the ones the employee had when leaving.
      EventoSalarioDto evento =
          findEventos(
              FilterFactory.toList(
                  FilterFactory.eq("e.empleado_id", empleado.getId()),
                  FilterFactory.lte("e.fecha", finiquito.getFechaBaja())),
              Order.toList(Order.desc("e.fecha")),
              1,
              -1)
              .get(0);
      // The version goes back by one, undoing the increment made on activation.
      executeUpdate(
          Query.update(getContext().getSchema(), "empleadonomina")
              .addValue("fechaingreso", finiquitos.get(0).getFechaIngreso())
              .addValue("salariodiario", evento.getSalarioDiario())
              .addValue("salariodiariointegrado", evento.getSalarioDiarioIntegrado())
              .addValue("salariobasecotizacion", evento.getSalarioBaseCotizacion())
              .addValue("status", "Baja")
              .addValue("fechabaja", finiquito.getFechaBaja())
              .addValue("motivobaja", finiquito.getMotivo())
              .addValue("version", empleado.getVersion() - 1)
              .add(Restrictions.eq("id", idEmpleado)));

    } else {
      // Without a settlement the employee returns to En Proceso with zero salaries, as
      // insertEmpleado leaves it; fechaingreso is kept.
      executeUpdate(
          Query.update(getContext().getSchema(), "empleadonomina")
              .addValue("salariodiario", NumericUtils.ZERO)
              .addValue("salariodiariointegrado", NumericUtils.ZERO)
              .addValue("salariobasecotizacion", NumericUtils.ZERO)
              .addValue("status", "En Proceso")
              .addValue("version", empleado.getVersion() - 1)
              .add(Restrictions.eq("id", idEmpleado)));
    }

    // eventos holds exactly one element here, the Alta event checked above.
    executeUpdate(
        Query.delete(getContext().getSchema(), "eventosalario")
            .add(Restrictions.eq("id", eventos.get(0).getId())));

    if (RegimenFiscalUtils.esSueldosYSalarios(empleado.getRegimenFiscal())) {
      // Only rows tagged with the employee's current version are removed, which is the version
      // activarEmpleado set just before creating the vacation rows.
      executeUpdate(
          Query.delete(getContext().getSchema(), "vacaciones")
              .add(Restrictions.eq("empleado_id", idEmpleado))
              .add(Restrictions.eq("version", empleado.getVersion())));
      executeUpdate(
          Query.delete(getContext().getSchema(), "primavacacional")
              .add(Restrictions.eq("empleado_id", idEmpleado))
              .add(Restrictions.eq("version", empleado.getVersion())));
    }
  }

  /**
   * Schedules a salary change for an Alta sueldos y salarios employee, using salaries the caller
   * has already computed, and returns the event that was stored.
   */
  @Override
  public EventoSalarioDto registrarCambioSalario(
      int idEmpleado,
      Date fechaAplicacion,
      String tipoCambio,
      BigDecimal valorCambio,
      BigDecimal salarioDiario,
      BigDecimal factorIntegracion,
      BigDecimal salarioDiarioIntegrado,
      BigDecimal salarioBaseCotizacion,
      String tipoSalario,
      String tipoPago) {
    Assert.isTrue(idEmpleado > 0, "El id del empleado es cero");
    Assert.notNull(fechaAplicacion, "La fecha de aplicación es inválida");
    Assert.hasText(tipoCambio, "El tipo de incremento es inválido");
    // A valorCambio of zero is accepted, while the four salary amounts below must be strictly
    // positive.
    Assert.isTrue(
        NumericUtils.gteZero(NumericUtils.safeBg(valorCambio)),
        "El valor de incremento debe ser igual o mayor que cero");
    Assert.isTrue(
        NumericUtils.gtZero(NumericUtils.safeBg(salarioDiario)),
        "El salario diario debe ser mayor que cero");
    Assert.isTrue(
        NumericUtils.gtZero(NumericUtils.safeBg(factorIntegracion)),
        "El factor de integración debe ser mayor que cero");
    Assert.isTrue(
        NumericUtils.gtZero(NumericUtils.safeBg(salarioDiarioIntegrado)),
        "El salario diario integrado debe ser mayor que cero");
    Assert.isTrue(
        NumericUtils.gtZero(NumericUtils.safeBg(salarioBaseCotizacion)),
        "El salario base de cotización debe ser mayor que cero");
    Assert.hasLength(tipoSalario, "El tipo de salario es requerido");
    Assert.hasLength(tipoPago, "El tipo de pago es requerido");

    // Time of day is dropped so the equality lookup on e.fecha and the stored event use the same
    // day value.
    Date fecha = DateUtils.trimDate(fechaAplicacion);
    EmpleadoNominaDto empleado =
        findEmpleado(FilterFactory.toList(FilterFactory.eq("e.id", idEmpleado)));
    Assert.notNull(empleado, "El empleado no existe con el id proporcionado");
    Assert.isTrue("Alta".equals(empleado.getStatus()), "El status del empleado no es alta");
    Assert.isTrue(
        RegimenFiscalUtils.esSueldosYSalarios(empleado.getRegimenFiscal()),
        "El empleado no pertenece a sueldos y salarios");

    // Because fecha has no time of day, a second change on the same day is rejected even when it
    // was requested at a different hour.
    EventoSalarioDto evento0 =
        findEvento(
            FilterFactory.toList(FilterFactory.eq("e.empleado_id", idEmpleado), FilterFactory.eq("e.fecha", fecha)));
    Assert.isNull(evento0, "El empleado ya tiene un cambio de sueldo para la fecha indicada");

    // Minimum wage for the employee's own zone, keyed by the date formatted with SimpleDateFormat.
    Map<String, BigDecimal> salarios =
        globalDataContext.
            globalSalarioMinimoDao().
            findSalarioMinimo(empleado.getZonaEconomica(), fecha, fecha);
    Assert.notNull(salarios.size() == 1, "No existe salario mínimo para el año del cambio");
    // The minimum wage is the map entry whose key is fecha formatted with
    // FormatUtils.SimpleDateFormat, the same key format used in registrarCambiosSalario.
    BigDecimal salarioMinimo = salarios.get(FormatUtils.SimpleDateFormat.format(fecha));

    // Only salarioDiario is compared with the minimum; the integrated and contribution-base
    // salaries are stored as supplied.
    Assert.isTrue(
        NumericUtils.gte(salarioDiario, salarioMinimo),
        "El nuevo salario diario ("
            + FormatUtils.MillionFormat.format(salarioDiario)
            + ") es inferior al mínimo ("
            + FormatUtils.MillionFormat.format(salarioMinimo)
            + ")");

    // The new date must be strictly after the latest event overall, including future-dated ones.
    evento0 =
        findEventos(
            FilterFactory.toList(FilterFactory.eq("e.empleado_id", empleado.getId())),
            Order.toList(Order.desc("e.fecha")),
            1,
            -1)
            .get(0);
    // get(0) relies on at least one event existing, which activation provides. Example: if the
    // latest event is on day 20, a change on day 21 passes and one on day 15 fails, even though
    // day 15 is free.
    Assert.isTrue(
        DateUtils.gt(fecha, evento0.getFecha()),
        "La fecha del nuevo cambio no es mayor a la fecha del último cambio aplicado");

    // Company periods take precedence over the global ones
    PeriodoNominaDto periodo = null;
    // The period is the one for the employee's periodicity whose inicio and termino enclose fecha,
    // with both ends inclusive.
    List<Filter> filtros =
        FilterFactory.toList(
            FilterFactory.eq("e.periodicidad", empleado.getPeriodicidad()),
            FilterFactory.lte("e.inicio", fecha),
            FilterFactory.gte("e.termino", fecha));
    periodo =empresaDataContext.periodoNominaDao().findOne(filtros);
    if (periodo == null) {
      periodo = globalDataContext.globalPeriodoNominaDao().findOne(filtros);
      Assert.notNull(periodo, "No ha generado los periodos de nómina");
    }
    // The calculation is found by the period's anio, periodo and periodicidad, not by date.
    CalculoNominaDto calculo0 =
        empresaDataContext.
            calculoNominaDao().
            findOne(
                FilterFactory.toList(
                    FilterFactory.eq("e.anio", periodo.getAnio()),
                    FilterFactory.eq("e.periodo", periodo.getPeriodo()),
                    FilterFactory.eq("e.periodicidad", periodo.getPeriodicidad())));
    // An existing calculation for the period only blocks the change if this employee already has a
    // CFDI in it.
    if (calculo0 != null) {
      int cfdis =
          queryInt(
              Query.select(getContext().getSchema(), "cfdinomina as e")
                  .setProjection(Projections.count("e.*"))
                  .add(Restrictions.eq("e.empleado_id", empleado.getId()))
                  .add(Restrictions.eq("e.calculo_id", calculo0.getId())));
      // One CFDI of this employee in that calculation is enough to stop the change; CFDIs of other
      // employees in the period do not matter.
      Assert.isTrue(cfdis == 0, "Ya se realizó el cálculo de nómina para el empleado");
    }

    int eventoId = queryInt(Query.fromSequence(getContext().getSchema(), "cofac_sequence"));
    // The salaries are stored exactly as received; nothing here recomputes them from tipoCambio
    // and valorCambio.
    executeUpdate(
        Query.insert(getContext().getSchema(), "eventosalario")
            .addValue("id", eventoId)
            .addValue("empleado_id", idEmpleado)
            .addValue("fecha", fecha)
            .addValue("fechaidse", null)
            .addValue("tipoevento", "Modificacion")
            .addValue("tipoincremento", tipoCambio)
            .addValue("valorincremento", valorCambio)
            .addValue("salariodiario", salarioDiario)
            .addValue("factorintegracion", factorIntegracion)
            .addValue("salariodiariointegrado", salarioDiarioIntegrado)
            .addValue("salariobasecotizacion", salarioBaseCotizacion)
            .addValue("tiposalario", tipoSalario)
            .addValue("tipopago", tipoPago));

    // The returned DTO is built from the inserted values plus employee and persona data, without
    // reading the row back.
    EventoSalarioDto evento = new EventoSalarioDto();
    evento.setId(eventoId);
    evento.setEmpleadoId(empleado.getId());
    evento.setEmpleadoNumero(empleado.getNumero());
    evento.setEmpleadoPeriodicidad(empleado.getPeriodicidad());
    evento.setEmpleadoStatus(empleado.getStatus());
    evento.setPersonaId(empleado.getPersonaId());
    evento.setPersonaNombre(empleado.getPersonaNombre());
    evento.setFecha(fecha);
    evento.setTipoEvento("Modificacion");
    evento.setTipoIncremento(tipoCambio);
    evento.setValorIncremento(valorCambio);
    evento.setSalarioDiario(salarioDiario);
    evento.setFactorIntegracion(factorIntegracion);
    evento.setSalarioDiarioIntegrado(salarioDiarioIntegrado);
    evento.setSalarioBaseCotizacion(salarioBaseCotizacion);
    evento.setTipoSalario(tipoSalario);
    evento.setTipoPago(tipoPago);
    return evento;
  }

  /**
   * Applies the same tipoCambio and valorCambio to several Alta sueldos y salarios employees. Each
   * new salary set is computed from that employee's latest event, and the inserted events are
   * returned.
   */
  @Override
  public List<EventoSalarioDto> registrarCambiosSalario(
      List<Integer> idEmpleados, Date fechaAplicacion, String tipoCambio, BigDecimal valorCambio) {
    // A null or empty list fails at once.
    Assert.notEmpty(idEmpleados, "El listado de empleados es inválido");
    Assert.notNull(fechaAplicacion, "La fecha de aplicación es inválida");
    Assert.hasText(tipoCambio, "El tipo de incremento es inválido");
    Assert.isTrue(
        NumericUtils.gteZero(NumericUtils.safeBg(valorCambio)),
        "El valor de incremento debe ser igual o mayor que cero");

    Date fecha = DateUtils.trimDate(fechaAplicacion);
    List<EmpleadoNominaDto> empleados = new ArrayList<>();
    // eventos maps each employee id to that employee's latest event, which is the salary base and
    // supplies tipoSalario and tipoPago.
    Map<Integer, EventoSalarioDto> eventos = new HashMap<>();
    // periodicidades holds each distinct periodicity once, in first-seen order, so the period and
    // minimum wage are looked up once per periodicity rather than once per employee.
    List<String> periodicidades = new ArrayList<>();
    // Status, duplicate date and date order are checked for the whole list before the first event
    // is inserted.
    for (Integer idEmpleado : idEmpleados) {
      EmpleadoNominaDto empleado =
          findEmpleado(FilterFactory.toList(FilterFactory.eq("e.id", idEmpleado)));
      // The first missing or ineligible employee stops the whole batch before anything is written.
      Assert.notNull(empleado, "El empleado no existe con el id proporcionado");
      Assert.isTrue(
          "Alta".equals(empleado.getStatus()),
          "El status del empleado no es alta: " + empleado.getNombre());
      Assert.isTrue(
          RegimenFiscalUtils.esSueldosYSalarios(empleado.getRegimenFiscal()),
          "El empleado no pertenece a sueldos y salarios");
      empleados.add(empleado);

      EventoSalarioDto evento0 =
          findEvento(
              FilterFactory.toList(
                  FilterFactory.eq("e.empleado_id", idEmpleado),
                  FilterFactory.eq("e.fecha", fecha)));
      // The message names the employee by persona name, so the failing member of the batch can be
      // identified.
      Assert.isNull(
          evento0,
          "El empleado "
              + empleado.getPersonaNombre()
              + " ya tiene un cambio de sueldo para la fecha indicada");

      // As in registrarCambioSalario, the new date must be strictly after the latest event
      // overall, which is then also the event in effect on the date and the base for the change.
      evento0 =
          findEventos(
                  FilterFactory.toList(FilterFactory.eq("e.empleado_id", idEmpleado)),
                  Order.toList(Order.desc("e.fecha")),
                  1,
                  -1)
              .get(0);
      Assert.isTrue(
          DateUtils.gt(fecha, evento0.getFecha()),
          "El nuevo cambio de salario aplica para una fecha anterior al último registrado para el empleado "
              + empleado.getPersonaNombre());
      eventos.put(idEmpleado, evento0);

      if (!periodicidades.contains(empleado.getPeriodicidad())) {
        periodicidades.add(empleado.getPeriodicidad());
      }
    }

    // Minimum wage per periodicity, after checking its payroll period is still open
    Map<String, BigDecimal> salariosMinimos = new HashMap<>();
    // Each periodicity needs an open period: the company period first, the global one as fallback,
    // and no calculation at all for it.
    for (String periodicidad : periodicidades) {
      List<Filter> filtros =
          FilterFactory.toList(
              FilterFactory.eq("e.periodicidad", periodicidad),
              FilterFactory.lte("e.inicio", fecha),
              FilterFactory.gte("e.termino", fecha));
      PeriodoNominaDto periodo =
          empresaDataContext.
              periodoNominaDao().findOne(filtros);
      if (periodo == null) {
        periodo = globalDataContext.globalPeriodoNominaDao().findOne(filtros);
        // The message names the periodicity whose periods are missing.
        Assert.notNull(periodo, "No ha generado los periodos de nómina para la periodicidad " + periodicidad);
      }
      CalculoNominaDto calculo =
           empresaDataContext.
          calculoNominaDao().findOne(
              FilterFactory.toList(
                  FilterFactory.eq("e.anio", periodo.getAnio()),
                  FilterFactory.eq("e.periodo", periodo.getPeriodo()),
                  FilterFactory.eq("e.periodicidad", periodo.getPeriodicidad())));
      // Any existing calculation for the period blocks the whole batch, whereas the
      // single-employee methods only block when this employee already has a CFDI in it.
      Assert.isNull(calculo, "El cálculo de nómina para aplicar la fecha de cambio ya fue realizado para la periodicidad " + periodicidad);

      // The minimum wage is read for zone A for every periodicity, whatever each employee's
      // zonaEconomica is, and keyed by the date formatted with SimpleDateFormat.
      Map<String, BigDecimal> salarios =
          globalDataContext.
            globalSalarioMinimoDao().
            findSalarioMinimo("A", fecha, fecha);
      Assert.notNull(
          salarios.size() == 1, "No se ha capturado el salario mínimo de la zona A para el año: " + periodo.getAnio());
      // The minimum wage is stored per periodicity, but the same zone A call is made for each one,
      // so every employee is compared with that value.
      salariosMinimos.put(periodicidad, salarios.get(FormatUtils.SimpleDateFormat.format(fecha)));
    }

    // Vacation tables are fetched once per table name and reused for every employee sharing it.
    Map<String, List<TablaVacacionesDto>> mapaTablas = new HashMap<>();
    List<EventoSalarioDto> resultado = new ArrayList<>();
    for (EmpleadoNominaDto empleado : empleados) {
      // Seniority in years runs from fechaIngreso to the change date, as computed by
      // AnioConfig.calcularAnios.
      int anios = AnioConfig.calcularAnios(empleado.getFechaIngreso(), fecha);
      List<TablaVacacionesDto> tablas = mapaTablas.get(empleado.getTablaVacaciones());
      if (tablas == null) {
        tablas = globalDataContext.
            globalTablaVacacionesDao().
            findPage(
              FilterFactory.toList(FilterFactory.eq("e.nombre", empleado.getTablaVacaciones())),
              Order.toList(Order.asc("e.antiguedadinicial")),
              -1,
              -1);
        mapaTablas.put(empleado.getTablaVacaciones(), tablas);
      }
      TablaVacacionesDto tablaVacacional = null;
      // Less than a full year counts as one year so new hires fall in a table row; if no row
      // covers the years, tablaVacacional stays null and is passed that way to
      // calcularFactorIntegracion.
      if (anios == 0) {
        anios = 1;
      }
      // Rows come in ascending antiguedadinicial order with inclusive bounds, and the first match
      // wins. Example: with rows 1–1 and 2–2, anios 0 raised to 1 selects the 1–1 row, and anios 2
      // selects 2–2.
      for (TablaVacacionesDto tabla : tablas) {
        if (tabla.getAntiguedadInicial() <= anios && anios <= tabla.getAntiguedadFinal()) {
          tablaVacacional = tabla;
          break;
        }
      }

      BigDecimal salarioMinimo = salariosMinimos.get(empleado.getPeriodicidad());
      EventoSalarioDto evento0 = eventos.get(empleado.getId());
      // The new salary comes from the latest event's salarioDiario through
      // AnioConfig.calcularSalarioDiario, using the shared tipoCambio and valorCambio.
      BigDecimal salarioDiario =
          AnioConfig.calcularSalarioDiario(evento0.getSalarioDiario(), tipoCambio, valorCambio);
      // The integration factor depends on the employee's aguinaldo days and the selected vacation
      // row, and is computed from the new salarioDiario.
      BigDecimal factorIntegracion =
          AnioConfig.calcularFactorIntegracion(empleado.getDiasAguinaldo(), tablaVacacional, salarioDiario);
      // The integrated and contribution-base salaries are rounded to two decimals; the integration
      // factor is stored unrounded.
      BigDecimal salarioDiarioIntegrado =
          NumericUtils.bgRound(
              AnioConfig.calcularSalarioIntegrado(salarioDiario, factorIntegracion), 2);
      // The contribution-base salary also takes the minimum wage stored for the employee's
      // periodicity.
      BigDecimal salarioBaseCotizacion =
          NumericUtils.bgRound(
              AnioConfig.calcularSalarioBaseCotizacion(
                  salarioDiario, factorIntegracion, salarioMinimo),
              2);

      // This check runs inside the insert loop, so when a later employee fails, the events
      // inserted for earlier employees in this call have already been written.
      Assert.isTrue(
          NumericUtils.gte(salarioDiario, salarioMinimo),
          "El nuevo salario diario ("
              + FormatUtils.MillionFormat.format(salarioDiario)
              + ") es inferior al mínimo ("
              + FormatUtils.MillionFormat.format(salarioMinimo)
              + ")");

      int eventoId = queryInt(Query.fromSequence(getContext().getSchema(), "cofac_sequence"));
      executeUpdate(
          Query.insert(getContext().getSchema(), "eventosalario")
              .addValue("id", eventoId)
              .addValue("empleado_id", empleado.getId())
              .addValue("fecha", fecha)
              .addValue("fechaidse", null)
              .addValue("tipoevento", "Modificacion")
              .addValue("tipoincremento", tipoCambio)
              .addValue("valorincremento", valorCambio)
              .addValue("salariodiario", salarioDiario)
              .addValue("factorintegracion", factorIntegracion)
              .addValue("salariodiariointegrado", salarioDiarioIntegrado)
              .addValue("salariobasecotizacion", salarioBaseCotizacion)
              .addValue("tiposalario", evento0.getTipoSalario())
              .addValue("tipopago", evento0.getTipoPago()));

      // The returned event repeats the computed values, and its tipoSalario and tipoPago are
      // copied from the latest event below.
      EventoSalarioDto evento = new EventoSalarioDto();
      evento.setId(eventoId);
      evento.setEmpleadoId(empleado.getId());
      evento.setEmpleadoNumero(empleado.getNumero());
      evento.setEmpleadoPeriodicidad(empleado.getPeriodicidad());
      evento.setEmpleadoStatus(empleado.getStatus());
      evento.setPersonaId(empleado.getPersonaId());
      evento.setPersonaNombre(empleado.getPersonaNombre());
      evento.setFecha(fecha);
      evento.setTipoEvento("Modificacion");
      evento.setTipoIncremento(tipoCambio);
      evento.setValorIncremento(valorCambio);
      evento.setSalarioDiario(salarioDiario);
      evento.setFactorIntegracion(factorIntegracion);
      evento.setSalarioDiarioIntegrado(salarioDiarioIntegrado);
      evento.setSalarioBaseCotizacion(salarioBaseCotizacion);
      // Tipo de salario and tipo de pago carry over from the event in effect.
      evento.setTipoSalario(evento0.getTipoSalario());
      evento.setTipoPago(evento0.getTipoPago());
      resultado.add(evento);
    }

    // One event per employee, in the order of idEmpleados.
    return resultado;
  }

  /**
   * Schedules a new period salary for an Alta asimilados employee. It applies the same date and
   * period checks as registrarCambioSalario but makes no minimum-wage comparison.
   */
  @Override
  public EventoSalarioDto registrarCambioAsimilado(
      int idEmpleado, Date fechaAplicacion, BigDecimal sueldoPeriodo) {
    Assert.isTrue(idEmpleado > 0, "El id del empleado es cero");
    Assert.notNull(fechaAplicacion, "La fecha de aplicación es inválida");
    Assert.isTrue(
        NumericUtils.gteZero(NumericUtils.safeBg(sueldoPeriodo)),
        "El sueldo del periodo debe ser mayor que cero");

    // Time of day is dropped, as in registrarCambioSalario, before the same-day lookup.
    Date fecha = DateUtils.trimDate(fechaAplicacion);
    EmpleadoNominaDto empleado =
        findEmpleado(FilterFactory.toList(FilterFactory.eq("e.id", idEmpleado)));
    Assert.notNull(empleado, "El empleado no existe con el id proporcionado");
    Assert.isTrue("Alta".equals(empleado.getStatus()), "El status del empleado no es alta");
    Assert.isTrue(
        RegimenFiscalUtils.esAsimilado(empleado.getRegimenFiscal()),
        "El empleado no pertenece a asimilables al salario");

    EventoSalarioDto evento0 =
        findEvento(
            FilterFactory.toList(FilterFactory.eq("e.empleado_id", idEmpleado), FilterFactory.eq("e.fecha", fecha)));
    Assert.isNull(evento0, "El empleado ya tiene un cambio de sueldo para la fecha indicada");

    // get(0) relies on the employee having at least one event, which activarAsimilado inserts.
    evento0 =
        findEventos(
            FilterFactory.toList(FilterFactory.eq("e.empleado_id", empleado.getId())),
            Order.toList(Order.desc("e.fecha")),
            1,
            -1)
            .get(0);
    Assert.isTrue(
        DateUtils.gt(fecha, evento0.getFecha()),
        "La fecha del nuevo cambio no es mayor a la fecha del último cambio aplicado");

    PeriodoNominaDto periodo = null;
    List<Filter> filtros =
        FilterFactory.toList(
            FilterFactory.eq("e.periodicidad", empleado.getPeriodicidad()),
            FilterFactory.lte("e.inicio", fecha),
            FilterFactory.gte("e.termino", fecha));
    // Company periods come first, then global ones, as in registrarCambioSalario.
    periodo = empresaDataContext.periodoNominaDao().findOne(filtros);
    if (periodo == null) {
      periodo = globalDataContext.globalPeriodoNominaDao().findOne(filtros);
      Assert.notNull(periodo, "No ha generado los periodos de nómina");
    }
    CalculoNominaDto calculo0 =
         empresaDataContext.
        calculoNominaDao().
        findOne(
            FilterFactory.toList(
                FilterFactory.eq("e.anio", periodo.getAnio()),
                FilterFactory.eq("e.periodo", periodo.getPeriodo()),
                FilterFactory.eq("e.periodicidad", periodo.getPeriodicidad())));
    // Only a calculation in which this employee already has a CFDI blocks the change.
    if (calculo0 != null) {
      int cfdis =
          queryInt(
              Query.select(getContext().getSchema(), "cfdinomina as e")
                  .setProjection(Projections.count("e.*"))
                  .add(Restrictions.eq("e.empleado_id", empleado.getId()))
                  .add(Restrictions.eq("e.calculo_id", calculo0.getId())));
      Assert.isTrue(cfdis == 0, "Ya se realizó el cálculo de nómina para el empleado");
    }

    // Stored like activarAsimilado: the period salary in salariodiario, zero derived salaries,
    // null salary and payment types.
    int eventoId = queryInt(Query.fromSequence(getContext().getSchema(), "cofac_sequence"));
    executeUpdate(
        Query.insert(getContext().getSchema(), "eventosalario")
            .addValue("id", eventoId)
            .addValue("empleado_id", idEmpleado)
            .addValue("fecha", fecha)
            .addValue("fechaidse", null)
            .addValue("tipoevento", "Modificacion")
            .addValue("tipoincremento", "Fijo")
            .addValue("valorincremento", sueldoPeriodo)
            .addValue("salariodiario", sueldoPeriodo)
            .addValue("factorintegracion", NumericUtils.ZERO)
            .addValue("salariodiariointegrado", NumericUtils.ZERO)
            .addValue("salariobasecotizacion", NumericUtils.ZERO)
            .addValue("tiposalario", null)
            .addValue("tipopago", null));

    // The returned event mirrors the inserted row, with zero derived salaries and null types.
    EventoSalarioDto evento = new EventoSalarioDto();
    evento.setId(eventoId);
    evento.setEmpleadoId(empleado.getId());
    evento.setEmpleadoNumero(empleado.getNumero());
    evento.setEmpleadoPeriodicidad(empleado.getPeriodicidad());
    evento.setEmpleadoStatus(empleado.getStatus());
    evento.setPersonaId(empleado.getPersonaId());
    evento.setPersonaNombre(empleado.getPersonaNombre());
    evento.setFecha(fecha);
    evento.setTipoEvento("Modificacion");
    evento.setTipoIncremento("Fijo");
    evento.setValorIncremento(sueldoPeriodo);
    evento.setSalarioDiario(sueldoPeriodo);
    evento.setFactorIntegracion(NumericUtils.ZERO);
    evento.setSalarioDiarioIntegrado(NumericUtils.ZERO);
    evento.setSalarioBaseCotizacion(NumericUtils.ZERO);
    evento.setTipoSalario(null);
    evento.setTipoPago(null);
    return evento;
  }

  /**
   * Only the latest Modificacion event of an active employee can be removed, and only while the
   * employee has no CFDI in the calculation of the period holding the event date; Alta events are
   * undone through cancelarAlta.
   */
  @Override
  public void eliminarCambioSalario(int idEvento) {
    // The event is read together with its employee's current status and periodicity, taken from
    // the join in findEventos.
    EventoSalarioDto evento =
        findEvento(FilterFactory.toList(FilterFactory.eq("e.id", idEvento)));
    Assert.notNull(evento, "El cambio de salario no existe con el id proporcionado");
    Assert.isTrue("Modificacion".equals(evento.getTipoEvento()), "Solamente cambios de tipo Modificacion se pueden eliminar");
    // The status checked is the employee's current one, so a change of a Baja or En Proceso
    // employee cannot be removed.
    Assert.isTrue("Alta".equals(evento.getEmpleadoStatus()), "El empleado no se encuentra en Alta");

    EventoSalarioDto evento0 =
        findEventos(
            FilterFactory.toList(FilterFactory.eq("e.empleado_id", evento.getEmpleadoId())),
            Order.toList(Order.desc("e.fecha")),
            1,
            -1)
            .get(0);
    // Example: with events on days 5, 20 and 30, only the day-30 event can be removed, and after
    // that the day-20 one.
    Assert.isTrue(
        evento.getId() == evento0.getId(),
        "Solamente se puede eliminar el último cambio registrado");

    PeriodoNominaDto periodo = null;
    // The period searched is the one holding the event's own date.
    List<Filter> filtros =
        FilterFactory.toList(
            FilterFactory.eq("e.periodicidad", evento.getEmpleadoPeriodicidad()),
            FilterFactory.lte("e.inicio", evento.getFecha()),
            FilterFactory.gte("e.termino", evento.getFecha()));
    periodo = empresaDataContext.periodoNominaDao().findOne(filtros);
    if (periodo == null) {
      periodo = globalDataContext.globalPeriodoNominaDao().findOne(filtros);
      // The message names the periodicity whose periods are missing.
      Assert.notNull(
          periodo, "No ha generado los periodos de nómina para la periodicidad " + evento.getEmpleadoPeriodicidad());
    }
    CalculoNominaDto calculo =
         empresaDataContext.
        calculoNominaDao().
        findOne(
            FilterFactory.toList(
                FilterFactory.eq("e.anio", periodo.getAnio()),
                FilterFactory.eq("e.periodo", periodo.getPeriodo()),
                FilterFactory.eq("e.periodicidad", periodo.getPeriodicidad())));
    if (calculo != null) {
      int cfdis =
          queryInt(
              Query.select(getContext().getSchema(), "cfdinomina as e")
                  .setProjection(Projections.count("e.*"))
                  .add(Restrictions.eq("e.empleado_id", evento.getEmpleadoId()))
                  .add(Restrictions.eq("e.calculo_id", calculo.getId())));
      Assert.isTrue(cfdis == 0, "Ya se realizó el cálculo de nómina para el empleado");
    }

    // Only the event row is deleted; the employee row is not changed here.
    executeUpdate(
        Query.delete(getContext().getSchema(), "eventosalario")
            .add(Restrictions.eq("id", evento.getId())));
  }

  // Aligns fechaingreso with the latest Alta event up to today
  @Override
  public void actualizarFechasIngreso() {
    // Employees in any status other than En Proceso, which covers Alta and Baja, are checked.
    List<EmpleadoNominaDto> empleados =
        findEmpleados(
            Arrays.asList(FilterFactory.not_eq("e.status", "En Proceso")),
            null,
            -1,
            -1);
    // Returns early so the IN restriction is never built from an empty list.
    if (empleados.size() == 0) {
      return;
    }
    // Latest Alta date per employee, ignoring future-dated events; grouping by empleado_id keeps
    // the map keys unique for toMap.
    Map<Integer, Date> altas =
        queryList(
                Query.select(getContext().getSchema(), "eventosalario as e")
                    .setProjection(
                        Projections.createList()
                            .add(Projections.property("e.empleado_id"))
                            .add(Projections.max("e.fecha")))
                    .add(
                        Restrictions.in(
                            "e.empleado_id", (Object) empleados.stream().map(p -> p.getId()).collect(Collectors.toList())))
                    .add(Restrictions.le("e.fecha", new Date()))
                    .add(Restrictions.eq("e.tipoevento", "Alta"))
                    .addGroupBy("e.empleado_id"),
                (rs, i) -> {
                  // Columns are read by position: empleado_id first, then the latest fecha, read
                  // as a timestamp with its time part.
                  return Pair.of(rs.getInt(1), rs.getTimestamp(2));
                })
            .stream()
            .collect(Collectors.toMap(p -> p.getLeft(), p -> p.getRight()));
    for (EmpleadoNominaDto empleado : empleados) {
      Date fecha = altas.get(empleado.getId());
      // Employees without a past Alta event keep their fechaingreso.
      if (fecha != null) {
        // Only differing dates are written, with one UPDATE per employee.
        if (Helper.isDiff(empleado.getFechaIngreso(), fecha)) {
          executeUpdate(
              Query.update(getContext().getSchema(), "empleadonomina")
                  .addValue("fechaingreso", fecha)
                  .add(Restrictions.eq("id", empleado.getId())));
        }
      }
    }
  }

  @Override
  public int countEmpleados(List<Filter> filters) {
    // Same joins as findEmpleados so filters on the p. and su. aliases work in both.
    Query query =
        Query.select(getContext().getSchema(), "empleadonomina as e")
            .setProjection(Projections.count("e.id"))
            .leftJoin("persona as p", "p.id", "e.persona_id")
            .leftJoin("sucursal as su", "su.id", "e.sucursal_id");
    applyFilters(query, filters);
    return queryInt(query);
  }

  /**
   * Reads employees together with the persona's name, RFC, CURP and sales e-mail and the sucursal
   * alias; filters, orders and paging are applied to this one query.
   */
  @Override
  public List<EmpleadoNominaDto> findEmpleados(
      List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    // Left joins keep employees without persona or sucursal; their joined values come back null.
    Query query =
        Query.select(getContext().getSchema(), "empleadonomina as e")
            .setProjection(
                Projections.createList()
                    .add(Projections.property("e.id"))
                    .add(Projections.property("e.persona_id", "personaId"))
                    .add(Projections.property("e.nombre"))
                    .add(Projections.property("e.paterno"))
                    .add(Projections.property("e.materno"))
                    .add(Projections.property("e.numero"))
                    .add(Projections.property("e.sexo"))
                    .add(Projections.property("e.estadoNacimiento"))
                    .add(Projections.property("e.fechaNacimiento"))
                    .add(Projections.property("e.fechaIngreso"))
                    .add(Projections.property("e.regimenfiscalempresa"))
                    .add(Projections.property("e.regimenfiscal"))
                    .add(Projections.property("e.sindicalizado"))
                    .add(Projections.property("e.registropatronal"))
                    .add(Projections.property("e.imss"))
                    .add(Projections.property("e.infonavit"))
                    .add(Projections.property("e.fonacot"))
                    .add(Projections.property("e.departamento"))
                    .add(Projections.property("e.puesto"))
                    .add(Projections.property("e.tipoContrato"))
                    .add(Projections.property("e.jornada"))
                    .add(Projections.property("e.periodicidad"))
                    .add(Projections.property("e.clabe"))
                    .add(Projections.property("e.banco"))
                    .add(Projections.property("e.diasaguinaldo"))
                    .add(Projections.property("e.tablavacaciones"))
                    .add(Projections.property("e.zonaeconomica"))
                    .add(Projections.property("su.id", "sucursalId"))
                    .add(Projections.free("su.alias", "sucursal"))
                    .add(Projections.property("e.calculoanual"))
                    .add(Projections.property("e.calcularsubsidio"))
                    .add(Projections.property("e.diadescanso"))
                    .add(Projections.property("e.tasaisn"))
                    .add(Projections.property("e.ministroculto"))
                    .add(Projections.property("e.extra"))
                    .add(Projections.property("e.status"))
                    .add(Projections.property("e.cfdiserie"))
                    .add(Projections.property("e.cfdiformapago"))
                    .add(Projections.property("e.cfdicondicionespago"))
                    .add(Projections.property("e.cfdimetodopago"))
                    .add(Projections.property("e.cfdicuentapago"))
                    .add(Projections.property("e.redondeo"))
                    .add(Projections.property("e.fechabaja"))
                    .add(Projections.property("e.motivobaja"))
                    .add(Projections.property("e.version"))
                    .add(Projections.property("p.nombre", "personaNombre"))
                    .add(Projections.property("p.rfc", "personaRfc"))
                    .add(Projections.property("p.curp", "personaCurp"))
                    .add(Projections.property("p.clientecorreoventas", "personaCorreoVentas")))
            .leftJoin("persona as p", "p.id", "e.persona_id")
            .leftJoin("sucursal as su", "su.id", "e.sucursal_id")
            .setPageSize(pageSize)
            .setPageNumber(pageNumber);
    // Filters and orders are added after the joins, so they may refer to the e, p and su aliases.
    applyFilters(query, filters);
    applyOrders(query, orders);
    return queryList(query, new EmpleadoNominaRowMapper());
  }

  /**
   * Null when nothing matches.
   */
  public EmpleadoNominaDto findEmpleado(List<Filter> filters) {
    // Passes 0 and 0 for paging and hands the list to singleOrNull; every lookup by e.id in this
    // class goes through this method.
    return singleOrNull(findEmpleados(filters, null, 0, 0));
  }

  @Override
  public int countEventos(List<Filter> filters) {
    // Uses the same joins as findEventos, so filters on empl. and p. work in both.
    Query query =
        Query.select(getContext().getSchema(), "eventosalario as e")
            .setProjection(Projections.count("e.id"))
            .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
            .leftJoin("persona as p", "p.id", "empl.persona_id");
    applyFilters(query, filters);
    return queryInt(query);
  }

  @Override
  public List<EventoSalarioDto> findEventos(
      List<Filter> filters, List<Order> orders, final int pageSize, final int pageNumber) {
    // Joined to empleadonomina and persona so filters and results can use empl. and p. columns;
    // each event carries the employee's current status and periodicity.
    Query query =
        Query.select(getContext().getSchema(), "eventosalario as e")
            .setProjection(
                Projections.createList()
                    .add(Projections.property("e.id"))
                    .add(Projections.property("empl.id", "empleadoId"))
                    .add(Projections.property("empl.numero", "empleadoNumero"))
                    .add(Projections.property("empl.periodicidad", "empleadoPeriodicidad"))
                    .add(Projections.property("empl.status", "empleadoStatus"))
                    .add(Projections.property("p.id", "personaId"))
                    .add(Projections.property("p.nombre", "personaNombre"))
                    .add(Projections.property("e.fecha"))
                    .add(Projections.property("e.fechaidse"))
                    .add(Projections.property("e.tipoevento"))
                    .add(Projections.property("e.tipoincremento"))
                    .add(Projections.property("e.valorincremento"))
                    .add(Projections.property("e.salariodiario"))
                    .add(Projections.property("e.factorintegracion"))
                    .add(Projections.property("e.salariodiariointegrado"))
                    .add(Projections.property("e.salariobasecotizacion"))
                    .add(Projections.property("e.tiposalario"))
                    .add(Projections.property("e.tipopago")))
            .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
            .leftJoin("persona as p", "p.id", "empl.persona_id")
            .setPageSize(pageSize)
            .setPageNumber(pageNumber);
    applyFilters(query, filters);
    applyOrders(query, orders);
    return queryList(query, new EventoSalarioMapper());
  }

  @Override
  public EventoSalarioDto findEvento(List<Filter> filters) {
    // Used both to load an event by id and to detect whether an employee already has a change on a
    // given day.
    return singleOrNull(findEventos(filters, null, 0, 0));
  }

  // Latest salary event of the employee on or before the given date
  @Override
  public EventoSalarioDto findEventoVigente(int idEmpleado, Date fecha) {
    // Ordered by date descending with a page size of 1, the first row is the latest event up to
    // fecha; the result is null when the employee has none by then.
    return singleOrNull(
        findEventos(
            FilterFactory.toList(
                FilterFactory.eq("e.empleado_id", idEmpleado), FilterFactory.lte("e.fecha", fecha)),
            Order.toList(Order.desc("e.fecha")),
            1,
            0));
  }

  /**
   * Motivos are gathered from every employee, whatever its status.
   */
  @Override
  public List<String> findMotivosBaja() {
    // Distinct non-null motivos, sorted ascending.
    return queryList(
        Query.select(getContext().getSchema(), "empleadonomina as e")
            .setProjection(Projections.distinct("e.motivobaja"))
            .add(Restrictions.isNotNull("e.motivobaja"))
            .orderAsc("e.motivobaja"),
        new ClienteNameMapper());
  }

  /**
   * Returns the employee matching the filters, or null.
   */
  @Override
  public Object findOne(List filters) {
    // The raw filter list is passed straight to findEmpleado.
    return findEmpleado(filters);
  }
}
