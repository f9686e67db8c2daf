/*
 * Stores payroll documents (a nomina row with its perceptions, deductions, disabilities, overtime,
 * metadata and balance compensation) in the company schema, and ties each one to an income CFDI
 * through ingreso.nomina_id. createPayrollIncome turns one payroll-calculation CFDI entry into
 * DTOs and calls buildPayrollRow. That method resolves the employee and hands off to
 * buildEmployeePayrollRow, which inserts the rows and, when validating, creates the ingreso.
 * registerPayrollCfdi uses the same insert path without validation, for an ingreso the caller has
 * already built. savePayrollDetails and savePayrollCfdi edit an existing payroll by diffing the
 * incoming lists against the stored rows, and refuse once the ingreso has an xmlId; the other
 * methods are read, count and search queries over the same tables.
 */
package com.belnovio.cofac.nomina.persistence;

import static com.belnovio.querier.Query.delete;
import static com.belnovio.querier.Query.fromSequence;
import static com.belnovio.querier.Query.insert;
import static com.belnovio.querier.Query.select;
import static com.belnovio.querier.Query.update;
import static com.belnovio.querier.projection.Projections.count;
import static com.belnovio.querier.projection.Projections.createList;
import static com.belnovio.querier.projection.Projections.property;
import static com.belnovio.querier.restriction.Restrictions.eq;
import static com.belnovio.querier.restriction.Restrictions.in;
import static com.belnovio.querier.restriction.Restrictions.isNotNull;
import static com.belnovio.querier.restriction.Restrictions.lt;

import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.DispositionTypeCatalog;
import com.belnovio.aux.catalog.ExpenseTypeCatalog;
import com.belnovio.aux.catalog.PaymentCatalog;
import com.belnovio.aux.catalog.PayrollTypeCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog2;
import com.belnovio.aux.catalog.RelationTypeCatalog;
import com.belnovio.aux.catalog.TaxObjectType;
import com.belnovio.aux.catalog.TaxRegimeCatalog;
import com.belnovio.cofac.payroll.PayrollEntryService;
import com.belnovio.cofac.dao.base.ProjectedCatalogDao;
import com.belnovio.cofac.mapper.nomina.CfdiHoraExtraNominaRowMapper;
import com.belnovio.cofac.mapper.nomina.CfdiIncapacidadNominaRowMapper;
import com.belnovio.cofac.mapper.nomina.CompensacionNominaRowMapper;
import com.belnovio.cofac.mapper.nomina.DeduccionConsultaRowMapper;
import com.belnovio.cofac.mapper.nomina.DeduccionRowMapper;
import com.belnovio.cofac.mapper.nomina.HoraExtraRowMapper;
import com.belnovio.cofac.mapper.nomina.IncapacidadRowMapper;
import com.belnovio.cofac.mapper.nomina.MetadatoCalculoNominaMapper;
import com.belnovio.cofac.mapper.nomina.MetadatoNominaRowMapper;
import com.belnovio.cofac.mapper.nomina.PercepcionConsultaMapper;
import com.belnovio.cofac.mapper.nomina.PercepcionRowMapper;
import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.nominas.CompensacionNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.DeduccionDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.HoraExtraDto;
import com.belnovio.cofac.dto.empresa.nominas.IncapacidadDto;
import com.belnovio.cofac.dto.empresa.nominas.NominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PercepcionDto;
import com.belnovio.cofac.dto.empresa.nominas.RegistroNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.DeduccionConsultaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.PercepcionConsultaDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.annotations.QuerierJdbc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Abstract DAO over NominaDto rows. getOneById and getRowMapper come from ProjectedCatalogDao, and
 * writes go through the querier builders with executeUpdate2. Each generated id is read from
 * cofac_sequence before its insert, so parent and child rows share one id space.
 */
@QuerierJdbc(withPersist = false, schemaFunc = "getEmpresaSchema")
public abstract class NominaPersistence extends ProjectedCatalogDao<NominaDto> implements PayrollEntryService {
  /**
   * Used here only to look up the MXN currency entry, in buildEmployeePayrollRow and
   * savePayrollDetails.
   */
  @Autowired private GlobalDataContext globalDataContext;
  /**
   * Supplies the company-level DAOs this class relies on: employees, persons, ingresos, payroll
   * calculations, branches and configuration.
   */
  @Autowired private EmpresaDataContext empresaDataContext;

  /**
   * Entry point when only a persona id is known. It finds the payroll employee for that persona
   * and delegates, passing the employee's own regimenFiscal and the regimenFiscalEmpresa carried
   * on the same employee DTO. Both failures below throw IllegalArgumentException from Spring's
   * Assert before anything is written.
   */
  @Override
  public Object[] buildPayrollRow(
      boolean validateData,
      int personaId,
      String serie,
      Date fechaExpedicion,
      String codigoPostal,
      BigDecimal subtotal,
      BigDecimal descuento,
      BigDecimal total,
      List<CfdiRelacionadoDto> cfdiRelacionados,
      NominaDto nomina,
      List<PercepcionDto> percepciones,
      List<DeduccionDto> deducciones,
      List<IncapacidadDto> incapacidades,
      List<HoraExtraDto> horasExtra,
      Map<String, String> metadatos,
      CompensacionNominaDto compensacion) {

    // Zero and negative ids are rejected here, so the employee lookup never runs with them.
    Assert.isTrue(personaId > 0, "El id de la persona es inválido");

    // findOne with a single persona_id filter; a null result means the persona is not registered
    // as a payroll employee.
    var empleado =
        empresaDataContext
            .empleadoNominaDao()
            .findOne(CollectionUtils.toList(FilterFactory.eq("e.persona_id", personaId)));
    Assert.notNull(empleado, "La persona no existe como empleado");

    // The returned array has one element, the nomina id, when validateData is false. When
    // validateData is true it holds ingresoId, serie and folio, in that order.
    return buildEmployeePayrollRow(
        validateData,
        empleado,
        empleado.getRegimenFiscal(),
        empleado.getRegimenFiscalEmpresa(),
        serie,
        fechaExpedicion,
        codigoPostal,
        subtotal,
        descuento,
        total,
        cfdiRelacionados,
        nomina,
        percepciones,
        deducciones,
        incapacidades,
        horasExtra,
        metadatos,
        compensacion);
  }

  /**
   * Inserts the nomina row and all its child rows. When validateData is true it also creates a
   * pending income CFDI with a single line for the whole payroll. Every assertion on the arguments
   * runs before the first insert, so a rejected payroll writes nothing. incapacidades, horasExtra,
   * metadatos and compensacion may be null or empty, and those sections are then skipped.
   */
  @Override
  public Object[] buildEmployeePayrollRow(
      boolean validateData,
      EmpleadoNominaDto empleado,
      String regimenFiscalEmpleado,
      String regimenFiscalEmpresa,
      String serie,
      Date fechaExpedicion,
      String codigoPostal,
      BigDecimal subtotal,
      BigDecimal descuento,
      BigDecimal total,
      List<CfdiRelacionadoDto> cfdiRelacionados,
      NominaDto nomina,
      List<PercepcionDto> percepciones,
      List<DeduccionDto> deducciones,
      List<IncapacidadDto> incapacidades,
      List<HoraExtraDto> horasExtra,
      Map<String, String> metadatos,
      CompensacionNominaDto compensacion) {

    // percepciones and deducciones must be non-null but may be empty on this path;
    // savePayrollDetails additionally requires at least one entry between them.
    Assert.notNull(empleado, "El empleado es inválido");
    Assert.notNull(nomina, "El dto de nómina es inválido");
    Assert.notNull(percepciones, "El listado de percepciones no debe ser nulo");
    Assert.notNull(deducciones, "El listado de deducciones no debe ser nulo");

    // Trimming first means a whitespace-only registro patronal counts as blank for the regime
    // checks below, and it is stored trimmed; a null becomes "".
    nomina.setRegistroPatronal(StringUtils.trimToEmpty(nomina.getRegistroPatronal()));

    // Salary regimes require a registro patronal and assimilated regimes forbid one. Any other
    // regimenFiscalEmpleado passes without either check.
    if (PerceptionTypeCatalog2.isSalary(regimenFiscalEmpleado)) {
      Assert.hasText(nomina.getRegistroPatronal(), "El registro patronal es incorrecto");
    } else if (PerceptionTypeCatalog2.isAssimilated(regimenFiscalEmpleado)) {
      Assert.isTrue(
          StringUtils.isBlank(nomina.getRegistroPatronal()),
          "Los empleados asimilables no llevan registro patronal");
    }

    // Both stay null when validateData is false. That is harmless because the code that reads them
    // comes after the early return for that case.
    MonedaDto moneda = null;
    DomicilioFiscalDto domicilioFiscal = null;

    // CFDI data is checked only when validating. registerPayrollCfdi passes false with null serie,
    // dates, postal code and amounts, so these checks would always fail for it.
    if (validateData) {
      Assert.notNull(fechaExpedicion, "La fecha de expedición es inválida");
      // Zero is accepted for subtotal, descuento and total; only null or negative values fail.
      Assert.isTrue(
          subtotal != null && NumericUtils.gteZero(subtotal),
          "El subtotal debe ser mayor o igual que cero");
      Assert.isTrue(
          descuento != null && NumericUtils.gteZero(descuento),
          "El descuento debe ser mayor o igual que cero");
      Assert.isTrue(
          total != null && NumericUtils.gteZero(total),
          "El total debe ser mayor o igual que cero");
      // The expedition place must pass CfdiReportUtils.isFiveDigitCode; createPayrollIncome
      // applies the same check before it calls in.
      Assert.isTrue(
          CfdiReportUtils.isFiveDigitCode(codigoPostal),
          "El lugar de expedición debe ser un código postal a 5 posiciones");

      // The currency entry is needed later to write the total in words, so a missing MXN catalog
      // entry stops the run here rather than after the inserts.
      moneda = globalDataContext.globalMonedaDao().findByCode("MXN");
      Assert.notNull(
          moneda, "No existe una entrada en el catálogo de monedas para el código: MXN");

      // Looks for the employee's persona addresses flagged predeterminado, with no ordering.
      var domicilios =
          empresaDataContext
              .personaDao()
              .findDomiciliosFiscales(
                  CollectionUtils.toList(
                      FilterFactory.eq("e.persona_id", empleado.getPersonaId()),
                      FilterFactory.eq("e.predeterminado", true)),
                  null);

      // Exactly one default address is required: none fails, and so do two or more.
      Assert.isTrue(
          domicilios.size() == 1, "El empleado no tiene domicilios predeterminados o tiene mas de 1");

      // Its id becomes the ingreso's domicilioId further down.
      domicilioFiscal = domicilios.get(0);
    }

    // tipo must be a name that PayrollTypeCatalog.catalog.find resolves; an unknown tipo yields
    // null and fails here.
    Assert.notNull(PayrollTypeCatalog.catalog.find(nomina.getTipo()), "El tipo es inválido");
    Assert.notNull(nomina.getFechaPago(), "La fecha de pago es inválida");
    Assert.notNull(nomina.getFechaInicialPago(), "La fecha inicial del periodo es inválida");
    Assert.notNull(nomina.getFechaFinalPago(), "La fecha final del periodo es inválida");
    // Checked only when validating, and with gtZero, so an antiguedad of 0 fails while 0.01
    // passes. When validateData is false, any antiguedad is accepted.
    Assert.isTrue(
        !validateData || NumericUtils.gtZero(NumericUtils.safeBg(nomina.getAntiguedad())),
        "La antigüedad debe ser mayor o igual a 0");
    // gteZero here, so a daily integrated salary of 0 is accepted on this path, whereas
    // savePayrollDetails requires it to be above zero.
    Assert.isTrue(
        NumericUtils.gteZero(NumericUtils.safeBg(nomina.getSalarioDiarioIntegrado())),
        "El salario diario integrado es negativo");
    Assert.isTrue(
        NumericUtils.gteZero(NumericUtils.safeBg(nomina.getSalarioBaseCotizacion())),
        "El salario base de cotización es negativo");

    // Insertar nómina

    int nominaId =
        queryInt(fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));

    // The nomina id is fetched from the sequence before this insert, so the child inserts below
    // can reference it as nomina_id without reading it back.
    executeUpdate2(
        insert(getConnectionProvider().getDialect(), "nomina")
            .addValue("id", nominaId)
            .addValue("tipo", nomina.getTipo())
            .addValue("fechaPago", nomina.getFechaPago())
            .addValue("fechaInicialPago", nomina.getFechaInicialPago())
            .addValue("fechaFinalPago", nomina.getFechaFinalPago())
            .addValue("diasPagados", nomina.getDiasPagados())
            .addValue("antiguedad", nomina.getAntiguedad())
            .addValue("salarioDiarioIntegrado", nomina.getSalarioDiarioIntegrado())
            .addValue("salarioBaseCotizacion", nomina.getSalarioBaseCotizacion())
            .addValue("registroPatronal", nomina.getRegistroPatronal()));

    // Insertar percepciones

    for (var percepcion : percepciones) {

      // Each perception draws its own id from the same shared sequence; the id carried on the DTO
      // is ignored.
      int percepcionId =
          queryInt(fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));

      // Every perception row points to the new nomina, and its clave, descripcion, SAT key and
      // both amounts are stored as given.
      executeUpdate2(
          insert(getConnectionProvider().getDialect(), "percepcion")
              .addValue("id", percepcionId)
              .addValue("nomina_id", nominaId)
              .addValue("clave", percepcion.getClave())
              .addValue("descripcion", percepcion.getDescripcion())
              .addValue("satclave", percepcion.getSatClave())
              .addValue("importeGravado", percepcion.getImporteGravado())
              .addValue("importeExento", percepcion.getImporteExento()));
    }

    // Insertar deducciones

    for (var deduccion : deducciones) {

      // Same id rule as for perceptions; deductions use the same columns in their own table.
      int deduccionId =
          queryInt(fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));

      executeUpdate2(
          insert(getConnectionProvider().getDialect(), "deduccion")
              .addValue("id", deduccionId)
              .addValue("nomina_id", nominaId)
              .addValue("clave", deduccion.getClave())
              .addValue("descripcion", deduccion.getDescripcion())
              .addValue("satclave", deduccion.getSatClave())
              .addValue("importeGravado", deduccion.getImporteGravado())
              .addValue("importeExento", deduccion.getImporteExento()));
    }

    // Insertar incapacidades

    if (incapacidades != null && incapacidades.size() > 0) {

      // A null or empty disability list skips this block, so no incapacidad rows are created.
      for (var incapacidad : incapacidades) {

        int incapacidadId =
            queryInt(fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));

        executeUpdate2(
            insert(getConnectionProvider().getDialect(), "incapacidad")
                .addValue("id", incapacidadId)
                .addValue("nomina_id", nominaId)
                .addValue("dias", incapacidad.getDias())
                .addValue("tipo", incapacidad.getTipo())
                .addValue("descuento", incapacidad.getDescuento()));
      }
    }

    // Insertar horas extra

    if (horasExtra != null && horasExtra.size() > 0) {

      // Overtime is optional in the same way; each row keeps dias, tipo, horas and importe as
      // given.
      for (var horaExtra : horasExtra) {

        int horaExtraId =
            queryInt(fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));

        executeUpdate2(
            insert(getConnectionProvider().getDialect(), "horaextra")
                .addValue("id", horaExtraId)
                .addValue("nomina_id", nominaId)
                .addValue("dias", horaExtra.getDias())
                .addValue("tipo", horaExtra.getTipo())
                .addValue("horas", horaExtra.getHoras())
                .addValue("importe", horaExtra.getImporte()));
      }
    }

    // Insertar datos adicionales

    if (metadatos != null && metadatos.size() > 0) {

      // Metadata rows have no id of their own; a row is identified by nomina_id plus the metadato
      // key. A null value is stored as "" because of trimToEmpty.
      for (var llave : metadatos.keySet()) {

        executeUpdate2(
            insert(getConnectionProvider().getDialect(), "metadatonomina")
                .addValue("nomina_id", nominaId)
                .addValue("metadato", llave)
                .addValue("valor", StringUtils.trimToEmpty(metadatos.get(llave))));
      }
    }

    // Insertar información de compensación de saldo a favor

    if (compensacion != null) {

      // An id of 0 marks a new compensation, which is inserted with no calculo_id and tied to this
      // nomina and employee. A non-zero id means an existing compensation row, which is only
      // re-pointed to this nomina.
      if (compensacion.getId() == 0) {
        int compensacionId =
            queryInt(fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));

        executeUpdate2(
            insert(getConnectionProvider().getDialect(), "compensacionnomina")
                .addValue("id", compensacionId)
                .addValue("empleado_id", empleado.getId())
                .addValue("calculo_id", null)
                .addValue("nomina_id", nominaId)
                .addValue("anio", compensacion.getAnio())
                .addValue("saldofavor", compensacion.getSaldoFavor())
                .addValue("monto", compensacion.getMonto())
                .addValue("remanente", compensacion.getRemanente()));

        // Checks whether an annual calculation exists for the same year and employee, since only
        // then is there a stored calculation to refresh.
        var existeCalculoAnual =
            empresaDataContext
                    .calculoAnualNominaDao()
                    .findOne(
                        CollectionUtils.toList(
                            FilterFactory.eq("e.anio", compensacion.getAnio()),
                            FilterFactory.eq("e.empleado_id", empleado.getId())))
                != null;

        // The refresh runs after the insert so that the annual calculation can include this new
        // compensation row.
        if (existeCalculoAnual) {
          empresaDataContext
              .calculoAnualNominaDao()
              .refreshCompensacion(compensacion.getAnio(), empleado.getId());
        }
      } else {

        // Only nomina_id changes; the stored year, saldo a favor, monto and remanente of that row
        // stay as they were.
        executeUpdate2(
            update(getConnectionProvider().getDialect(), "compensacionnomina")
                .addValue("nomina_id", nominaId)
                .add(eq("id", compensacion.getId())));
      }
    }

    // Non-validating callers get just the nomina id and build their own ingreso;
    // registerPayrollCfdi reads element 0 of this array.
    if (!validateData) {
      return new Object[] {nominaId};
    }

    // Generar el ingreso

    JSONObject extraObject = new JSONObject();
    // The extra JSON records the issuer regime (rf) and the fixed salaries regime key for the
    // receiver (rf_rec); it is stored as a string on the ingreso.
    extraObject.put("rf", regimenFiscalEmpresa);
    extraObject.put("rf_rec", DescriptionCatalog.toKey(TaxRegimeCatalog.salaries));

    // The ingreso starts as a pending, unstamped payroll voucher with xmlId 0, which keeps it
    // editable through savePayrollDetails, since that method rejects any ingreso whose xmlId is
    // not 0.
    var ingreso = new IngresoDto();

    ingreso.setModalidad("CFDI 4.0");
    ingreso.setSucursalId(empleado.getSucursalId());
    ingreso.setPersonaId(empleado.getPersonaId());
    // On this path domicilioFiscal is set whenever validation passed; the 0 fallback covers only
    // the null case.
    ingreso.setDomicilioId(domicilioFiscal != null ? domicilioFiscal.getId() : 0);
    ingreso.setUso(DescriptionCatalog.toKey(ExpenseTypeCatalog.PAYROLL));
    ingreso.setCategoria("Nómina");
    ingreso.setStatus("Pendiente");
    ingreso.setFechaExpedicion(fechaExpedicion);
    ingreso.setSerie(StringUtils.trimToEmpty(serie));
    // The folio starts empty; the stored serie and folio are read back after saving and returned
    // to the caller.
    ingreso.setFolio("");
    ingreso.setFormaPago("");
    ingreso.setCondicionesPago(null);
    ingreso.setTipoComprobante("nomina");
    ingreso.setExportacion(DescriptionCatalog.toKey(DispositionTypeCatalog.notApplicable));
    ingreso.setMetodoPago(DescriptionCatalog.toKey(PaymentCatalog.SINGLE_PAYMENT));
    ingreso.setCuentaPago(null);
    ingreso.setLugarExpedicion(codigoPostal);
    // A zero discount is stored as null instead of 0. For example, descuento 0 yields null, while
    // 1500.00 is kept as 1500.00. descuento cannot be null here because it was validated above.
    ingreso.setDescuento(NumericUtils.eqZero(descuento) ? null : descuento);
    ingreso.setMotivoDescuento("");
    ingreso.setMoneda("MXN");
    ingreso.setTipoCambio(null);
    ingreso.setSubtotal(subtotal);
    ingreso.setTotal(total);
    // The total in words uses the MXN entry loaded during validation.
    ingreso.setTotalLetra(CfdiReportUtils.amountInWords(ingreso.getTotal(), moneda));
    ingreso.setConfirmacion(null);
    ingreso.setImpuestos(null);
    ingreso.setXmlId(0);
    ingreso.setEnviado(null);
    ingreso.setFoliosCfdiId(0);
    ingreso.setCertificadoEmisor(null);
    ingreso.setDonatariaId(0);
    ingreso.setDonatariaObjetoSocialId(0);
    // This link is what savePayrollDetails and getPayroll use to find the ingreso that belongs to
    // a payroll.
    ingreso.setNominaId(nominaId);
    ingreso.setContabilidad(null);
    ingreso.setStatusBanco(null);
    ingreso.setTipoDocumento(null);
    ingreso.setExtra(extraObject.toString());

    // Generar las partidas

    var ingresoDetalle = new PartidaIngresoDto();

    // The CFDI carries one line for the whole payroll, with fixed SAT product and unit codes,
    // quantity one, and unit cost and amount both equal to subtotal. For example, subtotal 10000
    // and descuento 1500 give a single line of 1 × 10000 with a 1500 discount.
    ingresoDetalle.setId(0);
    ingresoDetalle.setCodigoSat("84111505");
    ingresoDetalle.setUnidadSat("ACT");
    ingresoDetalle.setCantidad(NumericUtils.ONE);
    ingresoDetalle.setCodigo(null);
    ingresoDetalle.setUnidad("");
    ingresoDetalle.setDescripcion("Pago de nómina");
    ingresoDetalle.setComentarios("");
    ingresoDetalle.setCostoUnitario(subtotal);
    ingresoDetalle.setImporte(subtotal);
    ingresoDetalle.setDescuento(descuento);
    ingresoDetalle.setObjetoImpuesto(DescriptionCatalog.toKey(TaxObjectType.noTaxObject));
    ingresoDetalle.setImpuestos(null);

    // The single line is wrapped in a list because saveWithDetails takes a collection of lines.
    var ingresoDetalles = CfdiReportUtils.toList(ingresoDetalle);

    // The ingreso, its line and any related CFDIs are saved together, and the new ingreso id is
    // returned.
    int ingresoId =
        empresaDataContext.ingresoDao().saveWithDetails(ingreso, ingresoDetalles, cfdiRelacionados);

    // The row is re-read so the caller receives the serie and folio as stored, not the trimmed
    // serie and empty folio set above.
    var ingresoFinal = empresaDataContext.ingresoDao().getOneById(ingresoId);
    return new Object[] {ingresoId, ingresoFinal.getSerie(), ingresoFinal.getFolio()};
  }

  /**
   * Edits a payroll that already exists while its ingreso is still unstamped. Header fields are
   * updated only when they changed. Child rows are matched by id: matched rows are updated,
   * unknown ids are inserted, and stored rows left unmatched are deleted. incapacidades and
   * horasExtra are iterated directly, so they must be non-null here (empty lists are fine);
   * metadatos and compensacion may be null.
   */
  @Override
  public void savePayrollDetails(
      NominaDto nomina,
      List<PercepcionDto> percepciones,
      List<DeduccionDto> deducciones,
      List<IncapacidadDto> incapacidades,
      List<HoraExtraDto> horasExtra,
      Map<String, String> metadatos,
      CompensacionNominaDto compensacion) {

    Assert.notNull(nomina, "El dto de nómina es inválido");
    // The payroll must already have an id; an id of 0 fails, so new payrolls have to go through
    // the build path instead.
    Assert.isTrue(nomina.getId() > 0, "El id del objeto de nómina es inválido");
    Assert.notNull(PayrollTypeCatalog.catalog.find(nomina.getTipo()), "El tipo es inválido");
    Assert.notNull(nomina.getFechaPago(), "La fecha de pago es inválida");
    Assert.notNull(nomina.getFechaInicialPago(), "La fecha inicial del periodo es inválida");
    Assert.notNull(nomina.getFechaFinalPago(), "La fecha final del periodo es inválida");
    // Antigüedad, daily integrated salary and contribution base salary must all be strictly above
    // zero here; a value of 0 in any of them fails.
    Assert.isTrue(
        NumericUtils.gtZero(NumericUtils.safeBg(nomina.getAntiguedad())),
        "La antigüedad debe ser mayor o igual a 0");
    Assert.isTrue(
        NumericUtils.gtZero(NumericUtils.safeBg(nomina.getSalarioDiarioIntegrado())),
        "El salario diario integrado debe ser mayor que cero");
    Assert.isTrue(
        NumericUtils.gtZero(NumericUtils.safeBg(nomina.getSalarioBaseCotizacion())),
        "El salario base de cotización debe ser mayor que cero");
    Assert.notNull(percepciones, "El listado de percepciones no debe ser nulo");
    Assert.notNull(deducciones, "El listado de deducciones no debe ser nulo");
    // At least one line is required. Two empty lists fail, while one perception with no deductions
    // passes.
    Assert.isTrue(
        percepciones.size() > 0 || deducciones.size() > 0,
        "Defina alguna percepción o alguna deducción");

    // The stored row is both the existence check and the baseline for the header diff below.
    var nominaEntry = getOneById(nomina.getId());
    Assert.notNull(
        nominaEntry, "El objeto de nómina no existe con el id indicado");

    // The ingreso is located through its nomina_id. A non-zero xmlId marks it as stamped, and the
    // edit is then refused before anything is written.
    var ingreso =
        empresaDataContext
            .ingresoDao()
            .getOne(
                CollectionUtils.toList(FilterFactory.eq("e.nomina_id", nominaEntry.getId())));
    Assert.notNull(ingreso, "No existe el ingreso con el id proporcionado");
    Assert.isTrue(
        ingreso.getXmlId() == 0, "No se puede modificar debido a que el comprobante ya fue timbrado");

    // Obtener colecciones del objeto de nómina

    var empleado =
        empresaDataContext
            .empleadoNominaDao()
            .findOne(FilterBuilders.eq("e.persona_id", ingreso.getPersonaId()));

    // All stored children are loaded before any write, so every comparison below is made against
    // the state as it was before this edit.
    var percepcionesEntry = findPerceptions(nomina.getId());
    var deduccionesEntry = findDeductions(nomina.getId());
    var incapacidadesEntry = findDisabilities(nomina.getId());
    var horasExtraEntry = findOvertime(nomina.getId());
    var metadatosNominaEntry = getPayrollExtras(nomina.getId());

    var moneda = globalDataContext.globalMonedaDao().findByCode("MXN");
    Assert.notNull(moneda, "No existe una entrada en el catálogo de monedas para el código: MXN");

    // Generar mapas de detalles actuales

    Map<Integer, PercepcionDto> percepcionesEntryMap = new HashMap<>();
    Map<Integer, DeduccionDto> deduccionesEntryMap = new HashMap<>();
    Map<Integer, IncapacidadDto> incapacidadesEntryMap = new HashMap<>();
    Map<Integer, HoraExtraDto> horasExtraEntryMap = new HashMap<>();

    // Stored rows are indexed by id. Each matched row is removed from its map while the incoming
    // list is walked, so whatever is left in a map afterwards is deleted.
    for (var percepcion : percepcionesEntry) {
      percepcionesEntryMap.put(percepcion.getId(), percepcion);
    }

    for (var deduccion : deduccionesEntry) {
      deduccionesEntryMap.put(deduccion.getId(), deduccion);
    }

    for (var incapacidad : incapacidadesEntry) {
      incapacidadesEntryMap.put(incapacidad.getId(), incapacidad);
    }

    for (var horaExtra : horasExtraEntry) {
      horasExtraEntryMap.put(horaExtra.getId(), horaExtra);
    }

    // Actualizar datos del objeto de nómina

    var updateNomina = update(getConnectionProvider().getDialect(), "nomina");

    // Each header field is added to the UPDATE only when it differs. Dates, ints and texts are
    // compared with Helper.isDiff, the two salaries with NumericUtils.ne. The registro patronal is
    // not part of this diff.
    if (Helper.isDiff(nominaEntry.getTipo(), nomina.getTipo())) {
      updateNomina.addValue("tipo", nomina.getTipo());
    }
    if (Helper.isDiff(nominaEntry.getFechaPago(), nomina.getFechaPago())) {
      updateNomina.addValue("fechaPago", nomina.getFechaPago());
    }
    if (Helper.isDiff(nominaEntry.getFechaInicialPago(), nomina.getFechaInicialPago())) {
      updateNomina.addValue("fechaInicialPago", nomina.getFechaInicialPago());
    }
    if (Helper.isDiff(nominaEntry.getFechaFinalPago(), nomina.getFechaFinalPago())) {
      updateNomina.addValue("fechaFinalPago", nomina.getFechaFinalPago());
    }
    if (Helper.isDiff(nominaEntry.getDiasPagados(), nomina.getDiasPagados())) {
      updateNomina.addValue("diasPagados", nomina.getDiasPagados());
    }
    if (Helper.isDiff(nominaEntry.getAntiguedad(), nomina.getAntiguedad())) {
      updateNomina.addValue("antiguedad", nomina.getAntiguedad());
    }
    if (NumericUtils.ne(
        nominaEntry.getSalarioDiarioIntegrado(), nomina.getSalarioDiarioIntegrado())) {
      updateNomina.addValue("salarioDiarioIntegrado", nomina.getSalarioDiarioIntegrado());
    }
    if (NumericUtils.ne(
        nominaEntry.getSalarioBaseCotizacion(), nomina.getSalarioBaseCotizacion())) {
      updateNomina.addValue("salarioBaseCotizacion", nomina.getSalarioBaseCotizacion());
    }

    // With no changed fields, no UPDATE is issued at all; the id restriction is added only when
    // there is something to write.
    if (updateNomina.getValues().size() > 0) {
      updateNomina.add(eq("id", nomina.getId()));
      executeUpdate2(updateNomina);
    }

    // Actualizar las percepciones

    for (var percepcion : percepciones) {

      // remove both finds the stored row and marks it as kept. For example, stored ids {11, 12,
      // 13} and incoming ids {11, 0} mean 11 is updated if its amounts differ, 0 is inserted with
      // a new id, and 12 and 13 are deleted.
      var percepcionEntry = percepcionesEntryMap.remove(percepcion.getId());

      if (percepcionEntry != null) {
        var updatePercepcion = update(getConnectionProvider().getDialect(), "percepcion");

        // Only the two amounts are compared for an existing perception; its clave, descripcion and
        // SAT key are never updated here.
        if (NumericUtils.ne(percepcionEntry.getImporteGravado(), percepcion.getImporteGravado())) {
          updatePercepcion.addValue("importeGravado", percepcion.getImporteGravado());
        }
        if (NumericUtils.ne(percepcionEntry.getImporteExento(), percepcion.getImporteExento())) {
          updatePercepcion.addValue("importeExento", percepcion.getImporteExento());
        }

        if (updatePercepcion.getValues().size() > 0) {
          updatePercepcion.add(eq("id", percepcion.getId()));
          executeUpdate2(updatePercepcion);
        }

      } else {

        // An incoming id that is not among this payroll's stored rows, such as 0, takes the insert
        // path and gets a fresh sequence id.
        int percepcionId =
            queryInt(fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));

        executeUpdate2(
            insert(getConnectionProvider().getDialect(), "percepcion")
                .addValue("id", percepcionId)
                .addValue("nomina_id", nomina.getId())
                .addValue("clave", percepcion.getClave())
                .addValue("descripcion", percepcion.getDescripcion())
                .addValue("satclave", percepcion.getSatClave())
                .addValue("importeGravado", percepcion.getImporteGravado())
                .addValue("importeExento", percepcion.getImporteExento()));
      }
    }

    // Eliminar las percepciones que quedaron en el mapa

    for (var percepcion : percepcionesEntryMap.values()) {
      // Whatever remains in the map was not sent by the caller, so it is removed from the table.
      executeUpdate2(
          delete(getConnectionProvider().getDialect(), "percepcion").add(eq("id", percepcion.getId())));
    }

    // Actualizar las deducciones

    for (var deduccion : deducciones) {
      // Deductions follow the same match, update, insert and delete rules as perceptions, again
      // comparing only importeGravado and importeExento.
      var deduccionEntry = deduccionesEntryMap.remove(deduccion.getId());

      if (deduccionEntry != null) {
        var updateDeduccion = update(getConnectionProvider().getDialect(), "deduccion");

        if (NumericUtils.ne(deduccionEntry.getImporteGravado(), deduccion.getImporteGravado())) {
          updateDeduccion.addValue("importeGravado", deduccion.getImporteGravado());
        }
        if (NumericUtils.ne(deduccionEntry.getImporteExento(), deduccion.getImporteExento())) {
          updateDeduccion.addValue("importeExento", deduccion.getImporteExento());
        }

        if (updateDeduccion.getValues().size() > 0) {
          updateDeduccion.add(eq("id", deduccion.getId()));
          executeUpdate2(updateDeduccion);
        }

      } else {

        int deduccionId =
            queryInt(fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));

        executeUpdate2(
            insert(getConnectionProvider().getDialect(), "deduccion")
                .addValue("id", deduccionId)
                .addValue("nomina_id", nomina.getId())
                .addValue("clave", deduccion.getClave())
                .addValue("descripcion", deduccion.getDescripcion())
                .addValue("satclave", deduccion.getSatClave())
                .addValue("importeGravado", deduccion.getImporteGravado())
                .addValue("importeExento", deduccion.getImporteExento()));
      }
    }

    // Eliminar las deducciones que quedaron en el mapa

    for (var deduccion : deduccionesEntryMap.values()) {
      executeUpdate2(
          delete(getConnectionProvider().getDialect(), "deduccion").add(eq("id", deduccion.getId())));
    }

    // Actualizar las incapacidades

    for (var incapacidad : incapacidades) {

      // Disabilities are matched by id the same way; dias and tipo are compared with isDiff and
      // descuento numerically.
      var incapacidadEntry = incapacidadesEntryMap.remove(incapacidad.getId());

      if (incapacidadEntry != null) {
        var updateIncapacidad = update(getConnectionProvider().getDialect(), "incapacidad");

        if (Helper.isDiff(incapacidadEntry.getDias(), incapacidad.getDias())) {
          updateIncapacidad.addValue("dias", incapacidad.getDias());
        }
        if (Helper.isDiff(incapacidadEntry.getTipo(), incapacidad.getTipo())) {
          updateIncapacidad.addValue("tipo", incapacidad.getTipo());
        }
        if (NumericUtils.ne(incapacidadEntry.getDescuento(), incapacidad.getDescuento())) {
          updateIncapacidad.addValue("descuento", incapacidad.getDescuento());
        }

        if (updateIncapacidad.getValues().size() > 0) {
          updateIncapacidad.add(eq("id", incapacidad.getId()));
          executeUpdate2(updateIncapacidad);
        }

      } else {

        int incapacidadId =
            queryInt(fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));

        executeUpdate2(
            insert(getConnectionProvider().getDialect(), "incapacidad")
                .addValue("id", incapacidadId)
                .addValue("nomina_id", nomina.getId())
                .addValue("dias", incapacidad.getDias())
                .addValue("tipo", incapacidad.getTipo())
                .addValue("descuento", incapacidad.getDescuento()));
      }
    }

    // Eliminar las incapacidades que quedaron en el mapa

    for (var incapacidad : incapacidadesEntryMap.values()) {
      executeUpdate2(
          delete(getConnectionProvider().getDialect(), "incapacidad").add(eq("id", incapacidad.getId())));
    }

    // Actualizar las horas extra

    for (var horaExtra : horasExtra) {

      // Overtime rows are matched by id; dias, tipo and horas are compared with isDiff and importe
      // with NumericUtils.ne.
      var horaExtraEntry = horasExtraEntryMap.remove(horaExtra.getId());

      if (horaExtraEntry != null) {
        var updateHoraExtra = update(getConnectionProvider().getDialect(), "horaextra");

        if (Helper.isDiff(horaExtraEntry.getDias(), horaExtra.getDias())) {
          updateHoraExtra.addValue("dias", horaExtra.getDias());
        }
        if (Helper.isDiff(horaExtraEntry.getTipo(), horaExtra.getTipo())) {
          updateHoraExtra.addValue("tipo", horaExtra.getTipo());
        }
        if (Helper.isDiff(horaExtraEntry.getHoras(), horaExtra.getHoras())) {
          updateHoraExtra.addValue("horas", horaExtra.getHoras());
        }

        if (NumericUtils.ne(horaExtraEntry.getImporte(), horaExtra.getImporte())) {
          updateHoraExtra.addValue("importe", horaExtra.getImporte());
        }

        if (updateHoraExtra.getValues().size() > 0) {
          updateHoraExtra.add(eq("id", horaExtra.getId()));
          executeUpdate2(updateHoraExtra);
        }

      } else {

        int horaExtraId =
            queryInt(fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));

        executeUpdate2(
            insert(getConnectionProvider().getDialect(), "horaextra")
                .addValue("id", horaExtraId)
                .addValue("nomina_id", nomina.getId())
                .addValue("dias", horaExtra.getDias())
                .addValue("tipo", horaExtra.getTipo())
                .addValue("horas", horaExtra.getHoras())
                .addValue("importe", horaExtra.getImporte()));
      }
    }

    // Eliminar las horas extra que quedaron en el mapa

    for (var horaExtra : horasExtraEntryMap.values()) {
      executeUpdate2(
          delete(getConnectionProvider().getDialect(), "horaextra").add(eq("id", horaExtra.getId())));
    }

    // Actualizar datos adicionales

    if (metadatos != null && metadatos.size() > 0) {

      // Keys already stored are updated only when the trimmed new value differs, and new keys are
      // inserted. If metadatos is null or empty, the loop is skipped and every stored key is
      // deleted below.
      for (var llave : metadatos.keySet()) {

        if (metadatosNominaEntry.containsKey(llave)) {

          // The incoming value is trimmed before comparing, so "  x " against a stored "x" causes
          // no update.
          var nuevoValor = StringUtils.trimToEmpty(metadatos.get(llave));
          // Removing a matched key leaves only the stored keys the caller no longer sends, which
          // the loop below deletes.
          var valorActual = metadatosNominaEntry.remove(llave);

          if (Helper.isDiff(nuevoValor, valorActual)) {
            executeUpdate2(
                update(getConnectionProvider().getDialect(), "metadatonomina")
                    .addValue("valor", nuevoValor)
                    .add(eq("nomina_id", nomina.getId()))
                    .add(eq("metadato", llave)));
          }

        } else {

          executeUpdate2(
              insert(getConnectionProvider().getDialect(), "metadatonomina")
                  .addValue("nomina_id", nomina.getId())
                  .addValue("metadato", llave)
                  .addValue("valor", StringUtils.trimToEmpty(metadatos.get(llave))));
        }
      }
    }

    // Eliminar metadatos adicionales no utilizados

    for (var llave : metadatosNominaEntry.keySet()) {
      // Metadata rows have no id, so each deletion targets the pair of nomina_id and metadato key.
      executeUpdate2(
          delete(getConnectionProvider().getDialect(), "metadatonomina")
              .add(eq("nomina_id", nomina.getId()))
              .add(eq("metadato", llave)));
    }

    // Actualizar información de compensación de saldo a favor

    if (compensacion != null) {

      // Here the stored compensation is found by nomina id, and the incoming DTO's id is not used.
      // A null compensacion argument leaves any stored row untouched.
      var compensacionEntry = findCompensation(nomina.getId());

      if (compensacionEntry == null) {
        int compensacionId =
            queryInt(fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));

        // This insert sets no calculo_id and triggers no annual-calculation refresh, unlike the
        // insert in buildEmployeePayrollRow.
        executeUpdate2(
            insert(getConnectionProvider().getDialect(), "compensacionnomina")
                .addValue("id", compensacionId)
                .addValue("empleado_id", empleado.getId())
                .addValue("nomina_id", nomina.getId())
                .addValue("anio", compensacion.getAnio())
                .addValue("saldofavor", compensacion.getSaldoFavor())
                .addValue("monto", compensacion.getMonto())
                .addValue("remanente", compensacion.getRemanente()));

      } else {

        // Only saldo a favor, monto and remanente are compared; the year of an existing
        // compensation is never changed here.
        var updateCompensacion = update(getConnectionProvider().getDialect(), "compensacionnomina");

        if (Helper.isDiff(compensacionEntry.getSaldoFavor(), compensacion.getSaldoFavor())) {
          updateCompensacion.addValue("saldofavor", compensacion.getSaldoFavor());
        }

        if (Helper.isDiff(compensacionEntry.getMonto(), compensacion.getMonto())) {
          updateCompensacion.addValue("monto", compensacion.getMonto());
        }

        if (Helper.isDiff(compensacionEntry.getRemanente(), compensacion.getRemanente())) {
          updateCompensacion.addValue("remanente", compensacion.getRemanente());
        }

        if (updateCompensacion.getValues().size() > 0) {
          updateCompensacion.add(eq("id", compensacionEntry.getId()));
          executeUpdate2(updateCompensacion);
        }
      }
    }
  }

  /**
   * Writes nuevoEstado into the registropatronal column of every listed nomina with a single IN
   * update. The count check runs after the update has already executed. Duplicate ids make it
   * fail: for [5, 5], one row is affected against a list size of 2.
   */
  @Override
  public void setPayrollStatus(List<Integer> nominaIds, String nuevoEstado) {

    Assert.notEmpty(nominaIds, "Los ids son inválido");
    Assert.hasText(nuevoEstado, "El registro patronal es inválido");

    int nominasAfectadas =
        executeUpdate2(
            update(getConnectionProvider().getDialect(), "nomina")
                .addValue("registropatronal", nuevoEstado)
                .add(in("id", nominaIds)));

    Assert.isTrue(
        nominasAfectadas == nominaIds.size(),
        "El número de  nominas afectadas no coincide con la cantidad de IDs proporcionado");
  }

  /**
   * Stores the payroll rows through the non-validating build path, links the caller-built ingreso
   * to the new nomina id and saves it with its lines and related CFDIs. It returns the ingreso id.
   * The ingreso's personaId must belong to a payroll employee, or buildPayrollRow throws.
   */
  @Override
  public int registerPayrollCfdi(
      IngresoDto ingreso,
      List<PartidaIngresoDto> detallesExpedicion,
      List<CfdiRelacionadoDto> cfdiRelacionados,
      NominaDto nomina,
      List<PercepcionDto> percepciones,
      List<DeduccionDto> deducciones,
      List<IncapacidadDto> incapacidades,
      List<HoraExtraDto> horasExtra,
      Map<String, String> metadatos,
      CompensacionNominaDto compensacion) {

    var registroNomina =
        buildPayrollRow(
            false,
            ingreso.getPersonaId(),
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            nomina,
            percepciones,
            deducciones,
            incapacidades,
            horasExtra,
            metadatos,
            compensacion);

    // With validateData false, element 0 of the array is the nomina id.
    ingreso.setNominaId((int) registroNomina[0]);

    return empresaDataContext.ingresoDao().saveWithDetails(ingreso, detallesExpedicion, cfdiRelacionados);
  }

  /**
   * Applies the diff update to the payroll first, so a stamped ingreso or invalid data throws
   * before the ingreso itself is touched; then it updates the ingreso with its lines and related
   * CFDIs.
   */
  @Override
  public void savePayrollCfdi(
      IngresoDto ingreso,
      List<PartidaIngresoDto> detallesExpedicion,
      List<CfdiRelacionadoDto> cfdiRelacionados,
      NominaDto nomina,
      List<PercepcionDto> percepciones,
      List<DeduccionDto> deducciones,
      List<IncapacidadDto> incapacidades,
      List<HoraExtraDto> horasExtra,
      Map<String, String> metadatos,
      CompensacionNominaDto compensacion) {

    savePayrollDetails(
        nomina,
        percepciones,
        deducciones,
        incapacidades,
        horasExtra,
        metadatos,
        compensacion);

    empresaDataContext
        .ingresoDao()
        .updateWithDetails(ingreso, detallesExpedicion, cfdiRelacionados);
  }

  /**
   * Builds and stores the payroll and income CFDI for one employee's entry in a payroll
   * calculation (cfdinomina). It loads the entry's records, overtime, disabilities, metadata and
   * compensation, derives the totals, calls buildPayrollRow with validation, and writes the new
   * ingreso id back into cfdinomina.ingreso_id. Once an entry has an ingreso, a second call for it
   * throws SatGeneralError.
   */
  @Override
  public int createPayrollIncome(int cfdiNominaId, int ingresoSustituidoId) {

    Assert.isTrue(cfdiNominaId > 0, "El id del CFDI es inválido");

    var cfdi =
        empresaDataContext.calculoNominaDao().getPayrollCfdi(cfdiNominaId);
    Assert.notNull(cfdi, "El CFDI de nómina no existe con el id proporcionado");
    // Forma and método de pago must be present on the calculation entry; they are checked here but
    // not copied into the ingreso built below.
    Assert.hasText(cfdi.getFormaPago(), "La forma de pago no esta definida");
    Assert.hasText(cfdi.getMetodoPago(), "El metodo de pago no esta definido");

    // An entry that already has an ingreso id cannot be generated again.
    if (cfdi.getIngresoId() > 0) {
      throw new SatGeneralError("Ya se generó la información del CFDI indicado");
    }

    // A positive ingresoSustituidoId requests a substitution: the old ingreso must exist and
    // becomes a related CFDI below. An id of 0 or less means no substitution.
    IngresoDto ingresoSustituido = null;
    if (ingresoSustituidoId > 0) {
      ingresoSustituido = empresaDataContext.ingresoDao().getOneById(ingresoSustituidoId);
      Assert.notNull(ingresoSustituido, "El ingreso sustituido no existe con el id proporcionado");
    }

    // Obtener objetos de la base de datos

    var calculo =
        empresaDataContext
            .calculoNominaDao()
            .findOne(CollectionUtils.toList(FilterFactory.eq("e.id", cfdi.getCalculoId())));
    // The calculation, read above by the entry's calculoId, supplies the period dates, the periodo
    // value and the salary-event date. The employee supplies the branch, regime and registro
    // patronal.
    var empleado =
        empresaDataContext
            .empleadoNominaDao()
            .findOne(CollectionUtils.toList(FilterFactory.eq("e.id", cfdi.getEmpleadoId())));

    // The postal code comes from the employee's branch when sucursalId is positive, otherwise from
    // the configuration value stored under "__016__". Either one must pass the five-digit check.
    String codigoPostal = null;

    if (empleado.getSucursalId() > 0) {
      codigoPostal =
          empresaDataContext
              .sucursalDao()
              .findOne(CollectionUtils.toList(FilterFactory.eq("e.id", empleado.getSucursalId())))
              .getCodigoPostal();

      if (!CfdiReportUtils.isFiveDigitCode(codigoPostal)) {
        throw new RuntimeException("El código postal de la sucursal es inválido");
      }

    } else {
      codigoPostal = empresaDataContext.configuracionDao().getString("__016__");

      if (!CfdiReportUtils.isFiveDigitCode(codigoPostal)) {
        throw new RuntimeException("El código postal del domicilio fiscal es inválido");
      }
    }

    // Non-virtual payroll records of this calculation and employee; an empty result stops
    // generation, since the CFDI needs at least one line.
    var registros =
        empresaDataContext
            .calculoNominaDao()
            .searchPayrollRecords(
                CollectionUtils.toList(
                    FilterFactory.eq("e.calculo_id", cfdi.getCalculoId()),
                    FilterFactory.eq("e.empleado_id", cfdi.getEmpleadoId()),
                    FilterFactory.eq("e.conceptovirtual", Boolean.FALSE)),
                null,
                -1,
                -1);
    Assert.notEmpty(registros, "El empleado no tiene percepciones ni deducciones");

    // Overtime rows stored for this calculation and employee, in id order.
    var em =
        queryList(
            select(getConnectionProvider().getDialect(), "cfdihoraextranomina as e")
                .setProjection(
                    createList()
                        .add(property("e.id"))
                        .add(property("e.calculo_id", "calculoId"))
                        .add(property("e.empleado_id", "empleadoId"))
                        .add(property("e.dias"))
                        .add(property("e.tipo"))
                        .add(property("e.horas"))
                        .add(property("e.importe")))
		                        .add(eq("e.calculo_id", cfdi.getCalculoId()))
		                        .add(eq("e.empleado_id", cfdi.getEmpleadoId()))
                .sortAsc("e.id"),
            new CfdiHoraExtraNominaRowMapper());

    // Disability rows stored for this calculation and employee, in id order.
    var ci =
        queryList(
            select(getConnectionProvider().getDialect(), "cfdiincapacidadnomina as e")
                .setProjection(
                    createList()
                        .add(property("e.id"))
                        .add(property("e.calculo_id", "calculoId"))
                        .add(property("e.empleado_id", "empleadoId"))
                        .add(property("e.dias"))
                        .add(property("e.tipo"))
                        .add(property("e.descuento")))
		                        .add(eq("e.calculo_id", cfdi.getCalculoId()))
		                        .add(eq("e.empleado_id", cfdi.getEmpleadoId()))
                .sortAsc("e.id"),
            new CfdiIncapacidadNominaRowMapper());

    // Metadata rows whose calculo column is "CalculoNomina" for this calculation and employee,
    // joined to empleadonomina to add the employee id and number.
    var mn =
        queryList(
            select(getConnectionProvider().getDialect(), "metadatocalculonomina as e")
                .setProjection(
                    createList()
                        .add(property("e.calculo_id", "calculoId"))
                        .add(property("empl.id", "empleadoId"))
                        .add(property("empl.numero", "empleadoNumero"))
                        .add(property("e.metadato"))
                        .add(property("e.valor")))
                .add(eq("e.calculo", "CalculoNomina"))
		                .add(eq("e.calculo_id", cfdi.getCalculoId()))
		                .add(eq("e.empleado_id", cfdi.getEmpleadoId()))
                .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id"),
            new MetadatoCalculoNominaMapper());

    // Only the first compensation returned for this employee is used; with none, compensacion
    // stays null and no compensation row is written.
    var compensaciones =
        empresaDataContext
            .calculoNominaDao()
            .findCompensations(cfdi.getCalculoId(), CollectionUtils.toList(cfdi.getEmpleadoId()));

    var compensacion = compensaciones.size() > 0 ? compensaciones.get(0) : null;

    // Preparar datos

    List<RegistroNominaDto> percepcionesBd = new ArrayList<>();
    List<RegistroNominaDto> deduccionesBd = new ArrayList<>();

    // Records whose conceptoTipo is exactly "Percepcion" become perceptions; any other value, null
    // included, is treated as a deduction.
    for (var registro : registros) {

      if ("Percepcion".equals(registro.getConceptoTipo())) {
        percepcionesBd.add(registro);
      } else {
        deduccionesBd.add(registro);
      }
    }

    // Both lists are sorted before conversion, so the sorted order is the order in which the child
    // rows are inserted and receive ids.
    Collections.sort(percepcionesBd, new ConceptoNominaLabeler(this));
    Collections.sort(deduccionesBd, new RegistroNominaConceptoMapper(this));

    // For an assimilated employee, every record keyed as salary is relabeled as assimilated
    // income, both in memory for the CFDI and in its registronomina row, so the two stay in step.
    if (PerceptionTypeCatalog2.isAssimilated(empleado.getRegimenFiscal())) {

      for (var registro : percepcionesBd) {

        if (PerceptionTypeCatalog.salary.getName().equals(registro.getConceptoSatClave())) {

          registro.setConcepto(PerceptionTypeCatalog.assimilatedIncome.getName());
          registro.setConceptoDescripcion(PerceptionTypeCatalog.assimilatedIncome.getDescription());
          registro.setConceptoSatClave(PerceptionTypeCatalog.assimilatedIncome.getName());

          executeUpdate2(
              update(getConnectionProvider().getDialect(), "registronomina")
                  .addValue("concepto", PerceptionTypeCatalog.assimilatedIncome.getName())
                  .addValue(
                      "conceptodescripcion", PerceptionTypeCatalog.assimilatedIncome.getDescription())
                  .addValue(
                      "conceptosatclave", PerceptionTypeCatalog.assimilatedIncome.getName())
                  .add(eq("id", registro.getId())));
        }
      }
    }

    // Percepciones para CFDI

    List<PercepcionDto> percepciones = new ArrayList<>();

    // Only clave, descripcion, SAT key and the two amounts are copied; the new DTOs carry no id,
    // which does not matter because the build path ignores ids.
    for (var percepcionDb : percepcionesBd) {

      var percepcion = new PercepcionDto();
      percepcion.setClave(percepcionDb.getConcepto());
      percepcion.setDescripcion(percepcionDb.getConceptoDescripcion());
      percepcion.setSatClave(percepcionDb.getConceptoSatClave());
      percepcion.setImporteExento(percepcionDb.getImporteExento());
      percepcion.setImporteGravado(percepcionDb.getImporteGravado());

      percepciones.add(percepcion);
    }

    // Deducciones para CFDI

    List<DeduccionDto> deducciones = new ArrayList<>();

    for (var deduccionDb : deduccionesBd) {

      var deduccion = new DeduccionDto();
      deduccion.setClave(deduccionDb.getConcepto());
      deduccion.setDescripcion(deduccionDb.getConceptoDescripcion());
      deduccion.setSatClave(deduccionDb.getConceptoSatClave());
      deduccion.setImporteExento(deduccionDb.getImporteExento());
      deduccion.setImporteGravado(deduccionDb.getImporteGravado());

      deducciones.add(deduccion);
    }

    // Horas extra para CFDI

    List<HoraExtraDto> horasExtra = new ArrayList<>();

    // Overtime keeps only dias, tipo, horas and importe; the calculation and employee ids are
    // dropped.
    for (var cfdiHoraExtra : em) {

      var horaExtra = new HoraExtraDto();
      horaExtra.setDias(cfdiHoraExtra.getDias());
      horaExtra.setTipo(cfdiHoraExtra.getTipo());
      horaExtra.setHoras(cfdiHoraExtra.getHoras());
      horaExtra.setImporte(cfdiHoraExtra.getImporte());

      horasExtra.add(horaExtra);
    }

    // Incapacidades para CFDI

    List<IncapacidadDto> incapacidades = new ArrayList<>();

    for (var cfdiIncapacidad : ci) {

      var incapacidad = new IncapacidadDto();
      incapacidad.setDias(cfdiIncapacidad.getDias());
      incapacidad.setTipo(cfdiIncapacidad.getTipo());
      incapacidad.setDescuento(cfdiIncapacidad.getDescuento());

      incapacidades.add(incapacidad);
    }

    // Metadatos para CFDI

    Map<String, String> metadatos = new HashMap<>();

    // Metadata become a key-to-value map; if a key repeats, the last row read wins.
    for (var metadato : mn) {
      metadatos.put(metadato.getMetadato(), metadato.getValor());
    }

    // Determinar montos totales desde percepciones y deducciones del CFDI

    var totalPercepciones = NumericUtils.ZERO;

    // Each perception contributes its exempt plus taxed amount. For example, a line with 1000
    // exempt and 9000 taxed, plus a deduction with 1500 taxed, gives totalPercepciones 10000 and
    // totalDeducciones 1500, which become the subtotal and discount.
    for (var percepcion : percepciones) {
      totalPercepciones =
          NumericUtils.bgAdd(
              totalPercepciones, percepcion.getImporteExento(), percepcion.getImporteGravado());
    }

    var totalDeducciones = NumericUtils.ZERO;

    for (var deduccion : deducciones) {
      totalDeducciones =
          NumericUtils.bgAdd(
              totalDeducciones, deduccion.getImporteExento(), deduccion.getImporteGravado());
    }

    // The CFDI total is taken from the calculation entry's importe, not computed as perceptions
    // minus deductions.
    var totalCfdi = cfdi.getImporte();

    // Generar datos para la nómina y el CFDI

    var eventoSalario =
        empresaDataContext.empleadoNominaDao().findSalaryEventOn(empleado.getId(), calculo.getTermino());

    // Salary figures come from the employee's salary event at the calculation end date. tipo
    // depends on periodo: 15 gives the ordinary description, while 60 or more gives the
    // extraordinary one.
    var nominaNueva = new NominaDto();
    nominaNueva.setTipo(
        calculo.getPeriodo() < 60
            ? PayrollTypeCatalog.ordinary.getDescription()
            : PayrollTypeCatalog.extraordinary.getDescription());
    nominaNueva.setFechaPago(cfdi.getFechaPago());
    nominaNueva.setFechaInicialPago(calculo.getInicio());
    nominaNueva.setFechaFinalPago(calculo.getTermino());
    nominaNueva.setDiasPagados(cfdi.getDiasPagados());
    nominaNueva.setAntiguedad(cfdi.getAntiguedad());
    nominaNueva.setSalarioDiarioIntegrado(eventoSalario.getSalarioDiarioIntegrado());
    nominaNueva.setSalarioBaseCotizacion(eventoSalario.getSalarioBaseCotizacion());
    // Assimilated employees get "" because buildEmployeePayrollRow rejects a registro patronal for
    // them; other employees pass their stored one, which must be non-blank when their regime is
    // salary.
    nominaNueva.setRegistroPatronal(
        !PerceptionTypeCatalog2.isAssimilated(empleado.getRegimenFiscal())
            ? empleado.getRegistroPatronal()
            : "");

    // The expedition date is set five minutes before the current time, using the calendar from
    // DateUtils.
    var calendar = DateUtils.getCalendar();
    calendar.setTime(new Date());
    calendar.add(Calendar.MINUTE, -5);

    // Stays null unless a substitution was requested; buildPayrollRow then passes it to the
    // ingreso save together with the single line.
    List<CfdiRelacionadoDto> cfdiRelacionados = null;

    if (ingresoSustituido != null) {

      var cfdiRelacionado = new CfdiRelacionadoDto();
      cfdiRelacionado.setTipoRelacion(DescriptionCatalog.toKey(RelationTypeCatalog.cfdiSubstitution));
      cfdiRelacionado.setGrupo(1);
      cfdiRelacionado.setDestinoId(ingresoSustituido.getId());
      cfdiRelacionado.setDestinoUuid(ingresoSustituido.getUuid());

      // One relation in group 1 points at the replaced ingreso by id and UUID. After it,
      // buildPayrollRow runs with validation, and element 0 of its result is the new ingreso id
      // written into cfdinomina.
      cfdiRelacionados = CollectionUtils.toList(cfdiRelacionado);
    }

    // Generar datos de nómina y CFDI / Obtener id del ingreso generado (creado)

    var ingresoId = (int)
        buildPayrollRow(
            true,
            cfdi.getPersonaId(),
            cfdi.getSerie(),
            calendar.getTime(),
            codigoPostal,
            totalPercepciones,
            totalDeducciones,
            totalCfdi,
            cfdiRelacionados,
            nominaNueva,
            percepciones,
            deducciones,
            incapacidades,
            horasExtra,
            metadatos,
            compensacion)[0];

    // Actualizar el CfdiNomina con el id del CFDI (ingreso generado / creado)

    executeUpdate2(
        update(getConnectionProvider().getDialect(), "cfdinomina")
            .addValue("ingreso_id", ingresoId)
            .add(eq("id", cfdiNominaId)));

    // El ingreso fue generado

    return ingresoId;
  }

  /**
   * Perceptions of one payroll in id order, with the id of the ingreso that links to the payroll.
   * Because of the left join, a payroll without an ingreso still returns its perceptions.
   */
  @Override
  public List<PercepcionDto> findPerceptions(int nominaId) {

    return queryList(
        select(getConnectionProvider().getDialect(), "percepcion as e")
            .setProjection(
                createList()
                    .add(property("e.id"))
                    .add(property("e.nomina_id", "nominaId"))
                    .add(property("e.clave"))
                    .add(property("e.descripcion"))
                    .add(property("e.satclave"))
                    .add(property("e.importeGravado"))
                    .add(property("e.importeExento"))
                    .add(property("i.id", "ingresoId")))
            .leftJoin("ingreso i", "i.nomina_id", "e.nomina_id")
            .add(eq("e.nomina_id", nominaId))
            .sortAsc("e.id"),
        new PercepcionRowMapper());
  }

  /**
   * Deductions of one payroll, read the same way as findPerceptions, in id order and with the
   * linking ingreso's id.
   */
  @Override
  public List<DeduccionDto> findDeductions(int nominaId) {

    return queryList(
        select(getConnectionProvider().getDialect(), "deduccion as e")
            .setProjection(
                createList()
                    .add(property("e.id"))
                    .add(property("e.nomina_id", "nominaId"))
                    .add(property("e.clave"))
                    .add(property("e.descripcion"))
                    .add(property("e.satClave"))
                    .add(property("e.importeGravado"))
                    .add(property("e.importeExento"))
                    .add(property("i.id", "ingresoId")))
            .leftJoin("ingreso i", "i.nomina_id", "e.nomina_id")
            .add(eq("e.nomina_id", nominaId))
            .sortAsc("e.id"),
        new DeduccionRowMapper());
  }

  /**
   * Disabilities of one payroll in id order; no ingreso join is needed.
   */
  @Override
  public List<IncapacidadDto> findDisabilities(int nominaId) {

    return queryList(
        select(getConnectionProvider().getDialect(), "incapacidad as e")
            .setProjection(
                createList()
                    .add(property("e.id"))
                    .add(property("e.nomina_id", "nominaId"))
                    .add(property("e.dias"))
                    .add(property("e.tipo"))
                    .add(property("e.descuento")))
            .add(eq("e.nomina_id", nominaId))
            .sortAsc("e.id"),
        new IncapacidadRowMapper());
  }

  /**
   * Overtime rows of one payroll in id order.
   */
  @Override
  public List<HoraExtraDto> findOvertime(int nominaId) {

    return queryList(
        select(getConnectionProvider().getDialect(), "horaextra as e")
            .setProjection(
                createList()
                    .add(property("e.id"))
                    .add(property("e.nomina_id", "nominaId"))
                    .add(property("e.dias"))
                    .add(property("e.tipo"))
                    .add(property("e.horas"))
                    .add(property("e.importe")))
            .add(eq("e.nomina_id", nominaId))
            .sortAsc("e.id"),
        new HoraExtraRowMapper());
  }

  /**
   * Returns a fresh mutable map from metadato key to value; savePayrollDetails removes entries
   * from it while diffing. A non-positive id fails before any query runs.
   */
  @Override
  public Map<String, String> getPayrollExtras(int nominaId) {

    Assert.isTrue(nominaId > 0, "El id de nómina es cero");

    var values =
        queryList(
            select(getConnectionProvider().getDialect(), "metadatonomina as e")
                .setProjection(
                    createList().add(property("e.metadato")).add(property("e.valor")))
                .add(eq("e.nomina_id", nominaId)),
            new MetadatoNominaRowMapper());

    Map<String, String> extras = new HashMap<>();

    for (var value : values) {
      extras.put(value.getMetadato(), value.getValor());
    }

    return extras;
  }

  /**
   * queryOne by nomina_id; a payroll without a compensation row yields no DTO, and
   * savePayrollDetails then inserts one.
   */
  @Override
  public CompensacionNominaDto findCompensation(int nominaId) {

    return queryOne(
        select(getConnectionProvider().getDialect(), "compensacionnomina as e")
            .setProjection(
                createList()
                    .add(property("e.id"))
                    .add(property("e.empleado_id", "empleadoId"))
                    .add(property("e.calculo_id", "calculoId"))
                    .add(property("e.nomina_id", "nominaId"))
                    .add(property("e.anio"))
                    .add(property("e.saldofavor"))
                    .add(property("e.monto"))
                    .add(property("e.remanente")))
            .add(eq("e.nomina_id", nominaId)),
        new CompensacionNominaRowMapper());
  }

  /**
   * Despite the name, the filter is on ingreso ids: perceptions whose payroll is linked to any
   * listed ingreso, in perception id order.
   */
  @Override
  public List<PercepcionDto> findPerceptionsByEmployees(List<Integer> ingresoIds) {

    var rows =
        queryList(
            select(getConnectionProvider().getDialect(), "percepcion as e")
                .setProjection(
                    createList()
                        .add(property("e.id"))
                        .add(property("e.nomina_id", "nominaId"))
                        .add(property("e.clave"))
                        .add(property("e.descripcion"))
                        .add(property("e.satclave"))
                        .add(property("e.importeGravado"))
                        .add(property("e.importeExento"))
                        .add(property("i.id", "ingresoId")))
                .leftJoin("ingreso i", "i.nomina_id", "e.nomina_id")
                .add(in("i.id", ingresoIds))
                .sortAsc("e.id"),
            new PercepcionRowMapper());

    return rows;
  }

  /**
   * Same selection as findPerceptionsByEmployees, applied to deductions and filtered by ingreso
   * ids.
   */
  @Override
  public List<DeduccionDto> findDeductionsByEmployees(List<Integer> ingresoIds) {

    var rows =
        queryList(
            select(getConnectionProvider().getDialect(), "deduccion as e")
                .setProjection(
                    createList()
                        .add(property("e.id"))
                        .add(property("e.nomina_id", "nominaId"))
                        .add(property("e.clave"))
                        .add(property("e.descripcion"))
                        .add(property("e.satclave"))
                        .add(property("e.importeGravado"))
                        .add(property("e.importeExento"))
                        .add(property("i.id", "ingresoId")))
                .leftJoin("ingreso i", "i.nomina_id", "e.nomina_id")
                .add(in("i.id", ingresoIds))
                .sortAsc("e.id"),
            new DeduccionRowMapper());

    return rows;
  }

  /**
   * Finds the payroll linked to the persona's most recent ingreso by fechaExpedicion, skipping
   * ingresos without a nomina_id, and loads it by id. It returns null when the persona has no such
   * ingreso.
   */
  @Override
  public NominaDto getPayroll(int personaId) {
    var nominaQuery = select(getConnectionProvider().getDialect(), "ingreso")
        .setProjection(property("nomina_id"))
        .add(isNotNull("nomina_id"))
        .add(eq("persona_id", personaId))
        .sortDesc("fechaExpedicion")
        .setPageSize(1)
        ;
    // Runs the generated SQL through JdbcTemplate directly, reading the single nomina_id column as
    // Integer; the page size of 1 keeps only the newest ingreso.
    var nominas = getJdbcTemplate().queryForList(nominaQuery.getSql(), nominaQuery.getArgs(), nominaQuery.getTypes(), Integer.class);
    if (nominas != null && nominas.size() == 1) {
      return getOneById(nominas.get(0));
    } else {
      return null;
    }
  }

  /**
   * Returns the payroll whose period starts strictly before fecha, with the latest start first,
   * for the given persona. If stored periods start on days D1 < D2 and fecha equals D2, the D1
   * payroll is returned, because lt excludes equality.
   */
  @Override
  public NominaDto findPayrollOn(int personaId, Date fecha) {
    return queryOne(select(getConnectionProvider().getDialect(), "nomina as e")
        .setProjection(createList()//
            .add(property("e.id"))//
            .add(property("e.tipo"))//
            .add(property("e.fechaPago"))//
            .add(property("e.fechaInicialPago"))//
            .add(property("e.fechaFinalPago"))//
            .add(property("e.diasPagados"))//
            .add(property("e.antiguedad"))//
            .add(property("e.salarioDiarioIntegrado"))//
            .add(property("e.salarioBaseCotizacion"))//
            .add(property("e.registroPatronal"))//
        )//
        .add(lt("e.fechaInicialPago", fecha))//
        .add(eq("i.persona_id", personaId))//
        .leftJoin("ingreso as i", "i.nomina_id", "e.id")//
        .sortDesc("e.fechaInicialPago")//
        .setPageSize(1)//
        , getRowMapper());
  }

  /**
   * Counts perception rows, not payrolls, using the same joins as searchPerceptions, so filters
   * may refer to the n, i, p and em aliases in either query.
   */
  @Override
  public int countPayrolls(List<Filter> filters) {
    var query = select(getConnectionProvider().getDialect(), "percepcion as e")//
	    .setProjection(createList()//
		    .add(count("e.*")))//
		    .leftJoin("nomina n", "n.id", "e.nomina_id")//
		    .leftJoin("ingreso i", "i.nomina_id", "e.nomina_id")//
		    .leftJoin("persona p", "p.id", "i.persona_id")//
		    .leftJoin("empleadonomina em", "em.persona_id", "i.persona_id");
    // Filters are applied after the joins are declared, so they can reference the joined aliases.
    applyFilters(query, filters);
    return queryInt(query);
  }

  /**
   * One page of perception rows enriched with payroll, ingreso, persona and employee columns;
   * filters and orders are applied after the page settings and may use any joined alias.
   */
  @Override
  public List<PercepcionConsultaDto> searchPerceptions(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    var query = select(getConnectionProvider().getDialect(), "percepcion as e")//
	    .setProjection(createList()//
		    .add(property("e.id"))//
		    .add(property("e.clave"))//
		    .add(property("e.descripcion"))//
		    .add(property("e.satclave"))//
		    .add(property("e.importeGravado"))//
		    .add(property("e.importeExento"))//
		    .add(property("n.id", "nominaId"))//
		    .add(property("n.fechapago", "nominaFechaPago"))//
		    .add(property("n.fechainicialpago", "nominaFechaInicialPago"))//
		    .add(property("n.fechafinalpago", "nominaFechaFinalPago"))//
		    .add(property("n.diaspagados", "nominaDiasPagados"))//
		    .add(property("n.antiguedad", "nominaAntiguedad"))//
		    .add(property("i.id", "ingresoId"))//
		    .add(property("i.fechaexpedicion", "ingresoFechaExpedicion"))//
		    .add(property("i.serie", "ingresoSerie"))//
		    .add(property("i.folio", "ingresoFolio"))//
		    .add(property("i.uuid", "ingresoUuid"))//
		    .add(property("i.status", "ingresoStatus"))//
		    .add(property("p.id", "personaId"))//
		    .add(property("p.nombre", "personaNombre"))//
		    .add(property("p.rfc", "personaRfc"))//
		    .add(property("em.id", "empleadoId"))//
		    .add(property("em.numero", "empleadoNumero"))//
		    .add(property("em.registropatronal", "empleadoRegistroPatronal"))//
		    .add(property("em.departamento", "empleadoDepartamento"))//
    )//
		    .leftJoin("nomina n", "n.id", "e.nomina_id")//
		    .leftJoin("ingreso i", "i.nomina_id", "e.nomina_id")//
		    .leftJoin("persona p", "p.id", "i.persona_id")//
		    .leftJoin("empleadonomina em", "em.persona_id", "i.persona_id")//
		    .setPageSize(pageSize)//
		    .setPageNumber(pageNumber);
    applyFilters(query, filters);
    applyOrders(query, orders);
    return queryList(query, new PercepcionConsultaMapper());
  }

  /**
   * Counts deduction rows with the same joins as searchDeductions, so a filter list can be shared
   * by the count and the search.
   */
  @Override
  public int countPayrollEntries(List<Filter> filters) {
    var query = select(getConnectionProvider().getDialect(), "deduccion as e")//
	    .setProjection(createList()//
		    .add(count("e.*")))//
		    .leftJoin("nomina n", "n.id", "e.nomina_id")//
		    .leftJoin("ingreso i", "i.nomina_id", "e.nomina_id")//
		    .leftJoin("persona p", "p.id", "i.persona_id")//
		    .leftJoin("empleadonomina em", "em.persona_id", "i.persona_id");
    applyFilters(query, filters);
    return queryInt(query);
  }

  /**
   * One page of deduction rows with the same enrichment as searchPerceptions, mapped by
   * DeduccionConsultaRowMapper.
   */
  @Override
  public List<DeduccionConsultaDto> searchDeductions(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    var query = select(getConnectionProvider().getDialect(), "deduccion as e")//
	    .setProjection(createList()//
		    .add(property("e.id"))//
		    .add(property("e.clave"))//
		    .add(property("e.descripcion"))//
		    .add(property("e.satclave"))//
		    .add(property("e.importeGravado"))//
		    .add(property("e.importeExento"))//
		    .add(property("n.id", "nominaId"))//
		    .add(property("n.fechapago", "nominaFechaPago"))//
		    .add(property("n.fechainicialpago", "nominaFechaInicialPago"))//
		    .add(property("n.fechafinalpago", "nominaFechaFinalPago"))//
		    .add(property("n.diaspagados", "nominaDiasPagados"))//
		    .add(property("n.antiguedad", "nominaAntiguedad"))//
		    .add(property("i.id", "ingresoId"))//
		    .add(property("i.fechaexpedicion", "ingresoFechaExpedicion"))//
		    .add(property("i.serie", "ingresoSerie"))//
		    .add(property("i.folio", "ingresoFolio"))//
		    .add(property("i.uuid", "ingresoUuid"))//
		    .add(property("i.status", "ingresoStatus"))//
		    .add(property("p.id", "personaId"))//
		    .add(property("p.nombre", "personaNombre"))//
		    .add(property("p.rfc", "personaRfc"))//
		    .add(property("em.id", "empleadoId"))//
		    .add(property("em.numero", "empleadoNumero"))//
		    .add(property("em.registropatronal", "empleadoRegistroPatronal"))//
		    .add(property("em.departamento", "empleadoDepartamento"))//
    )//
		    .leftJoin("nomina n", "n.id", "e.nomina_id")//
		    .leftJoin("ingreso i", "i.nomina_id", "e.nomina_id")//
		    .leftJoin("persona p", "p.id", "i.persona_id")//
		    .leftJoin("empleadonomina em", "em.persona_id", "i.persona_id")//
		    .setPageSize(pageSize)//
		    .setPageNumber(pageNumber);
    applyFilters(query, filters);
    applyOrders(query, orders);
    return queryList(query, new DeduccionConsultaRowMapper());
  }
}
