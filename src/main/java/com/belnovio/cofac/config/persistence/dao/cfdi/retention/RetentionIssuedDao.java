package com.belnovio.cofac.config.persistence.dao.cfdi.retention;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.cfdi.retencionpago.RetencionPagoEmitidoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiStatusDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionRetencionPagoEmitidoDto;

import java.time.LocalDateTime;
import java.util.List;

/**
 * DAO para CFDI de retenciones emitidos.
 */
public interface RetentionIssuedDao extends BaseDao<RetencionPagoEmitidoDto> {

    /** Verifica existencia por UUID. */
    boolean existsByUuid(String uuid);

    /** Registra una retención emitida. */
    int saveIssuedRetention(FacturacionRetencionPagoEmitidoDto emitida);

    /** Cancela una retención emitida por ID. */
    void cancelIssuedRetention(int retencionPagoId);

    /** Retorna el XML de la retención emitida como bytes. */
    byte[] getIssuedRetentionXml(int retencionPagoId);

    /** Lista estatus de retenciones emitidas en un rango de fechas. */
    List<CfdiStatusDto> listIssuedStatusesBetween(LocalDateTime inicio, LocalDateTime fin);

    /** Lista estatus de retenciones emitidas por UUIDs. */
    List<CfdiStatusDto> listIssuedStatusesByUuid(List<String> uuids);
}
