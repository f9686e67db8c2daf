/*
 * Records and advances SAT download requests for a company, using the create, update, delete and
 * getOneById inherited from VersionedCrudDao. createRequest saves a new request with status "1"
 * and returns the id read back from the dto. updateRequest, updateStatus and updateCounters each
 * reload the row by that id and reject it once fechaDescarga is set. updateCounters is the call
 * that sets fechaDescarga, so after it runs, all three updaters fail their assertions.
 * deleteRequest has no such check.
 */
package com.belnovio.cofac.satcatalog;

import com.belnovio.cofac.cfdi.repository.SolicitudDescargaSatRepository;
import com.belnovio.cofac.dao.base.VersionedCrudDao;
import com.belnovio.cofac.dto.global.cfdi.SolicitudDescargaSatDto;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.querier.annotations.QuerierJdbc;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

@QuerierJdbc(withPersist = true, schemaFunc = "getPublicSchema")
public abstract class DownloadRequestDao extends VersionedCrudDao<SolicitudDescargaSatDto>
    implements SolicitudDescargaSatRepository {

  @Override
  public int createRequest(int empresaId, String tipo, LocalDateTime solicitudDesde,
                           LocalDateTime solicitudHasta, String idSolicitud) {
    // Rejects a non-positive company id, a blank tipo or idSolicitud, a missing date, and a range
    // whose start is not strictly before its end, so equal start and end also fail.
    Assert.isTrue(empresaId > 0, "El id de la empresa es requerido");
    Assert.isTrue(StringUtils.isNotBlank(tipo), "El tipo es requerido");
    Assert.notNull(solicitudDesde, "La fecha de solicitud de inicio es requerida");
    Assert.notNull(solicitudHasta, "La fecha de solicitud de término es requerida");
    Assert.isTrue(solicitudDesde.isBefore(solicitudHasta),
        "La fecha de solicitud de inicio debe ser menor a la fehca de término");
    Assert.isTrue(StringUtils.isNotBlank(idSolicitud), "El id de la solicitud es inválido");
    SolicitudDescargaSatDto dto = new SolicitudDescargaSatDto();
    dto.setEmpresaId(empresaId);
    dto.setCreacion(LocalDateTime.now());
    // usuario is filled from getSchemaName(), not from any parameter.
    dto.setUsuario(getSchemaName());
    dto.setTipo(tipo);
    dto.setSolicitudDesde(solicitudDesde);
    dto.setSolicitudHasta(solicitudHasta);
    dto.setIdSolicitud(idSolicitud);
    dto.setStatusSolicitud("1");
    create(dto);
    // The returned id is whatever create left on the dto, so callers depend on create assigning
    // it.
    return dto.getId();
  }

  @Override
  public void updateRequest(int id, String status, String mensaje, int totalCfdis, List<String> paquetesList) {
    SolicitudDescargaSatDto solicitud = getOneById(id);
    Assert.notNull(solicitud, "El dto no existe con el id proporcionado");
    Assert.notNull(solicitud.getIdSolicitud(), "El id de la solicitud no ha sido asignado");
    Assert.isTrue(StringUtils.isNotBlank(status), "El código de status de la solicitud es inválido");
    // A request that already has a download date accepts no further status updates.
    Assert.isNull(solicitud.getFechaDescarga(), "La solicitud ya fué descargada");

    //Los paquetes sólo se asignan si la solicitud aún no los tiene.
    String paquetes = solicitud.getPaquetes();
    // A list is stored only while paquetes is still null; for example, a second call with
    // ["a","b"] after paquetes is set leaves the first value untouched. An empty or null list
    // stores nothing.
    if (paquetes == null && paquetesList != null && !paquetesList.isEmpty()) {
      paquetes = CollectionUtils.stringsToStringPipe(paquetesList);
    }

    // Status, mensaje and totalCfdis are overwritten on every call, including with a null mensaje.
    solicitud.setStatusSolicitud(status);
    solicitud.setMensajeSolicitud(mensaje);
    solicitud.setUltimaVerificacion(LocalDateTime.now());
    solicitud.setTotalCfdis(totalCfdis);
    solicitud.setPaquetes(paquetes);

    update(solicitud);
  }

  @Override
  public void updateStatus(int id, String error) {
    SolicitudDescargaSatDto solicitud = getOneById(id);
    Assert.notNull(solicitud, "El dto no existe con el id proporcionado");
    Assert.notNull(solicitud.getIdSolicitud(), "El id de la solicitud no ha sido asignado");
    Assert.isNull(solicitud.getFechaDescarga(), "La solicitud ya fué descargada");
    // Only errorDescarga changes; the status, message and counters keep their values.
    solicitud.setErrorDescarga(error);
    update(solicitud);
  }

  @Override
  public void updateCounters(int id, int cfdisNuevos, int cfdisExistentes, int cfdisConError) {
    SolicitudDescargaSatDto solicitud = getOneById(id);
    Assert.notNull(solicitud, "El dto no existe con el id proporcionado");
    Assert.notNull(solicitud.getIdSolicitud(), "El id de la solicitud no ha sido asignado");
    Assert.isNull(solicitud.getFechaDescarga(), "La solicitud ya fué descargada");
    // Setting fechaDescarga here closes the request to updateRequest, updateStatus and any repeat
    // of this call.
    solicitud.setFechaDescarga(LocalDateTime.now());
    solicitud.setCfdisNuevos(cfdisNuevos);
    solicitud.setCfdisExistentes(cfdisExistentes);
    solicitud.setCfdisConError(cfdisConError);
    update(solicitud);
  }

  @Override
  public void deleteRequest(int id) {
    SolicitudDescargaSatDto solicitud = getOneById(id);
    Assert.notNull(solicitud, "El dto no existe con el id proporcionado");
    // Unlike the updaters, deletion does not check fechaDescarga, so downloaded requests can be
    // deleted as well.
    delete(solicitud);
  }
}
