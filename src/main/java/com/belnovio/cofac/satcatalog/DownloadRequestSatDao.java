/*
 * Supplies the query pieces and the row mapping that the DownloadRequestDao base uses, and writes
 * the rows itself. Reads select the projected columns under camelCase labels and add the company
 * join. The row mapper reads those same labels, so a projection and its getter must change
 * together. create draws the next id first and writes it back to the dto, and update and delete
 * then use that id as the row key.
 */
package com.belnovio.cofac.satcatalog;

import com.belnovio.cofac.dto.global.cfdi.SolicitudDescargaSatDto;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projection;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.Arrays;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

/**
 * Table access of the SAT download requests (public.solicituddescargasat), with the company alias
 * joined from public.empresa.
 */
public class DownloadRequestSatDao extends DownloadRequestDao {

  @Override
  protected Query baseQuery() {
    return Query.select(getSchema(), "solicituddescargasat as e");
  }

  @Override
  protected Query prepareQuery(Query query) {
    // A left join keeps requests whose company row is missing; their empresa alias then reads as
    // null.
    return query.leftJoin("empresa as emp", "emp.id", "e.empresa_id");
  }

  @Override
  protected List<Projection> getProjections() {
    // Each label here is the name the row mapper passes to the ResultSet getters, not the stored
    // column name.
    return Arrays.asList(
        Projections.property("e.id", "id"),
        Projections.property("e.empresa_id", "empresaId"),
        Projections.property("emp.alias", "empresa"),
        Projections.property("e.creacion", "creacion"),
        Projections.property("e.usuario", "usuario"),
        Projections.property("e.tipo", "tipo"),
        Projections.property("e.solicituddesde", "solicitudDesde"),
        Projections.property("e.solicitudhasta", "solicitudHasta"),
        Projections.property("e.idsolicitud", "idSolicitud"),
        Projections.property("e.statussolicitud", "statusSolicitud"),
        Projections.property("e.mensajesolicitud", "mensajeSolicitud"),
        Projections.property("e.ultimaverificacion", "ultimaVerificacion"),
        Projections.property("e.totalcfdis", "totalCfdis"),
        Projections.property("e.paquetes", "paquetes"),
        Projections.property("e.errordescarga", "errorDescarga"),
        Projections.property("e.fechadescarga", "fechaDescarga"),
        Projections.property("e.cfdisnuevos", "cfdisNuevos"),
        Projections.property("e.cfdisexistentes", "cfdisExistentes"),
        Projections.property("e.cfdisconerror", "cfdisConError"));
  }

  @Override
  protected RowMapper<SolicitudDescargaSatDto> getRowMapper() {
    return (rs, rowNum) -> {
      SolicitudDescargaSatDto dto = new SolicitudDescargaSatDto();
      dto.setId(rs.getInt("id"));
      dto.setEmpresaId(rs.getInt("empresaId"));
      dto.setEmpresa(rs.getString("empresa"));
      dto.setCreacion(toLocalDateTime(rs.getTimestamp("creacion")));
      dto.setUsuario(rs.getString("usuario"));
      dto.setTipo(rs.getString("tipo"));
      dto.setSolicitudDesde(toLocalDateTime(rs.getTimestamp("solicitudDesde")));
      dto.setSolicitudHasta(toLocalDateTime(rs.getTimestamp("solicitudHasta")));
      dto.setIdSolicitud(rs.getString("idSolicitud"));
      dto.setStatusSolicitud(rs.getString("statusSolicitud"));
      dto.setMensajeSolicitud(rs.getString("mensajeSolicitud"));
      dto.setUltimaVerificacion(toLocalDateTime(rs.getTimestamp("ultimaVerificacion")));
      // getInt turns a NULL count into 0, so a NULL count and a stored 0 look the same in the dto.
      dto.setTotalCfdis(rs.getInt("totalCfdis"));
      dto.setPaquetes(rs.getString("paquetes"));
      dto.setErrorDescarga(rs.getString("errorDescarga"));
      dto.setFechaDescarga(toLocalDateTime(rs.getTimestamp("fechaDescarga")));
      dto.setCfdisNuevos(rs.getInt("cfdisNuevos"));
      dto.setCfdisExistentes(rs.getInt("cfdisExistentes"));
      dto.setCfdisConError(rs.getInt("cfdisConError"));
      return dto;
    };
  }

  @Override
  protected Query selectQuery() {
    // The projection is set before prepareQuery adds the join, so every select made here carries
    // the company join.
    return prepareQuery(baseQuery().setProjection(getProjection()));
  }

  @Override
  protected Query updateQuery() {
    // Update and delete target the table without the e alias, so their restrictions name bare
    // columns such as id.
    return Query.update(getSchema(), "solicituddescargasat");
  }

  @Override
  protected Query deleteQuery() {
    return Query.delete(getSchema(), "solicituddescargasat");
  }

  @Override
  public void create(SolicitudDescargaSatDto dto) {
    // The id is drawn before the insert and set on the dto only after executeUpdate2 returns, so
    // if the insert throws, the dto keeps its old id.
    int id = nextId();
    // Every column is written, nulls included, and the id is the one just drawn, not any id
    // already on the dto.
    executeUpdate2(Query.insert(getSchema(), "solicituddescargasat")
        .addValue("id", id)
        .addValue("empresa_id", dto.getEmpresaId())
        .addValue("creacion", dto.getCreacion())
        .addValue("usuario", dto.getUsuario())
        .addValue("tipo", dto.getTipo())
        .addValue("solicituddesde", dto.getSolicitudDesde())
        .addValue("solicitudhasta", dto.getSolicitudHasta())
        .addValue("idsolicitud", dto.getIdSolicitud())
        .addValue("statussolicitud", dto.getStatusSolicitud())
        .addValue("mensajesolicitud", dto.getMensajeSolicitud())
        .addValue("ultimaverificacion", dto.getUltimaVerificacion())
        .addValue("totalcfdis", dto.getTotalCfdis())
        .addValue("paquetes", dto.getPaquetes())
        .addValue("errordescarga", dto.getErrorDescarga())
        .addValue("fechadescarga", dto.getFechaDescarga())
        .addValue("cfdisnuevos", dto.getCfdisNuevos())
        .addValue("cfdisexistentes", dto.getCfdisExistentes())
        .addValue("cfdisconerror", dto.getCfdisConError()));
    dto.setId(id);
  }

  @Override
  public void update(SolicitudDescargaSatDto dto) {
    // Only the ten status and result columns are rewritten, all of them on every call, even when
    // unchanged; company, creation, user, type, date range and idsolicitud stay as inserted.
    executeUpdate2(updateQuery()
        .addValue("statussolicitud", dto.getStatusSolicitud())
        .addValue("mensajesolicitud", dto.getMensajeSolicitud())
        .addValue("ultimaverificacion", dto.getUltimaVerificacion())
        .addValue("totalcfdis", dto.getTotalCfdis())
        .addValue("paquetes", dto.getPaquetes())
        .addValue("errordescarga", dto.getErrorDescarga())
        .addValue("fechadescarga", dto.getFechaDescarga())
        .addValue("cfdisnuevos", dto.getCfdisNuevos())
        .addValue("cfdisexistentes", dto.getCfdisExistentes())
        .addValue("cfdisconerror", dto.getCfdisConError())
        .add(Restrictions.eq("id", dto.getId())));
  }

  @Override
  public void delete(SolicitudDescargaSatDto dto) {
    // Only the dto's id is read.
    executeUpdate2(deleteQuery().add(Restrictions.eq("id", dto.getId())));
  }
}
