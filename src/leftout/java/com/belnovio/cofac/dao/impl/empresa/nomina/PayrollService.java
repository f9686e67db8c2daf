/*
 * Stores and reads payroll records and ties them to an ingreso invoice. A payroll record is a
 * nomina row plus its percepcion, deduccion, incapacidad, horaextra, metadatonomina and
 * compensacionnomina rows. buildPayrollRow is the shared insert path. insertInvoice calls it
 * without building an invoice. countPayrolls gathers everything from a stored payroll calculation
 * and calls it with soloLocal set, so it also creates the ingreso and its single line.
 * storePayroll reconciles edited child rows with the stored ones by id, inserting, updating or
 * deleting, and updateInvoice runs it before updating the ingreso; the rest are reads, including
 * paged perception and deduction searches that share one join layout with their count methods.
 */
package com.belnovio.cofac.dao.impl.empresa.nomina;

import com.belnovio.payroll.catalog.CatalogoExportacion;
import com.belnovio.payroll.catalog.ConceptRegistry;
import com.belnovio.payroll.catalog.ObjetoImpuesto;
import com.belnovio.cfdi.catalog.PaymentFormCodes;
import com.belnovio.cfdi.catalog.PaymentMethodCodes;
import com.belnovio.payroll.catalog.PayrollConcepts;
import com.belnovio.payroll.catalog.Periodicidad;
import com.belnovio.cfdi.catalog.RegimenFiscal;
import com.belnovio.payroll.catalog.RegimenFiscalUtils;
import com.belnovio.payroll.catalog.TipoRelacionCatalog;
import com.belnovio.payroll.catalog.UsoCfdi;
import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dao.mapper.empresa.nomina.CfdiHoraExtraNominaRowMapper;
import com.belnovio.cofac.dao.mapper.empresa.nomina.CfdiIncapacidadNominaRowMapper;
import com.belnovio.cofac.dao.mapper.empresa.nomina.CompensacionNominaRowMapper;
import com.belnovio.cofac.dao.mapper.empresa.nomina.DeduccionConsultaMapper;
import com.belnovio.cofac.dao.mapper.empresa.nomina.DeduccionRowMapper;
import com.belnovio.cofac.dao.mapper.empresa.nomina.HoraExtraRowMapper;
import com.belnovio.cofac.dao.mapper.empresa.nomina.IncapacidadRowMapper;
import com.belnovio.cofac.dao.mapper.empresa.nomina.MetadatoCalculoNominaRowMapper;
import com.belnovio.cofac.dao.mapper.empresa.nomina.MetadatoNominaRowMapper;
import com.belnovio.cofac.mapper.nomina.NominaRowMapper;
import com.belnovio.cofac.mapper.nomina.PercepcionConsultaMapper;
import com.belnovio.cofac.mapper.nomina.PercepcionRowMapper;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoAnualNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiHoraExtraNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiIncapacidadNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CompensacionNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.DeduccionDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EventoSalarioDto;
import com.belnovio.cofac.dto.empresa.nominas.HoraExtraDto;
import com.belnovio.cofac.dto.empresa.nominas.IncapacidadDto;
import com.belnovio.cofac.dto.empresa.nominas.MetadatoCalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.MetadatoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.NominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PercepcionDto;
import com.belnovio.cofac.dto.empresa.nominas.RegistroNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.DeduccionConsultaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.PercepcionConsultaDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Extends QueryDaoSupport, which supplies queryInt, queryOne, queryList, executeUpdate,
 * applyFilters, applyOrders and the database dialect used by every query built here. Each row that
 * has an id gets it from the cofac_sequence sequence in a separate query just before its insert,
 * so adding one payroll with n child rows costs about 2n + 2 round trips.
 */
public class PayrollService extends QueryDaoSupport implements com.belnovio.cofac.dao.api.empresa.nomina.PayrollService {
  /**
   * Global data access; used here only to look up the MXN currency entry, which both write paths
   * require to exist.
   */
  @Autowired
  private GlobalDataContext globalData;
  /**
   * Company-scoped DAOs for personas, employees, ingresos, branches, configuration and payroll
   * calculations, reached through accessor methods on each call.
   */
  @Autowired
  private EmpresaDataContext empresaData;

  /**
   * Validates the inputs and inserts a nomina row with all its child rows. When soloLocal is true
   * it also builds and inserts a pending ingreso with one line item that points at the new
   * payroll. The returned array changes shape with soloLocal: when false it is {payrollId}; when
   * true it is {ingresoId, serie, folio}. Callers must read index 0 with that in mind, because in
   * the local case it is the invoice id, not the payroll id. The v40 flag switches between the 4.0
   * and 3.3 invoice fields.
   */
  @Override
  public Object[] buildPayrollRow(
      boolean soloLocal,
      boolean v40,
      int personaId,
      String serie,
      Date fecha,
      String lugarExpedicion,
      BigDecimal subtotal,
      BigDecimal descuento,
      BigDecimal total,
      List<CfdiRelacionadoDto> cfdis,
      NominaDto nomina,
      List<PercepcionDto> percepciones,
      List<DeduccionDto> deducciones,
      List<IncapacidadDto> incapacidades,
      List<HoraExtraDto> horasExtra,
      Map<String, String> metadatos,
      CompensacionNominaDto compensacion
  ) {
    // Perceptions and deductions must be non-null lists but may be empty. Incapacidades,
    // horasExtra, metadatos and compensacion may each be null, in which case their section is
    // skipped below.
    Assert.isTrue(personaId > 0, "El id de la persona es inválido");
    Assert.notNull(nomina, "El dto de nómina es inválido");
    Assert.notNull(percepciones, "El listado de percepciones no debe ser nulo");
    Assert.notNull(deducciones, "El listado de deducciones no debe ser nulo");
    // The persona must exist and must also be registered as a payroll employee. The employee row
    // supplies the fiscal regime checked next, the branch for the invoice and the employee id
    // written on a new compensation row.
    PersonaDto persona = empresaData.personaDao().findOne(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.id", personaId)}));
    Assert.notNull(persona, "No existe la persona con el id proporcionado");
    EmpleadoNominaDto empleado = empresaData.empleadoNominaDao().findOne(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.persona_id", persona.getId())}));
    Assert.notNull(empleado, "La persona no existe como empleado");

    // Trimming happens before the regime check, so a whitespace-only value counts as empty. For
    // example, "  " becomes "", which passes for an assimilated employee and fails Assert.hasText
    // for everyone else; the trimmed value is what gets stored.
    nomina.setRegistroPatronal(StringUtils.trimToEmpty(nomina.getRegistroPatronal()));
    if (RegimenFiscalUtils.isAsimilable(empleado.getRegimenFiscal())) {
      Assert.isTrue("".equals(nomina.getRegistroPatronal()), "Los empleados asimilables no llevan registro patronal");
    } else {
      Assert.hasText(nomina.getRegistroPatronal(), "El registro patronal es incorrecto");
    }

    MonedaDto moneda = null;
    DomicilioFiscalDto domicilioFiscal = null;

    // Only the invoice-facing inputs are validated in this block, because they are used only when
    // an ingreso is built. insertInvoice passes null for all of them with soloLocal false, and
    // that is accepted.
    if (soloLocal) {
      Assert.notNull(fecha, "La fecha de expedición es inválida");
      Assert.isTrue(subtotal != null && NumericUtils.gteZero(subtotal), "El subtotal debe ser mayor o igual que cero");
      Assert.isTrue(descuento != null && NumericUtils.gteZero(descuento), "El descuento debe ser mayor o igual que cero");
      Assert.isTrue(total != null && NumericUtils.gteZero(total), "El total debe ser mayor o igual que cero");
      // lugarExpedicion must pass CurrencyUtils.isCodigoPostal, which the message describes as a
      // five-position postal code.
      Assert.isTrue(CurrencyUtils.isCodigoPostal(lugarExpedicion), "El lugar de expedición debe ser un código postal a 5 posiciones");
      // The currency is loaded here because the later amount-in-words step needs it. That step is
      // reached only when soloLocal is true, so moneda stays null on the non-local path without
      // harm.
      moneda = globalData.globalMonedaDao().findByCodigo("MXN");
      Assert.notNull(moneda, "No existe una entrada en el catálogo de monedas para el código: " + "MXN");
      // For 4.0 invoices the persona must have exactly one default domicile. Zero or two matches
      // both fail the assertion. The one found supplies the ingreso domicilioId; otherwise that id
      // is 0.
      if (v40) {
        List<?> domicilios = empresaData.personaDao().findDomicilios(Arrays.asList(
            FilterFactory.eq("e.persona_id", persona.getId()),
            FilterFactory.eq("e.predeterminado", Boolean.TRUE)
        ), null);
        Assert.isTrue(domicilios.size() == 1, "El empleado no tiene domicilios predeterminados o tiene mas de 1");
        domicilioFiscal = (DomicilioFiscalDto) domicilios.get(0);
      }
    }

    // The tipo text must resolve through the Periodicidad lookup. The dates must be present in
    // both modes.
    Assert.notNull(Periodicidad.LOOKUP.find(nomina.getTipo()), "El tipo es inválido");
    Assert.notNull(nomina.getFechaPago(), "La fecha de pago es inválida");
    Assert.notNull(nomina.getFechaInicialPago(), "La fecha inicial del periodo es inválida");
    Assert.notNull(nomina.getFechaFinalPago(), "La fecha final del periodo es inválida");
    // Antigüedad is checked only when soloLocal is true. Both salary amounts are checked in both
    // modes but only for being non-negative, whereas storePayroll requires all three values to be
    // greater than zero.
    Assert.isTrue(!soloLocal || NumericUtils.gtZero(NumericUtils.safeBg(nomina.getAntiguedad())), "La antigüedad debe ser mayor o igual a 0");
    Assert.isTrue(NumericUtils.gteZero(NumericUtils.safeBg(nomina.getSalarioDiarioIntegrado())), "El salario diario integrado es negativo");
    Assert.isTrue(NumericUtils.gteZero(NumericUtils.safeBg(nomina.getSalarioBaseCotizacion())), "El salario base de cotización es negativo");

    // The id is drawn before the insert so that every child row below can carry it as nomina_id.
    int payrollId = queryInt(Query.fromSequence(getDatabase().getDialect(), "cofac_sequence"));
    executeUpdate(Query.insert(getDatabase().getDialect(), "nomina")
        .addValue("id", payrollId)
        .addValue("tipo", nomina.getTipo())
        .addValue("fechaPago", nomina.getFechaPago())
        .addValue("fechaInicialPago", nomina.getFechaInicialPago())
        .addValue("fechaFinalPago", nomina.getFechaFinalPago())
        .addValue("diasPagados", nomina.getDiasPagados())
        .addValue("antiguedad", nomina.getAntiguedad())
        .addValue("salarioDiarioIntegrado", nomina.getSalarioDiarioIntegrado())
        .addValue("salarioBaseCotizacion", nomina.getSalarioBaseCotizacion())
        .addValue("registroPatronal", nomina.getRegistroPatronal())
    );

    // Perceptions are inserted in list order, each with its own sequence id, so their ids follow
    // the list order that getPerceptions later reproduces with orderAsc("e.id"). An empty list
    // inserts nothing.
    for (PercepcionDto dto : percepciones) {
      int nextId = queryInt(Query.fromSequence(getDatabase().getDialect(), "cofac_sequence"));
      executeUpdate(Query.insert(getDatabase().getDialect(), "percepcion")
          .addValue("id", nextId)
          .addValue("nomina_id", payrollId)
          .addValue("clave", dto.getClave())
          .addValue("descripcion", dto.getDescripcion())
          .addValue("satclave", dto.getSatClave())
          .addValue("importeGravado", dto.getImporteGravado())
          .addValue("importeExento", dto.getImporteExento())
      );
    }

    for (DeduccionDto dto : deducciones) {
      int nextId = queryInt(Query.fromSequence(getDatabase().getDialect(), "cofac_sequence"));
      executeUpdate(Query.insert(getDatabase().getDialect(), "deduccion")
          .addValue("id", nextId)
          .addValue("nomina_id", payrollId)
          .addValue("clave", dto.getClave())
          .addValue("descripcion", dto.getDescripcion())
          .addValue("satclave", dto.getSatClave())
          .addValue("importeGravado", dto.getImporteGravado())
          .addValue("importeExento", dto.getImporteExento())
      );
    }

    // The optional lists are skipped when null or empty; only their dias, tipo and amount fields
    // are stored.
    if (incapacidades != null && incapacidades.size() > 0) {
      for (IncapacidadDto dto : incapacidades) {
        int nextId = queryInt(Query.fromSequence(getDatabase().getDialect(), "cofac_sequence"));
        executeUpdate(Query.insert(getDatabase().getDialect(), "incapacidad")
            .addValue("id", nextId)
            .addValue("nomina_id", payrollId)
            .addValue("dias", dto.getDias())
            .addValue("tipo", dto.getTipo())
            .addValue("descuento", dto.getDescuento())
        );
      }
    }

    if (horasExtra != null && horasExtra.size() > 0) {
      for (HoraExtraDto dto : horasExtra) {
        int nextId = queryInt(Query.fromSequence(getDatabase().getDialect(), "cofac_sequence"));
        executeUpdate(Query.insert(getDatabase().getDialect(), "horaextra")
            .addValue("id", nextId)
            .addValue("nomina_id", payrollId)
            .addValue("dias", dto.getDias())
            .addValue("tipo", dto.getTipo())
            .addValue("horas", dto.getHoras())
            .addValue("importe", dto.getImporte())
        );
      }
    }

    // Metadata rows have no id of their own and are identified by nomina_id plus metadato name.
    // Values are stored trimmed, and a null value becomes an empty string through trimToEmpty.
    if (metadatos != null && metadatos.size() > 0) {
      for (Iterator<String> it = metadatos.keySet().iterator(); it.hasNext(); ) {
        String metadato = it.next();
        executeUpdate(Query.insert(getDatabase().getDialect(), "metadatonomina")
            .addValue("nomina_id", payrollId)
            .addValue("metadato", metadato)
            .addValue("valor", StringUtils.trimToEmpty(metadatos.get(metadato)))
        );
      }
    }

    // A compensation id of 0 means a new row. Any other id refers to an existing
    // compensacionnomina row, which is only reattached to this payroll.
    if (compensacion != null) {
      if (compensacion.getId() == 0) {
        // The new row links the employee and this payroll, with calculo_id left null because it
        // does not come from a calculation here.
        int dtoId = queryInt(Query.fromSequence(getDatabase().getDialect(), "cofac_sequence"));
        executeUpdate(Query.insert(getDatabase().getDialect(), "compensacionnomina")
            .addValue("id", dtoId)
            .addValue("empleado_id", empleado.getId())
            .addValue("calculo_id", null)
            .addValue("nomina_id", payrollId)
            .addValue("anio", compensacion.getAnio())
            .addValue("saldofavor", compensacion.getSaldoFavor())
            .addValue("monto", compensacion.getMonto())
            .addValue("remanente", compensacion.getRemanente())
        );

        // After the insert, calculoAnualNominaDao.update is called with the year and the employee
        // id, but only when an annual calculation already exists for that pair. With no such row
        // the step is skipped.
        CalculoAnualNominaDto anual = empresaData.calculoAnualNominaDao().findOne(Arrays.asList(
            FilterFactory.eq("e.anio", compensacion.getAnio()),
            FilterFactory.eq("e.empleado_id", empleado.getId())
        ));
        if (anual != null) {
          empresaData.calculoAnualNominaDao().update(compensacion.getAnio(), empleado.getId());
        }
      } else {
        // For an existing compensation only nomina_id changes. The year and amounts carried by the
        // DTO are ignored on this path.
        executeUpdate(Query.update(getDatabase().getDialect(), "compensacionnomina")
            .addValue("nomina_id", payrollId)
            .add(Restrictions.eq("id", compensacion.getId()))
        );
      }
    }

    // Non-local callers get only the payroll id at index 0, which insertInvoice writes into its
    // own ingreso.
    if (!soloLocal) {
      return new Object[]{payrollId};
    }

    // The ingreso extra column holds a JSON string. Key rf carries the employer regime from the
    // employee row, and rf_rec, added only for 4.0, carries the payroll regime catalog key.
    JSONObject ingresoExtra = new JSONObject();
    ingresoExtra.put("rf", empleado.getRegimenFiscalEmpresa());
    if (v40) {
      ingresoExtra.put("rf_rec", ConceptRegistry.keyOf(RegimenFiscal.NOMINA));
    }

    // The invoice starts with status Pendiente, an empty folio and xmlId 0. xmlId 0 is the
    // condition storePayroll checks before it allows edits.
    IngresoDto ingreso = new IngresoDto();
    // Every 4.0-versus-3.3 difference is chosen inline. For 4.0 formaPago is empty and the
    // exportación and objeto de impuesto keys are set. For 3.3 the payroll payment-form key is
    // used and those two stay null.
    ingreso.setModalidad(v40 ? "CFDI 4.0" : "CFDI 3.3");
    ingreso.setSucursalId(empleado.getSucursalId());
    ingreso.setPersonaId(persona.getId());
    ingreso.setDomicilioId(domicilioFiscal != null ? domicilioFiscal.getId() : 0);
    ingreso.setUso(v40 ? ConceptRegistry.keyOf(UsoCfdi.NOMINA_40) : ConceptRegistry.keyOf(UsoCfdi.NOMINA_33));
    ingreso.setCategoria("Nómina");
    ingreso.setStatus("Pendiente");
    ingreso.setFechaExpedicion(fecha);
    ingreso.setSerie(StringUtils.trimToEmpty(serie));
    ingreso.setFolio("");
    ingreso.setFormaPago(v40 ? "" : ConceptRegistry.keyOf(PaymentFormCodes.NOMINA));
    ingreso.setCondicionesPago(null);
    ingreso.setTipoComprobante("nomina");
    ingreso.setExportacion(v40 ? ConceptRegistry.keyOf(CatalogoExportacion.NOMINA) : null);
    ingreso.setMetodoPago(ConceptRegistry.keyOf(PaymentMethodCodes.NOMINA));
    ingreso.setCuentaPago(null);
    ingreso.setLugarExpedicion(lugarExpedicion);
    // A zero discount is stored as null on the header, while the line item below still receives
    // the same value. For example, descuento 0 gives an ingreso descuento of null and a partida
    // descuento of 0.
    ingreso.setDescuento(NumericUtils.eqZero(descuento) ? null : descuento);
    ingreso.setMotivoDescuento("");
    ingreso.setMoneda("MXN");
    ingreso.setTipoCambio(null);
    ingreso.setSubtotal(subtotal);
    ingreso.setTotal(total);
    // The total is rendered in words with the MXN currency loaded in the soloLocal block.
    ingreso.setTotalLetra(CurrencyUtils.amountInWords(ingreso.getTotal(), moneda));
    ingreso.setConfirmacion(null);
    ingreso.setImpuestos(null);
    ingreso.setXmlId(0);
    ingreso.setEnviado(null);
    ingreso.setFoliosCfdiId(0);
    ingreso.setCertificadoEmisor(null);
    ingreso.setDonatariaId(0);
    ingreso.setDonatariaObjetoSocialId(0);
    // This link from the invoice to the payroll is what the ingreso left joins in the read
    // methods, and findPayroll, use to find it.
    ingreso.setNominaId(payrollId);
    ingreso.setContabilidad(null);
    ingreso.setStatusBanco(null);
    ingreso.setTipoDocumento(null);
    ingreso.setExtra(ingresoExtra.toString());

    // The invoice carries a single line with quantity one, whose unit cost and amount both equal
    // the subtotal. For example, a subtotal of 1200 gives costoUnitario 1200 and importe 1200,
    // with the discount on the same line.
    PartidaIngresoDto partida = new PartidaIngresoDto();
    partida.setId(0);
    partida.setCodigoSat("84111505");
    partida.setUnidadSat("ACT");
    partida.setCantidad(NumericUtils.ONE);
    partida.setCodigo(null);
    partida.setUnidad("");
    partida.setDescripcion("Pago de nómina");
    partida.setComentarios("");
    partida.setCostoUnitario(subtotal);
    partida.setImporte(subtotal);
    partida.setDescuento(descuento);
    partida.setObjetoImpuesto(v40 ? ConceptRegistry.keyOf(ObjetoImpuesto.NOMINA) : null);
    partida.setImpuestos(null);

    List<PartidaIngresoDto> partidas = CurrencyUtils.toList(new PartidaIngresoDto[]{partida});
    // ingresoDao inserts the header, the line and any related CFDIs. The ingreso is then read back
    // by id so that the returned serie and folio are the stored values, not the empty folio set
    // above.
    int ingresoId = empresaData.ingresoDao().insert(ingreso, partidas, cfdis);
    IngresoDto ingresoFinal = empresaData.ingresoDao().findOne(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.id", ingresoId)}));
    return new Object[]{ingresoId, ingresoFinal.getSerie(), ingresoFinal.getFolio()};
  }

  /**
   * Updates an existing payroll in place from edited lists, matching each incoming child row to a
   * stored row by id. A match is updated only in the columns whose values differ. Any other
   * incoming row is inserted, including one with an id of 0 or an unknown id. A stored row with no
   * incoming match is deleted. The payroll must belong to an ingreso that has not been stamped
   * (xmlId 0).
   */
  @Override
  public void storePayroll(
      NominaDto nomina,
      List<PercepcionDto> percepciones,
      List<DeduccionDto> deducciones,
      List<IncapacidadDto> incapacidades,
      List<HoraExtraDto> horasExtra,
      Map<String, String> metadatos,
      CompensacionNominaDto compensacion
  ) {
    // The validation is stricter than in buildPayrollRow: antigüedad and both salary amounts must
    // be strictly positive, and at least one perception or deduction must be given.
    Assert.notNull(nomina, "El dto de nómina es inválido");
    Assert.isTrue(nomina.getId() > 0, "El id del objeto de nómina es inválido");
    Assert.notNull(Periodicidad.LOOKUP.find(nomina.getTipo()), "El tipo es inválido");
    Assert.notNull(nomina.getFechaPago(), "La fecha de pago es inválida");
    Assert.notNull(nomina.getFechaInicialPago(), "La fecha inicial del periodo es inválida");
    Assert.notNull(nomina.getFechaFinalPago(), "La fecha final del periodo es inválida");
    Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(nomina.getAntiguedad())), "La antigüedad debe ser mayor o igual a 0");
    Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(nomina.getSalarioDiarioIntegrado())), "El salario diario integrado debe ser mayor que cero");
    Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(nomina.getSalarioBaseCotizacion())), "El salario base de cotización debe ser mayor que cero");
    Assert.notNull(percepciones, "El listado de percepciones no debe ser nulo");
    Assert.notNull(deducciones, "El listado de deducciones no debe ser nulo");
    Assert.isTrue(percepciones.size() > 0 || deducciones.size() > 0, "Defina alguna percepción o alguna deducción");

    // The stored payroll, its ingreso found by nomina_id, and an xmlId of 0 are all required
    // before anything is written.
    NominaDto nominaActual = getPayroll(nomina.getId());
    Assert.notNull(nominaActual, "El objeto de nómina no existe con el id indicado");
    IngresoDto ingreso = empresaData.ingresoDao().findOne(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.nomina_id", nominaActual.getId())}));
    Assert.notNull(ingreso, "No existe el ingreso con el id proporcionado");
    Assert.isTrue(ingreso.getXmlId() == 0, "No se puede modificar debido a que el comprobante ya fue timbrado");
    // The employee is found from the invoice persona. It is used only if a new compensation row
    // has to be inserted.
    EmpleadoNominaDto empleado = empresaData.empleadoNominaDao().findOne(FilterBuilder.filterEq("e.persona_id", ingreso.getPersonaId()));
    // The current child rows are loaded once and indexed by id, so each incoming row can be
    // matched in constant time and the rows left over can be found afterwards.
    List<PercepcionDto> percepcionesActuales = getPerceptions(nomina.getId());
    List<DeduccionDto> deduccionesActuales = getDeductions(nomina.getId());
    List<IncapacidadDto> incapacidadesActuales = getDisabilities(nomina.getId());
    List<HoraExtraDto> horasExtraActuales = getOvertime(nomina.getId());
    Map<String, String> metadatosActuales = getPayrollExtras(nomina.getId());

    // This is only an existence check on the MXN catalog entry; the result is not kept.
    Assert.notNull(globalData.globalMonedaDao().findByCodigo("MXN"), "No existe una entrada en el catálogo de monedas para el código: " + "MXN");

    Map<Integer, PercepcionDto> mapaPercepcionesActuales = new HashMap<>();
    Map<Integer, DeduccionDto> mapaDeduccionesActuales = new HashMap<>();
    Map<Integer, IncapacidadDto> mapaIncapacidadesActuales = new HashMap<>();
    Map<Integer, HoraExtraDto> mapaHorasExtraActuales = new HashMap<>();

    for (PercepcionDto dto : percepcionesActuales) {
      mapaPercepcionesActuales.put(dto.getId(), dto);
    }
    for (DeduccionDto dto : deduccionesActuales) {
      mapaDeduccionesActuales.put(dto.getId(), dto);
    }
    for (IncapacidadDto dto : incapacidadesActuales) {
      mapaIncapacidadesActuales.put(dto.getId(), dto);
    }
    for (HoraExtraDto dto : horasExtraActuales) {
      mapaHorasExtraActuales.put(dto.getId(), dto);
    }

    // Only the differing header columns are added, and the statement is not executed at all when
    // nothing changed. For example, if only diasPagados changed from 14 to 15, the update sets
    // that single column. Note that registroPatronal is never updated here; updatePayrollStatus is
    // the method that changes it.
    Query update = Query.update(getDatabase().getDialect(), "nomina");
    if (Helper.isDiff(nominaActual.getTipo(), nomina.getTipo())) {
      update.addValue("tipo", nomina.getTipo());
    }
    if (Helper.isDiff(nominaActual.getFechaPago(), nomina.getFechaPago())) {
      update.addValue("fechaPago", nomina.getFechaPago());
    }
    if (Helper.isDiff(nominaActual.getFechaInicialPago(), nomina.getFechaInicialPago())) {
      update.addValue("fechaInicialPago", nomina.getFechaInicialPago());
    }
    if (Helper.isDiff(nominaActual.getFechaFinalPago(), nomina.getFechaFinalPago())) {
      update.addValue("fechaFinalPago", nomina.getFechaFinalPago());
    }
    if (Helper.isDiff(nominaActual.getDiasPagados(), nomina.getDiasPagados())) {
      update.addValue("diasPagados", nomina.getDiasPagados());
    }
    if (Helper.isDiff(nominaActual.getAntiguedad(), nomina.getAntiguedad())) {
      update.addValue("antiguedad", nomina.getAntiguedad());
    }
    if (NumericUtils.ne(nominaActual.getSalarioDiarioIntegrado(), nomina.getSalarioDiarioIntegrado())) {
      update.addValue("salarioDiarioIntegrado", nomina.getSalarioDiarioIntegrado());
    }
    if (NumericUtils.ne(nominaActual.getSalarioBaseCotizacion(), nomina.getSalarioBaseCotizacion())) {
      update.addValue("salarioBaseCotizacion", nomina.getSalarioBaseCotizacion());
    }
    if (update.getValues().size() > 0) {
      update.add(Restrictions.eq("id", nomina.getId()));
      executeUpdate(update);
    }

    // Removing the match from the map means a second incoming row with the same id finds nothing
    // and is inserted as a new row. For a matched perception only the two amounts are compared and
    // updated; clave, descripcion and satclave are never changed.
    for (PercepcionDto percepcion : percepciones) {
      PercepcionDto actual = mapaPercepcionesActuales.remove(percepcion.getId());
      if (actual != null) {
        update = Query.update(getDatabase().getDialect(), "percepcion");
        if (NumericUtils.ne(actual.getImporteGravado(), percepcion.getImporteGravado())) {
          update.addValue("importeGravado", percepcion.getImporteGravado());
        }
        if (NumericUtils.ne(actual.getImporteExento(), percepcion.getImporteExento())) {
          update.addValue("importeExento", percepcion.getImporteExento());
        }
        if (update.getValues().size() > 0) {
          update.add(Restrictions.eq("id", percepcion.getId()));
          executeUpdate(update);
        }
        continue;
      }
      int nextId = queryInt(Query.fromSequence(getDatabase().getDialect(), "cofac_sequence"));
      executeUpdate(Query.insert(getDatabase().getDialect(), "percepcion")
          .addValue("id", nextId)
          .addValue("nomina_id", nomina.getId())
          .addValue("clave", percepcion.getClave())
          .addValue("descripcion", percepcion.getDescripcion())
          .addValue("satclave", percepcion.getSatClave())
          .addValue("importeGravado", percepcion.getImporteGravado())
          .addValue("importeExento", percepcion.getImporteExento())
      );
    }

    // Whatever is still in the map was not in the incoming list and is deleted. For example,
    // stored ids {10, 11, 12} and incoming ids {10, 0} update 10, insert the 0 row as new and
    // delete 11 and 12.
    for (PercepcionDto sobrante : mapaPercepcionesActuales.values()) {
      executeUpdate(Query.delete(getDatabase().getDialect(), "percepcion").add(Restrictions.eq("id", sobrante.getId())));
    }

    // Deductions follow the same match, update, insert and delete steps as perceptions, comparing
    // only the two amounts.
    for (DeduccionDto deduccion : deducciones) {
      DeduccionDto actual = mapaDeduccionesActuales.remove(deduccion.getId());
      if (actual != null) {
        update = Query.update(getDatabase().getDialect(), "deduccion");
        if (NumericUtils.ne(actual.getImporteGravado(), deduccion.getImporteGravado())) {
          update.addValue("importeGravado", deduccion.getImporteGravado());
        }
        if (NumericUtils.ne(actual.getImporteExento(), deduccion.getImporteExento())) {
          update.addValue("importeExento", deduccion.getImporteExento());
        }
        if (update.getValues().size() > 0) {
          update.add(Restrictions.eq("id", deduccion.getId()));
          executeUpdate(update);
        }
        continue;
      }
      int nextId = queryInt(Query.fromSequence(getDatabase().getDialect(), "cofac_sequence"));
      executeUpdate(Query.insert(getDatabase().getDialect(), "deduccion")
          .addValue("id", nextId)
          .addValue("nomina_id", nomina.getId())
          .addValue("clave", deduccion.getClave())
          .addValue("descripcion", deduccion.getDescripcion())
          .addValue("satclave", deduccion.getSatClave())
          .addValue("importeGravado", deduccion.getImporteGravado())
          .addValue("importeExento", deduccion.getImporteExento())
      );
    }

    for (DeduccionDto sobrante : mapaDeduccionesActuales.values()) {
      executeUpdate(Query.delete(getDatabase().getDialect(), "deduccion").add(Restrictions.eq("id", sobrante.getId())));
    }

    // This list is iterated directly, with no null check, so callers must pass a list. An empty
    // list deletes every stored incapacity.
    for (IncapacidadDto incapacidad : incapacidades) {
      IncapacidadDto actual = mapaIncapacidadesActuales.remove(incapacidad.getId());
      if (actual != null) {
        update = Query.update(getDatabase().getDialect(), "incapacidad");
        if (Helper.isDiff(actual.getDias(), incapacidad.getDias())) {
          update.addValue("dias", incapacidad.getDias());
        }
        if (Helper.isDiff(actual.getTipo(), incapacidad.getTipo())) {
          update.addValue("tipo", incapacidad.getTipo());
        }
        if (NumericUtils.ne(actual.getDescuento(), incapacidad.getDescuento())) {
          update.addValue("descuento", incapacidad.getDescuento());
        }
        if (update.getValues().size() > 0) {
          update.add(Restrictions.eq("id", incapacidad.getId()));
          executeUpdate(update);
        }
        continue;
      }
      int nextId = queryInt(Query.fromSequence(getDatabase().getDialect(), "cofac_sequence"));
      executeUpdate(Query.insert(getDatabase().getDialect(), "incapacidad")
          .addValue("id", nextId)
          .addValue("nomina_id", nomina.getId())
          .addValue("dias", incapacidad.getDias())
          .addValue("tipo", incapacidad.getTipo())
          .addValue("descuento", incapacidad.getDescuento())
      );
    }

    for (IncapacidadDto sobrante : mapaIncapacidadesActuales.values()) {
      executeUpdate(Query.delete(getDatabase().getDialect(), "incapacidad").add(Restrictions.eq("id", sobrante.getId())));
    }

    // Overtime follows the same steps, comparing dias, tipo and horas with Helper.isDiff and
    // comparing importe numerically.
    for (HoraExtraDto horaExtra : horasExtra) {
      HoraExtraDto actual = mapaHorasExtraActuales.remove(horaExtra.getId());
      if (actual != null) {
        update = Query.update(getDatabase().getDialect(), "horaextra");
        if (Helper.isDiff(actual.getDias(), horaExtra.getDias())) {
          update.addValue("dias", horaExtra.getDias());
        }
        if (Helper.isDiff(actual.getTipo(), horaExtra.getTipo())) {
          update.addValue("tipo", horaExtra.getTipo());
        }
        if (Helper.isDiff(actual.getHoras(), horaExtra.getHoras())) {
          update.addValue("horas", horaExtra.getHoras());
        }
        if (NumericUtils.ne(actual.getImporte(), horaExtra.getImporte())) {
          update.addValue("importe", horaExtra.getImporte());
        }
        if (update.getValues().size() > 0) {
          update.add(Restrictions.eq("id", horaExtra.getId()));
          executeUpdate(update);
        }
        continue;
      }

      int nextId = queryInt(Query.fromSequence(getDatabase().getDialect(), "cofac_sequence"));
      executeUpdate(Query.insert(getDatabase().getDialect(), "horaextra")
          .addValue("id", nextId)
          .addValue("nomina_id", nomina.getId())
          .addValue("dias", horaExtra.getDias())
          .addValue("tipo", horaExtra.getTipo())
          .addValue("horas", horaExtra.getHoras())
          .addValue("importe", horaExtra.getImporte())
      );
    }

    for (HoraExtraDto sobrante : mapaHorasExtraActuales.values()) {
      executeUpdate(Query.delete(getDatabase().getDialect(), "horaextra").add(Restrictions.eq("id", sobrante.getId())));
    }

    // A key that already exists is removed from the current map and updated only when its trimmed
    // value differs. A new key is inserted. When metadatos is null or empty this loop is skipped,
    // so the next loop deletes every stored entry.
    if (metadatos != null && metadatos.size() > 0) {
      for (Iterator<String> it = metadatos.keySet().iterator(); it.hasNext(); ) {
        String metadato = it.next();
        if (metadatosActuales.containsKey(metadato)) {
          String valor = StringUtils.trimToEmpty(metadatos.get(metadato));
          String actual = metadatosActuales.remove(metadato);
          if (Helper.isDiff(valor, actual)) {
            executeUpdate(Query.update(getDatabase().getDialect(), "metadatonomina")
                .addValue("valor", valor)
                .add(Restrictions.eq("nomina_id", nomina.getId()))
                .add(Restrictions.eq("metadato", metadato))
            );
          }
          continue;
        }
        executeUpdate(Query.insert(getDatabase().getDialect(), "metadatonomina")
            .addValue("nomina_id", nomina.getId())
            .addValue("metadato", metadato)
            .addValue("valor", StringUtils.trimToEmpty(metadatos.get(metadato)))
        );
      }
    }

    // Metadata not present in the new map is removed
    for (String sobrante : metadatosActuales.keySet()) {
      executeUpdate(Query.delete(getDatabase().getDialect(), "metadatonomina")
          .add(Restrictions.eq("nomina_id", nomina.getId()))
          .add(Restrictions.eq("metadato", sobrante))
      );
    }

    // The stored compensation is looked up by payroll id, not by the DTO id. A new row is inserted
    // without calculo_id. An existing row gets only saldofavor, monto and remanente updated; its
    // year and employee stay as they are. A null compensacion leaves any stored row untouched.
    if (compensacion != null) {
      CompensacionNominaDto actual = getCompensation(nomina.getId());
      if (actual == null) {
        int nextId = queryInt(Query.fromSequence(getDatabase().getDialect(), "cofac_sequence"));
        executeUpdate(Query.insert(getDatabase().getDialect(), "compensacionnomina")
            .addValue("id", nextId)
            .addValue("empleado_id", empleado.getId())
            .addValue("nomina_id", nomina.getId())
            .addValue("anio", compensacion.getAnio())
            .addValue("saldofavor", compensacion.getSaldoFavor())
            .addValue("monto", compensacion.getMonto())
            .addValue("remanente", compensacion.getRemanente())
        );
      } else {
        update = Query.update(getDatabase().getDialect(), "compensacionnomina");
        if (Helper.isDiff(actual.getSaldoFavor(), compensacion.getSaldoFavor())) {
          update.addValue("saldofavor", compensacion.getSaldoFavor());
        }
        if (Helper.isDiff(actual.getMonto(), compensacion.getMonto())) {
          update.addValue("monto", compensacion.getMonto());
        }
        if (Helper.isDiff(actual.getRemanente(), compensacion.getRemanente())) {
          update.addValue("remanente", compensacion.getRemanente());
        }
        if (update.getValues().size() > 0) {
          update.add(Restrictions.eq("id", actual.getId()));
          executeUpdate(update);
        }
      }
    }
  }

  /**
   * Sets the employer registration on several payrolls in a single statement. The affected-row
   * count must equal ids.size(), so duplicate ids trip the assertion: ids [4, 4] update one row,
   * and 1 does not equal 2. The check runs after the statement has executed.
   */
  @Override
  public void updatePayrollStatus(List<Integer> ids, String registroPatronal) {
    Assert.notEmpty(ids, "Los ids son inválido");
    Assert.hasText(registroPatronal, "El registro patronal es inválido");
    Assert.isTrue(executeUpdate(Query.update(getDatabase().getDialect(), "nomina")
            .addValue("registropatronal", registroPatronal)
            .add(Restrictions.in("id", ids))
        ) == ids.size(),
        "El número de  nominas afectadas no coincide con la cantidad de IDs proporcionado"
    );
  }

  /**
   * Creates the payroll rows first, without building an invoice, then inserts the caller-built
   * ingreso with its lines and related CFDIs. The new payroll id is assigned to the ingreso before
   * its insert so that the two are linked.
   */
  @Override
  public int insertInvoice(
      IngresoDto ingreso,
      List<PartidaIngresoDto> partidas,
      List<CfdiRelacionadoDto> cfdis,
      NominaDto nomina,
      List<PercepcionDto> percepciones,
      List<DeduccionDto> deducciones,
      List<IncapacidadDto> incapacidades,
      List<HoraExtraDto> horasExtra,
      Map<String, String> metadatos,
      CompensacionNominaDto compensacion
  ) {
    // The 4.0 flag comes from the invoice modality string. soloLocal is false, so the invoice-only
    // arguments may be null and index 0 of the result is the payroll id.
    ingreso.setNominaId((Integer) buildPayrollRow(
        false,
        "CFDI 4.0".equals(ingreso.getModalidad()),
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
        compensacion
    )[0]);
    return empresaData.ingresoDao().insert(ingreso, partidas, cfdis);
  }

  /**
   * Reconciles the payroll rows through storePayroll, then updates the ingreso, its lines and its
   * related CFDIs.
   */
  @Override
  public void updateInvoice(
      IngresoDto ingreso,
      List<PartidaIngresoDto> partidas,
      List<CfdiRelacionadoDto> cfdis,
      NominaDto nomina,
      List<PercepcionDto> percepciones,
      List<DeduccionDto> deducciones,
      List<IncapacidadDto> incapacidades,
      List<HoraExtraDto> horasExtra,
      Map<String, String> metadatos,
      CompensacionNominaDto compensacion
  ) {
    // storePayroll runs first, so its checks that the payroll exists and the invoice is not
    // stamped stop the call before the ingreso is touched.
    storePayroll(nomina, percepciones, deducciones, incapacidades, horasExtra, metadatos, compensacion);
    empresaData.ingresoDao().update(ingreso, partidas, cfdis);
  }

  /**
   * Builds the payroll and its invoice for one employee from a stored payroll-calculation CFDI
   * entry. It then records the new ingreso id on that entry and returns it. The timbrar flag is
   * passed on as buildPayrollRow's v40 switch. A non-positive sustituidoId means there is no
   * substituted invoice.
   */
  @Override
  public int countPayrolls(int cfdiNominaId, int sustituidoId, boolean timbrar) {
    Assert.isTrue(cfdiNominaId > 0, "El id del CFDI es inválido");
    CfdiNominaDto cfdi = empresaData.calculoNominaDao().findCfdiNomina(cfdiNominaId);
    Assert.notNull(cfdi, "El CFDI de nómina no existe con el id proporcionado");
    Assert.hasText(cfdi.getFormaPago(), "La forma de pago no esta definida");
    Assert.hasText(cfdi.getMetodoPago(), "El metodo de pago no esta definido");
    // A positive ingresoId means the invoice was already generated. The last step of this method
    // sets that field, so a second call for the same entry fails here with SatGeneralError.
    if (cfdi.getIngresoId() > 0) {
      throw new SatGeneralError("Ya se generó la información del CFDI indicado");
    }

    // The substituted ingreso is optional, but when an id is given it must exist; its id and UUID
    // feed the related-CFDI entry built further down.
    IngresoDto sustituido = null;
    if (sustituidoId > 0) {
      sustituido = empresaData.ingresoDao().findOne(FilterBuilder.filterById(sustituidoId));
      Assert.notNull(sustituido, "El ingreso sustituido no existe con el id proporcionado");
    }

    CalculoNominaDto calculo = empresaData.calculoNominaDao().findOne(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.id", cfdi.getCalculoId())}));
    EmpleadoNominaDto empleado = empresaData.empleadoNominaDao().findOne(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.id", cfdi.getEmpleadoId())}));
    // The place of issue is the postal code of the employee's branch when the employee has one.
    // Otherwise it comes from the company configuration value under the key shown. Either value
    // must pass the postal-code check, or a RuntimeException is thrown.
    String lugarExpedicion = null;
    if (empleado.getSucursalId() > 0) {
      lugarExpedicion = empresaData.sucursalDao().findOne(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.id", empleado.getSucursalId())}))
          .getCodigoPostal();
      if (!CurrencyUtils.isCodigoPostal(lugarExpedicion)) {
        throw new RuntimeException("El código postal de la sucursal es inválido");
      }
    } else {
      lugarExpedicion = empresaData.configuracionDao().getValue("__016__");
      if (!CurrencyUtils.isCodigoPostal(lugarExpedicion)) {
        throw new RuntimeException("El código postal del domicilio fiscal es inválido");
      }
    }

    // Only non-virtual concept records for this calculation and employee are used. If none are
    // found, the method stops before anything is written.
    List<RegistroNominaDto> registros = empresaData.calculoNominaDao().findRegistros(FilterFactory.toList(new Filter[]{
        FilterFactory.eq("e.calculo_id", cfdi.getCalculoId()),
        FilterFactory.eq("e.empleado_id", cfdi.getEmpleadoId()),
        FilterFactory.eq("e.conceptovirtual", Boolean.FALSE)
    }), null, -1, -1);
    Assert.notEmpty(registros, "El empleado no tiene percepciones ni deducciones");

    // Overtime and incapacity rows are read straight from the calculation's CFDI tables, ordered
    // by id, and are later copied without their ids so that they are inserted as new rows.
    List<CfdiHoraExtraNominaDto> cfdiHorasExtra = queryList(
        Query.select(getDatabase().getDialect(), "cfdihoraextranomina as e")
            .setProjection(Projections.createList()
                .add(Projections.property("e.id"))
                .add(Projections.property("e.calculo_id", "calculoId"))
                .add(Projections.property("e.empleado_id", "empleadoId"))
                .add(Projections.property("e.dias"))
                .add(Projections.property("e.tipo"))
                .add(Projections.property("e.horas"))
                .add(Projections.property("e.importe"))
            )
            .add(Restrictions.eq("e.calculo_id", cfdi.getCalculoId()))
            .add(Restrictions.eq("e.empleado_id", cfdi.getEmpleadoId()))
            .orderAsc("e.id"),
        new CfdiHoraExtraNominaRowMapper()
    );

    List<CfdiIncapacidadNominaDto> cfdiIncapacidades = queryList(
        Query.select(getDatabase().getDialect(), "cfdiincapacidadnomina as e")
            .setProjection(Projections.createList()
                .add(Projections.property("e.id"))
                .add(Projections.property("e.calculo_id", "calculoId"))
                .add(Projections.property("e.empleado_id", "empleadoId"))
                .add(Projections.property("e.dias"))
                .add(Projections.property("e.tipo"))
                .add(Projections.property("e.descuento"))
            )
            .add(Restrictions.eq("e.calculo_id", cfdi.getCalculoId()))
            .add(Restrictions.eq("e.empleado_id", cfdi.getEmpleadoId()))
            .orderAsc("e.id"),
        new CfdiIncapacidadNominaRowMapper()
    );

    // Calculation metadata is restricted to rows whose calculo column is CalculoNomina, for this
    // calculation and employee. The employee join only supplies the employee number.
    List<MetadatoCalculoNominaDto> metadatosCalculo = queryList(
        Query.select(getDatabase().getDialect(), "metadatocalculonomina as e")
            .setProjection(Projections.createList()
                .add(Projections.property("e.calculo_id", "calculoId"))
                .add(Projections.property("empl.id", "empleadoId"))
                .add(Projections.property("empl.numero", "empleadoNumero"))
                .add(Projections.property("e.metadato"))
                .add(Projections.property("e.valor"))
            )
            .add(Restrictions.eq("e.calculo", "CalculoNomina"))
            .add(Restrictions.eq("e.calculo_id", cfdi.getCalculoId()))
            .add(Restrictions.eq("e.empleado_id", cfdi.getEmpleadoId()))
            .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id"),
        new MetadatoCalculoNominaRowMapper()
    );

    // Only the first compensation returned for this calculation and employee is used; an empty
    // result means no compensation. Whether buildPayrollRow inserts it or only relinks it depends
    // on whether its id is 0.
    List<CompensacionNominaDto> resultadosCompensacion = empresaData.calculoNominaDao().findCompensaciones(
        cfdi.getCalculoId(),
        Arrays.asList(cfdi.getEmpleadoId())
    );
    CompensacionNominaDto compensacion = resultadosCompensacion.size() > 0 ? resultadosCompensacion.get(0) : null;

    // Any record whose conceptoTipo is not exactly "Percepcion" is treated as a deduction.
    List<RegistroNominaDto> registrosPercepciones = new ArrayList<>();
    List<RegistroNominaDto> registrosDeducciones = new ArrayList<>();
    for (RegistroNominaDto registro : registros) {
      if ("Percepcion".equals(registro.getConceptoTipo())) {
        registrosPercepciones.add(registro);
      } else {
        registrosDeducciones.add(registro);
      }
    }
    // Both lists are sorted before conversion. That order becomes the insert order and therefore
    // the id order in which the payroll's perceptions and deductions are later read.
    Collections.sort(registrosPercepciones, new PayrollConceptExtractor(this));
    Collections.sort(registrosDeducciones, new RegistroNominaLabelProvider(this));

    // Assimilated employees report salary as salary-like income, also in the stored records
    if (RegimenFiscalUtils.isAsimilable(empleado.getRegimenFiscal())) {
      for (RegistroNominaDto registro : registrosPercepciones) {
        // Only perceptions whose SAT key equals the salary concept name are renamed. Each one is
        // changed in memory, so the new payroll receives the new values, and also in its
        // registronomina row by id, so the calculation stays consistent with the payroll.
        if (PayrollConcepts.salary.getName().equals(registro.getConceptoSatClave())) {
          registro.setConcepto(PayrollConcepts.salaryLikeIncome.getName());
          registro.setConceptoDescripcion(PayrollConcepts.salaryLikeIncome.getDescription());
          registro.setConceptoSatClave(PayrollConcepts.salaryLikeIncome.getName());
          executeUpdate(Query.update(getDatabase().getDialect(), "registronomina")
              .addValue("concepto", PayrollConcepts.salaryLikeIncome.getName())
              .addValue("conceptodescripcion", PayrollConcepts.salaryLikeIncome.getDescription())
              .addValue("conceptosatclave", PayrollConcepts.salaryLikeIncome.getName())
              .add(Restrictions.eq("id", registro.getId()))
          );
        }
      }
    }

    // The perception and deduction DTOs copy the concept key, description, SAT key and both
    // amounts. Their ids are left unset, so none of them matches an existing row.
    List<PercepcionDto> percepciones = new ArrayList<>();
    for (RegistroNominaDto registro : registrosPercepciones) {
      PercepcionDto percepcion = new PercepcionDto();
      percepcion.setClave(registro.getConcepto());
      percepcion.setDescripcion(registro.getConceptoDescripcion());
      percepcion.setSatClave(registro.getConceptoSatClave());
      percepcion.setImporteExento(registro.getImporteExento());
      percepcion.setImporteGravado(registro.getImporteGravado());
      percepciones.add(percepcion);
    }

    List<DeduccionDto> deducciones = new ArrayList<>();
    for (RegistroNominaDto registro : registrosDeducciones) {
      DeduccionDto deduccion = new DeduccionDto();
      deduccion.setClave(registro.getConcepto());
      deduccion.setDescripcion(registro.getConceptoDescripcion());
      deduccion.setSatClave(registro.getConceptoSatClave());
      deduccion.setImporteExento(registro.getImporteExento());
      deduccion.setImporteGravado(registro.getImporteGravado());
      deducciones.add(deduccion);
    }

    List<HoraExtraDto> horasExtra = new ArrayList<>();
    for (CfdiHoraExtraNominaDto cfdiHoraExtra : cfdiHorasExtra) {
      HoraExtraDto horaExtra = new HoraExtraDto();
      horaExtra.setDias(cfdiHoraExtra.getDias());
      horaExtra.setTipo(cfdiHoraExtra.getTipo());
      horaExtra.setHoras(cfdiHoraExtra.getHoras());
      horaExtra.setImporte(cfdiHoraExtra.getImporte());
      horasExtra.add(horaExtra);
    }

    List<IncapacidadDto> incapacidades = new ArrayList<>();
    for (CfdiIncapacidadNominaDto cfdiIncapacidad : cfdiIncapacidades) {
      IncapacidadDto incapacidad = new IncapacidadDto();
      incapacidad.setDias(cfdiIncapacidad.getDias());
      incapacidad.setTipo(cfdiIncapacidad.getTipo());
      incapacidad.setDescuento(cfdiIncapacidad.getDescuento());
      incapacidades.add(incapacidad);
    }

    // If the calculation has two metadata rows with the same name, the later one in query order
    // wins, because HashMap.put overwrites.
    Map<String, String> metadatos = new HashMap<>();
    for (MetadatoCalculoNominaDto metadatoCalculo : metadatosCalculo) {
      metadatos.put(metadatoCalculo.getMetadato(), metadatoCalculo.getValor());
    }

    // Each total adds exento and gravado for every row; these totals become the invoice subtotal
    // and discount. For example, perceptions of 1000 gravado plus 200 exento and a deduction of
    // 150 give a subtotal of 1200 and a discount of 150.
    BigDecimal totalPercepciones = NumericUtils.ZERO;
    for (PercepcionDto percepcion : percepciones) {
      totalPercepciones = NumericUtils.bgAdd(
          totalPercepciones,
          percepcion.getImporteExento(),
          percepcion.getImporteGravado()
      );
    }

    BigDecimal totalDeducciones = NumericUtils.ZERO;
    for (DeduccionDto deduccion : deducciones) {
      totalDeducciones = NumericUtils.bgAdd(
          totalDeducciones,
          deduccion.getImporteExento(),
          deduccion.getImporteGravado()
      );
    }

    // The invoice total is taken from the stored CFDI amount and is not recomputed from the two
    // totals above.
    BigDecimal total = cfdi.getImporte();
    // Both salary amounts come from the employee's salary event at the calculation end date.
    EventoSalarioDto evento = empresaData.empleadoNominaDao().findEventoSalario(empleado.getId(), calculo.getTermino());
    NominaDto nomina = new NominaDto();
    // The payroll type is chosen by the calculation period: below 60 it is ORDINARIA, otherwise
    // the other Periodicidad entry shown.
    nomina.setTipo(calculo.getPeriodo() < 60 ? Periodicidad.ORDINARIA.getDescription() : Periodicidad.NominaTipoCodes.getDescription());
    nomina.setFechaPago(cfdi.getFechaPago());
    nomina.setFechaInicialPago(calculo.getInicio());
    nomina.setFechaFinalPago(calculo.getTermino());
    nomina.setDiasPagados(cfdi.getDiasPagados());
    nomina.setAntiguedad(cfdi.getAntiguedad());
    nomina.setSalarioDiarioIntegrado(evento.getSalarioDiarioIntegrado());
    nomina.setSalarioBaseCotizacion(evento.getSalarioBaseCotizacion());
    // Assimilated employees get an empty registration, which is the only value buildPayrollRow
    // accepts for them. Everyone else gets the employee's own registration.
    nomina.setRegistroPatronal(!RegimenFiscalUtils.isAsimilable(empleado.getRegimenFiscal()) ? empleado.getRegistroPatronal() : "");

    // Expedition date is set five minutes in the past
    Calendar now = DateUtils.getCalendar();
    now.setTime(new Date());
    now.add(Calendar.MINUTE, -5);

    // With a substituted invoice, a single related-CFDI entry in group 1 points at it by id and
    // UUID. Without one, cfdis stays null.
    List<CfdiRelacionadoDto> cfdis = null;
    if (sustituido != null) {
      CfdiRelacionadoDto registroCfdi = new CfdiRelacionadoDto();
      registroCfdi.setTipoRelacion(ConceptRegistry.keyOf(TipoRelacionCatalog.RelacionCodes));
      registroCfdi.setGrupo(1);
      registroCfdi.setDestinoId(sustituido.getId());
      registroCfdi.setDestinoUuid(sustituido.getUuid());
      cfdis = Arrays.asList(registroCfdi);
    }

    // soloLocal is true here, so index 0 of the result is the new ingreso id, even though the
    // variable is named payrollId.
    int payrollId = (Integer) buildPayrollRow(
        true,
        timbrar,
        cfdi.getPersonaId(),
        cfdi.getSerie(),
        now.getTime(),
        lugarExpedicion,
        totalPercepciones,
        totalDeducciones,
        total,
        cfdis,
        nomina,
        percepciones,
        deducciones,
        incapacidades,
        horasExtra,
        metadatos,
        compensacion
    )[0];

    // Storing the ingreso id on the calculation entry is what the earlier ingresoId check reads to
    // refuse a second generation.
    executeUpdate(Query.update(getDatabase().getDialect(), "cfdinomina")
        .addValue("ingreso_id", payrollId)
        .add(Restrictions.eq("id", cfdiNominaId))
    );
    return payrollId;
  }

  /**
   * Loads one payroll header by id. storePayroll relies on this lookup to reject unknown payroll
   * ids.
   */
  @Override
  public NominaDto getPayroll(int id) {
    return queryOne(
        Query.select(getDatabase().getDialect(), "nomina as e")
            .setProjection(Projections.createList()
                .add(Projections.property("e.id"))
                .add(Projections.property("e.tipo"))
                .add(Projections.property("e.fechaPago"))
                .add(Projections.property("e.fechaInicialPago"))
                .add(Projections.property("e.fechaFinalPago"))
                .add(Projections.property("e.diasPagados"))
                .add(Projections.property("e.antiguedad"))
                .add(Projections.property("e.salarioDiarioIntegrado"))
                .add(Projections.property("e.salarioBaseCotizacion"))
                .add(Projections.property("e.registroPatronal"))
            )
            .add(Restrictions.eq("e.id", id)),
        new NominaRowMapper()
    );
  }

  /**
   * Returns the perceptions of one payroll in id order. The left join adds the linked ingreso id
   * and still returns rows when no ingreso points at this payroll.
   */
  @Override
  public List<PercepcionDto> getPerceptions(int payrollId) {
    return queryList(
        Query.select(getDatabase().getDialect(), "percepcion as e")
            .setProjection(Projections.createList()
                .add(Projections.property("e.id"))
                .add(Projections.property("e.nomina_id", "nominaId"))
                .add(Projections.property("e.clave"))
                .add(Projections.property("e.descripcion"))
                .add(Projections.property("e.satclave"))
                .add(Projections.property("e.importeGravado"))
                .add(Projections.property("e.importeExento"))
                .add(Projections.property("i.id", "ingresoId"))
            )
            .leftJoin("ingreso i", "i.nomina_id", "e.nomina_id")
            .add(Restrictions.eq("e.nomina_id", payrollId))
            .orderAsc("e.id"),
        new PercepcionRowMapper()
    );
  }

  /**
   * Returns the deductions of one payroll in id order, with the same left join for the ingreso id
   * as perceptions.
   */
  @Override
  public List<DeduccionDto> getDeductions(int payrollId) {
    return queryList(
        Query.select(getDatabase().getDialect(), "deduccion as e")
            .setProjection(Projections.createList()
                .add(Projections.property("e.id"))
                .add(Projections.property("e.nomina_id", "nominaId"))
                .add(Projections.property("e.clave"))
                .add(Projections.property("e.descripcion"))
                .add(Projections.property("e.satClave"))
                .add(Projections.property("e.importeGravado"))
                .add(Projections.property("e.importeExento"))
                .add(Projections.property("i.id", "ingresoId"))
            )
            .leftJoin("ingreso i", "i.nomina_id", "e.nomina_id")
            .add(Restrictions.eq("e.nomina_id", payrollId))
            .orderAsc("e.id"),
        new DeduccionRowMapper()
    );
  }

  /**
   * Returns the incapacities of one payroll in id order; there is no ingreso join here.
   */
  @Override
  public List<IncapacidadDto> getDisabilities(int payrollId) {
    return queryList(
        Query.select(getDatabase().getDialect(), "incapacidad as e")
            .setProjection(Projections.createList()
                .add(Projections.property("e.id"))
                .add(Projections.property("e.nomina_id", "nominaId"))
                .add(Projections.property("e.dias"))
                .add(Projections.property("e.tipo"))
                .add(Projections.property("e.descuento"))
            )
            .add(Restrictions.eq("e.nomina_id", payrollId))
            .orderAsc("e.id"),
        new IncapacidadRowMapper()
    );
  }

  /**
   * Returns the overtime rows of one payroll in id order; storePayroll matches these ids against
   * the incoming list.
   */
  @Override
  public List<HoraExtraDto> getOvertime(int payrollId) {
    return queryList(
        Query.select(getDatabase().getDialect(), "horaextra as e")
            .setProjection(Projections.createList()
                .add(Projections.property("e.id"))
                .add(Projections.property("e.nomina_id", "nominaId"))
                .add(Projections.property("e.dias"))
                .add(Projections.property("e.tipo"))
                .add(Projections.property("e.horas"))
                .add(Projections.property("e.importe"))
            )
            .add(Restrictions.eq("e.nomina_id", payrollId))
            .orderAsc("e.id"),
        new HoraExtraRowMapper()
    );
  }

  /**
   * Builds a name-to-value map for one payroll's metadata, which is empty when there are no rows.
   * Any payroll id that is not positive is rejected.
   */
  @Override
  public Map<String, String> getPayrollExtras(int payrollId) {
    Assert.isTrue(payrollId > 0, "El id de nómina es cero");
    List<MetadatoNominaDto> metadatos = queryList(
        Query.select(getDatabase().getDialect(), "metadatonomina as e")
            .setProjection(Projections.createList()
                .add(Projections.property("e.metadato"))
                .add(Projections.property("e.valor"))
            )
            .add(Restrictions.eq("e.nomina_id", payrollId)),
        new MetadatoNominaRowMapper()
    );
    Map<String, String> resultado = new HashMap<>();
    for (MetadatoNominaDto dto : metadatos) {
      resultado.put(dto.getMetadato(), dto.getValor());
    }
    return resultado;
  }

  /**
   * Finds the compensation linked to a payroll id. storePayroll uses it to decide between insert
   * and update.
   */
  @Override
  public CompensacionNominaDto getCompensation(int payrollId) {
    return queryOne(
        Query.select(getDatabase().getDialect(), "compensacionnomina as e")
            .setProjection(Projections.createList()
                .add(Projections.property("e.id"))
                .add(Projections.property("e.empleado_id", "empleadoId"))
                .add(Projections.property("e.calculo_id", "calculoId"))
                .add(Projections.property("e.nomina_id", "nominaId"))
                .add(Projections.property("e.anio"))
                .add(Projections.property("e.saldofavor"))
                .add(Projections.property("e.monto"))
                .add(Projections.property("e.remanente"))
            )
            .add(Restrictions.eq("e.nomina_id", payrollId)),
        new CompensacionNominaRowMapper()
    );
  }

  /**
   * Takes ingreso ids, not payroll ids. Because the restriction is on i.id, only perceptions of
   * payrolls linked to one of the listed ingresos are returned, in perception id order.
   */
  @Override
  public List<PercepcionDto> getPerceptionsByIds(List<Integer> invoiceIds) {
    return queryList(Query.select(getDatabase().getDialect(), "percepcion as e")
            .setProjection(Projections.createList()
                .add(Projections.property("e.id"))
                .add(Projections.property("e.nomina_id", "nominaId"))
                .add(Projections.property("e.clave"))
                .add(Projections.property("e.descripcion"))
                .add(Projections.property("e.satclave"))
                .add(Projections.property("e.importeGravado"))
                .add(Projections.property("e.importeExento"))
                .add(Projections.property("i.id", "ingresoId"))
            )
            .leftJoin("ingreso i", "i.nomina_id", "e.nomina_id")
            .add(Restrictions.in("i.id", invoiceIds))
            .orderAsc("e.id"),
        new PercepcionRowMapper()
    );
  }

  /**
   * Takes ingreso ids like the perception variant and returns the deductions of those invoices'
   * payrolls, in deduction id order.
   */
  @Override
  public List<DeduccionDto> getDeductionsByIds(List<Integer> invoiceIds) {
    return queryList(Query.select(getDatabase().getDialect(), "deduccion as e")
            .setProjection(Projections.createList()
                .add(Projections.property("e.id"))
                .add(Projections.property("e.nomina_id", "nominaId"))
                .add(Projections.property("e.clave"))
                .add(Projections.property("e.descripcion"))
                .add(Projections.property("e.satclave"))
                .add(Projections.property("e.importeGravado"))
                .add(Projections.property("e.importeExento"))
                .add(Projections.property("i.id", "ingresoId"))
            )
            .leftJoin("ingreso i", "i.nomina_id", "e.nomina_id")
            .add(Restrictions.in("i.id", invoiceIds))
            .orderAsc("e.id"),
        new DeduccionRowMapper()
    );
  }

  /**
   * Finds a persona's latest payroll by taking the nomina_id of their most recently issued ingreso
   * that has one, then loading it with getPayroll. It returns null when the persona has no such
   * ingreso.
   */
  @Override
  public NominaDto findPayroll(int personaId) {
    Query query = Query.select(getDatabase().getDialect(), "ingreso")
        .setProjection(Projections.property("nomina_id"))
        .add(Restrictions.isNotNull("nomina_id"))
        .add(Restrictions.eq("persona_id", personaId))
        .orderDesc("fechaExpedicion")
        .setPageSize(1);
    // The query runs directly on the JDBC template as a list of Integer. The payroll is loaded
    // only when exactly one id comes back.
    List<Integer> resultados = getJdbcTemplate().queryForList(query.getSql(), query.getArgs(), query.getTypes(), Integer.class);
    if (resultados != null && resultados.size() == 1) {
      return getPayroll(resultados.get(0));
    }
    return null;
  }

  /**
   * Returns the persona's payroll with the latest period start strictly before fecha. For example,
   * with periods starting on days 1 and 16 and fecha on day 16, the day-1 payroll is returned,
   * because the period starting on the date itself is excluded.
   */
  @Override
  public NominaDto getPayrollAt(int personaId, Date fecha) {
    return queryOne(
        Query.select(getDatabase().getDialect(), "nomina as e")
            .setProjection(Projections.createList()
                .add(Projections.property("e.id"))
                .add(Projections.property("e.tipo"))
                .add(Projections.property("e.fechaPago"))
                .add(Projections.property("e.fechaInicialPago"))
                .add(Projections.property("e.fechaFinalPago"))
                .add(Projections.property("e.diasPagados"))
                .add(Projections.property("e.antiguedad"))
                .add(Projections.property("e.salarioDiarioIntegrado"))
                .add(Projections.property("e.salarioBaseCotizacion"))
                .add(Projections.property("e.registroPatronal"))
            )
            .add(Restrictions.lt("e.fechaInicialPago", fecha))
            .add(Restrictions.eq("i.persona_id", personaId))
            .leftJoin("ingreso as i", "i.nomina_id", "e.id")
            .orderDesc("e.fechaInicialPago")
            .setPageSize(1),
        new NominaRowMapper()
    );
  }

  /**
   * Counts perception rows, not payrolls, using the same joins as searchPerceptions, so one filter
   * list can use the n, i, p and em aliases in both calls.
   */
  @Override
  public int countPayrollQuery(List<Filter> filtros) {
    Query q = Query.select(getDatabase().getDialect(), "percepcion as e")
        .setProjection(Projections.createList()
            .add(Projections.count("e.*"))
        )
        .leftJoin("nomina n", "n.id", "e.nomina_id")
        .leftJoin("ingreso i", "i.nomina_id", "e.nomina_id")
        .leftJoin("persona p", "p.id", "i.persona_id")
        .leftJoin("empleadonomina em", "em.persona_id", "i.persona_id");
    applyFilters(q, filtros);
    return queryInt(q);
  }

  /**
   * Runs a paged, filtered and ordered search over perceptions. Each row is enriched with its
   * payroll dates, invoice identifiers and status, persona name and RFC, and employee data, all
   * through left joins.
   */
  @Override
  public List<PercepcionConsultaDto> searchPerceptions(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    Query query = Query.select(getDatabase().getDialect(), "percepcion as e")
        .setProjection(Projections.createList()
            .add(Projections.property("e.id"))
            .add(Projections.property("e.clave"))
            .add(Projections.property("e.descripcion"))
            .add(Projections.property("e.satclave"))
            .add(Projections.property("e.importeGravado"))
            .add(Projections.property("e.importeExento"))
            .add(Projections.property("n.id", "nominaId"))
            .add(Projections.property("n.fechapago", "nominaFechaPago"))
            .add(Projections.property("n.fechainicialpago", "nominaFechaInicialPago"))
            .add(Projections.property("n.fechafinalpago", "nominaFechaFinalPago"))
            .add(Projections.property("n.diaspagados", "nominaDiasPagados"))
            .add(Projections.property("n.antiguedad", "nominaAntiguedad"))
            .add(Projections.property("i.id", "ingresoId"))
            .add(Projections.property("i.fechaexpedicion", "ingresoFechaExpedicion"))
            .add(Projections.property("i.serie", "ingresoSerie"))
            .add(Projections.property("i.folio", "ingresoFolio"))
            .add(Projections.property("i.uuid", "ingresoUuid"))
            .add(Projections.property("i.status", "ingresoStatus"))
            .add(Projections.property("p.id", "personaId"))
            .add(Projections.property("p.nombre", "personaNombre"))
            .add(Projections.property("p.rfc", "personaRfc"))
            .add(Projections.property("em.id", "empleadoId"))
            .add(Projections.property("em.numero", "empleadoNumero"))
            .add(Projections.property("em.registropatronal", "empleadoRegistroPatronal"))
            .add(Projections.property("em.departamento", "empleadoDepartamento"))
        )
        .leftJoin("nomina n", "n.id", "e.nomina_id")
        .leftJoin("ingreso i", "i.nomina_id", "e.nomina_id")
        .leftJoin("persona p", "p.id", "i.persona_id")
        .leftJoin("empleadonomina em", "em.persona_id", "i.persona_id")
        .setPageSize(pageSize)
        .setPageNumber(pageNumber);
    applyFilters(query, filters);
    applyOrders(query, orders);
    return queryList(query, new PercepcionConsultaMapper());
  }

  /**
   * Counts deduction rows with the same joins as searchDeductions, so the two accept the same
   * filters.
   */
  @Override
  public int countDeductionQuery(List<Filter> filtros) {
    Query q = Query.select(getDatabase().getDialect(), "deduccion as e")
        .setProjection(Projections.createList()
            .add(Projections.count("e.*"))
        )
        .leftJoin("nomina n", "n.id", "e.nomina_id")
        .leftJoin("ingreso i", "i.nomina_id", "e.nomina_id")
        .leftJoin("persona p", "p.id", "i.persona_id")
        .leftJoin("empleadonomina em", "em.persona_id", "i.persona_id");
    applyFilters(q, filtros);
    return queryInt(q);
  }

  /**
   * Runs the deduction counterpart of searchPerceptions, with the same joins, columns and paging,
   * mapped through DeduccionConsultaMapper.
   */
  @Override
  public List<DeduccionConsultaDto> searchDeductions(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    Query query = Query.select(getDatabase().getDialect(), "deduccion as e")
        .setProjection(Projections.createList()
            .add(Projections.property("e.id"))
            .add(Projections.property("e.clave"))
            .add(Projections.property("e.descripcion"))
            .add(Projections.property("e.satclave"))
            .add(Projections.property("e.importeGravado"))
            .add(Projections.property("e.importeExento"))
            .add(Projections.property("n.id", "nominaId"))
            .add(Projections.property("n.fechapago", "nominaFechaPago"))
            .add(Projections.property("n.fechainicialpago", "nominaFechaInicialPago"))
            .add(Projections.property("n.fechafinalpago", "nominaFechaFinalPago"))
            .add(Projections.property("n.diaspagados", "nominaDiasPagados"))
            .add(Projections.property("n.antiguedad", "nominaAntiguedad"))
            .add(Projections.property("i.id", "ingresoId"))
            .add(Projections.property("i.fechaexpedicion", "ingresoFechaExpedicion"))
            .add(Projections.property("i.serie", "ingresoSerie"))
            .add(Projections.property("i.folio", "ingresoFolio"))
            .add(Projections.property("i.uuid", "ingresoUuid"))
            .add(Projections.property("i.status", "ingresoStatus"))
            .add(Projections.property("p.id", "personaId"))
            .add(Projections.property("p.nombre", "personaNombre"))
            .add(Projections.property("p.rfc", "personaRfc"))
            .add(Projections.property("em.id", "empleadoId"))
            .add(Projections.property("em.numero", "empleadoNumero"))
            .add(Projections.property("em.registropatronal", "empleadoRegistroPatronal"))
            .add(Projections.property("em.departamento", "empleadoDepartamento"))
        )
        .leftJoin("nomina n", "n.id", "e.nomina_id")
        .leftJoin("ingreso i", "i.nomina_id", "e.nomina_id")
        .leftJoin("persona p", "p.id", "i.persona_id")
        .leftJoin("empleadonomina em", "em.persona_id", "i.persona_id")
        .setPageSize(pageSize)
        .setPageNumber(pageNumber);
    applyFilters(query, filters);
    applyOrders(query, orders);
    return queryList(query, new DeduccionConsultaMapper());
  }
}
