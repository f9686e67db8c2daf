/*
 * Stores, lists, counts and removes received withholding CFDI records in the retencionpagorecibido
 * table, each linked to a persona row through emisor_id. Saving upper-cases the UUID, rejects
 * duplicates through existsByUuid, finds or creates the emisor by RFC, takes an id from
 * ingreso_sequence and then inserts the row. findPage builds the full read query, and findOne,
 * cancelReceivedRetention and getReceivedRetentionXml all reach it through an id filter.
 * Cancelling deletes the row first and then any stored files. Unlike the issued table, no
 * importado, enviado or enviadocancelacion columns are written or read here.
 */
package com.belnovio.cofac.retencionpago.impl;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.facade.reports.RetentionPaymentReport;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.cfdi.retencionpago.RetencionPagoRecibidoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiStatusDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionRetencionPagoRecibidoDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.ReportContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.cofac.mapping.clientes.CfdiStatusRowMapper;
import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.cofac.config.persistence.dao.cfdi.retention.RetentionReceivedDao;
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

public class RetencionPagoRecibidoService extends BaseQueryDao implements RetentionReceivedDao {

  /**
   * Provides personaDao for emisor lookup and creation, and archivoDao for deleting stored files
   * after a cancellation.
   */
  @Autowired
  private EmpresaDataContext empresaContext;
  /**
   * Provides fopReportService, which only getReceivedRetentionXml uses.
   */
  @Autowired
  private ReportContext reportContext;

  /**
   * Counts rows with exactly this uuid and reports true when at least one exists. The argument is
   * not upper-cased here.
   */
  @Override
  public boolean existsByUuid(String uuid) {
    return queryInt(
        Query.select(getDatabase().getDialect(), "retencionpagorecibido as e")
            .setProjection(Projections.count("*"))
            .add(Restrictions.eq("e.uuid", uuid))) > 0;
  }

  @Override
  public int saveReceivedRetention(FacturacionRetencionPagoRecibidoDto d) {
    // Upper-casing before the check keeps the duplicate test and the stored UUID in the same form.
    // For example, 'abc1...' is checked and saved as 'ABC1...'. The caller's DTO is changed as
    // well.
    d.setUuid(StringUtils.upperCase(d.getUuid()));
    // A duplicate UUID throws SatGeneralError, naming the emisor, before any persona or row is
    // written.
    if (this.existsByUuid(d.getUuid())) {
      throw new SatGeneralError("El comprobante con el UUID '" + d.getUuid() + "' del contribuyente '"
          + d.getEmisor().getNombre() + "' ya fue cargada");
    }
    // The emisor is matched by RFC. When there is no match, it is saved as a new supplier: not a
    // client, type Nacional, service Otros, with blank CURP and numbers.
    PersonaDto persona = this.empresaContext.personaDao().findOne(
        FilterBuilders.eq("e.rfc", d.getEmisor().getRfc()));
    if (persona == null) {
      // Registrar al emisor como proveedor nuevo
      d.getEmisor().setCurp("");
      d.getEmisor().setCliente(false);
      d.getEmisor().setNumeroCliente("");
      d.getEmisor().setProveedor(true);
      d.getEmisor().setNumeroProveedor("");
      d.getEmisor().setTipoProveedor("Nacional");
      d.getEmisor().setTipoServicio("Otros");
      int personId = this.empresaContext.personaDao().save(d.getEmisor(), null);
      // Only the id of this minimal PersonaDto is used, for emisor_id in the insert.
      persona = new PersonaDto();
      persona.setId(personId);
      persona.setNombre(d.getEmisor().getNombre());
    }
    // UUIDs with this prefix get status Vigente whatever status came in. Other UUIDs keep the
    // incoming status.
    if (d.getUuid().startsWith("AAAAAAAA")) {
      d.setStatus("Vigente");
    }
    // Guardar CFDI
    int id = queryInt(Query.fromSequence(getDatabase().getDialect(), "ingreso_sequence"));
    // Blank text fields and a blank extra become NULL through trimToNull, and extra is cast to
    // jsonb afterwards. An xml_id of zero or less is stored as NULL. statusbanco and tipodocumento
    // start as NULL.
    this.executeUpdate2(Query.insert(getDatabase().getDialect(), "retencionpagorecibido")
        .addValue("id", id)
        .addValue("emisor_id", persona.getId())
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
        .addValue("statusbanco", null)
        .addValue("tipodocumento", null));
    return id;
  }

  @Override
  public void cancelReceivedRetention(int id) {
    // Loads the full row so that the bank status and the file ids can be checked before deletion.
    RetencionPagoRecibidoDto dto = this.findOne(CollectionUtils.toList(
        FilterFactory.eq("e.id", id)));
    // Spring's Assert throws IllegalArgumentException for an unknown id, and nothing is deleted.
    Assert.notNull(dto, "El CFDI de Retenciones no existe con el id proporcionado");
    // Any statusbanco value blocks the cancellation before the row or its files are touched.
    Assert.isNull(dto.getStatusBanco(), "El CFDI de Retenciones fue enviado a bancos");
    // The row is deleted first, and the stored files afterwards.
    this.executeUpdate2(Query.delete(getDatabase().getDialect(), "retencionpagorecibido")
        .add(Restrictions.eq("id", dto.getId())));
    // NULL file ids are read as 0 by getInt, so only rows with a stored file trigger deleteFile.
    if (dto.getXmlId() > 0) {
      this.empresaContext.archivoDao().deleteFile(dto.getXmlId());
    }
    if (dto.getCancelacionId() > 0) {
      this.empresaContext.archivoDao().deleteFile(dto.getCancelacionId());
    }
  }

  @Override
  public byte[] getReceivedRetentionXml(int id) {
    // The row found by id is passed to the RetentionPaymentReport template under the key dto. The
    // PDF bytes produced by the FOP report service are returned.
    RetencionPagoRecibidoDto dto = this.findOne(CollectionUtils.toList(
        FilterFactory.eq("e.id", id)));
    Map<String, Object> map = new HashMap<>();
    map.put("dto", dto);
    return this.reportContext.fopReportService().createPdf(RetentionPaymentReport.class, map);
  }

  @Override
  public int count(List<Filter> filters) {
    // The left join lets filters refer to emi columns and still counts rows that have no persona.
    Query query =
        Query.select(getDatabase().getDialect(), "retencionpagorecibido as e")
            .setProjection(Projections.count("e.id"))
            .leftJoin("persona as emi", "emi.id", "e.emisor_id");
    this.applyFilters(query, filters);

    return this.queryInt(query);
  }

  @Override
  public List<RetencionPagoRecibidoDto> findPage(List<Filter> filters, List<Order> orders, int pageSize,
      int pageNumber) {
    // Aliases must match the labels read in the mapper below. JDBC lookup ignores case, so
    // fechaexpedicion is found as fechaExpedicion. The emisor columns are renamed to emisorId,
    // emisorNombre and emisorRfc.
    Query query =
        Query.select(getDatabase().getDialect(), "retencionpagorecibido as e")
            .setProjection(
                Projections
                    .createList()
                    .add(Projections.property("e.id"))
                    // Emisor
                    .add(Projections.property("emi.id", "emisorId"))
                    .add(Projections.property("emi.nombre", "emisorNombre"))
                    .add(Projections.property("emi.rfc", "emisorRfc"))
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
                    .add(Projections.property("e.statusbanco"))
                    .add(Projections.property("e.tipodocumento"))
                    .add(Projections.property("e.xml_id", "xmlId"))
                    .add(Projections.property("e.cancelacion_id", "cancelacionId")))
            // Emisor
            .leftJoin("persona as emi", "emi.id", "e.emisor_id")
            .setPageSize(pageSize)
            .setPageNumber(pageNumber);
    // Filters and orders are applied after the join, so they can use both e and emi columns.
    this.applyFilters(query, filters);
    this.applyOrders(query, orders);

    // NULL integer columns arrive as 0 through getInt. For example, a row with no persona gives
    // emisorId 0, and a row with no cancellation file gives cancelacionId 0. String and BigDecimal
    // columns stay null.
    return this.queryList(query, (rs, rowNum) -> {
      RetencionPagoRecibidoDto l = new RetencionPagoRecibidoDto();
      l.setId(rs.getInt("id"));
      l.setEmisorId(rs.getInt("emisorId"));
      l.setEmisorNombre(rs.getString("emisorNombre"));
      l.setEmisorRfc(rs.getString("emisorRfc"));

      l.setVersion(rs.getString("version"));
      l.setComplemento(rs.getString("complemento"));
      l.setStatus(rs.getString("status"));
      // Timestamp and date values are converted by the inherited toLocalDateTime and toLocalDate2
      // helpers.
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
      l.setStatusBanco(rs.getString("statusBanco"));
      l.setTipoDocumento(rs.getString("tipoDocumento"));
      l.setXmlId(rs.getInt("xmlId"));
      l.setCancelacionId(rs.getInt("cancelacionId"));
      return l;
    });
  }

  /**
   * Calls findPage with no orders and -1 for page size and page number, then reduces the result
   * with singleOrNull. cancelReceivedRetention asserts that the result is not null.
   */
  public RetencionPagoRecibidoDto findOne(List<Filter> filters) {
    return this.singleOrNull(this.findPage(filters, null, -1, -1));
  }

  /**
   * Lista todos los statuses de los CFDIs de la empresa, entre las fechas dadas
   *
   * @param startDate fecha de expedicion inicial del filtro
   * @param endDate   fecha de expedicion final del filtro
   */
  @Override
  public List<CfdiStatusDto> listStatusesBetween(LocalDateTime startDate, LocalDateTime endDate) {
    // CfdiStatusRowMapper reads this reduced projection, with totaloperacion aliased as total and
    // xml_id as xmlId. bw restricts the expedition date to the range. The left join leaves rfc
    // null when no persona matches.
    return queryList(
        Query.select(getDatabase().getDialect(), "retencionpagorecibido as e")
            .setProjection(
                Projections.createList()
                    .add(Projections.property("e.id"))
                    .add(Projections.property("emi.rfc"))
                    .add(Projections.property("e.status"))
                    .add(Projections.property("e.uuid"))
                    .add(Projections.property("e.totaloperacion", "total"))
                    .add(Projections.property("e.xml_id", "xmlId"))
            )
            .add(Restrictions.bw("e.fechaexpedicion", startDate, endDate))
            // Emisor
            .leftJoin("persona as emi", "emi.id", "e.emisor_id")
        , new CfdiStatusRowMapper()
    );
  }

  /**
   * Lista los statuses de los CFDIs de la empresa con los UUIDs dados
   *
   * @param uuids lista de UUIDs a revisar
   */
  @Override
  public List<CfdiStatusDto> listStatusesByUuid(List<String> uuids) {
    // Uses the same projection and mapper as the date listing, filtered by UUID membership. The
    // UUIDs are used as given, not upper-cased as in saveReceivedRetention.
    return queryList(
        Query.select(getDatabase().getDialect(), "retencionpagorecibido as e")
            .setProjection(
                Projections.createList()
                    .add(Projections.property("e.id"))
                    .add(Projections.property("emi.rfc"))
                    .add(Projections.property("e.status"))
                    .add(Projections.property("e.uuid"))
                    .add(Projections.property("e.totaloperacion", "total"))
                    .add(Projections.property("e.xml_id", "xmlId"))
            )
            .add(Restrictions.in("e.uuid", uuids))
            // Emisor
            .leftJoin("persona as emi", "emi.id", "e.emisor_id")
        , new CfdiStatusRowMapper()
    );
  }

  /**
   * Entry point to findOne with an untyped list and an Object result. The raw list is passed on
   * unchecked as a list of Filter.
   */
  public Object findOneObject(List filters) {
    return this.findOne(filters);
  }
}
