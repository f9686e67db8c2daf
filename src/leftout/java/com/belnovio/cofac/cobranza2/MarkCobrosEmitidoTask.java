/*
 * Marks every cobro grouped under one ingreso as stamped, setting the emitted XML id and UUID and
 * the timbrado flag on each. Each changed record is pushed into the owning panel's table model so
 * the visible rows show the new state.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;

import java.util.List;

class MarkCobrosEmitidoTask implements Runnable {
    final SendReceiptsTask owner;
    final IngresoDto ingreso;
    final int xmlId;
    final String uuid;

    MarkCobrosEmitidoTask(SendReceiptsTask owner, IngresoDto dto, int xmlId, String uuid) {
        this.owner = owner;
        this.ingreso = dto;
        this.xmlId = xmlId;
        this.uuid = uuid;
    }

    @Override
    public void run() {
        // The owner task's pdfsByCobro map is keyed by ingreso id, and the value here is cast to
        // that ingreso's list of cobro records.
        List<CobroRealizadoDto> cobros = (List<CobroRealizadoDto>) owner.pdfsByCobro.get(ingreso.getId());
        for (CobroRealizadoDto record : cobros) {
            record.setEmitidoXmlId(xmlId);
            record.setEmitidoUuid(uuid);
            record.setTimbrado(true);
            owner.owner.getTable().getPojoModel().updatePojo(record);
        }
    }

}
