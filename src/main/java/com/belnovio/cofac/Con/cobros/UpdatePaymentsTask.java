/*
 * Marks every collection tied to a stamped invoice with the new XML id and UUID, flags it as
 * stamped, and pushes each change into the owning table's model.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.rest.CrearXmlCfdi;

import java.util.List;

class UpdatePaymentsTask implements Runnable {
    final IngresoDto invoice;
    final CrearXmlCfdi cfdi;
    final StampInvoicesTask owner;

    UpdatePaymentsTask(final StampInvoicesTask owner, final IngresoDto invoice, final CrearXmlCfdi cfdi) {
        this.owner = owner;
        this.invoice = invoice;
        this.cfdi = cfdi;
    }

    public void run() {
        // owner.params must map this invoice id to a list of CobroRealizadoDto; a missing entry
        // gives null, and the loop then throws NullPointerException.
        for (final CobroRealizadoDto each : (List<CobroRealizadoDto>) owner.params.get(invoice.getId())) {
            each.setEmitidoXmlId(cfdi.getXmlId());
            each.setEmitidoUuid(cfdi.getUuid());
            each.setTimbrado(true);
            owner.owner.getTable().getPojoModel().updatePojo(each);
        }
    }
}
