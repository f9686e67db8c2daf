package com.belnovio.cofac.sales;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.ventas.AgenteVentasDto;

/**
 * Gestiona agentes de ventas.
 */
public interface SalesAgentService extends BaseDao<AgenteVentasDto> {

    /**
     * Insert and update take the whole DTO; removal takes only the id.
     */
    int insertSalesAgent(AgenteVentasDto dto);

    void updateSalesAgent(AgenteVentasDto dto);

    void removeSalesAgent(int id);
}
