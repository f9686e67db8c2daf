package com.belnovio.cofac.config.persistence.dao.cfdi.retention;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.cfdi.retencionpago.RetencionPagoRecibidoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiStatusDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionRetencionPagoRecibidoDto;

import java.time.LocalDateTime;
import java.util.List;

/**
 * DAO para CFDI de retenciones recibidos.
 */
public interface RetentionReceivedDao extends BaseDao<RetencionPagoRecibidoDto> {

    /** Verifica existencia por UUID. */
    boolean existsByUuid(String uuid);

    /** Registra una retención recibida. */
    int saveReceivedRetention(FacturacionRetencionPagoRecibidoDto recibida);

    /** Cancela una retención recibida por ID. */
    void cancelReceivedRetention(int retencionPagoId);

    /** Retorna el XML de la retención recibida como bytes. */
    byte[] getReceivedRetentionXml(int retencionPagoId);

    /** Lista estatus de retenciones recibidas en un rango de fechas. */
    List<CfdiStatusDto> listStatusesBetween(LocalDateTime inicio, LocalDateTime fin);

    /** Lista estatus de retenciones recibidas por UUIDs. */
    List<CfdiStatusDto> listStatusesByUuid(List<String> uuids);
}
