/*
 * Marks the collections tied to one stamped income as stamped. It stores the CFDI's XML id and
 * UUID on each collection and pushes each change into the panel's table model.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.rest.CrearXmlCfdi;

import java.util.List;

class StampedCobroUpdater implements Runnable {
    final IngresoDto ingreso;
    final CrearXmlCfdi cfdi;
    final EnvioComprobantesTask owner;

    StampedCobroUpdater(EnvioComprobantesTask owner, IngresoDto ingreso, CrearXmlCfdi cfdi) {
        this.owner = owner;
        this.ingreso = ingreso;
        this.cfdi = cfdi;
    }

    public void run() {
        // The list is looked up in the task's opciones map by income id. Each DTO is changed in
        // place, and updatePojo then refreshes its table row.
        for (CobroRealizadoDto dto : (List<CobroRealizadoDto>) owner.opciones.get(ingreso.getId())) {
            dto.setEmitidoXmlId(cfdi.getXmlId());
            dto.setEmitidoUuid(cfdi.getUuid());
            dto.setTimbrado(true);
            owner.panel.getTable().getPojoModel().updatePojo(dto);
        }
    }
}
