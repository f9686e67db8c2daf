/*
 * Marks each collection linked to the envío task's ingreso as stamped. It looks up their list in
 * owner.parametros by the ingreso id, sets the XML id, UUID and stamped flag on each one, and
 * pushes each updated object into the controller's table model.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;

import java.util.List;

class MarkCobrosTimbradoTask implements Runnable {

	final int xmlId;
	final String uuid;
	final ComprobanteEnvioTask owner;
	
	MarkCobrosTimbradoTask(ComprobanteEnvioTask owner, int xmlId, String uuid) {
		super();
		this.owner = owner;
		this.xmlId = xmlId;
		this.uuid = uuid;
	}

	@Override
	public void run() {
		List<CobroRealizadoDto> cobros = (List<CobroRealizadoDto>) this.owner.parametros.get(owner.ingreso.getId());
		for (CobroRealizadoDto cobro : cobros) {
			cobro.setEmitidoXmlId(this.xmlId);
			cobro.setEmitidoUuid(uuid);
			cobro.setTimbrado(true);
			this.owner.controller.getTable().getPojoModel().updatePojo(cobro);
		}
	}
}
