package com.belnovio.cofac.cfdi.repository;

import com.belnovio.cofac.dto.global.cfdi.SolicitudDescargaSatDto;
import com.belnovio.querier.jdbc.CrudDao;

import java.time.LocalDateTime;
import java.util.List;

/**
 * Extends CrudDao directly rather than BaseDao like the other repositories here.
 */
public interface SolicitudDescargaSatRepository extends CrudDao<SolicitudDescargaSatDto> {
  /**
   * Creates a download request for one company, type and LocalDateTime window and returns its id.
   */
  int createRequest(int empresaId, String tipo, LocalDateTime solicitudDesde, LocalDateTime solicitudHasta, String idSolicitud);

  void updateRequest(int id, String status, String mensaje, int totalCfdis, List<String> paquetesList);

  void updateStatus(int id, String status);

  /**
   * Sets size, processed and failed counts on one request by its int id.
   */
  void updateCounters(int id, int size, int processed, int failed);

  void deleteRequest(int id);
}
