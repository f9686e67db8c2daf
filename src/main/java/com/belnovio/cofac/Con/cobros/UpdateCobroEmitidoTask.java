/*
 * Marks the cobros tied to a sent invoice as stamped and refreshes each one in the owning panel's
 * table. The cobro list is looked up in owner.params by the invoice id, and the XML id and UUID
 * are copied from the CFDI result.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.rest.CrearXmlCfdi;

import java.util.List;

class UpdateCobroEmitidoTask implements Runnable {
  final CrearXmlCfdi cfdi;
  final SendInvoiceTask owner;

  UpdateCobroEmitidoTask(final SendInvoiceTask owner, final CrearXmlCfdi cfdi) {
    this.owner = owner;
    this.cfdi = cfdi;
  }

  @Override
  public void run() {
    List<CobroRealizadoDto> pagos = (List<CobroRealizadoDto>) owner.params.get(owner.invoice.getId());
    for (CobroRealizadoDto dto : pagos) {
      dto.setEmitidoXmlId(cfdi.getXmlId());
      dto.setEmitidoUuid(cfdi.getUuid());
      dto.setTimbrado(true);
      owner.owner.getTable().getPojoModel().updatePojo(dto);
    }
  }
}
