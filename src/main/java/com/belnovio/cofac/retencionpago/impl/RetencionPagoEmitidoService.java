/*
 * Stores, lists, counts and removes issued withholding CFDI records in the retencionpagoemitido
 * table, each linked to a persona row through receptor_id. Saving upper-cases the UUID, rejects
 * duplicates through existsByUuid, finds or creates the receptor by RFC, takes an id from
 * egreso_sequence and then inserts the row. findPage builds the full read query, and findOne,
 * cancelIssuedRetention and getIssuedRetentionXml all reach it through an id filter. Cancelling
 * deletes the row first and then any stored XML and cancellation files. The two status listings
 * use a smaller projection read by CfdiStatusRowMapper.
 */
package com.belnovio.cofac.retencionpago.impl;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.facade.reports.RetentionPaymentReport;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.cfdi.retencionpago.RetencionPagoEmitidoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiStatusDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionRetencionPagoEmitidoDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.ReportContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.cofac.mapping.clientes.CfdiStatusRowMapper;
import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.cofac.config.persistence.dao.cfdi.retention.RetentionIssuedDao;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class RetencionPagoEmitidoService extends BaseQueryDao implements RetentionIssuedDao {
  /**
   * Provides personaDao for receptor lookup and creation, and archivoDao for deleting stored files
   * after a cancellation.
   */
  @Autowired
  private EmpresaDataContext empresaContext;
  /**
   * Provides fopReportService, which only getIssuedRetentionXml uses.
   */
  @Autowired
  private ReportContext reportContext;

  /**
   * Counts rows whose uuid equals the argument and reports true for any count above zero. Unlike
   * saveIssuedRetention, this method does not upper-case the argument.
   */
  @Override
  public boolean existsByUuid(String uuid) {
    return this.queryInt(
        Query.select(getDatabase().getDialect(), "retencionpagoemitido as e")
            .setProjection(Projections.count("*"))
            .add(Restrictions.eq("e.uuid", uuid))) > 0;
  }

  @Override
  public int saveIssuedRetention(FacturacionRetencionPagoEmitidoDto d) {
    // Upper-casing first makes the duplicate check and the stored value use the same form. For
    // example, an incoming 'abc1...' is both checked and saved as 'ABC1...'. The DTO itself is
    // changed, so the caller sees the new UUID.
    d.setUuid(StringUtils.upperCase(d.getUuid()));
    // Examinar si existe
    if (this.existsByUuid(d.getUuid())) {
      throw new SatGeneralError("El comprobante con el UUID '" + d.getUuid() + "' del contribuyente '"
          + d.getReceptor().getNombre() + "' ya fue cargada");
    }

    // The receptor is matched by RFC. When there is no match, the receptor DTO is filled with
    // defaults: not a client, a supplier of type Nacional with service Otros, and blank CURP and
    // numbers. It is then saved through personaDao.
    PersonaDto persona = this.empresaContext.personaDao().findOne(
        FilterBuilders.eq("e.rfc", d.getReceptor().getRfc()));
    if (persona == null) {
      // Registrar al receptor como persona nueva
      d.getReceptor().setCurp("");
      d.getReceptor().setCliente(false);
      d.getReceptor().setNumeroCliente("");
      d.getReceptor().setProveedor(true);
      d.getReceptor().setNumeroProveedor("");
      d.getReceptor().setTipoProveedor("Nacional");
      d.getReceptor().setTipoServicio("Otros");
      int personId = this.empresaContext.personaDao().save(d.getReceptor(), null);
      // A minimal PersonaDto is built from the new id and name. The insert below reads only its
      // id.
      persona = new PersonaDto();
      persona.setId(personId);
      persona.setNombre(d.getReceptor().getNombre());
    }
    // UUIDs beginning with this prefix get status Vigente whatever status came in. All other UUIDs
    // keep d.getStatus().
    if (d.getUuid().startsWith("AAAAAAAA")) {
      d.setStatus("Vigente");
    }
    // Guardar CFDI
    int id = this.queryInt(Query.fromSequence(getDatabase().getDialect(), "egreso_sequence"));
    // Text fields go through trimToNull, so blank strings are stored as NULL. extra is trimmed the
    // same way before its jsonb cast. An xml_id of zero or less is stored as NULL. Rows saved here
    // are flagged importado and start with no send, bank or document-type values.
    this.executeUpdate2(Query.insert(getDatabase().getDialect(), "retencionpagoemitido")
        .addValue("id", id)
        .addValue("receptor_id", persona.getId())
        .addValue("version", d.getVersion())
        .addValue("complemento", StringUtils.trimToNull(d.getComplemento()))
        .addValue("status", d.getStatus())
        .addValue("fechaExpedicion", d.getFechaExpedicion())
        .addValue("fechaCancelacion", d.getFechaCancelacion())
        .addValue("lugarexpedicion", StringUtils.trimToNull(d.getLugarExpedicion()))
        .addValue("tipo", d.getTipo())
        .addValue("descripcion", StringUtils.trimToNull(d.getDescripcion()))
        .addValue("folio", StringUtils.trimToNull(d.getFolio()))
        .addValue("inicio", d.getInicio())
        .addValue("termino", d.getTermino())
        .addValue("totaloperacion", d.getTotalOperacion())
        .addValue("totalgravado", d.getTotalGravado())
        .addValue("totalexento", d.getTotalExento())
        .addValue("totalretenido", d.getTotalRetenido())
        .addValue("utilidadbimestral", d.getUtilidadBimestral())
        .addValue("isrcorrespondiente", d.getIsrCorrespondiente())
        .addCastValue("impuestos", "jsonb", d.getImpuestos())
        .addCastValue("extra", "jsonb", StringUtils.trimToNull(d.getExtra()))
        .addValue("xml_id", d.getXmlId() > 0 ? d.getXmlId() : null)
        .addValue("uuid", d.getUuid())
        .addValue("importado", Boolean.TRUE)
        .addValue("enviado", null)
        .addValue("enviadocancelacion", null)
        .addValue("statusbanco", null)
        .addValue("tipodocumento", null));
    // The returned value is the same sequence id written to the id column.
    return id;
  }

  @Override
  public void cancelIssuedRetention(int id) {
    // The full row is read through findOne so that the bank status and both file ids are available
    // for the checks and deletions below.
    RetencionPagoEmitidoDto dto = this.findOne(CollectionUtils.toList(FilterFactory.eq("e.id", id)));
    // Spring's Assert throws IllegalArgumentException when the id matches no row, so nothing is
    // deleted.
    Assert.notNull(dto, "El CFDI de Retenciones no existe con el id proporcionado");
    // A row with any statusbanco value is refused before anything is removed.
    Assert.isNull(dto.getStatusBanco(), "El CFDI de Retenciones fue enviado a bancos");
    // The database row is deleted first, and the file deletions follow.
    this.executeUpdate2(Query.delete(getDatabase().getDialect(), "retencionpagoemitido")
        .add(Restrictions.eq("id", dto.getId())));
    // getInt maps a NULL xml_id or cancelacion_id to 0, so a row without one of those files skips
    // its deletion.
    if (dto.getXmlId() > 0) {
      this.empresaContext.archivoDao().deleteFile(dto.getXmlId());
    }
    if (dto.getCancelacionId() > 0) {
      this.empresaContext.archivoDao().deleteFile(dto.getCancelacionId());
    }
  }

  @Override
  public byte[] getIssuedRetentionXml(int id) {
    // The row is loaded through findOne and handed to the RetentionPaymentReport template under
    // the map key dto. The FOP report service then renders it, and its PDF bytes are returned.
    RetencionPagoEmitidoDto dto = this.findOne(CollectionUtils.toList(FilterFactory.eq("e.id", id)));
    Map<String, Object> map = new HashMap<>();
    map.put("dto", dto);
    return this.reportContext.fopReportService().createPdf(RetentionPaymentReport.class, map);
  }

  @Override
  public int count(List<Filter> filters) {
    // The left join exposes rec columns to the filters and still counts rows that have no matching
    // persona.
    Query query =
        Query.select(getDatabase().getDialect(), "retencionpagoemitido as e")
            .setProjection(Projections.count("e.id"))
            .leftJoin("persona as rec", "rec.id", "e.receptor_id");
    this.applyFilters(query, filters);

    return this.queryInt(query);
  }

  @Override
  public List<RetencionPagoEmitidoDto> findPage(List<Filter> filters, List<Order> orders, int pageSize,
      int pageNumber) {
    // Each alias here must match the label read in the row mapper below. JDBC label lookup ignores
    // case, so the column fechaexpedicion is found as fechaExpedicion. The receptor columns are
    // renamed to receptorId, receptorNombre and receptorRfc.
    Query query =
        Query.select(getDatabase().getDialect(), "retencionpagoemitido as e")
            .setProjection(
                Projections
                    .createList()
                    .add(Projections.property("e.id"))
                    // Receptor
                    .add(Projections.property("rec.id", "receptorId"))
                    .add(Projections.property("rec.nombre", "receptorNombre"))
                    .add(Projections.property("rec.rfc", "receptorRfc"))
                    // Datos generales
                    .add(Projections.property("e.version"))
                    .add(Projections.property("e.complemento"))
                    .add(Projections.property("e.status"))
                    .add(Projections.property("e.fechaexpedicion"))
                    .add(Projections.property("e.fechacancelacion"))
                    .add(Projections.property("e.lugarexpedicion"))
                    .add(Projections.property("e.tipo"))
                    .add(Projections.property("e.descripcion"))
                    .add(Projections.property("e.folio"))
                    .add(Projections.property("e.inicio"))
                    .add(Projections.property("e.termino"))
                    .add(Projections.property("e.totaloperacion"))
                    .add(Projections.property("e.totalgravado"))
                    .add(Projections.property("e.totalexento"))
                    .add(Projections.property("e.totalretenido"))
                    .add(Projections.property("e.utilidadbimestral"))
                    .add(Projections.property("e.isrcorrespondiente"))
                    .add(Projections.property("e.impuestos"))
                    .add(Projections.property("e.extra"))
                    .add(Projections.property("e.uuid"))
                    .add(Projections.property("e.importado"))
                    .add(Projections.property("e.enviado"))
                    .add(Projections.property("e.enviadocancelacion"))
                    .add(Projections.property("e.statusbanco"))
                    .add(Projections.property("e.tipodocumento"))
                    .add(Projections.property("e.xml_id", "xmlId"))
                    .add(Projections.property("e.cancelacion_id", "cancelacionId")))
            // Receptor
            .leftJoin("persona as rec", "rec.id", "e.receptor_id")
            .setPageSize(pageSize)
            .setPageNumber(pageNumber);
    // Filters and orders are applied after the projection and join, so they can refer to both e
    // and rec columns.
    this.applyFilters(query, filters);
    this.applyOrders(query, orders);

    // getInt turns NULL into 0. For example, a row with no persona yields receptorId 0, and a row
    // with no file yields xmlId 0. getBoolean turns a NULL importado into false, while string and
    // BigDecimal columns stay null.
    return this.queryList(query, (rs, rowNum) -> {
      RetencionPagoEmitidoDto l = new RetencionPagoEmitidoDto();
      l.setId(rs.getInt("id"));
      l.setReceptorId(rs.getInt("receptorId"));
      l.setReceptorNombre(rs.getString("receptorNombre"));
      l.setReceptorRfc(rs.getString("receptorRfc"));
      l.setVersion(rs.getString("version"));
      l.setComplemento(rs.getString("complemento"));
      l.setStatus(rs.getString("status"));
      // Timestamp and date columns are converted by the inherited helpers toLocalDateTime and
      // toLocalDate2.
      l.setFechaExpedicion(this.toLocalDateTime(rs.getTimestamp("fechaExpedicion")));
      l.setFechaCancelacion(this.toLocalDateTime(rs.getTimestamp("fechaCancelacion")));
      l.setLugarExpedicion(rs.getString("lugarExpedicion"));
      l.setTipo(rs.getString("tipo"));
      l.setDescripcion(rs.getString("descripcion"));
      l.setFolio(rs.getString("folio"));
      l.setInicio(this.toLocalDate2(rs.getDate("inicio")));
      l.setTermino(this.toLocalDate2(rs.getDate("termino")));
      l.setTotalOperacion(rs.getBigDecimal("totalOperacion"));
      l.setTotalGravado(rs.getBigDecimal("totalGravado"));
      l.setTotalExento(rs.getBigDecimal("totalExento"));
      l.setTotalRetenido(rs.getBigDecimal("totalRetenido"));
      l.setUtilidadBimestral(rs.getBigDecimal("utilidadBimestral"));
      l.setIsrCorrespondiente(rs.getBigDecimal("isrCorrespondiente"));
      l.setImpuestos(rs.getString("impuestos"));
      l.setExtra(rs.getString("extra"));
      l.setUuid(rs.getString("uuid"));
      l.setImportado(rs.getBoolean("importado"));
      l.setEnviado(rs.getString("enviado"));
      l.setEnviadoCancelacion(rs.getString("enviadoCancelacion"));
      l.setStatusBanco(rs.getString("statusBanco"));
      l.setTipoDocumento(rs.getString("tipoDocumento"));
      l.setXmlId(rs.getInt("xmlId"));
      l.setCancelacionId(rs.getInt("cancelacionId"));
      return l;
    });
  }

  /**
   * Passes no orders and -1 for both page size and page number, then reduces the list with
   * singleOrNull. cancelIssuedRetention asserts that this result is not null.
   */
  public RetencionPagoEmitidoDto findOne(List<Filter> filters) {
    return this.singleOrNull(this.findPage(filters, null, -1, -1));
  }

  /**
   * Lista todos los statuses de los CFDIs de la empresa, entre las fechas dadas
   *
   * @param startDate fecha de expedicion inicial del filtro
   * @param endDate   fecha de expedicion final del filtro
   */
  @Override
  public List<CfdiStatusDto> listIssuedStatusesBetween(LocalDateTime startDate, LocalDateTime endDate) {
    // A reduced projection feeds CfdiStatusRowMapper, with totaloperacion aliased as total and
    // xml_id as xmlId. bw limits the expedition date to the given range. The left join leaves rfc
    // null for rows without a persona.
    return queryList(
        Query.select(getDatabase().getDialect(), "retencionpagoemitido as e")
            .setProjection(
                Projections.createList()
                    .add(Projections.property("e.id"))
                    .add(Projections.property("rec.rfc"))
                    .add(Projections.property("e.status"))
                    .add(Projections.property("e.uuid"))
                    .add(Projections.property("e.totaloperacion", "total"))
                    .add(Projections.property("e.xml_id", "xmlId"))
            )
            .add(Restrictions.bw("e.fechaexpedicion", startDate, endDate))
            // Receptor
            .leftJoin("persona as rec", "rec.id", "e.receptor_id")
        , new CfdiStatusRowMapper()
    );
  }

  /**
   * Lista los statuses de los CFDIs de la empresa con los UUIDs dados
   *
   * @param uuids lista de UUIDs a revisar
   */
  @Override
  public List<CfdiStatusDto> listIssuedStatusesByUuid(List<String> uuids) {
    // Uses the same projection and mapper as the date listing but selects rows by UUID membership.
    // The given UUIDs are compared as passed, without upper-casing.
    return queryList(
        Query.select(getDatabase().getDialect(), "retencionpagoemitido as e")
            .setProjection(
                Projections.createList()
                    .add(Projections.property("e.id"))
                    .add(Projections.property("rec.rfc"))
                    .add(Projections.property("e.status"))
                    .add(Projections.property("e.uuid"))
                    .add(Projections.property("e.totaloperacion", "total"))
                    .add(Projections.property("e.xml_id", "xmlId"))
            )
            .add(Restrictions.in("e.uuid", uuids))
            // Receptor
            .leftJoin("persona as rec", "rec.id", "e.receptor_id")
        , new CfdiStatusRowMapper()
    );
  }

  /**
   * Entry point to findOne with an untyped list and an Object result. The raw list is passed on
   * unchecked, so its elements are treated as Filter.
   */
  public Object findOneObject(List filters) {
    return this.findOne(filters);
  }
}
